/*
 * Starts the launcher activity resolved through the package manager, then prints one line per
 * visible plan, the day, month and total statistics, the network state and whether the mobile data
 * toggle is checked and enabled.
 */
package com.telnelia.datalock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Robolectric hosts the app as a device would: the
 * application from the manifest, then the launcher's MAIN/LAUNCHER activity, resumed; it prints
 * what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so whichever activity the manifest
        // marks as launcher is the one started.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start and resume, so the screen is filled as
        // after a real launch.
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();

        StringBuilder screen = new StringBuilder("\n== " + app.getString(R.string.app_name) + " ==\n");
        int[] plans = {R.id.default_plan_fragment, R.id.day_plan_fragment, R.id.night_plan_fragment};
        for (int plan : plans) {
            View view = activity.findViewById(plan);
            // Hidden plan fragments are skipped, so only the plans the activity chose to show are
            // printed.
            if (view.getVisibility() == View.VISIBLE) {
                screen.append(text(view, R.id.plan_caption)).append(": ").append(text(view, R.id.used_text))
                        .append(" (").append(text(view, R.id.time_left)).append(")\n");
            }
        }
        // The decor view spans the whole window, so these views are found wherever they sit in the
        // layout.
        View root = activity.getWindow().getDecorView();
        screen.append("Today: ").append(text(root, R.id.stats_day))
                .append(" | This month: ").append(text(root, R.id.stats_month))
                .append(" | Total: ").append(text(root, R.id.stats_total)).append('\n');
        screen.append("Network: ").append(text(root, R.id.network_state_text)).append('\n');
        ToggleButton toggle = (ToggleButton) root.findViewById(R.id.mobile_data_toggle);
        screen.append("Mobile data toggle: ").append(toggle.isChecked() ? "on" : "off")
                .append(toggle.isEnabled() ? "" : " (disabled)").append('\n');
        System.out.println(screen);
    }

    /**
     * Throws if the view lacks the id or the view found is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
