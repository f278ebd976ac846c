package com.zennono.onlinetv.smartScheduler;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs alarm jobs through AlarmManager. Added jobs are held in memory by job id until they run
 * or are removed, so after the process ends contains() no longer knows them.
 */
public class SmartScheduler {

    static final String EXTRA_JOB_ID = "com.zennono.onlinetv.smartScheduler.JOB_ID";

    private static SmartScheduler instance;

    private final Context context;
    private final Map<Integer, Job> jobs = new HashMap<>();

    public interface JobScheduledCallback {
        void onJobScheduled(Context context, Job job);
    }

    private SmartScheduler(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SmartScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new SmartScheduler(context);
        }
        return instance;
    }

    /**
     * Sets an alarm intervalMillis from now. A job with the same id replaces the earlier one.
     * Returns false for a job that is not an alarm job.
     */
    public boolean addJob(Job job) {
        if (job == null || job.getJobType() != Job.TYPE_ALARM) {
            return false;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + job.getIntervalMillis(), alarmIntent(job.getJobId()));
        jobs.put(job.getJobId(), job);
        return true;
    }

    public boolean contains(int jobId) {
        return jobs.containsKey(jobId);
    }

    /**
     * Cancels the job's alarm. Returns false when no such job is waiting.
     */
    public boolean removeJob(int jobId) {
        if (jobs.remove(jobId) == null) {
            return false;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = alarmIntent(jobId);
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
        return true;
    }

    /**
     * Called by SmartSchedulerAlarmReceiver when a job's alarm goes off: the job is dropped from
     * the list and its callback told. An id no longer held does nothing.
     */
    void onAlarm(Context context, int jobId) {
        Job job = jobs.remove(jobId);
        if (job != null && job.getJobScheduledCallback() != null) {
            job.getJobScheduledCallback().onJobScheduled(context, job);
        }
    }

    /**
     * The job id is also the request code, so each job has its own alarm.
     */
    private PendingIntent alarmIntent(int jobId) {
        Intent intent = new Intent(context, SmartSchedulerAlarmReceiver.class);
        intent.putExtra(EXTRA_JOB_ID, jobId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, jobId, intent, flags);
    }
}
