/*
 * Lists the default, day and night data plans and opens EditPlanActivity for the one tapped.
 * Stored plans are loaded from the counter DAL when tapped. A day or night plan that does not
 * exist is offered as an add item, which builds a new counter with preset hours. onResume
 * recomputes which items are shown, so a plan added or deleted in the editor is reflected on
 * return.
 */
package com.telnelia.datalock.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.cron.CronExpressions;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CounterNames;

public class SetupPlansActivity extends FragmentActivity {
	private static final String TAG = SetupPlansActivity.class.getSimpleName();

    private CounterDal counterDal;

    private View defaultPlanItem;
    private View dayPlanItem;
    private View nightPlanItem;

    private View addDayPlanItem;
    private View addNightPlanItem;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		Util.initLocaleForActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ly_activity_setup_plans);

        // The DAL comes from the app-wide Registry and is shared by the click handlers and
        // onResume.
        counterDal = Registry.getInstance(this).getCounterDal();

        defaultPlanItem = findViewById(R.id.default_plan_item);
        dayPlanItem = findViewById(R.id.day_plan_item);
        nightPlanItem = findViewById(R.id.night_plan_item);

        addDayPlanItem = findViewById(R.id.add_day_plan_item);
        addNightPlanItem = findViewById(R.id.add_night_plan_item);

        defaultPlanItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Loaded on each tap so the editor receives the values stored at that moment.
                Counter counter = counterDal.loadByName(CounterNames.DEFAULT);
                // The default plan can be neither deleted nor have its activation time changed.
                startEditPlanActivity(counter, getString(R.string.default_plan_display_name), false, false);
            }
        });

        dayPlanItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Counter counter = counterDal.loadByName(CounterNames.DAY_PLAN);
                // Stored day and night plans allow both delete and activation-time edits.
                startEditPlanActivity(counter, getString(R.string.day_plan_display_name), true, true);
            }
        });

        nightPlanItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Counter counter = counterDal.loadByName(CounterNames.NIGHT_PLAN);
                startEditPlanActivity(counter, getString(R.string.night_plan_display_name), true, true);
            }
        });

        addDayPlanItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new, unsaved counter with daily renewal; the presets cut data and notify when
                // the limit is hit, and keep it active from 08:00 to 23:00.
                Counter counter = new Counter(CounterNames.DAY_PLAN, 0L, CronExpressions.EVERY_DAY);
                counter.setDisableDataOnLimit(true);
                counter.setDataDisabledNotification(true);
                counter.setActivateAtHour(8);
                counter.setActivateAtMinute(0);
                counter.setDeactivateAtHour(23);
                counter.setDeactivateAtMinute(0);

                // Delete is off because nothing is stored yet, while the activation fields stay
                // editable.
                startEditPlanActivity(counter, getString(R.string.add_day_plan_caption), false, true);
            }
        });

        addNightPlanItem.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Counter counter = new Counter(CounterNames.NIGHT_PLAN, 0L, CronExpressions.EVERY_DAY);
                counter.setDisableDataOnLimit(true);
                counter.setDataDisabledNotification(true);
                // The night window, 23:00 to 08:00, crosses midnight and mirrors the day plan.
                counter.setActivateAtHour(23);
                counter.setActivateAtMinute(0);
                counter.setDeactivateAtHour(8);
                counter.setDeactivateAtMinute(0);

                startEditPlanActivity(counter, getString(R.string.add_night_plan_caption), false, true);
            }
        });
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Queried on every resume rather than once in onCreate, because the editor may have added
        // or deleted a plan in the meantime.
        boolean dayPlanExist = counterDal.counterExist(CounterNames.DAY_PLAN);
        boolean nightPlanExist = counterDal.counterExist(CounterNames.NIGHT_PLAN);

        // Each plan shows exactly one of its edit item or its add item.
        dayPlanItem.setVisibility(dayPlanExist ? View.VISIBLE : View.GONE);
        nightPlanItem.setVisibility(nightPlanExist ? View.VISIBLE : View.GONE);

        addDayPlanItem.setVisibility(dayPlanExist ? View.GONE : View.VISIBLE);
        addNightPlanItem.setVisibility(nightPlanExist ? View.GONE : View.VISIBLE);

        // The add caption stays visible while at least one plan is missing; for example, with the
        // day plan stored and no night plan, it is shown.
        findViewById(R.id.add_plans_caption).setVisibility((!dayPlanExist || !nightPlanExist)
                ? View.VISIBLE
                : View.GONE
        );
    }

    /**
     * Used by all five click handlers; the extra keys match those PlanProgressFragment sends.
     */
    private void startEditPlanActivity(Counter counter, String caption, boolean deleteEnabled,
                                       boolean activationFieldsEnabled) {
        Intent intent = new Intent().setClass(this, EditPlanActivity.class)
                .putExtra(EditPlanActivity.COUNTER_EXTRA, counter)
                .putExtra(EditPlanActivity.CAPTION_EXTRA, caption)
                .putExtra(EditPlanActivity.DELETE_ENABLED_EXTRA, deleteEnabled)
                .putExtra(EditPlanActivity.ACTIVATION_FIELDS_ENABLED_EXTRA, activationFieldsEnabled);
        startActivity(intent);
    }
}
