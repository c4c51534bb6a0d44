/*
 * Defines a named source of new CronTask objects.
 */
package com.telnelia.datalock.model.crontemplates;

import com.telnelia.datalock.model.entity.CronTask;

public interface CronTaskTemplate {

    CronTask createCronTask();

    String getName();
}
