/*
 * Shows a headline and a description, passed in through the fragment arguments, in two bound text
 * views. newInstance writes both texts into the arguments, and onCreateView binds the views with
 * ButterKnife and fills them. onDestroyView releases the bindings, so the view fields are only
 * valid between those two calls.
 */
package com.zebra.bluetoothconnector.UI;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.zebra.bluetoothconnector.R;

public class ErrorFragment extends Fragment {
    /**
     * Holds the fully qualified class name, for use as a tag with a FragmentManager.
     */
    public static final String TAG = ErrorFragment.class.getName();

    @BindView(R.id.errorHeadline)
    TextView errorHeadline;

    /**
     * Keys read back in onCreateView. Of the shown code, only newInstance writes them.
     */
    public static final String HEADLINE_KEY = "HEADLINE_KEY";
    private static final String DESCRIPTION_KEY = "DESCRIPTION_KEY";

    @BindView(R.id.errorDescription)
    TextView errorDescription;

    private Unbinder unbinder;

    public static ErrorFragment newInstance(String header, String description) {
        ErrorFragment errorFragment = new ErrorFragment();
        Bundle args = new Bundle();
        args.putString(HEADLINE_KEY, header);
        args.putString(DESCRIPTION_KEY, description);
        errorFragment.setArguments(args);
        return errorFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.error_fragment, container, false);
        unbinder = ButterKnife.bind(this, rootView);

        // Requires arguments from newInstance. A missing key yields null, which TextView shows as
        // empty text.
        errorHeadline.setText(getArguments().getString(HEADLINE_KEY));
        errorDescription.setText(getArguments().getString(DESCRIPTION_KEY));

        return  rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A second unbind on the same binding throws, so this must run only once per onCreateView.
        unbinder.unbind();
    }

}
