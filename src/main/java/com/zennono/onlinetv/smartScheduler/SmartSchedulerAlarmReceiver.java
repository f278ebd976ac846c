package com.zennono.onlinetv.smartScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarms SmartScheduler sets and has it run the job named in the intent. Declared in
 * the manifest.
 */
public class SmartSchedulerAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int jobId = intent.getIntExtra(SmartScheduler.EXTRA_JOB_ID, -1);
        SmartScheduler.getInstance(context).onAlarm(context, jobId);
    }
}
