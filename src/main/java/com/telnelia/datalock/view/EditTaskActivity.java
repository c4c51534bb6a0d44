/*
 * Edits one scheduled task passed in the launching intent: the form is filled from that task, and
 * each user event is forwarded to the inner Mediator. The Mediator reads the widgets back,
 * previews the next two run times of the cron expression, and highlights the quick-help label for
 * the expression field under the cursor. On save it cancels the task in the scheduler, stores it,
 * reschedules it and closes the screen. On delete it asks for confirmation, then cancels the task,
 * removes it and closes. onCreateCompleted runs last in onCreate, after every view field the
 * Mediator reads has been assigned.
 */
package com.telnelia.datalock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CronTaskDal;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.cron.CronExpressions;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.crontasks.TaskScheduler;
import com.telnelia.datalock.model.entity.CronTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class EditTaskActivity extends Activity {

    private static final String TAG = EditTaskActivity.class.getSimpleName();
    /**
     * Intent extra holding the CronTask to edit; onCreate reads it from getExtras() without a
     * check, so the caller must always supply it.
     */
    public static final String EXTRAS_CRON_TASK = "cronTask";
    private EditText nameEdit;
    private EditTextEx cronEdit;
    private Spinner actionsSpinner;
    /**
     * Enum constant names that run parallel to the spinner's display-name array: spinner position
     * i stands for the CronTask.Action named actionsMapping[i].
     */
    private String[] actionsMapping;
    /**
     * Task the screen was opened with; getCronTaskFromView takes only its id, and every other
     * field comes from the widgets.
     */
    private CronTask baseCronTask;
    private TextView nextRun1Text;
    private TextView nextRun2Text;
    private CheckBox notificationEnabledCheckbox;
    private Mediator mediator;
    /**
     * Quick-help labels in cron field order: second, minute, hour, day, month, day of week, year.
     * The list index equals the element number computed in onCronSelectionChanged.
     */
    private ArrayList<TextView> cronQuickHelpElements;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the screen opens, even though the form starts with
        // editable fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.ly_activity_edit_task);

        mediator = new Mediator(this);
        findViewById(R.id.edit_task_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(HelpActivity.createIntent(EditTaskActivity.this, getString(R.string.edit_task_help)));
            }
        });
        baseCronTask = (CronTask) getIntent().getExtras().get(EXTRAS_CRON_TASK);

        actionsMapping = getResources().getStringArray(R.array.task_action_names_mapping);
        actionsSpinner = (Spinner) findViewById(R.id.task_action_spinner);
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.task_action_names, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionsSpinner.setAdapter(spinnerAdapter);
        // actionToPosition returns -1 when the task's action name is not in the mapping array.
        actionsSpinner.setSelection(actionToPosition(baseCronTask.getAction()));

        final Button saveButton = (Button) findViewById(R.id.save_task_btn);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediator.onSave();
            }
        });
        final Button deleteButton = (Button) findViewById(R.id.delete_task_btn);
        // Delete is offered only for a task that already has an id; a task without one is being
        // created.
        deleteButton.setVisibility(baseCronTask.getId() != null ? View.VISIBLE : View.GONE);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediator.onDelete();
            }
        });

        nameEdit = (EditText) findViewById(R.id.task_name_edit);
        nameEdit.setText(baseCronTask.getName());

        cronEdit = (EditTextEx) findViewById(R.id.task_cron_edit);
        // The text is set before the watcher is attached, so filling the field does not start a
        // preview. onCreateCompleted computes the preview once instead.
        cronEdit.setText(baseCronTask.getCron());
        cronEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // While typing, the preview updates silently; the invalid-expression toast appears
                // only when focus leaves the field.
                mediator.onCronChanged(s.toString(), false);
                // Editing moves the cursor, so the highlighted field is recomputed as well.
                mediator.onCronSelectionChanged(cronEdit.getSelectionStart(), cronEdit.getSelectionEnd());

            }

            public void afterTextChanged(Editable s) {
            }
        });
        cronEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mediator.onCronSelectionChanged(cronEdit.getSelectionStart(), cronEdit.getSelectionEnd());
                    mediator.onCronFieldGotFocus();
                } else {
                    // On focus loss the expression is checked again, this time with a toast on
                    // error, and the -1 pair clears every highlight.
                    mediator.onCronChanged(cronEdit.getText().toString(), true);
                    mediator.onCronSelectionChanged(-1, -1);
                }
            }
        });
        // Forwards selection changes reported by EditTextEx, so the highlight follows the cursor
        // even when no text changes.
        cronEdit.setSelectionListener(new EditTextEx.SelectionListener() {
            @Override
            public void onSelectionChanged(int selStart, int selEnd) {
                mediator.onCronSelectionChanged(selStart, selEnd);
            }
        });

        Button cronHelpBtn = (Button) findViewById(R.id.cron_help_button);
        cronHelpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(HelpActivity.createIntent(EditTaskActivity.this, getString(R.string.cron_help)));
            }
        });
        Button cronExamplesBtn = (Button) findViewById(R.id.cron_examples_help_button);
        cronExamplesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(HelpActivity.createIntent(EditTaskActivity.this, getString(R.string.cron_examples_help)));
            }
        });
        nextRun1Text = (TextView) findViewById(R.id.task_next_run1);
        nextRun2Text = (TextView) findViewById(R.id.task_next_run2);

        notificationEnabledCheckbox = (CheckBox) findViewById(R.id.task_notification_enabled);
        notificationEnabledCheckbox.setChecked(baseCronTask.isNotificationEnabled());

        // Clicking the background gives it focus; once it has focus, the keyboard is hidden using
        // the window token of the currently focused view, which is the background itself. The cron
        // field's lose-focus handling then runs as well.
        final View background = findViewById(R.id.edit_task_background);
        background.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (background == v && hasFocus) {
                    InputMethodManager inputManager = (InputMethodManager) EditTaskActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
        });
        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.requestFocus();
            }
        });

        // Capacity 7, one label per cron field; the add order below fixes each label's index.
        cronQuickHelpElements = new ArrayList<TextView>(7);
        cronQuickHelpElements.add((TextView) findViewById(R.id.cron_quick_help_second));
        cronQuickHelpElements.add((TextView) findViewById(R.id.cron_quick_help_minute));
        cronQuickHelpElements.add((TextView) findViewById(R.id.cron_quick_help_hour));
        cronQuickHelpElements.add((TextView) findViewById(R.id.cron_quick_help_day));
        cronQuickHelpElements.add((TextView) findViewById(R.id.cron_quick_help_month));
        cronQuickHelpElements.add((TextView) findViewById(R.id.cron_quick_help_day_of_week));
        cronQuickHelpElements.add((TextView) findViewById(R.id.cron_quick_help_year));

        // Must come after all findViewById calls, because the preview writes to nextRun1Text and
        // nextRun2Text.
        mediator.onCreateCompleted();

    }

    private CronTask.Action getSelectedAction() {
        return positionToAction(actionsSpinner.getSelectedItemPosition());
    }

    private CronTask.Action positionToAction(int pos) {
        // Enum.valueOf throws IllegalArgumentException if the mapping entry is not an Action
        // constant name.
        return CronTask.Action.valueOf(actionsMapping[pos]);
    }

    private int actionToPosition(CronTask.Action action) {
        // Linear search for the mapping entry equal to the action's enum name; returns -1 when
        // none matches.
        for (int i = 0; i < actionsMapping.length; i++) {
            if (actionsMapping[i].equals(action.name())) {
                return i;
            }
        }
        return -1;
    }

    private void showToast(int resId) {
        // Shows the toast near the top of the screen, shifted down by a quarter of the display
        // height; on a 1920 px tall display that is 480 px.
        Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
        int windowHeight = getWindowManager().getDefaultDisplay().getHeight();
        toast.setGravity(Gravity.TOP, 0, windowHeight/4);
        toast.show();
    }

    private ArrayList<TextView> getCronQuickHelpElements() {
        return cronQuickHelpElements;
    }

    private ScrollView getScrollView() {
        // Looked up again on each call rather than cached in a field.
        return (ScrollView) findViewById(R.id.edit_task__scrollview);
    }

    private View getCronTitleView() {
        return findViewById(R.id.edittask__cron_title);
    }

    /**
     * Holds the screen logic and reads the outer activity's view fields directly, so its methods
     * work only once onCreate has assigned those fields.
     */
    private class Mediator {
        private final Activity activity;
        private final SimpleDateFormat dateFormat;
        private final Registry registry;

        public Mediator(Activity activity) {
            this.activity = activity;
            // The pattern comes from a string resource and the locale from Util.getLocale, so the
            // preview follows the app's language.
            this.dateFormat = new SimpleDateFormat(activity.getString(R.string.next_run_date_format_full), Util.getLocale(this.activity));
            this.registry = Registry.getInstance(this.activity);
        }

        public void onCronChanged(String cron, boolean showToastOnError) {
            // The second run is searched after the first, giving two consecutive future runs
            // counted from now.
            Date nextRun1Date = CronExpressions.getNextValidTimeAfter(new Date(), cron);
            Date nextRun2Date = CronExpressions.getNextValidTimeAfter(nextRun1Date, cron);

            setNextRunValue(nextRun1Text, nextRun1Date);
            setNextRunValue(nextRun2Text, nextRun2Date);

            // A null first run is taken to mean the expression is invalid.
            boolean incorrectExpressionError = nextRun1Date == null;
            if (incorrectExpressionError && showToastOnError) {
                showToast(R.string.incorrect_cron_expression_toast);
            }
        }

        private void setNextRunValue(TextView view, Date date) {
            // A null date shows the "never" string; otherwise the formatted date is inserted into
            // the next_run string.
            view.setText(date != null ? Util.getString(activity, R.string.next_run, dateFormat.format(date)) : activity.getString(R.string.next_run_never));
        }

        public void onCreateCompleted() {
            onCronChanged(cronEdit.getText().toString(), false);
        }

        public void onSave() {
            CronTaskDal cronTaskDal = registry.getCronTaskDal();
            TaskScheduler taskScheduler = registry.getTaskScheduler();
            CronTask cronTaskFromView = getCronTaskFromView();
            // Read before save, so the log line reports whether the task was new before it was
            // stored.
            boolean isNew = cronTaskFromView.isNew();
            // cancel obsolete task
            taskScheduler.cancelCronTask(cronTaskFromView);
            // save the new one
            cronTaskDal.save(cronTaskFromView);
            if (isNew) {
                L.i(TAG, String.format(Locale.US, "Cron Task created: %s", cronTaskFromView));
            } else {
                L.i(TAG, String.format(Locale.US, "Cron Task modified: %s", cronTaskFromView));
            }
            // Scheduling happens after the save; the activity closes immediately afterwards.
            taskScheduler.scheduleCronTask(cronTaskFromView);
            activity.finish();
        }

        public void onDelete() {
            // Nothing is deleted unless the user confirms; the runnable cancels the schedule,
            // deletes the task, logs, finishes the activity, then shows the toast.
            showDeletePrompt(new Runnable() {
                @Override
                public void run() {
                    CronTaskDal cronTaskDal = registry.getCronTaskDal();
                    TaskScheduler taskScheduler = registry.getTaskScheduler();
                    CronTask cronTaskFromView = getCronTaskFromView();
                    taskScheduler.cancelCronTask(cronTaskFromView);
                    cronTaskDal.delete(cronTaskFromView);
                    L.i(TAG, String.format(Locale.US, "Cron Task deleted: %s", cronTaskFromView));
                    activity.finish();
                    showToast(R.string.deleted_toast);
                }
            });
        }

        /**
         * Maps the cursor or selection to a range of space-separated fields. Example: for "0 15 10
         * * * ?" with the cursor at 4, just after "15", field 0 ends at 1 and field 1 ends at 4,
         * so 4<=4 makes the first and last field both 1, and minute is highlighted. A selection
         * from 3 to 6 gives first 1 (3<4) and last 2 (6<=7), so minute and hour are highlighted.
         */
        public void onCronSelectionChanged(int selStart, int selEnd) {
            // -1 arrives on focus loss; an unfocused field also clears every highlight.
            if (selStart == -1 || selEnd == -1 || !cronEdit.isFocused()) {
                refreshCronEditHighlighting(-1, -1);
                return;
            }
            String text = cronEdit.getText().toString();
            int firstElement = -1;
            int lastElement = -1;

            boolean singleSelection = selStart == selEnd;

            int elementNo = -1;
            int curStart = 0;
            // Empty text skips the loop, so both stay -1 and nothing is highlighted.
            boolean finished = text.length() == 0;
            while (!finished) {
                elementNo++;
                // skip starting spaces
                int curEnd;
                // Runs of several spaces are skipped, so they still separate exactly two fields;
                // trailing spaces produce one last empty field that ends at the text length.
                while (curStart != text.length() && text.charAt(curStart) == ' ') {
                    curStart++;
                }
                // find ending space
                curEnd = text.indexOf(' ', curStart);
                if (curEnd == -1) {
                    curEnd = text.length();
                    finished = true;
                }
                // check for element
                if (firstElement == -1) {
                    // A cursor at the very end of a field still belongs to that field.
                    if (singleSelection && selStart <= curEnd) {
                        firstElement = elementNo;
                    }
                    // For a range, the start must lie strictly before the field's end, so a
                    // selection starting right after a field begins in the next field.
                    if (!singleSelection && selStart < curEnd) {
                        firstElement = elementNo;
                    }
                }
                if (lastElement == -1 && selEnd <= curEnd) {
                    // use <= because "|" => ending pos is the same as ending pos for first element
                    lastElement = elementNo;
                }
                // The next field search starts at the ending space, which the loop skips at its
                // top.
                curStart = curEnd;
            }
            refreshCronEditHighlighting(firstElement, lastElement);
        }

        private void refreshCronEditHighlighting(int firstElement, int lastElement) {
            for (int i = 0; i < getCronQuickHelpElements().size(); i++) {
                TextView view = getCronQuickHelpElements().get(i);
                // With -1,-1 no label matches, because i is never <= -1. Field numbers of 7 or
                // more have no label and highlight nothing.
                boolean selected = i >= firstElement && i <= lastElement;
                view.setTextColor(activity.getResources().getColor(
                        selected ? R.color.edit_task__active_cron_item_text : R.color.secondary_text));
                view.setBackgroundColor(activity.getResources().getColor(
                        selected ? R.color.edit_task__active_cron_item_bg : R.color.transparent));
            }
        }

        public void onCronFieldGotFocus() {
            ScrollView scrollView = getScrollView();

            View view = getCronTitleView();
            // Starts at minus the title's height, then adds the top of the title and of each
            // ancestor below the scroll view. Example: height 30, title top 40, container top 300
            // gives 310.
            int totalTopOffset = -view.getHeight();
            while (view != scrollView) {
                totalTopOffset += view.getTop();
                view = (View) view.getParent();
            }
            // The scroll waits 200 ms before it runs.
            scrollToWithPause(totalTopOffset);
        }

        private void showDeletePrompt(final Runnable action) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.delete_task_prompt)
                    .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.dismiss();
                            action.run();
                        }
                    })
                    .setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        private CronTask getCronTaskFromView() {
            // A fresh object is built on each call; only the id comes from baseCronTask, and name,
            // cron, action and notification flag come from the widgets.
            CronTask cronTaskFromView = new CronTask();
            cronTaskFromView.setId(baseCronTask.getId());
            cronTaskFromView.setName(nameEdit.getText().toString());
            cronTaskFromView.setCron(cronEdit.getText().toString());
            cronTaskFromView.setAction(getSelectedAction());
            cronTaskFromView.setNotificationEnabled(notificationEnabledCheckbox.isChecked());
            return cronTaskFromView;
        }

        private void scrollToWithPause(final int y) {
            new AsyncTask<Void,Void,Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The sleep runs on the AsyncTask background thread, not the UI thread. An
                        // interrupt is ignored, and the scroll still happens.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    scrollTo(y);
                    return null;
                }
            }.execute();
        }

        private void scrollTo(final int y) {
            final ScrollView scrollView = getScrollView();
            // post runs the scroll on the UI thread, because scrollToWithPause calls this method
            // from a background thread.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    L.d(TAG, "Scrolling to: " + y);
                    scrollView.smoothScrollTo(0, y);
                }
            });
        }

    }

}
