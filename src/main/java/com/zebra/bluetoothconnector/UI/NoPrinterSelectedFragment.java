/*
 * Inflates one fixed layout for the status tab while no printer is selected, and keeps no state of
 * its own.
 */
package com.zebra.bluetoothconnector.UI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zebra.bluetoothconnector.R;

/**
 * What the status tab shows while no printer is selected.
 */
public class NoPrinterSelectedFragment extends Fragment {
    /**
     * The fully qualified class name, usable as this fragment's tag.
     */
    public static final String TAG = NoPrinterSelectedFragment.class.getName();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.no_printer_selected_fragment, container, false);
    }
}
