/*
 * Shows a NoticeDialog, built from two string resource ids, under the fixed tag "notice_dialog".
 * Any fragment already under that tag is removed in the same transaction, so this helper shows at
 * most one at a time.
 */
package com.zebra.bluetoothconnector.UI;

import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class NoticeDialogHelper {

    public static void showNoticeDialog(final FragmentActivity activity, final @StringRes int titleId, final @StringRes int messageId) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // The cast assumes the tag is used only for NoticeDialog fragments.
        NoticeDialog prev = (NoticeDialog) activity.getSupportFragmentManager().findFragmentByTag("notice_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        NoticeDialog dialog = NoticeDialog.newInstance(titleId, messageId);
        dialog.show(ft, "notice_dialog");
    }
}
