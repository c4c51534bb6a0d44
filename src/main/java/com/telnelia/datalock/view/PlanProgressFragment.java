/*
 * Shows one data counter as a captioned progress bar with usage text and the time left until its
 * next renewal, and opens the plan editor when the bar is tapped. The host calls updateView with a
 * counter, a progress drawable and a size code. The values are kept in fields, so a call made
 * before onCreateView is replayed once the views exist. Time left is rounded half up to the
 * nearest minute, hour or day.
 */
package com.telnelia.datalock.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.BytesFormat;
import com.telnelia.datalock.model.entity.Counter;
import com.telnelia.datalock.model.entity.CounterNames;

import java.util.Date;

public class PlanProgressFragment extends Fragment {
	/**
	 * Size codes accepted by updateView; any other value leaves the bar height and text size as
	 * the layout sets them.
	 */
	public static final int VIEW_SIZE_SMALL = 1;
	public static final int VIEW_SIZE_MEDIUM = 2;
	public static final int VIEW_SIZE_LARGE = 3;

	/**
	 * Millisecond units used by timeLeftAsText; ONE_DAY is 86,400,000, which still fits in an int.
	 */
	private static final int ONE_SEC = 1000;
	private static final int ONE_MIN = 60 * ONE_SEC;
	private static final int ONE_HOUR = 60 * ONE_MIN;
	private static final int ONE_DAY = 24 * ONE_HOUR;

	/**
	 * Assigned only in onCreateView, so null means the views are not built yet; updateView relies
	 * on this as its signal.
	 */
	private Context context;
	/**
	 * Last values passed to updateView, kept so onCreateView can redraw them and the click handler
	 * can open the editor for this counter.
	 */
	private Counter counter;
	private int backgroundDrawableId;
	private int viewSize;

	private TextView planCaption;
	private ProgressBar progressBar;
	private TextView progressText;
	private TextView timeLeftText;
	private View progressBarContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		final View root = inflater.inflate(R.layout.ly_plan_progress, container, false);

		context = getActivity();

		planCaption = (TextView) root.findViewById(R.id.plan_caption);
		timeLeftText = (TextView) root.findViewById(R.id.time_left);
		progressText = (TextView) root.findViewById(R.id.used_text);
		progressBarContainer = root.findViewById(R.id.progress_container);
		progressBar = (ProgressBar) root.findViewById(R.id.progress);

