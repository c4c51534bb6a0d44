/*
 * Shows and edits one data counter's plan: its byte limit, renew schedule, mobile-data options and
 * an optional activation window. When saved, it writes the plan through the counter DAL and
 * reschedules the counter's renew task. onCreate builds the views and gets the shared services
 * from Registry, then either loads a counter from the intent extras (initData, then setCounter,
 * then initListeners) or restores fields and view state from the saved bundle. Each change handler
 * updates a field, rebuilds selectedCron with getSelectedCron and refreshes the matching texts, so
 * onSaveClicked reads the activity's fields rather than the views. Spinner positions become enum
 * values through resource arrays held by the nested mapping classes.
 */
package com.telnelia.datalock.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnelia.datalock.R;
import com.telnelia.datalock.dal.CounterDal;
import com.telnelia.datalock.dal.CounterDao;
import com.telnelia.datalock.inventory.BytesFormat;
import com.telnelia.datalock.inventory.BytesValue;
import com.telnelia.datalock.inventory.L;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.cron.CronExpressions;
import com.telnelia.datalock.inventory.cron.CronPeriod;
import com.telnelia.datalock.inventory.cron.DayOfWeek;
import com.telnelia.datalock.inventory.cron.SimpleCron;
import com.telnelia.datalock.inventory.errorreport.AppAssert;
import com.telnelia.datalock.inventory.mobiledata.MobileDataFacade;
import com.telnelia.datalock.inventory.notifications.NotificationsManager;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.counter.TrafficWatcher;
import com.telnelia.datalock.model.crontasks.TaskScheduler;
import com.telnelia.datalock.model.entity.Counter;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditPlanActivity extends FragmentActivity {
	/**
	 * Used both as the log tag and, through getTag, as the prefix of every bundle key in saveState
	 * and restoreState, giving keys such as "EditPlanActivity.hour".
	 */
	private static final String TAG = EditPlanActivity.class.getSimpleName();

    /**
     * Each picker dialog is shown under one of these tags. After the activity is recreated,
     * restoreState finds the dialog again with findFragmentByTag and gives it a callback bound to
     * the new instance.
     */
    private static String EDIT_LIMIT_DIALOG_TAG = "editLimitDialog";
    private static String EDIT_TIME_DIALOG_TAG = "editTimeDialog";
    private static String EDIT_ACTIVATE_TIME_DIALOG_TAG = "editActivateTimeDialog";
    private static String EDIT_DEACTIVATE_TIME_DIALOG_TAG = "editDeactivateTimeDialog";

    /**
     * The day-of-month spinner reserves position 0 for the first day and position 1 for the last
     * day. Every other position is taken as the day number itself, so position 15 means day 15.
     */
    private static final int FIRST_DAY_POSITION = 0;
    private static final int LAST_DAY_POSITION = 1;

    /**
     * Created in onCreate right after setContentView, because its field initializers look up views
     * with findViewById.
     */
    private Components components;
    private CounterDal counterDal;
    private TaskScheduler taskScheduler;
    private TrafficWatcher trafficWatcher;
    private NotificationsManager notificationsManager;
    private MobileDataFacade mobileDataFacade;
    private Context context;

    /**
     * Both are built from resource arrays in onCreate and translate between spinner positions and
     * enum values.
     */
    private CronPeriodMapping cronPeriodMapping;
    private DayOfWeekMapping dayOfWeekMapping;

    private Counter counter;
    /**
     * Holds the cron expression built from the current form fields. Each change handler refreshes
     * it with getSelectedCron, and refreshNextRenewText and saveState read it. setCounter compares
     * it with the stored cron.
     */
    private String selectedCron;
    /**
     * 0 is shown as an empty limit field in both setCounter and onLimitChanged.
     */
    private long limitBytes;
    /**
     * Chooses the cron template in getSelectedCron and which renew layouts
     * refreshRenewLabelVisibility shows. refreshRenewLabelVisibility and getSelectedCron throw on
     * a value outside DAY, WEEK, MONTH and TOTAL.
     */
    private CronPeriod renewPeriod;
    /**
     * A mutable object shared with onDayOfMonthChanged, which changes its flags in place instead
     * of replacing it.
     */
    private DayOfMonth dayOfMonth;
    private DayOfWeek dayOfWeek;
    /**
     * Renew time of day. getSelectedCron writes it into the DAY, WEEK and MONTH crons; TOTAL
     * ignores it.
     */
    private int hour;
    private int minute;
    /**
     * Activation window. setCounter loads these values and onSaveClicked writes them only while
     * activationFieldsEnabled is true; a null value on the counter becomes 0.
     */
    private int activateAtHour;
    private int activateAtMinute;
    private int deactivateAtHour;
    private int deactivateAtMinute;
    /**
     * Starts as true. setCounter, initListeners, restoreState and onSaveClicked all branch on it,
     * so its value at the moment each of them runs decides what they do.
     */
    private boolean activationFieldsEnabled = true;
    /**
     * Captured in onCreate from the next-renew text view, before any text or colour is set on it.
     */
    private int defaultTextColor;

    /**
     * Changes only the flag and the visibility of the panel and its separator. The touch listeners
     * on the activation time fields depend on the flag as it stood when initListeners ran, so this
     * call neither adds nor removes them.
     */
    public void setActivationFieldsEnabled(boolean activationFieldsEnabled) {
        this.activationFieldsEnabled = activationFieldsEnabled;
        if (activationFieldsEnabled) {
            components.getActivationPanel().setVisibility(View.VISIBLE);
            components.getActivationPanelSeparator().setVisibility(View.VISIBLE);
        } else {
        	components.getActivationPanel().setVisibility(View.GONE);
            components.getActivationPanelSeparator().setVisibility(View.GONE);
        }
    }

    /**
     * Intent extra keys read in onCreate on a fresh start. COUNTER_EXTRA must hold a Counter,
     * CAPTION_EXTRA a String, and the two flags Boolean values.
     */
    public static final String COUNTER_EXTRA = "counter";
    public static final String CAPTION_EXTRA = "caption";
    public static final String DELETE_ENABLED_EXTRA = "deleteEnabled";
    public static final String ACTIVATION_FIELDS_ENABLED_EXTRA = "activationFieldsEnabled";

    /**
     * setCounter runs before initListeners, so the fields and spinner selections are already
     * filled in when the listeners are attached.
     */
    public void initData(Counter counter, String caption) {
        components.getCaptionText().setText(caption);
        setCounter(counter);
        initListeners();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the locale set up by Util applies before the activity's
        // content is created.
        Util.initLocaleForActivity(this);
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens. The limit and time fields are
        // edited through dialogs, not by typing into them.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        // setContentView must come before new Components(), whose findViewById lookups would
        // otherwise find no views.
        setContentView(R.layout.ly_activity_edit_plan);
        components = new Components();
        context = this;
        cronPeriodMapping = new CronPeriodMapping(context);
        dayOfWeekMapping = new DayOfWeekMapping(context);
        Registry registry = Registry.getInstance(context);
        counterDal = registry.getCounterDal();
        taskScheduler = registry.getTaskScheduler();
        trafficWatcher = registry.getTrafficWatcher();
        notificationsManager = registry.getNotificationsManager();
        mobileDataFacade = registry.getMobileDataFacade();

        // Reads the default colour of the next-renew view's colour state list.
        defaultTextColor = components.getNextRenew().getTextColors().getDefaultColor();

        // The adapter entries come from resources. The matching *_mapping arrays used by
        // CronPeriodMapping and DayOfWeekMapping must list their values in the same order.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(
                context, R.array.counter_period_items, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        components.getPeriod().setAdapter(spinnerAdapter);

        ArrayAdapter<CharSequence> dayOfWeekSpinnerAdapter = ArrayAdapter.createFromResource(
                context, R.array.day_of_week_spinner_items, android.R.layout.simple_spinner_item);
        dayOfWeekSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        components.getDayOfWeek().setAdapter(dayOfWeekSpinnerAdapter);

        ArrayAdapter<CharSequence> dayOfMonthSpinnerAdapter = ArrayAdapter.createFromResource(
                context, R.array.day_of_month_spinner_items, android.R.layout.simple_spinner_item);
        dayOfMonthSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        components.getDayOfMonth().setAdapter(dayOfMonthSpinnerAdapter);

        // On a fresh start the flag still holds its default true here, so this branch acts only on
        // an instance whose flag is already false. The extras branch below applies the requested
        // value.
        if (!activationFieldsEnabled) {
            components.getActivationPanel().setVisibility(View.GONE);
            components.getActivationPanelSeparator().setVisibility(View.GONE);
        }

        // A recreated activity restores from the bundle and never reads the intent extras again. A
        // fresh start reads them instead.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            // initData runs before setActivationFieldsEnabled. setCounter and initListeners
            // therefore still see the default true value of activationFieldsEnabled, whatever the
            // extra holds.
            Counter counter = (Counter) getIntent().getExtras().get(COUNTER_EXTRA);
            String caption = (String) getIntent().getExtras().get(CAPTION_EXTRA);
            Boolean deleteEnabled = (Boolean) getIntent().getExtras().get(DELETE_ENABLED_EXTRA);
            Boolean activationFieldsEnabled = (Boolean) getIntent().getExtras().get(ACTIVATION_FIELDS_ENABLED_EXTRA);
            initData(counter, caption);
            // Unboxes the Boolean extras directly, so both flags are expected to be present.
            components.getDeleteButton().setVisibility(deleteEnabled ? View.VISIBLE : View.GONE);
            setActivationFieldsEnabled(activationFieldsEnabled);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Called after super so the framework's own state is saved first. saveState then adds this
        // screen's fields and view visibilities.
        saveState(outState);
    }

    /**
     * Wires every control to its handler. Listeners on the activation time fields are added only
     * if activationFieldsEnabled is true at this point, and the data checkboxes are enabled or
     * locked according to whether the device supports toggling mobile data.
     */
    private void initListeners() {
        components.getLimit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is made on each click and seeded with the current limitBytes. Its
                // result comes back through onLimitChanged.
                EditLimitDialogFragment editLimitDialog = new EditLimitDialogFragment(new EditLimitDialogFragment.Listener() {
                    @Override
                    public void onSuccess(long bytes) {
                        onLimitChanged(bytes);
                    }
                });

                editLimitDialog.setLimit(limitBytes);
                editLimitDialog.show(getSupportFragmentManager(), EDIT_LIMIT_DIALOG_TAG);
            }
        });
        // Each spinner listener reads the selected position from the spinner itself and passes it
        // to a handler that converts it and rebuilds selectedCron.
        components.getPeriod().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onPeriodChanged(components.getPeriod().getSelectedItemPosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            
            components.getDayOfWeek().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onDayOfWeekChanged(components.getDayOfWeek().getSelectedItemPosition());
                }
            
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            
            components.getDayOfMonth().setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onDayOfMonthChanged(components.getDayOfMonth().getSelectedItemPosition());
                }
    
                @Override
                public void onNothingSelected(AdapterView<?> parent) {  }
            });
    
            // Opens a time picker seeded with the current renew hour and minute. The chosen time
            // goes to onTimeChanged, which rebuilds the cron and the texts.
            components.getTime().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialogFragment dialog = new TimePickerDialogFragment();
                    dialog.setCallback(new TimePickerDialogFragment.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(int hour, int minute) {
                            EditPlanActivity.this.onTimeChanged(hour, minute);
                        }
                    });

                    dialog.setTime(hour, minute);
                    dialog.show(getSupportFragmentManager(), EDIT_TIME_DIALOG_TAG);
                }
            });
    
            components.getSaveButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onSaveClicked();
                }
            });
    
            // Removes the stored counter by id, cancels its renew task, refreshes the app
            // notification and closes the screen, in that order and without asking for
            // confirmation.
            components.getDeleteButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    counterDal.delete(counter.getId());
                    taskScheduler.cancelCounterRenewTask(counter);
                    notificationsManager.updateAppNotification();
                    finish();
                }
            });
    
            components.getResetButton().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onResetClicked();
                }
            });
    
            // When toggling is supported, the three data checkboxes are enabled, their explanatory
            // secondary texts are hidden, and the two renew checkboxes are made mutually
            // exclusive.
            if (mobileDataFacade.isDataToggleSupported()) {
                components.getDisableDataOnRenewCheckbox().setEnabled(true);
                components.getEnableDataOnRenewCheckbox().setEnabled(true);
                components.getDisableDataOnLimitCheckbox().setEnabled(true);
                components.getDisableDataOnRenewCheckboxSecondaryText().setVisibility(View.GONE);
                components.getEnableDataOnRenewCheckboxSecondaryText().setVisibility(View.GONE);
                components.getDisableDataOnLimitCheckboxSecondaryText().setVisibility(View.GONE);
                // Whichever renew checkbox was clicked last wins. Checking "disable on renew"
                // while "enable on renew" is checked unchecks the latter, and the next listener
                // does the reverse.
                components.getDisableDataOnRenewCheckbox().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // auto disable "enable" checkbox
                        if (components.getDisableDataOnRenewCheckbox().isChecked() && components.getEnableDataOnRenewCheckbox().isChecked()) {
                            components.getEnableDataOnRenewCheckbox().setChecked(false);
                        }
                    }
                });
                components.getEnableDataOnRenewCheckbox().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // auto disable "disable" checkbox
                        if (components.getDisableDataOnRenewCheckbox().isChecked() && components.getEnableDataOnRenewCheckbox().isChecked()) {
                            components.getDisableDataOnRenewCheckbox().setChecked(false);
                        }
                    }
                });
            } else {
                // When toggling is not supported, all three checkboxes are unchecked and locked,
                // and their secondary texts are shown. A save then stores false for each of these
                // options.
                components.getDisableDataOnRenewCheckbox().setChecked(false);
                components.getEnableDataOnRenewCheckbox().setChecked(false);
                components.getDisableDataOnLimitCheckbox().setChecked(false);
                components.getDisableDataOnRenewCheckbox().setEnabled(false);
                components.getEnableDataOnRenewCheckbox().setEnabled(false);
                components.getDisableDataOnLimitCheckbox().setEnabled(false);
                components.getDisableDataOnRenewCheckboxSecondaryText().setVisibility(View.VISIBLE);
                components.getEnableDataOnRenewCheckboxSecondaryText().setVisibility(View.VISIBLE);
                components.getDisableDataOnLimitCheckboxSecondaryText().setVisibility(View.VISIBLE);
            }
            // These fields react to touch instead of click, and the picker opens only on the
            // finger-up event.
            if (activationFieldsEnabled) {
                components.getActivateTime().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning true consumes ACTION_UP once the dialog is shown. Other
                        // actions return false and are left to the view's normal handling.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
                            dialog.setCallback(new TimePickerDialogFragment.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(int hour, int minute) {
                                    EditPlanActivity.this.onActivateTimeChanged(hour, minute);
                                }
                            });
                            dialog.setTime(activateAtHour, activateAtMinute);
                            dialog.show(getSupportFragmentManager(), EDIT_ACTIVATE_TIME_DIALOG_TAG);
                            return true;
                        }

                        return false;
                    }
                });
                components.getDeactivateTime().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            TimePickerDialogFragment dialog = new TimePickerDialogFragment();
                            dialog.setCallback(new TimePickerDialogFragment.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(int hour, int minute) {
                                    EditPlanActivity.this.onDeactivateTimeChanged(hour, minute);
                                }
                            });
                            dialog.setTime(deactivateAtHour, deactivateAtMinute);
                            dialog.show(getSupportFragmentManager(), EDIT_DEACTIVATE_TIME_DIALOG_TAG);
                            return true;
                        }

                        return false;
                    }
                });
            }
        }

    /**
     * Prefix source for the bundle keys in saveState and restoreState.
     */
    private String getTag() {
        return TAG;
    }

    /**
     * Saves the edited values, including the mutable DayOfMonth object and the enums, as
     * Serializable, because the intent extras are not read again after recreation.
     */
    private void saveState(Bundle outState) {
        outState.putSerializable(getTag() + ".counter", counter);
        outState.putLong(getTag() + ".limitBytes", limitBytes);
        outState.putSerializable(getTag() + ".renewPeriod", renewPeriod);
        outState.putSerializable(getTag() + ".dayOfMonth", dayOfMonth);
        outState.putSerializable(getTag() + ".dayOfWeek", dayOfWeek);
        outState.putInt(getTag() + ".hour", hour);
        outState.putInt(getTag() + ".minute", minute);
        outState.putString(getTag() + ".selectedCron", selectedCron);
        outState.putInt(getTag() + ".activateAtHour", activateAtHour);
        outState.putInt(getTag() + ".activateAtMinute", activateAtMinute);
        outState.putInt(getTag() + ".deactivateAtHour", deactivateAtHour);
        outState.putInt(getTag() + ".deactivateAtMinute", deactivateAtMinute);
        outState.putBoolean(getTag() + ".activationFieldsEnabled", activationFieldsEnabled);

        // View state that onCreate would otherwise set from the extras (caption, panel and
        // delete-button visibility, checkbox secondary texts) is saved here directly.
        outState.putString(getTag() + ".captionText.text", components.getCaptionText().getText().toString());
        outState.putInt(getTag() + ".activationPanel.visibility", components.getActivationPanel().getVisibility());
        outState.putInt(getTag() + ".activationPanelSeparator.visibility", components.getActivationPanelSeparator().getVisibility());
        outState.putInt(getTag() + ".deleteButton.visibility", components.getDeleteButton().getVisibility());
        outState.putInt(getTag() + ".disableDataOnLimitCheckboxSecondaryText.visibility", components.getDisableDataOnLimitCheckboxSecondaryText().getVisibility());
        outState.putInt(getTag() + ".enableDataOnRenewCheckboxSecondaryText.visibility", components.getEnableDataOnRenewCheckboxSecondaryText().getVisibility());
        outState.putInt(getTag() + ".disableDataOnRenewCheckboxSecondaryText.visibility", components.getDisableDataOnRenewCheckboxSecondaryText().getVisibility());
    }

    /**
     * Mirrors saveState key by key. Any key added to one method must be added to the other, or it
     * reads back as null, 0 or false.
     */
    private void restoreState(Bundle savedState) {
        counter = (Counter)savedState.getSerializable(getTag() + ".counter");
        limitBytes = savedState.getLong(getTag() + ".limitBytes");
        renewPeriod = (CronPeriod)savedState.getSerializable(getTag() + ".renewPeriod");
        dayOfMonth = (DayOfMonth)savedState.getSerializable(getTag() + ".dayOfMonth");
        dayOfWeek = (DayOfWeek)savedState.getSerializable(getTag() + ".dayOfWeek");
        hour = savedState.getInt(getTag() + ".hour");
        minute = savedState.getInt(getTag() + ".minute");
        selectedCron = savedState.getString(getTag() + ".selectedCron");
        activateAtHour = savedState.getInt(getTag() + ".activateAtHour");
        activateAtMinute = savedState.getInt(getTag() + ".activateAtMinute");
        deactivateAtHour = savedState.getInt(getTag() + ".deactivateAtHour");
        deactivateAtMinute = savedState.getInt(getTag() + ".deactivateAtMinute");
        activationFieldsEnabled = savedState.getBoolean(getTag() + ".activationFieldsEnabled");

        components.getCaptionText().setText(savedState.getString(getTag() + ".captionText.text"));
        components.getActivationPanel().setVisibility(savedState.getInt(getTag() + ".activationPanel.visibility"));
        components.getActivationPanelSeparator().setVisibility(savedState.getInt(getTag() + ".activationPanelSeparator.visibility"));
        components.getDeleteButton().setVisibility(savedState.getInt(getTag() + ".deleteButton.visibility"));
        components.getDisableDataOnLimitCheckboxSecondaryText().setVisibility(savedState.getInt(getTag() + ".disableDataOnLimitCheckboxSecondaryText.visibility"));
        components.getEnableDataOnRenewCheckboxSecondaryText().setVisibility(savedState.getInt(getTag() + ".enableDataOnRenewCheckboxSecondaryText.visibility"));
        components.getDisableDataOnRenewCheckboxSecondaryText().setVisibility(savedState.getInt(getTag() + ".disableDataOnRenewCheckboxSecondaryText.visibility"));

        // Listeners are attached and the counter's plain texts redrawn only when a counter was
        // restored, because they read it.
        if (counter != null) {
            initListeners();
            refreshUsedText();
            refreshLastRenewText();
        }

        // The fragment manager brings back an open dialog on its own, but the callback it had
        // belonged to the old activity instance. Setting a new one here sends its result to this
        // instance's fields.
        EditLimitDialogFragment openedDialog = (EditLimitDialogFragment)getSupportFragmentManager().findFragmentByTag(EDIT_LIMIT_DIALOG_TAG);
        if (openedDialog != null) {
            openedDialog.setCallback(new EditLimitDialogFragment.Listener() {
                @Override
                public void onSuccess(long bytes) {
                    onLimitChanged(bytes);
                }
            });
        }

        TimePickerDialogFragment editTimeDialog = (TimePickerDialogFragment)getSupportFragmentManager().findFragmentByTag(EDIT_TIME_DIALOG_TAG);
        if (editTimeDialog != null) {
            editTimeDialog.setCallback(new TimePickerDialogFragment.OnTimeSetListener() {
                @Override
                public void onTimeSet(int hour, int minute) {
                    onTimeChanged(hour, minute);
                }
            });
        }

        // The activation picker dialogs get new callbacks only when the restored flag is true,
        // matching initListeners, which attaches their touch listeners under the same condition.
        if (activationFieldsEnabled) {
            TimePickerDialogFragment editActivateTimeDialog = (TimePickerDialogFragment)getSupportFragmentManager().findFragmentByTag(EDIT_ACTIVATE_TIME_DIALOG_TAG);
            if (editActivateTimeDialog != null) {
                editActivateTimeDialog.setCallback(new TimePickerDialogFragment.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hour, int minute) {
                        onActivateTimeChanged(hour, minute);
                    }
                });
            }

            TimePickerDialogFragment editDeactivateTimeDialog = (TimePickerDialogFragment)getSupportFragmentManager().findFragmentByTag(EDIT_DEACTIVATE_TIME_DIALOG_TAG);
            if (editDeactivateTimeDialog != null) {
                editDeactivateTimeDialog.setCallback(new TimePickerDialogFragment.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(int hour, int minute) {
                        onDeactivateTimeChanged(hour, minute);
                    }
                });
            }
        }
    }

    /**
     * Fills every form field from the counter. It parses the stored reset cron into the renew
     * period, day and time (with defaults for parts the cron leaves open), sets the spinners, and
     * refreshes all texts and checkboxes.
     */
    private void setCounter(Counter counterToEdit) {
        counter = counterToEdit;
        String resetCron = counter.getResetCron();

        // A cron that fails verification is replaced with the every-day expression, both locally
        // and on the counter object, so SimpleCron below and getPeriodCode parse that expression.
        if (!CronExpressions.verifyCron(resetCron)) {
            L.e(TAG, "Cron expression was broken. Resetting cron value to default for default counter.");
            resetCron = CronExpressions.EVERY_DAY;
            counter.setResetCron(CronExpressions.EVERY_DAY);
        }

        SimpleCron renewCron = new SimpleCron(resetCron);

        limitBytes = counter.getBytesLimit();
        renewPeriod = SimpleCron.getPeriodCode(counter.getResetCron());

        // If the cron names no day of month, the form defaults to "first day". If it names first
        // or last rather than a number, day is set to 1.
        if (renewCron.isDayOfMonthSpecified()) {
            dayOfMonth = new DayOfMonth(renewCron.isFirstDayOfMonth(),
                    renewCron.isLastDayOfMonth(),
                    renewCron.isDayOfMonthIntegerSpecified() ? renewCron.getDayOfMonth() : 1);
        } else {
            dayOfMonth = new DayOfMonth(true, false, 1);
        }

        // Parts the cron leaves open fall back to Monday and 00:00, so switching the spinner to
        // WEEK or MONTH starts from a complete value.
        dayOfWeek = renewCron.isDayOfWeekSpecified() ? renewCron.getDayOfWeek() : DayOfWeek.MON;
        hour = renewCron.isHourSpecified() ? renewCron.getHour() : 0;
        minute = renewCron.isMinuteSpecified() ? renewCron.getMinute() : 0;
        // Builds the cron from the fields just parsed. For a well-formed stored cron it should
        // equal the original, which the check further down compares.
        selectedCron = getSelectedCron();

        // Uses BytesFormat.formatIntegral here, while onLimitChanged formats through
        // BytesValue.createIntegralValue.
        components.getLimit().setText(limitBytes != 0 ? BytesFormat.formatIntegral(context, limitBytes) : "");
        // Selecting the period before calling refreshRenewLabelVisibility keeps the shown layouts
        // in step with renewPeriod.
        int periodPos = cronPeriodMapping.toSpinnerPosition(renewPeriod);
        components.getPeriod().setSelection(periodPos);
        refreshRenewLabelVisibility();

        int dayOfMonthPos = DayOfMonthMapping.toSpinnerPosition(dayOfMonth);
        components.getDayOfMonth().setSelection(dayOfMonthPos);

        int dayOfWeekPos = dayOfWeekMapping.toSpinnerPosition(dayOfWeek);
        components.getDayOfWeek().setSelection(dayOfWeekPos);

        // Activation times are loaded only when the flag is set. Otherwise the fields keep their
        // defaults of 0.
        if (activationFieldsEnabled) {
            activateAtHour = counter.getActivateAtHour() != null ? counter.getActivateAtHour() : 0;
            activateAtMinute = counter.getActivateAtMinute() != null ? counter.getActivateAtMinute() : 0;
            deactivateAtHour = counter.getDeactivateAtHour() != null ? counter.getDeactivateAtHour() : 0;
            deactivateAtMinute = counter.getDeactivateAtMinute() != null ? counter.getDeactivateAtMinute() : 0;
        }

        refreshTime();

        if (activationFieldsEnabled) {
            refreshActivateTime();
            refreshDeactivateTime();
        }

        refreshUsedText();

        refreshLastRenewText();
        // The round-trip check only logs a warning. The counter's stored cron is not changed by
        // it.
        if (!selectedCron.equals(counter.getResetCron())) {
            L.w(TAG, String.format(Locale.US, "Possible incorrect cron mapping: selectedCron='%s', counterCron='%s'",
                    selectedCron, counter.getResetCron()));
        }

        refreshNextRenewText();

        // Checkbox states are copied from the counter last. On devices without data toggling,
        // initListeners, which runs after this method, unchecks three of them.
        components.getDisableDataOnLimitCheckbox().setChecked(counter.isDisableDataOnLimit());
        components.getDisableDataOnRenewCheckbox().setChecked(counter.isDisableDataOnRenew());
        components.getEnableDataOnRenewCheckbox().setChecked(counter.isEnableDataOnRenew());
        components.getDataDisabledNotificationCheckbox().setChecked(counter.isDataDisabledNotification());
    }

    /**
     * A limit of 0 clears the text and uses the hint text size, so the field's hint shows. Any
     * other value is formatted as an integral byte amount in the editable text size.
     */
    private void onLimitChanged(long limit) {
        limitBytes = limit;
        if (limit == 0) {
            components.getLimit().setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.editplan_hint_text_size));
            components.getLimit().setText("");
        } else {
            components.getLimit().setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.editplan_editable_size));
            components.getLimit().setText(BytesValue.createIntegralValue(limitBytes).toStringValue(context));
        }
    }

    /**
     * Changing the period swaps the shown layouts and rebuilds the cron from the retained hour,
     * minute, day of week and day of month.
     */
    private void onPeriodChanged(int pos) {
        renewPeriod = cronPeriodMapping.toCronPeriod(pos);
        selectedCron = getSelectedCron();
        refreshRenewLabelVisibility();
        refreshNextRenewText();
    }

    /**
     * Position 0 sets first, position 1 sets last, and any other position clears both flags and
     * stores the position as the day. For example, position 2 becomes day 2.
     */
    private void onDayOfMonthChanged(int pos) {
        if (DayOfMonthMapping.isFirst(pos)) {
            dayOfMonth.setFirst(true);
            dayOfMonth.setLast(false);
        } else if (DayOfMonthMapping.isLast(pos)) {
            dayOfMonth.setFirst(false);
            dayOfMonth.setLast(true);
        } else {
            dayOfMonth.setFirst(false);
            dayOfMonth.setLast(false);
            dayOfMonth.setDay(DayOfMonthMapping.toDay(pos));
        }

        selectedCron = getSelectedCron();
        refreshNextRenewText();
    }

    /**
     * Converts the position through the day_of_week_mapping array. valueOf throws if an entry is
     * not a DayOfWeek name.
     */
    private void onDayOfWeekChanged(int pos) {
        dayOfWeek = dayOfWeekMapping.toDayOfWeek(pos);

        selectedCron = getSelectedCron();
        refreshNextRenewText();
    }

    /**
     * Updates the renew time, then rebuilds the cron and refreshes both the time text and the
     * next-renew preview.
     */
    private void onTimeChanged(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
        selectedCron = getSelectedCron();
        refreshTime();
        refreshNextRenewText();
    }

    /**
     * Affects only the activation window, not the renew cron, so selectedCron is not rebuilt.
     */
    private void onActivateTimeChanged(int hour, int minute) {
        activateAtHour = hour;
        activateAtMinute = minute;
        refreshActivateTime();
    }

    private void onDeactivateTimeChanged(int hour, int minute) {
        deactivateAtHour = hour;
        deactivateAtMinute = minute;
        refreshDeactivateTime();
    }

    /**
     * Saves the form in one writable DAO operation and then reschedules. The old renew task is
     * cancelled from the counter as it was before editing, and the new one is scheduled from the
     * counter the operation returns.
     */
    private void onSaveClicked() {
        final String counterName = counter.getName();

        // disable previous renew task
        taskScheduler.cancelCounterRenewTask(counter);
        // A counter with an id is reloaded by name from the database, so fields this screen does
        // not edit come from the stored row. A new counter without an id uses the in-memory object
        // and is inserted.
        Counter edited = counterDal.doWritableOperation(new CounterDal.DaoOperation<Counter>() {
            @Override
            public Counter daoOperation(CounterDao dao) {
                Counter counterToSave = null;
                if (EditPlanActivity.this.counter.getId() != null) {
                    counterToSave = dao.loadByName(counterName);
                } else {
                    counterToSave = EditPlanActivity.this.counter;
                }

                L.i(TAG, "Editing counter: " + counterToSave);

                // update counter model from UI controls data
                counterToSave.setBytesLimit(limitBytes);

                // Rebuilds the cron from the fields instead of reading selectedCron.
                String renewCron = getSelectedCron();
                counterToSave.setResetCron(renewCron);

                // Example: with a last renew in March and a monthly cron on day 1, the next renew
                // is April 1. If that date has already passed when saving, the last renew date
                // becomes now.
                Date nextRenew = Counter.findNextRenewDate(counterToSave.getLastRenewDate(), renewCron);
                // if the next renew date has already passed, move the last renew date to now
                if (nextRenew != null && beforeNow(nextRenew)) {
                    counterToSave.setLastRenewDate(System.currentTimeMillis());
                    L.i(TAG, "Editing counter: reset last renew date to now.");
                }

                counterToSave.setDisableDataOnLimit(components.getDisableDataOnLimitCheckbox().isChecked());
                counterToSave.setDisableDataOnRenew(components.getDisableDataOnRenewCheckbox().isChecked());
                counterToSave.setEnableDataOnRenew(components.getEnableDataOnRenewCheckbox().isChecked());
                counterToSave.setDataDisabledNotification(components.getDataDisabledNotificationCheckbox().isChecked());
                if (activationFieldsEnabled) {
                    counterToSave.setActivateAtHour(activateAtHour);
                    counterToSave.setActivateAtMinute(activateAtMinute);
                    counterToSave.setDeactivateAtHour(deactivateAtHour);
                    counterToSave.setDeactivateAtMinute(deactivateAtMinute);
                }

                // The id decides between update and insert. A counter loaded by name keeps its id,
                // so an edit updates the existing row.
                if (counterToSave.getId() != null) {
                    dao.update(counterToSave);
                } else {
                    dao.insert(counterToSave);
                }

                L.i(TAG, "Counter edit completed: " + counterToSave);

                // Hour, minute and day are written with Integer.toString, so 0 becomes "0" and
                // never "00". This assertion checks the saved cron for "00".
                AppAssert.assertTrue(!counterToSave.getResetCron().contains("00"),
                        String.format(Locale.US,
                                "Counter reset cron should not contain '00', RenewCron: %s, Counter: %s",
                                renewCron,
                                counterToSave.toString()));

                return counterToSave;
            }
        });

        // add new renew task
        taskScheduler.scheduleCounterRenew(edited);
        // Runs after the DAO operation so the notification and the traffic watcher read the saved
        // counter.
        notificationsManager.updateAppNotification();
        trafficWatcher.update();
        finish();
    }

    /**
     * Reset is offered only for a counter that already has an id. After the user confirms, the DAL
     * renews the counter and the used and last-renew texts are redrawn from the counter object.
     */
    private void onResetClicked() {
        if (this.counter.getId() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.reset_counter_prompt)
                    .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            counterDal.renew(counter);
                            refreshUsedText();
                            refreshLastRenewText();
                            notificationsManager.updateAppNotification();
                        }
                    }).setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Formats the renew time with the renew_time_format resource, passing hour and minute as
     * arguments.
     */
    private void refreshTime() {
        components.getTime().setText(Util.getString(context, R.string.renew_time_format, hour, minute));
    }

    private void refreshActivateTime() {
        components.getActivateTime().setText(Util.getString(context, R.string.activation_time_format, activateAtHour, activateAtMinute));
    }

    private void refreshDeactivateTime() {
        components.getDeactivateTime().setText(Util.getString(context, R.string.activation_time_format, deactivateAtHour, deactivateAtMinute));
    }

    /**
     * Visibility by period: DAY shows only the time, WEEK shows weekday and time, MONTH shows day
     * of month and time, and TOTAL hides all three.
     */
    private void refreshRenewLabelVisibility() {
        switch (renewPeriod) {
            case DAY:
                components.getRenewDayOfMonthLayout().setVisibility(View.GONE);
                components.getRenewDayOfWeekLayout().setVisibility(View.GONE);
                components.getRenewTimeLayout().setVisibility(View.VISIBLE);
                break;
            case WEEK:
                components.getRenewDayOfMonthLayout().setVisibility(View.GONE);
                components.getRenewDayOfWeekLayout().setVisibility(View.VISIBLE);
                components.getRenewTimeLayout().setVisibility(View.VISIBLE);
                break;
            case MONTH:
                components.getRenewDayOfMonthLayout().setVisibility(View.VISIBLE);
                components.getRenewDayOfWeekLayout().setVisibility(View.GONE);
                components.getRenewTimeLayout().setVisibility(View.VISIBLE);
                break;
            case TOTAL:
                components.getRenewDayOfMonthLayout().setVisibility(View.GONE);
                components.getRenewDayOfWeekLayout().setVisibility(View.GONE);
                components.getRenewTimeLayout().setVisibility(View.GONE);
                break;
            default:
                throw new IllegalArgumentException("Unknown renewPeriod: " + renewPeriod);
        }
    }

    /**
     * A last renew date of 0 or less hides the label and value. Otherwise the date is formatted
     * with renew_date_format in the app locale.
     */
    private void refreshLastRenewText() {
        if (counter.getLastRenewDate() <= 0) {
            components.getLastRenewLabel().setVisibility(View.GONE);
            components.getLastRenew().setVisibility(View.GONE);
        } else {
            components.getLastRenewLabel().setVisibility(View.VISIBLE);
            components.getLastRenew().setVisibility(View.VISIBLE);
            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.renew_date_format), Util.getLocale(context));
            components.getLastRenew().setText(dateFormat.format(counter.getLastRenewDate()));
        }
    }

    /**
     * Starts from the period's template cron and overwrites its fields from the form, so values
     * for other periods (the weekday under MONTH, for example) are not included. Example: WEEK at
     * 7:30 on MON sets hour "7", minute "30" and day of week MON on the EVERY_WEEK template.
     */
    private String getSelectedCron() {
        String cron;
        switch (renewPeriod) {
            case DAY: {
                SimpleCron dayCron = new SimpleCron(CronExpressions.EVERY_DAY);
                dayCron.setHour(Integer.toString(hour));
                dayCron.setMinute(Integer.toString(minute));
                cron = dayCron.toStringExpression();
                break;
            }
            case WEEK: {
                SimpleCron weekCron = new SimpleCron(CronExpressions.EVERY_WEEK);
                weekCron.setHour(Integer.toString(hour));
                weekCron.setMinute(Integer.toString(minute));
                weekCron.setDayOfWeek(dayOfWeek);
                cron = weekCron.toStringExpression();
                break;
            }
            case MONTH: {
                SimpleCron monthCron = new SimpleCron(CronExpressions.EVERY_MONTH);
                monthCron.setHour(Integer.toString(hour));
                monthCron.setMinute(Integer.toString(minute));
                // The first flag is checked before last, so if both were set the cron would use
                // day "1". Otherwise the integer day is written.
                if (dayOfMonth.isFirst()) {
                    monthCron.setDayOfMonth("1");
                }
                else if (dayOfMonth.isLast()) {
                    monthCron.setDayOfMonth(SimpleCron.LAST);
                }
                else {
                    monthCron.setDayOfMonth(Integer.toString(dayOfMonth.getDay()));
                }
                cron = monthCron.toStringExpression();
                break;
            }
            // TOTAL uses the fixed NEVER expression and ignores the time and day fields.
            case TOTAL: {
                cron = CronExpressions.NEVER;
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown renewPeriod: " + renewPeriod);
        }

        return cron;
    }

    /**
     * Computes the next renew from the counter's last renew date and selectedCron. If that date
     * has passed, it is recomputed from now. A null result hides the label and value.
     */
    private void refreshNextRenewText() {
        Date nextRenew = Counter.findNextRenewDate(counter.getLastRenewDate(), selectedCron);
        TextView nextRenewText = components.getNextRenew();

        if (nextRenew != null) {
            // Example: last renew on May 1 with a daily cron gives May 2. If that date is already
            // past, the preview shows the next daily occurrence after now.
            if (beforeNow(nextRenew)) {
                nextRenew = Counter.findNextRenewDate(System.currentTimeMillis(), selectedCron);
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat(context.getString(R.string.renew_date_format), Util.getLocale(context));
            nextRenewText.setText(dateFormat.format(nextRenew));

            nextRenewText.setVisibility(View.VISIBLE);
            components.getNextRenewLabel().setVisibility(View.VISIBLE);
        } else {
            nextRenewText.setVisibility(View.GONE);
            components.getNextRenewLabel().setVisibility(View.GONE);
        }
    }

    /**
     * Formats the counter's total counted bytes with the generic format, whatever unit it chooses.
     */
    private void refreshUsedText() {
        String usedText = BytesFormat.formatGeneric(context, counter.getTotalBytesCounted());
        components.getDataUsedText().setText(usedText);
    }

    /**
     * True only when the date is strictly earlier than the current time.
     */
    private boolean beforeNow(Date date) {
        return date.compareTo(new Date()) < 0;
    }

    /**
     * The counter_period_items_mapping array holds CronPeriod names at the same positions as the
     * spinner entries.
     */
    private static class CronPeriodMapping {
        private final String[] periodMapping;

        public CronPeriodMapping(Context context) {
            periodMapping = context.getResources().getStringArray(R.array.counter_period_items_mapping);
        }

        public CronPeriod toCronPeriod(int spinnerPos) {
            // valueOf throws IllegalArgumentException if the array entry is not a CronPeriod name.
            // An index outside the array throws too.
            return CronPeriod.valueOf(periodMapping[spinnerPos]);
        }

        public int toSpinnerPosition(CronPeriod cronPeriod) {
            // Linear search by enum name. A period missing from the array throws instead of
            // returning a default position.
            for (int i = 0; i < periodMapping.length; i++) {
                if (periodMapping[i].equals(cronPeriod.name())) {
                    return i;
                }
            }

            throw new IllegalArgumentException("Unknown renewPeriod: " + cronPeriod);
        }
    }

    /**
     * Same scheme as CronPeriodMapping, using the day_of_week_mapping array and DayOfWeek names.
     */
    private static class DayOfWeekMapping {
        private final String[] dayOfWeekMapping;

        public DayOfWeekMapping(Context context) {
            dayOfWeekMapping = context.getResources().getStringArray(R.array.day_of_week_mapping);
        }

        public DayOfWeek toDayOfWeek(int spinnerPos) {
            return DayOfWeek.valueOf(dayOfWeekMapping[spinnerPos]);
        }

        public int toSpinnerPosition(DayOfWeek dayOfWeek) {
            for (int i = 0; i < dayOfWeekMapping.length; i++) {
                if (dayOfWeekMapping[i].equals(dayOfWeek.name())) {
                    return i;
                }
            }

            throw new IllegalArgumentException("Unknown dayOfweek: " + dayOfWeek);
        }
    }

    /**
     * Stateless translation between day-of-month spinner positions and DayOfMonth, built on
     * FIRST_DAY_POSITION and LAST_DAY_POSITION.
     */
    private static class DayOfMonthMapping {
        public static boolean isFirst(int position) {
            return position == FIRST_DAY_POSITION;
        }

        public static boolean isLast(int position) {
            return position == LAST_DAY_POSITION;
        }

        public static int toDay(int position) {
            return position;
        }

        /**
         * Inverse of the handler mapping: first gives 0, last gives 1, and any other value gives
         * the day itself. For example, day 20 gives position 20.
         */
        public static int toSpinnerPosition(DayOfMonth dayOfMonth) {
            return dayOfMonth.isFirst() ? FIRST_DAY_POSITION : dayOfMonth.isLast() ? LAST_DAY_POSITION : dayOfMonth.getDay();
        }
    }

    /**
     * Serializable so saveState can put it in the bundle. The day value is used only when both
     * first and last are false.
     */
    private static class DayOfMonth implements Serializable {
        private boolean first;
        private boolean last;
        private int day;

        public DayOfMonth(boolean first, boolean last, int day) {
            this.first = first;
            this.last = last;
            this.day = day;
        }

        public boolean isFirst() {
            return first;
        }

        public void setFirst(boolean first) {
            this.first = first;
        }

        public boolean isLast() {
            return last;
        }

        public void setLast(boolean last) {
            this.last = last;
        }

        public int getDay() {
            return day;
        }

        public void setDay(int day) {
            this.day = day;
        }

        /**
         * Replaces all three values in one call.
         */
        public void set(boolean first, boolean last, int day) {
            this.first = first;
            this.last = last;
            this.day = day;
        }
    }

    /**
     * An inner class so its field initializers can call findViewById on the enclosing activity
     * when it is constructed. The views must already be inflated at that point, and these fields
     * keep the references for the activity's lifetime.
     */
    private class Components {
        private final Activity activity = EditPlanActivity.this;
        private EditText limitEditText = (EditText)activity.findViewById(R.id.traffic_limit_edit);
        private Spinner periodSpinner = (Spinner)activity.findViewById(R.id.period_spinner);
        private Spinner dayOfMonthSpinner = (Spinner)activity.findViewById(R.id.day_of_month_spinner);
        private Spinner dayOfWeekSpinner = (Spinner)activity.findViewById(R.id.day_of_week_spinner);
        private EditText timeEditText = (EditText)activity.findViewById(R.id.renew_time_text);
        private View dayOfMonthLayout = activity.findViewById(R.id.day_of_month_layout);
        private View dayOfWeekLayout = activity.findViewById(R.id.day_of_week_layout);
        private View timeLayout = activity.findViewById(R.id.renew_time_layout);
        private TextView lastRenewText = (TextView)activity.findViewById(R.id.last_renew_text);
        private TextView lastRenewLabel = (TextView)activity.findViewById(R.id.last_renew_label);
        private TextView nextRenewText = (TextView)activity.findViewById(R.id.next_renew_text);
        private TextView nextRenewLabel = (TextView)activity.findViewById(R.id.next_renew_label);
        private Button saveButton = (Button)activity.findViewById(R.id.save_plan_btn);
        private Button deleteButton = (Button)activity.findViewById(R.id.delete_plan_btn);
        private Button resetButton = (Button)activity.findViewById(R.id.reset_counter_btn);
        private TextView dataUsedText = (TextView)activity.findViewById(R.id.data_used_text);
        private CheckBox disableDataOnLimitCheckbox = (CheckBox)activity.findViewById(R.id.disable_data_on_limit_checkbox);
        private CheckBox disableDataOnRenewCheckbox = (CheckBox)activity.findViewById(R.id.disable_data_on_renew_checkbox);
        private CheckBox enableDataOnRenewCheckbox = (CheckBox)activity.findViewById(R.id.enable_data_on_renew_checkbox);
        private CheckBox dataDisabledNotificationCheckbox = (CheckBox)activity.findViewById(R.id.data_disabled_notification_checkbox);
        private EditText activateTimeEditText = (EditText)activity.findViewById(R.id.activate_at_edittext);
        private EditText deactivateTimeEditText = (EditText)activity.findViewById(R.id.deactivate_at_edittext);
        private View activationPanel = activity.findViewById(R.id.activation_panel);
        private View activationPanelSeparator = activity.findViewById(R.id.activation_panel_separator);
        private TextView captionText = (TextView)activity.findViewById(R.id.edit_plan_caption);
        private TextView disableDataOnLimitCheckboxSecondaryText = (TextView)activity.findViewById(R.id.disable_data_on_limit_checkbox_secondary_text);
        private TextView enableDataOnRenewCheckboxSecondaryText = (TextView)activity.findViewById(R.id.enable_data_on_renew_checkbox_secondary_text);
        private TextView disableDataOnRenewCheckboxSecondaryText = (TextView)activity.findViewById(R.id.disable_data_on_renew_checkbox_secondary_text);

        public EditText getLimit() {
            return limitEditText;
        }
        public Spinner getPeriod() {
            return periodSpinner;
        }
        public Spinner getDayOfMonth() {
            return dayOfMonthSpinner;
        }
        public Spinner getDayOfWeek() {
            return dayOfWeekSpinner;
        }
        public EditText getTime() {
            return timeEditText;
        }
        public View getRenewDayOfMonthLayout() {
            return dayOfMonthLayout;
        }
        public View getRenewDayOfWeekLayout() {
            return dayOfWeekLayout;
        }
        public View getRenewTimeLayout() {
            return timeLayout;
        }
        public TextView getLastRenew() {
            return lastRenewText;
        }
        public TextView getLastRenewLabel() {
            return lastRenewLabel;
        }
        public TextView getNextRenew() {
            return nextRenewText;
        }
        public TextView getNextRenewLabel() {
            return nextRenewLabel;
        }
        public Button getSaveButton() {
            return saveButton;
        }
        public Button getDeleteButton() {
            return deleteButton;
        }
        public Button getResetButton() {
            return resetButton;
        }
        public TextView getDataUsedText() {
            return dataUsedText;
        }

        public CheckBox getDisableDataOnLimitCheckbox() {
            return disableDataOnLimitCheckbox;
        }
        public CheckBox getDisableDataOnRenewCheckbox() {
            return disableDataOnRenewCheckbox;
        }
        public CheckBox getEnableDataOnRenewCheckbox() {
            return enableDataOnRenewCheckbox;
        }
        public CheckBox getDataDisabledNotificationCheckbox() {
            return dataDisabledNotificationCheckbox;
        }

        public EditText getActivateTime() {
            return activateTimeEditText;
        }
        public EditText getDeactivateTime() {
            return deactivateTimeEditText;
        }
        public View getActivationPanel() {
            return activationPanel;
        }
        public View getActivationPanelSeparator() {
            return activationPanelSeparator;
        }
        public TextView getCaptionText() {
            return captionText;
        }
        public TextView getDisableDataOnLimitCheckboxSecondaryText() {
            return disableDataOnLimitCheckboxSecondaryText;
        }
        public TextView getDisableDataOnRenewCheckboxSecondaryText() {
            return disableDataOnRenewCheckboxSecondaryText;
        }
        public TextView getEnableDataOnRenewCheckboxSecondaryText() {
            return enableDataOnRenewCheckboxSecondaryText;
        }
    }
}
