/*
 * Displays the version name, formatted in the app's own language, and closes when its button is
 * pressed.
 */
package com.telnelia.datalock.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.Util;

/**
 * Shows the app's version; the close button closes it.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before the layout is inflated, so its strings and the format below use
        // R.string.language rather than the device's language.
        Util.initLocaleForActivity(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_activity_about);

        TextView versionText = (TextView) findViewById(R.id.about_version);
        versionText.setText(Util.getString(this, R.string.about_version_text, Util.getVersionName(this)));

        findViewById(R.id.close_about_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