		// A maximum of 100 lets the counter's percentage be used directly as the progress value.
		progressBar.setMax(100);
		progressBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startEditPlanActivity();
			}
		});

		// updateView() may have been called before the view was created.
		if (counter != null) {
			updateView(counter, backgroundDrawableId, viewSize);
		}

		return root;
	}

	public void updateView(final Counter counter, int backgroundDrawableId, int viewSize) {
		// Stored before the view check so that a call made before onCreateView is not lost.
		this.counter = counter;
		this.backgroundDrawableId = backgroundDrawableId;
		this.viewSize = viewSize;

		if (context == null) {
			// View doesn't exist yet. Can't update it.
			return;
		}

		final String usageStr;
		if (counter.isLimitEnabled()) {
			usageStr = BytesFormat.formatUsage(context, counter.getTotalBytesCounted(), counter.getBytesLimit());
			progressBar.setProgress(counter.getPercentageUsed());
		}
		else {
			usageStr = BytesFormat.formatGeneric(context, counter.getTotalBytesCounted());
			// Without a limit there is no percentage, so the bar stays empty and only the total
			// byte count is shown.
			progressBar.setProgress(0);
		}
		progressText.setText(usageStr);

		// One timestamp serves both the active check and the time-left delta, so the two agree.
		long now = System.currentTimeMillis();
		boolean isActive = counter.isActive(now);
		if (isActive) {
			// Active counters use the caller's drawable; inactive ones get a fixed inactive
			// drawable and the disabled text colour.
			progressBar.setProgressDrawable(this.getResources().getDrawable(backgroundDrawableId));
            progressText.setTextColor(this.getResources().getColor(R.color.progress_text));
		}
		else {
			progressBar.setProgressDrawable(this.getResources().getDrawable(R.drawable.progress_inactive));
            progressText.setTextColor(this.getResources().getColor(R.color.progress_text_disabled));
		}

		planCaption.setText(CounterNames.getCounterDisplayName(context, counter.getName()));

		Date nextRenewDate = counter.findNextRenewDate();
		if (nextRenewDate != null) {
			// A renew date already in the past gives a negative delta, which timeLeftAsText
			// reports as less than a minute.
			long timeDelta = nextRenewDate.getTime() - now;
			timeLeftText.setText(timeLeftAsText(timeDelta));
			timeLeftText.setVisibility(View.VISIBLE);
		}
		else {
			// GONE rather than INVISIBLE, so the row takes no space when there is no renew date.
			timeLeftText.setVisibility(View.GONE);
		}

		if (viewSize == VIEW_SIZE_SMALL) {
			progressBarContainer.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.progressbar_height_small);
			progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getResources().getInteger(R.integer.progressbar_text_size_small));
		}
		else if (viewSize == VIEW_SIZE_MEDIUM) {
			progressBarContainer.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.progressbar_height_medium);
			progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getResources().getInteger(R.integer.progressbar_text_size_medium));
		}
		else if (viewSize == VIEW_SIZE_LARGE) {
			progressBarContainer.getLayoutParams().height = this.getResources().getDimensionPixelSize(R.dimen.progressbar_height_large);
			progressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.getResources().getInteger(R.integer.progressbar_text_size_large));
		}
	}

	/**
	 * Picks the largest unit not above the delta and rounds half up by the next smaller unit. For
	 * example, 90,000 ms is 1 minute 30 s, which shows 2 minutes, and 36 h is 1 day 12 h, which
	 * shows 2 days.
	 */
	private String timeLeftAsText(long timeDelta) {
		final String timeLeftText;

		if (timeDelta < ONE_MIN) {
			timeLeftText = getString(R.string.tile_left_less_than_a_minute);
		}
		else if (timeDelta < ONE_HOUR) {
			long minLeft = timeDelta / ONE_MIN;
			if (((timeDelta % ONE_MIN) / ONE_SEC) >= 30) {
				minLeft++;
			}
			timeLeftText = getString(R.string.time_left_minutes, minLeft);
		}
		else if (timeDelta < ONE_DAY) {
			long hourLeft = timeDelta / ONE_HOUR;
			if (((timeDelta % ONE_HOUR) / ONE_MIN) >= 30) {
				hourLeft++;
			}
			timeLeftText = getString(R.string.time_left_hours, hourLeft);
		}
		else {
			long daysLeft = timeDelta / ONE_DAY;
			if (((timeDelta % ONE_DAY) / ONE_HOUR) >= 12) {
				daysLeft++;
			}
			timeLeftText = getString(R.string.time_left_days, daysLeft);
		}

		return timeLeftText;
	}

	/**
	 * Sends the same extras as SetupPlansActivity; the delete and activation-time flags come from
	 * CounterNames, based on the counter's name.
	 */
	private void startEditPlanActivity() {
		final String caption = CounterNames.getCounterDisplayName(context, counter.getName());
		boolean deleteEnabled = CounterNames.deleteAllowed(counter.getName());
		boolean activationFieldsEnabled = CounterNames.changeActivationTimeAllowed(counter.getName());

		Intent intent = new Intent().setClass(context, EditPlanActivity.class)
			.putExtra(EditPlanActivity.COUNTER_EXTRA, counter)
			.putExtra(EditPlanActivity.CAPTION_EXTRA, caption)
			.putExtra(EditPlanActivity.DELETE_ENABLED_EXTRA, deleteEnabled)
			.putExtra(EditPlanActivity.ACTIVATION_FIELDS_ENABLED_EXTRA, activationFieldsEnabled);

		this.startActivity(intent);
	}
}
