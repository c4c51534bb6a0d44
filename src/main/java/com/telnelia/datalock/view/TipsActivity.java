/*
 * Preference screen filled from the tips XML. The app's locale is applied before super in both
 * onCreate and onResume, so the screen uses that locale when first shown and again when the user
 * comes back to it.
 */
package com.telnelia.datalock.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.Util;

public class TipsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Util.initLocaleForActivity(this);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_group_tips);
    }

    @Override
    protected void onResume() {
        Util.initLocaleForActivity(this);
        super.onResume();
    }
}
