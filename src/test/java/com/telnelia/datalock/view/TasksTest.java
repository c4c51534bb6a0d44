package com.telnelia.datalock.view;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnelia.datalock.AppTestBase;
import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.CounterDao;
import com.telnelia.datalock.inventory.cron.CronExpressions;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CronTask;
import com.telnelia.datalock.model.entity.Stat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TasksTest extends AppTestBase {
    /**
     * Quartz cron for 23:00:00 every day, with the day of week left unspecified by ?.
     */
    private static final String NIGHTLY = "0 0 23 * * ?";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Registry registry = Registry.getInstance(app);
    private final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String format(String pattern, Date date) {
        // A fixed English locale keeps the day and month names in expected strings independent of
        // the host's locale.
        return new SimpleDateFormat(pattern, new Locale("en")).format(date);
    }

    private static List<View> rows(ListView list) {
        // Idles first so the adapter's layout runs; only the ListView's attached children are
        // read, so rows that are not laid out are left out.
        ShadowLooper.idleMainLooper();
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static String rowText(View row) {
        // Task rows are told apart from section headers by the id of their root view.
        return row.getId() == R.id.task_item_frame ? text(row, R.id.tasks_list_item_text) : text(row, R.id.header_text);
    }

    private EditTaskActivity editor(CronTask task) {
        // The task travels in the EXTRAS_CRON_TASK extra, both for a new task and for one already
        // saved.
        Intent intent = new Intent(app, EditTaskActivity.class).putExtra(EditTaskActivity.EXTRAS_CRON_TASK, task);
        return Robolectric.buildActivity(EditTaskActivity.class, intent).setup().get();
    }

    /** A tap on the background takes the focus; Robolectric's activity reports it only when told. */
    private static void tapBackground(EditTaskActivity activity) {
        View background = activity.findViewById(R.id.edit_task_background);
        // The background is recorded as the current focus before the click, so the editor sees
        // focus leave the cron field.
        shadowOf(activity).setCurrentFocus(background);
        background.performClick();
    }

    private ScheduledAlarm alarmOf(CronTask task) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Matches the task's data URI and returns null when no alarm is set for the task.
            if (shadowOf(alarm.operation).getSavedIntent().getData().toString().equals("content://crontask/" + task.getId())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void tasksTabListsTemplatesThenTheSavedTaskUnderItsHeader() {
        ActivityController<SetupTasksActivity> controller = Robolectric.buildActivity(SetupTasksActivity.class).setup();
        ListView list = controller.get().getListView();
        // Before any task is saved, the list is the template header followed by its three
        // templates.
        List<View> rows = rows(list);
        List<String> texts = new ArrayList<String>();
        for (View row : rows) {
            texts.add(rowText(row));
        }
        assertEquals(Arrays.asList("New task from a template", "Data off every night at 23:00",
                "Data off after working hours (Mon-Fri 18:00)", "Data off for the weekend (Sat 00:00)"), texts);

        // Clicking the first template's box opens the editor prefilled from it, and saving there
        // stores the task.
        rows.get(1).findViewById(R.id.task_item_box).performClick();
        Intent edit = shadowOf(controller.get()).getNextStartedActivity();
        Robolectric.buildActivity(EditTaskActivity.class, edit).setup().get().findViewById(R.id.save_task_btn).performClick();
        // Pausing and resuming reloads the list so the saved task appears.
        controller.pause().resume();

        rows = rows(list);
        // Once a task is saved, the templates move under a second header that follows "Your tasks"
        // and the task row.
        assertEquals("Your tasks", rowText(rows.get(0)));
        assertEquals("Data off every night at 23:00", rowText(rows.get(1)));
        Date next = CronExpressions.getNextValidTimeAfter(new Date(), NIGHTLY);
        // The row's next-run line is the next 23:00 after now, prefixed by the action.
        assertEquals("Data off: " + format("EEE d MMM, HH:mm", next), text(rows.get(1), R.id.tasks_list_item_next_run_text));
        assertEquals("New task from a template", rowText(rows.get(2)));
    }

    @Test
    public void editorShowsTheNextTwoRunsAndRefusesACronQuartzRejects() {
        EditTaskActivity activity = editor(new CronTask("Nightly", NIGHTLY, CronTask.Action.DISABLE_DATA, true));
        // The second run is computed from the first, so the editor shows two consecutive fire
        // times.
        Date next1 = CronExpressions.getNextValidTimeAfter(new Date(), NIGHTLY);
        Date next2 = CronExpressions.getNextValidTimeAfter(next1, NIGHTLY);
        assertEquals("Next run: " + format("EEE, d MMM yyyy HH:mm:ss", next1), text(activity.findViewById(android.R.id.content), R.id.task_next_run1));
        assertEquals("Next run: " + format("EEE, d MMM yyyy HH:mm:ss", next2), text(activity.findViewById(android.R.id.content), R.id.task_next_run2));
        // A task not yet saved has no delete button.
        assertEquals(View.GONE, activity.findViewById(R.id.delete_task_btn).getVisibility());

        TextView cron = (TextView) activity.findViewById(R.id.task_cron_edit);
        // The cron field takes focus first, as when the user edits it.
        cron.requestFocus();
        // Quartz supports no day-of-month and day-of-week together.
        cron.setText("0 0 23 * * *");
        // The preview changes to never on the text change, yet no toast appears while the field
        // keeps focus.
        assertEquals("Next run: never", text(activity.findViewById(android.R.id.content), R.id.task_next_run1));
        assertEquals(0, ShadowToast.shownToastCount());

        tapBackground(activity);
        // Leaving the field with an invalid cron shows the incorrect-expression toast.
        assertEquals(activity.getString(R.string.incorrect_cron_expression_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveStoresAndSchedulesTheTaskAndDeleteAsksThenRemovesIt() {
        EditTaskActivity activity = editor(new CronTask("Nightly", NIGHTLY, CronTask.Action.DISABLE_DATA, true));
        ((TextView) activity.findViewById(R.id.task_name_edit)).setText("Night off");
        // Save stores the task under its edited name and finishes the editor.
        activity.findViewById(R.id.save_task_btn).performClick();
        assertTrue(activity.isFinishing());

        List<CronTask> tasks = registry.getCronTaskDal().loadAll();
        assertEquals(1, tasks.size());
        CronTask task = tasks.get(0);
        assertEquals("Night off", task.getName());
        assertEquals(NIGHTLY, task.getCron());
        assertEquals(CronTask.Action.DISABLE_DATA, task.getAction());
        // Its alarm fires at the next valid NIGHTLY time after now.
        assertEquals(CronExpressions.getNextValidTimeAfter(new Date(), NIGHTLY).getTime(), alarmOf(task).triggerAtTime);

        activity = editor(task);
        // An opened saved task shows delete, which asks before removing anything.
        activity.findViewById(R.id.delete_task_btn).performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this task?", shadowOf(prompt).getMessage().toString());
        // The task is still stored while the prompt is open.
        assertEquals(1, registry.getCronTaskDal().loadAll().size());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the confirm button.
        ShadowLooper.idleMainLooper();

        assertTrue(registry.getCronTaskDal().loadAll().isEmpty());
        // Deleting also cancels the task's alarm, and the toast reads Deleted.
        assertNull(alarmOf(task));
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
    }

    /** Stores and schedules the task as the editor's Save does, then fires its alarm as the system would. */
    private CronTask runOnItsAlarm(CronTask task) {
        registry.getCronTaskDal().save(task);
        registry.getTaskScheduler().scheduleCronTask(task);
        ScheduledAlarm alarm = alarmOf(task);
        // A one-shot alarm is gone once it fires.
        alarmManager.cancel(alarm.operation);
        // Checking that the alarm is gone means any alarm found afterwards was set again by the
        // task run.
        assertNull(alarmOf(task));

        // Clears earlier service starts, so the next one read is the receiver's.
        shadowOf(app).clearStartedServices();
        new CronTaskBroadcastReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Intent service = shadowOf(app).getNextStartedService();
        // handleIntent does the task's work synchronously before returning.
        Robolectric.buildIntentService(TaskService.class, service).create().handleIntent();
        return task;
    }

    @Test
    public void renewPlanTaskRenewsDefaultNotifiesAndIsRescheduled() {
        final Counter plan = registry.getCounterDal().loadByName("DEFAULT");
        // 5000 bytes on rmnet0 are written to DEFAULT's stats only; the counter row itself is not
        // updated.
        plan.getStats().put(new Stat("rmnet0", 5000, 0));
        registry.getCounterDal().doWritableOperation(new CounterDal.DaoOperation<Void>() {
            public Void daoOperation(CounterDao dao) {
                dao.updateStats(plan);
                return null;
            }
        });
        // Confirms the stored total before the task runs, so the later zero comes from the
        // renewal.
        assertEquals(5000, registry.getCounterDal().loadByName("DEFAULT").getTotalBytesCounted());

        CronTask task = runOnItsAlarm(new CronTask("Renew", NIGHTLY, CronTask.Action.RENEW_PLAN, true));

        assertEquals(0, registry.getCounterDal().loadByName("DEFAULT").getTotalBytesCounted());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean renewed = false;
        // Scans every notification for one whose title and text both match the renewal of this
        // task.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            renewed |= "Plan renewed".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                    && "Task \"Renew\" done".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        assertTrue(renewed);
        // The fired task is scheduled again at the next NIGHTLY time.
        assertEquals(CronExpressions.getNextValidTimeAfter(new Date(), NIGHTLY).getTime(), alarmOf(task).triggerAtTime);
    }

    @Test
    public void disableDataTaskOnThisHostChangesNothingAndIsRescheduled() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification count before the run; here the DISABLE_DATA run must add none.
        int notifications = shadowOf(nm).size();

        CronTask task = runOnItsAlarm(new CronTask("Off", NIGHTLY, CronTask.Action.DISABLE_DATA, true));

        assertEquals(notifications, shadowOf(nm).size());
        // Even though nothing else changes, the task is rescheduled.
        assertNotNull(alarmOf(task));
    }

    private void assertOpensHelp(Context from, View button, int page) throws Exception {
        // The button starts HelpActivity, whose WebView must load exactly the URL held in the
        // given string resource.
        button.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        String url = shadowOf((WebView) help.findViewById(R.id.help_text)).getLastLoadedUrl();
        assertEquals(from.getString(page), url);
        // The page ships with the app.
        app.getAssets().open(url.substring("file:///android_asset/".length())).close();
    }

    @Test
    public void helpButtonsOpenThePagesTheirStringsName() throws Exception {
        EditTaskActivity activity = editor(new CronTask("Nightly", NIGHTLY, CronTask.Action.DISABLE_DATA, true));
        assertOpensHelp(activity, activity.findViewById(R.id.edit_task_help), R.string.edit_task_help);
        assertOpensHelp(activity, activity.findViewById(R.id.cron_help_button), R.string.cron_help);
        assertOpensHelp(activity, activity.findViewById(R.id.cron_examples_help_button), R.string.cron_examples_help);
        // Saving gives the tasks list an active task, so row 0 is the Your tasks header and row 2
        // the template header.
        activity.findViewById(R.id.save_task_btn).performClick();
        // Discards the next queued started-activity intent before the tasks list is opened.
        shadowOf(app).getNextStartedActivity();

        SetupTasksActivity tasks = Robolectric.buildActivity(SetupTasksActivity.class).setup().get();
        List<View> rows = rows(tasks.getListView());
        // The info icons sit on the two headers and open the help for active tasks and for
        // templates.
        assertOpensHelp(tasks, rows.get(0).findViewById(R.id.info_icon_frame), R.string.active_task_item_help);
        assertOpensHelp(tasks, rows.get(2).findViewById(R.id.info_icon_frame), R.string.template_task_item_help);
    }

    /**
     * Returns the indices of the quick-help labels drawn in the active colour, 0 for second
     * through 6 for year, concatenated; for example "12" means minute and hour, and "" means none.
     */
    private static String lit(EditTaskActivity activity) {
        int[] ids = {R.id.cron_quick_help_second, R.id.cron_quick_help_minute, R.id.cron_quick_help_hour,
                R.id.cron_quick_help_day, R.id.cron_quick_help_month, R.id.cron_quick_help_day_of_week,
                R.id.cron_quick_help_year};
        int active = activity.getResources().getColor(R.color.edit_task__active_cron_item_text);
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            if (((TextView) activity.findViewById(ids[i])).getCurrentTextColor() == active) {
                fields.append(i);
            }
        }
        return fields.toString();
    }

    @Test
    public void quickHelpLightsTheFieldsUnderTheCaretOrSelection() {
        EditTaskActivity activity = editor(new CronTask("Work", "0 15 10 ? * MON-FRI", CronTask.Action.DISABLE_DATA, true));
        android.widget.EditText cron = (android.widget.EditText) activity.findViewById(R.id.task_cron_edit);
        // Nothing is lit before the field has focus.
        assertEquals("", lit(activity));

        cron.requestFocus();
        // In "0 15 10 ? * MON-FRI", offset 3 falls inside 15, the minute field.
        cron.setSelection(3);
        assertEquals("1", lit(activity));
        // A caret just after a field still belongs to it; a selection starting there does not.
        cron.setSelection(1);
        assertEquals("0", lit(activity));
        cron.setSelection(1, 3);
        assertEquals("1", lit(activity));
        // Offsets 2 to 7 cover "15 10", which lights minute and hour.
        cron.setSelection(2, 7);
        assertEquals("12", lit(activity));
        // A caret after MON-FRI belongs to day of week, field 5.
        cron.setSelection(cron.length());
        assertEquals("5", lit(activity));
        // A trailing space starts the next field.
        cron.append(" ");
        assertEquals("6", lit(activity));

        tapBackground(activity);
        // Leaving through the background unlights every field.
        assertEquals("", lit(activity));
    }
}
