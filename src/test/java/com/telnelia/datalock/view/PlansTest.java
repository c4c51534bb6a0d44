package com.telnelia.datalock.view;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.telnelia.datalock.AppTestBase;
import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.Stat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlansTest extends AppTestBase {
    private static final long MB = 1024 * 1024;
    private Application app;
    private CounterDal counterDal;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        counterDal = Registry.getInstance(app).getCounterDal();
        // Runs each AsyncTask's background step in place on the calling thread; one test swaps in
        // a collecting executor instead.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void menuAndSettingsIconOpenTheirTabs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Menu items and the tabs they open: plan 0, settings 2, tasks 1.
        int[][] items = {{R.id.menu_edit_plan, 0}, {R.id.menu_preferences, 2}, {R.id.menu_tasks, 1}};
        for (int[] item : items) {
            shadowOf(main).clickMenuItem(item[0]);
            // Each menu click starts the tab activity, and building it from that intent shows
            // which tab the menu item selected.
            ActivityController<SetupTabsActivity> tabs = Robolectric.buildActivity(SetupTabsActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            assertEquals(item[1], tabs.get().getTabHost().getCurrentTab());
            // Pausing each tab activity before the next iteration keeps the tab it showed; the
            // icon check below relies on the last one, tasks.
            tabs.pause();
        }

        // The icon reopens the tab shown last: the tasks tab.
        main.findViewById(R.id.settings_icon_box).performClick();
        SetupTabsActivity tabs = Robolectric.buildActivity(SetupTabsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The shadow exposes each tab spec by its tag: plan, tasks and settings.
        ShadowTabHost tabHost = shadowOf(tabs.getTabHost());
        assertEquals(1, tabs.getTabHost().getCurrentTab());
        assertEquals("Plans", shadowOf(tabHost.getSpecByTag("plan")).getIndicatorLabel());
        // The tasks and settings tabs host other activities through intents, checked here by
        // component class name.
        assertEquals(SetupTasksActivity.class.getName(),
                shadowOf(tabHost.getSpecByTag("tasks")).getContentAsIntent().getComponent().getClassName());
        assertEquals(AppPreferencesActivity.class.getName(),
                shadowOf(tabHost.getSpecByTag("settings")).getContentAsIntent().getComponent().getClassName());

        Intent plansTab = shadowOf(tabHost.getSpecByTag("plan")).getContentAsIntent();
        // The plan tab's own intent builds SetupPlansActivity, which shows the default plan row.
        Activity plans = Robolectric.buildActivity(SetupPlansActivity.class, plansTab).setup().get();
        assertEquals(View.VISIBLE, plans.findViewById(R.id.default_plan_item).getVisibility());
    }

    @Test
    public void addsADayPlanRenewedMonthlyOnTheLastDay() {
        ActivityController<SetupPlansActivity> plans = Robolectric.buildActivity(SetupPlansActivity.class).setup();
        plans.get().findViewById(R.id.add_day_plan_item).performClick();
        // started consumes the intent that the add row started and checks that it targets the
        // editor.
        EditPlanActivity editor = started(plans.get(), EditPlanActivity.class);

        editor.findViewById(R.id.traffic_limit_edit).performClick();
        AlertDialog limitDialog = latestDialog();
        ((EditText) limitDialog.findViewById(R.id.limit_value)).setText("500");
        // Unit spinner position 2 is megabytes, as the field text "500 MB" confirms.
        select((Spinner) limitDialog.findViewById(R.id.limit_unit), 2);
        click(limitDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("500 MB", ((EditText) editor.findViewById(R.id.traffic_limit_edit)).getText().toString());

        // Period position 2 with day-of-month position 1 selects a monthly renewal on the last
        // day, the same mapping editorBuildsTheCronOfEachPeriod checks.
        select((Spinner) editor.findViewById(R.id.period_spinner), 2);
        select((Spinner) editor.findViewById(R.id.day_of_month_spinner), 1);
        editor.findViewById(R.id.renew_time_text).performClick();
        AlertDialog timeDialog = latestDialog();
        TimePicker picker = (TimePicker) timeDialog.findViewById(R.id.time_picker);
        picker.setCurrentHour(3);
        picker.setCurrentMinute(30);
        // With 03:30 picked, the Quartz cron becomes second 0, minute 30, hour 3, day L, any
        // month, day of week unspecified, any year: "0 30 3 L * ? *".
        click(timeDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        editor.findViewById(R.id.save_plan_btn).performClick();
        assertTrue(editor.isFinishing());

        Counter plan = counterDal.loadByName("DAY_PLAN");
        assertEquals(500 * MB, plan.getBytesLimit());
        assertEquals("0 30 3 L * ? *", plan.getResetCron());
        // This test never sets the activation window, so 8:00 to 23:00 is what a new day plan is
        // saved with.
        assertEquals("8:0-23:0", plan.getActivateAtHour() + ":" + plan.getActivateAtMinute() + "-"
                + plan.getDeactivateAtHour() + ":" + plan.getDeactivateAtMinute());
        // The renewal alarm is expected at the next last-day-of-month 03:30, as computed by
        // nextLastDayOfMonthAt0330.
        assertEquals(nextLastDayOfMonthAt0330(), alarmFor(plan).triggerAtTime);

        // Pausing and resuming reloads the plans list: the stored day plan row appears and its add
        // row is hidden.
        plans.pause().resume();
        assertEquals(View.VISIBLE, plans.get().findViewById(R.id.day_plan_item).getVisibility());
        assertEquals(View.GONE, plans.get().findViewById(R.id.add_day_plan_item).getVisibility());
    }

    @Test
    public void renewsAPlanOnItsAlarm() {
        // A last renewal two days back puts the daily midnight renewal time already in the past.
        long twoDaysAgo = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        Counter plan = storeDayPlan(twoDaysAgo);
        Registry.getInstance(app).getTaskScheduler().scheduleCounterRenew(plan);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(plan);
        // The scheduled alarm's time is before now, so the renewal it triggers is overdue.
        assertTrue(alarm.triggerAtTime < System.currentTimeMillis());

        // Clearing earlier service starts makes getNextStartedService return the one the receiver
        // starts.
        shadowOf(app).clearStartedServices();
        new CronTaskBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent service = shadowOf(app).getNextStartedService();
        // handleIntent runs the service's work synchronously, so the counter is renewed when it
        // returns.
        Robolectric.buildIntentService(TaskService.class, service).create().handleIntent();

        Counter renewed = counterDal.loadById(plan.getId());
        assertEquals(0, renewed.getTotalBytesCounted());
        // The last renew date must move more than a day past the old one, that is, to about now.
        assertTrue(renewed.getLastRenewDate() > twoDaysAgo + 24 * 3600 * 1000L);
        // The next alarm is expected at the midnight after the last renewal; for example, a
        // renewal at 14:20 on the 5th gives 00:00:00.000 on the 6th.
        Calendar nextMidnight = Calendar.getInstance();
        nextMidnight.setTimeInMillis(renewed.getLastRenewDate());
        nextMidnight.add(Calendar.DAY_OF_MONTH, 1);
        for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
            nextMidnight.set(field, 0);
        }
        assertEquals(nextMidnight.getTimeInMillis(), alarmFor(plan).triggerAtTime);
    }

    @Test
    public void resetsAfterItsPromptAndDeletesAStoredPlan() {
        Counter plan = storeDayPlan(System.currentTimeMillis());
        Registry.getInstance(app).getTaskScheduler().scheduleCounterRenew(plan);
        SetupPlansActivity plans = Robolectric.buildActivity(SetupPlansActivity.class).setup().get();
        plans.findViewById(R.id.day_plan_item).performClick();
        EditPlanActivity editor = started(plans, EditPlanActivity.class);

        // The reset button asks first, and only the positive button zeroes the counted bytes.
        editor.findViewById(R.id.reset_counter_btn).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(editor.getString(R.string.reset_counter_prompt), shadowOf(prompt).getMessage().toString());
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0, counterDal.loadByName("DAY_PLAN").getTotalBytesCounted());

        editor.findViewById(R.id.delete_plan_btn).performClick();
        assertTrue(editor.isFinishing());
        // The editor finishes right after the delete click, the counter is gone and its renewal
        // alarm is cancelled.
        assertFalse(counterDal.counterExist("DAY_PLAN"));
        assertNull(alarmFor(plan));
    }

    @Test
    public void editorRedrawsAStoredPlanWhenRecreated() {
        storeDayPlan(System.currentTimeMillis());
        SetupPlansActivity plans = Robolectric.buildActivity(SetupPlansActivity.class).setup().get();
        plans.findViewById(R.id.day_plan_item).performClick();
        // Kept as a controller so that recreate() can destroy the editor and rebuild it with its
        // saved state.
        ActivityController<EditPlanActivity> editor = Robolectric.buildActivity(EditPlanActivity.class,
                shadowOf(plans).getNextStartedActivity()).setup();
        String used = text(editor.get(), R.id.data_used_text);
        String lastRenew = text(editor.get(), R.id.last_renew_text);
        // Both fields must be filled first; otherwise the equality checks after recreation would
        // pass on empty text.
        assertFalse(used.isEmpty() || lastRenew.isEmpty());

        editor.recreate();
        assertEquals(used, text(editor.get(), R.id.data_used_text));
        assertEquals(lastRenew, text(editor.get(), R.id.last_renew_text));
        // After recreation the last-renew label must be visible and the next-renew text filled as
        // well.
        assertEquals(View.VISIBLE, editor.get().findViewById(R.id.last_renew_label).getVisibility());
        assertFalse(text(editor.get(), R.id.next_renew_text).isEmpty());
    }

    @Test
    public void timeDialogClosedWithinItsPauseDoesNotCrash() {
        SetupPlansActivity plans = Robolectric.buildActivity(SetupPlansActivity.class).setup().get();
        plans.findViewById(R.id.default_plan_item).performClick();
        EditPlanActivity editor = started(plans, EditPlanActivity.class);
        // AsyncTasks started from here are held in this list instead of running, so their work can
        // run after the dialog is gone.
        List<Runnable> pending = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        editor.findViewById(R.id.renew_time_text).performClick();
        // The time dialog is dismissed before its queued task runs.
        latestDialog().dismiss();
        ShadowLooper.idleMainLooper();

        assertEquals(1, pending.size());
        // Running the held task after the dismissal must not throw; apart from the count, the test
        // makes no other assertion.
        pending.get(0).run();
    }

    @Test
    public void editorBuildsTheCronOfEachPeriod() {
        // Period, then the day spinner and its position; each case starts from the cron stored last.
        int[][] choices = {{1, R.id.day_of_week_spinner, 4}, {2, R.id.day_of_month_spinner, 0},
                {2, R.id.day_of_month_spinner, 1}, {2, R.id.day_of_month_spinner, 15}, {0}, {3}};
        // Expected crons in order: weekly on Friday at midnight, monthly on the 1st, on the last
        // day and on the 15th, daily, and an empty cron for period 3.
        String[] crons = {"0 0 0 ? * FRI *", "0 0 0 1 * ? *", "0 0 0 L * ? *", "0 0 0 15 * ? *",
                "0 0 0 * * ? *", ""};
        SetupPlansActivity plans = Robolectric.buildActivity(SetupPlansActivity.class).setup().get();
        for (int i = 0; i < crons.length; i++) {
            plans.findViewById(R.id.default_plan_item).performClick();
            EditPlanActivity editor = started(plans, EditPlanActivity.class);
            // Each round reopens the default plan, so the period choice is made on the plan stored
            // by the previous round.
            select((Spinner) editor.findViewById(R.id.period_spinner), choices[i][0]);
            if (choices[i].length > 1) {
                select((Spinner) editor.findViewById(choices[i][1]), choices[i][2]);
            }
            editor.findViewById(R.id.save_plan_btn).performClick();
            assertEquals(crons[i], counterDal.loadByName("DEFAULT").getResetCron());
        }
    }

    private Counter storeDayPlan(long lastRenewDate) {
        // A daily plan named DAY_PLAN with a 100 MB limit, renewed at midnight by "0 0 0 * * ? *".
        Counter plan = new Counter("DAY_PLAN", 100 * MB, "0 0 0 * * ? *");
        // 40 MB counted on rmnet0 gives a non-zero total that reset and renewal must clear.
        plan.getStats().put(new Stat("rmnet0", 40 * MB, 900 * MB));
        plan.setLastRenewDate(lastRenewDate);
        counterDal.insert(plan);
        return plan;
    }

    /**
     * Pops the next intent the given activity started, checks that it targets the wanted class and
     * fully sets up that activity; each call consumes one intent.
     */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestDialog() {
        // Idling first lets a dialog shown by posted work exist before it is fetched.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Searches every scheduled alarm for the one whose intent data is the counter's URI; it
     * returns null when none is set, which the delete test checks.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Counter counter) {
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getData().toString()
                    .equals("content://counter/" + counter.getId())) {
                return alarm;
            }
        }
        return null;
    }

    private static long nextLastDayOfMonthAt0330() {
        Calendar now = Calendar.getInstance();
        Calendar next = (Calendar) now.clone();
        // Last day of the current month at exactly 03:30:00.000.
        next.set(Calendar.DAY_OF_MONTH, next.getActualMaximum(Calendar.DAY_OF_MONTH));
        next.set(Calendar.HOUR_OF_DAY, 3);
        next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // If that moment is not later than now, the expected alarm moves to the following month's
        // last day.
        if (!next.after(now)) {
            // Setting day 1 before the month step keeps that step independent of the current day;
            // from 31 January it lands in February, whose last day is then chosen.
            next.set(Calendar.DAY_OF_MONTH, 1);
            next.add(Calendar.MONTH, 1);
            next.set(Calendar.DAY_OF_MONTH, next.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        return next.getTimeInMillis();
    }
}
