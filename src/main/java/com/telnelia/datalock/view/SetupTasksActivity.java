/*
 * Shows a list of the stored scheduled tasks followed by a list of task templates, and opens
 * EditTaskActivity for whichever row is tapped. Each row is a ListItem that builds its own view,
 * and ListAdapter only hands each position to its item. onCreate sets up the inflater, date format
 * and context fields that the inner item classes read, attaches an empty adapter, and builds the
 * templates. onResume then reloads the tasks and replaces the adapter's whole list, so a task
 * saved in the editor shows up when the user returns.
 */
package com.telnelia.datalock.view;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnelia.datalock.R;
import com.telnelia.datalock.inventory.Util;
import com.telnelia.datalock.inventory.cron.CronExpressions;
import com.telnelia.datalock.model.Registry;
import com.telnelia.datalock.model.crontemplates.CronTaskTemplate;
import com.telnelia.datalock.model.crontemplates.SimpleCronTaskTemplate;
import com.telnelia.datalock.model.entity.CronTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SetupTasksActivity extends ListActivity {
    /**
     * Each row builds its own view from the recycled row that the list passes in, which may be
     * null or a row of another kind.
     */
    private static interface ListItem {
        View createView(View rowView);
    }

    private static final String TAG = SetupTasksActivity.class.getSimpleName();

    private Context context;
    private LayoutInflater inflater;
    private SimpleDateFormat dateFormat;
    private ListAdapter listAdapter;

    final List<CronTaskTemplate> templates = new ArrayList<>();

    /**
     * Pairs names[i] with expressions[i], so the expressions array must have at least as many
     * entries as the names array. Each template wraps a DISABLE_DATA task with the flag set to
     * true, and clearing the list first stops a repeat call from adding duplicates.
     */
    private void loadCronTemplates() {
        templates.clear();
        String[] names = context.getResources().getStringArray(R.array.cron_template_names);
        String[] expressions = context.getResources().getStringArray(R.array.cron_template_expressions);

        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            String expr = expressions[i];
            templates.add(new SimpleCronTaskTemplate(new CronTask(name, expr, CronTask.Action.DISABLE_DATA,
                    true)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ly_activity_setup_tasks);

        getListView().setDividerHeight(0);

        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        dateFormat = new SimpleDateFormat(getString(R.string.next_run_date_format_list_item),
                Util.getLocale(this));
        // The item classes use this field to reach resources, and rows are built only after
        // onResume, so the field is set before any row needs it.
        context = this;
        // The adapter is attached with an empty list so the list view has one at once; onResume
        // supplies the real rows.
        listAdapter = new ListAdapter(Collections.<ListItem>emptyList());
        setListAdapter(listAdapter);

        loadCronTemplates();
    }


    @Override
    protected void onResume() {
        super.onResume();

        // The rows are rebuilt on every resume. For example, 2 tasks and 3 templates give 7 rows:
        // header, task, task, header, template, template, template, with only the first task and
        // the first template flagged as top items.
        List<CronTask> cronTasks = Registry.getInstance(this).getCronTaskDal().loadAll();
        ArrayList<ListItem> items = new ArrayList<>(cronTasks.size());

        // The existing-task header appears only when at least one task is stored, while the
        // template header is always added.
        if (!cronTasks.isEmpty()) {
            HeaderListItem tasksHeader = new HeaderListItem(R.layout.ly_task_header_list_item,
                    R.string.edit_existing_task, getString(R.string.active_task_item_help));
            items.add(tasksHeader);

            boolean first = true;
            for (CronTask task : cronTasks) {
                items.add(new CronTaskListItem(task, first));
                first = false;
            }
        }

        HeaderListItem templatesHeader = new HeaderListItem(R.layout.ly_task_header_list_item,
                R.string.new_task_from_template,
                getString(R.string.template_task_item_help));
        items.add(templatesHeader);

        boolean first = true;
        for (CronTaskTemplate template : templates) {
            items.add(new CronTemplateListItem(template, first));
            first = false;
        }

        // setItems only swaps the list reference, so notifyDataSetChanged is what makes the list
        // redraw.
        listAdapter.setItems(items);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The chosen task travels to the editor as an intent extra; for a template it is a new task
     * made at click time.
     */
    private void startEditTaskActivity(CronTask cronTask) {
        Intent intent = new Intent().setClass(context,
                EditTaskActivity.class)
                .putExtra(EditTaskActivity.EXTRAS_CRON_TASK, cronTask);
        startActivity(intent);
    }

    /**
     * Fills the shared task-row layout. Subclasses supply the name and the task to open, and
     * isTopItem decides whether the row gets the extra top margin.
     */
    private abstract class AbstractCronListItem implements ListItem
    {
        private final boolean isTopItem;

        public AbstractCronListItem(boolean isTopItem) {
            this.isTopItem = isTopItem;
        }

        @Override
        public View createView(View rowView) {
            // A recycled row is reused only if it is a task row; header rows use another layout,
            // so a fresh task row is inflated in their place.
            View view = rowView != null && rowView.getId() == R.id.task_item_frame
                ? rowView
                : inflater.inflate(R.layout.ly_task_list_item, null);

            TextView textView = (TextView) view.findViewById(R.id.tasks_list_item_text);
            textView.setText(getName());

            LinearLayout taskItemBox = (LinearLayout) view.findViewById(R.id.task_item_box);
            // The listener is set on every bind because a recycled row still carries the previous
            // item's listener. getCronTask runs only when the row is clicked.
            taskItemBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startEditTaskActivity(getCronTask());
                }
            });

            // fix top margin for the first item
            if (isTopItem) {
                FrameLayout.LayoutParams oldLp =
                        (FrameLayout.LayoutParams)taskItemBox.getLayoutParams();

                // The new params copy the old margins, and the top margin is then set equal to the
                // bottom one. For example, a bottom margin of 8 gives the first row a top margin
                // of 8 as well.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams) oldLp);

                lp.setMargins(oldLp.leftMargin, oldLp.bottomMargin, oldLp.rightMargin,
                        oldLp.bottomMargin);

                taskItemBox.setLayoutParams(lp);
            } else {
                // A recycled first row gets the layout's top margin of 0 back.
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) taskItemBox.getLayoutParams();
                lp.topMargin = 0;
                taskItemBox.setLayoutParams(lp);
            }

            return view;
        }

        protected abstract CharSequence getName();

        protected abstract CronTask getCronTask();

        protected final TextView getNextRunView(View view) {
            return (TextView) view.findViewById(R.id.tasks_list_item_next_run_text);
        }

        protected final ImageView getLeftIcon(View view) {
            return (ImageView) view.findViewById(R.id.left_icon);
        }

        protected final ImageView getEditTaskIcon(View view) {
            return (ImageView)view.findViewById(R.id.ic_pencil);
        }
    }

    /**
     * Row for a template: it shows the template name and a clock-document icon, and hides the
     * next-run text and the pencil icon.
     */
    private class CronTemplateListItem extends AbstractCronListItem
    {
        private final CronTaskTemplate template;

        public CronTemplateListItem(CronTaskTemplate template, boolean isTopItem) {
            super(isTopItem);
            this.template = template;
        }

        @Override
        public View createView(View rowView) {
            View view = super.createView(rowView);

            // Visibility is set explicitly both here and in CronTaskListItem because the two kinds
            // share and recycle the same row layout.
            getNextRunView(view).setVisibility(View.GONE);
            getLeftIcon(view).setImageDrawable(context.getResources()
                    .getDrawable(R.drawable.ic_document_clock));
            getEditTaskIcon(view).setVisibility(View.GONE);

            return view;
        }

        @Override
        protected CronTask getCronTask() {
            // Each click makes a new task from the template, so the template itself is never
            // edited.
            return template.createCronTask();
        }

        @Override
        protected CharSequence getName() {
            return template.getName();
        }
    }

    /**
     * Row for a stored task: it shows the task name, an icon for its action and the next time it
     * will run.
     */
    private class CronTaskListItem extends AbstractCronListItem
    {
        final CronTask cronTask;

        private CronTaskListItem(CronTask cronTask, boolean isTopItem) {
            super(isTopItem);
            this.cronTask = cronTask;
        }

        @Override
        protected CronTask getCronTask() {
            return cronTask;
        }

        @Override
        protected CharSequence getName() {
            return cronTask.getName();
        }

        @Override
        public View createView(View rowView) {
            View view = super.createView(rowView);

            getNextRunView(view).setVisibility(View.VISIBLE);
            getEditTaskIcon(view).setVisibility(View.VISIBLE);
            getLeftIcon(view).setImageDrawable(findActionIcon());

            // The next run is worked out from the current time each time the row is bound, so it
            // stays current after a resume.
            Date nextRun = CronExpressions.getNextValidTimeAfter(new Date(), getCronTask().getCron());
            String nextRunText = findActionNextRunText(nextRun);
            getNextRunView(view).setText(nextRunText);

            return view;
        }

        private String findActionNextRunText(Date nextRun) {
            String text;
            // A null next run means the expression has no future time, so the row shows the
            // "never" text instead of a date.
            if (nextRun == null) {
                text = context.getString(R.string.cron_never);
            } else {
                // Each action has its own text with the formatted date filled in. An action not
                // handled here throws rather than showing a row with no text.
                switch (cronTask.getAction()) {
                    case ENABLE_DATA:
                        text = Util.getString(context,
                                R.string.next_enable_data, dateFormat.format(nextRun));
                        break;

                    case DISABLE_DATA:
                        text = Util.getString(context,
                                R.string.next_disable_data, dateFormat.format(nextRun));
                        break;

                    case RENEW_PLAN:
                        text = Util.getString(context,
                                R.string.next_renew, dateFormat.format(nextRun));
                        break;

                    default:
                        throw new RuntimeException("Unknown cron action: " + cronTask.getAction());
                }
            }
            return text;
        }

        /**
         * Picks the row icon by action, and throws on an action it does not know, in the same way
         * as findActionNextRunText.
         */
        private Drawable findActionIcon() {
            Drawable icon;
            switch (cronTask.getAction()) {
                case ENABLE_DATA:
                    icon = context.getResources().getDrawable(R.drawable.ic_link);
                    break;

                case DISABLE_DATA:
                    icon = context.getResources().getDrawable(R.drawable.ic_broken_link);
                    break;

                case RENEW_PLAN:
                    icon = context.getResources().getDrawable(R.drawable.ic_renew);
                    break;

                default:
                    throw new RuntimeException("Unknown cron action: " + cronTask.getAction());
            }
            return icon;
        }
    }


    /**
     * Section header row. It ignores the recycled row and always inflates its own layout. The help
     * value passed in is the text of a string resource, which is handed to HelpActivity when the
     * info icon is tapped.
     */
    private class HeaderListItem implements ListItem {
        private final int layoutResource;
        private final int headerTextResource;
        private final String helpFileName;

        public HeaderListItem(int layoutResource, int headerTextResource, String helpFileName) {
            this.layoutResource = layoutResource;
            this.headerTextResource = headerTextResource;
            this.helpFileName = helpFileName;
        }

        @Override
        public View createView(View rowView) {
            View view = inflater.inflate(layoutResource, null);

            TextView headerText = (TextView)view.findViewById(R.id.header_text);
            headerText.setText(context.getString(headerTextResource));

            View infoIcon = view.findViewById(R.id.info_icon_frame);
            // The info icon is optional in the header layout, so a layout without it still works
            // and simply has no help link.
            if (infoIcon != null) {
                infoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(HelpActivity.createIntent(context, helpFileName));
                    }
                });
            }

            return view;
        }
    }

    /**
     * Reports each position as its own ID and passes getView straight to the item at that
     * position. getItemViewType is not overridden, so any row can come back as rowView to any
     * item.
     */
    private static class ListAdapter extends BaseAdapter {
        private List<ListItem> items;

        private ListAdapter(List<ListItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View rowView, ViewGroup viewGroup) {
            ListItem item = items.get(i);
            return item.createView(rowView);
        }

        public void setItems(List<ListItem> items) {
            this.items = items;
        }
    }
}
