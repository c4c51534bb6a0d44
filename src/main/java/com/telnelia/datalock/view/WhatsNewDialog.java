/*
 * Helper for an activity's managed dialogs. showDialog asks the activity to show dialogId, and the
 * activity is expected to call onCreateDialog here when owns returns true for the requested id.
 * The dialog has no title bar, a WebView loaded from a URL kept in a string resource, and Rate and
 * Close buttons. The dialog field is set only in onCreateDialog, which the button handlers rely on
 * to dismiss it.
 */
package com.telnelia.datalock.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.Util;

public class WhatsNewDialog {

    /**
     * Set by onCreateDialog and used by both button handlers; the buttons exist only once it is
     * set.
     */
    private Dialog dialog;
    private final Activity activity;
    private final int dialogId;

    public WhatsNewDialog(Activity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    public void showDialog(){
        activity.showDialog(dialogId);
    }

    public Dialog onCreateDialog() {
        dialog = new Dialog(activity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ly_dialog_whats_new);

        dialog.setTitle(R.string.whatsnew_caption);
        WebView web = (WebView) dialog.findViewById(R.id.whatsnew_text);
        // The page address comes from a string resource, so each translation can point at its own
        // page.
        web.loadUrl(activity.getString(R.string.whats_new_html));

        Button btnRate = (Button) dialog.findViewById(R.id.whatsnew_rate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRateClicked();
            }
        });

        Button btnClose = (Button) dialog.findViewById(R.id.whatsnew_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });

        return dialog;
    }

    public void onPrepareDialog() {
    }

    private void onRateClicked(){
        dialog.dismiss();
        // The dialog is dismissed before the store page opens, and the license type decides which
        // store listing is opened.
        Util.openInMarket(activity, Util.getLicenseType(activity));
    }

    private void onCloseClicked() {
        dialog.dismiss();
    }

    /**
     * Lets the activity send an id to this helper only when it is the id given to the constructor.
     */
    public boolean owns(int id) {
        return id == dialogId;

    }
}
