/*
 * Shows one store name, passed in through the fragment arguments, with a download link whose
 * clicks go to a listener set by the host. newInstance must be used so that the name is in the
 * arguments that onCreateView reads. ButterKnife binds the views and the click in onCreateView,
 * and onDestroyView releases them. The listener is a plain field, so after the fragment is
 * recreated it stays null until setOnDownloadLinkClick is called again.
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
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zebra.bluetoothconnector.R;

public class DownloadLinkFragment extends Fragment {

    /**
     * Argument key under which newInstance stores the store name.
     */
    public static final String STORE_NAME_TAG = "STORE_NAME_TAG";
    public static final String PLAY_STORE_TAG = "PLAY_STORE_TAG";
    public static final String ZEBRA_WEBSITE_TAG = "ZEBRA_WEBSITE_TAG";
    public static final String APP_GALLERY_TAG = "APP_GALLERY_TAG";

    @BindView(R.id.storeName)
    TextView storeName;

    private Unbinder unbinder;

    private OnDownloadLinkClick onDownloadLinkClick;

    public static DownloadLinkFragment newInstance(String storeName){
        DownloadLinkFragment downloadLinkFragment = new DownloadLinkFragment();
        Bundle args = new Bundle();
        args.putString(STORE_NAME_TAG, storeName);
        downloadLinkFragment.setArguments(args);
        return downloadLinkFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.download_link_fragment, container, false);
        // Keeps the Unbinder so that onDestroyView can release the views bound here.
        unbinder = ButterKnife.bind(this, rootView);

        // getArguments() is null unless the fragment came from newInstance, and then this line
        // throws.
        storeName.setText(getArguments().getString(STORE_NAME_TAG));

        return  rootView;
    }

    @OnClick(R.id.downloadLink)
    public void openDownloadLink(){
        // Clicks that arrive before a listener is set are dropped.
        if (onDownloadLinkClick != null) {
            onDownloadLinkClick.onDownloadLinkClick();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the bound views after the view is destroyed; a second unbind on the same
        // binding throws.
        unbinder.unbind();
    }

    public void setOnDownloadLinkClick(OnDownloadLinkClick onDownloadLinkClick) {
        this.onDownloadLinkClick = onDownloadLinkClick;
    }

    public interface OnDownloadLinkClick {
        void onDownloadLinkClick();
    }

}
