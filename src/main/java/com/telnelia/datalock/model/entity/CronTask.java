/*
 * A serializable record of a scheduled task: a name, a cron string, one of three actions to
 * perform, and whether a notification is shown. The id stays null until it is assigned, which is
 * how isNew tells an unsaved task from a stored one.
 */
package com.telnelia.datalock.model.entity;

import java.io.Serializable;

public class CronTask implements Serializable {
    public enum Action {ENABLE_DATA, DISABLE_DATA, RENEW_PLAN}

    /**
     * Boxed so that null can mean "not yet assigned"; isNew depends on this.
     */
    private Long id;
    private String name;
    private String cron;
    private Action action;
    private boolean notificationEnabled;

    public CronTask() {
    }

    /**
     * Leaves id null, so a task built here reports isNew() as true until setId is called with a
     * non-null value.
     */
    public CronTask(String name, String cron, Action action, boolean notificationEnabled) {
        this.name = name;
        this.cron = cron;
        this.action = action;
        this.notificationEnabled = notificationEnabled;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    /**
     * True only while id is null; setting any id, even 0L, makes it false.
     */
    public boolean isNew() {
        return getId() == null;
    }

    @Override
    public String toString() {
        return "CronTask{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", cron='" + cron + '\'' +
                ", action=" + action +
                ", notificationEnabled=" + notificationEnabled +
                '}';
    }
}
