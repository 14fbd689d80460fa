package com.zebra.bluetoothconnector.UI;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.ListViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * A ListFragment whose content (the standard list container, so setEmptyText keeps working) sits
 * inside a SwipeRefreshLayout: pulling down at the top of the list asks the listener to refresh.
 */
public class SwipeRefreshListFragment extends ListFragment {

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View listContent = super.onCreateView(inflater, container, savedInstanceState);

        swipeRefreshLayout = new ListSwipeRefreshLayout(inflater.getContext());
        swipeRefreshLayout.addView(listContent,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeRefreshLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return swipeRefreshLayout;
    }

    @Override
    public void onDestroyView() {
        swipeRefreshLayout = null;
        super.onDestroyView();
    }

    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        swipeRefreshLayout.setOnRefreshListener(listener);
    }

    /**
     * Shows or hides the refresh spinner. Does nothing before the view exists.
     */
    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    /**
     * The layout's only child is the list container, which never scrolls itself, so the pull
     * gesture is allowed only while the list inside is at its top.
     */
    private class ListSwipeRefreshLayout extends SwipeRefreshLayout {

        ListSwipeRefreshLayout(Context context) {
            super(context);
        }

        @Override
        public boolean canChildScrollUp() {
            ListView listView = getListView();
            return listView.getVisibility() == View.VISIBLE && ListViewCompat.canScrollList(listView, -1);
        }
    }
}
