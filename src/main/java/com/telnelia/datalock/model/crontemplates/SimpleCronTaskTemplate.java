/*
 * Adapts one existing CronTask into a template: the name comes from that task, and createCronTask
 * returns that same instance on every call.
 */
package com.telnelia.datalock.model.crontemplates;

import com.telnelia.datalock.model.entity.CronTask;

public class SimpleCronTaskTemplate implements CronTaskTemplate {

    final CronTask cronTask;

    public SimpleCronTaskTemplate(CronTask cronTask) {
        this.cronTask = cronTask;
    }

    @Override
    public String getName() {
        return cronTask.getName();
    }

    @Override
    public CronTask createCronTask() {
        return cronTask;
    }

}
