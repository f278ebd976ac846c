/*
 * Lists the programme schedule fetched from the server and lets the user book a reminder for a
 * programme that has not started yet. A tap computes the milliseconds until the programme, saves a
 * row in SQLite under the current JOB_ID, and adds a SmartScheduler alarm job with that same id
 * and that delay as its interval. When the scheduler calls onJobScheduled, this screen plays the
 * alarm sound, reads the saved row by job id to build a notification, and deletes the row. JOB_ID
 * is shared state: onCreate derives it from the saved rows, and each successful save consumes one
 * value.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.adapter.CustomListScheduleAdapter;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.database.SQLite_Helper;
import com.zennono.onlinetv.model.Schedule;
import com.zennono.onlinetv.smartScheduler.Job;
import com.zennono.onlinetv.smartScheduler.SmartScheduler;
import com.zennono.onlinetv.util.NotificationUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ScheduleActivity extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener, SmartScheduler.JobScheduledCallback
{
    ListView listView;
    private ProgressDialog pDialog;
    private CustomListScheduleAdapter adapter;
    private List<Schedule> modelList = new ArrayList<>();
    SQLite_Helper helper;

    /**
     * Milliseconds from now until the tapped programme starts, set on each tap and passed to
     * createJob.
     */
    long diff;
    /**
     * JOB_ID goes on from the highest Job_Id already saved, so no two saved rows share one. It is
     * written with the saved row so the alarm and the delete screen can find that row again.
     */
    int JOB_ID = 1;
    private static final String JOB_PERIODIC_TASK_TAG = "com.zennono.onlinetv.smartSchedule.JobPeriodicTask";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);
        changeToolbarBG(false);
        helper = new SQLite_Helper(this);
        // Scans every saved row for the next free id. For example, saved Job_Ids 1 and 4 give
        // JOB_ID = 5, and no rows leave it at 1.
        Cursor saved = helper.getAllChannels();
        while (saved.moveToNext())
        {
            JOB_ID = Math.max(JOB_ID, saved.getInt(saved.getColumnIndex("Job_Id")) + 1);
        }
        saved.close();
        checkConnection();
        // Called before listView and adapter are assigned, which works because the fetch callback
        // posts its UI work to the main looper and so runs after onCreate returns.
        getCategory();
        listView = findViewById(R.id.list_view_schedule);
        adapter = new CustomListScheduleAdapter(this, modelList, new CustomListScheduleAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View view, final int position)
            {
                Schedule schedule = modelList.get(position);

                SimpleDateFormat inputformat24 = null;
                SimpleDateFormat inputformat12 = null;
                try
                {
                    // Today's date and the current time, which are what get saved with the row,
                    // not the programme's own date.
                    String timeNOW = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(Calendar.getInstance().getTime());
                    inputformat24 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                    inputformat12 = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
                    String timeNOW24 = inputformat24.format(Calendar.getInstance().getTime());
                    // The programme time arrives as "hh:mm a", e.g. "07:30 PM". It is reformatted
                    // to "19:30" and parsed with the programme's dd-MM-yyyy date, and now with
                    // today's: 19:30 − 18:00 on the same day = 5,400,000 ms.
                    SimpleDateFormat dayformat24 = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH);
                    Date date24 = dayformat24.parse(schedule.getDate() + " " + inputformat24.format(inputformat12.parse(schedule.getTime())));
                    Date dateNow = dayformat24.parse(timeNOW + " " + timeNOW24);
                    diff = date24.getTime() - dateNow.getTime();

                    // Date and time are compared, so only a programme before now counts as
                    // closed; one on a later day is still to come at any time of day.
                    if (diff > 0)
                    {
                        // The row is saved with the current JOB_ID, and a false result is reported
                        // to the user as a schedule already added.
                        boolean isInserted = helper.insertToUser(String.valueOf(position), schedule.getProgram_name(), schedule.getImage_url(), schedule.getTime(), timeNOW, timeNOW24, String.valueOf(JOB_ID));
                        if (isInserted == true)
                        {
                            SmartScheduler jobScheduler = SmartScheduler.getInstance(ScheduleActivity.this);
                            // createJob reads JOB_ID before it is incremented, so the job and the
                            // saved row share an id. Swapping these two lines would break that
                            // link.
                            Job job = createJob(diff);
                            JOB_ID++;
                            if (jobScheduler.addJob(job))
                            {
                                Toast.makeText(ScheduleActivity.this, "Schedule added!", Toast.LENGTH_SHORT).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(getApplicationContext(), "Schedule already added.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(ScheduleActivity.this, "That event is already closed.", Toast.LENGTH_SHORT).show();
                    }

                }
                catch (ParseException e)
                {
                    e.printStackTrace();
                }

            }
        });
        listView.setAdapter(adapter);
    }

    /**
     * Fetches the schedule with Retrofit. On success it fills modelList on the main thread, and on
     * failure it dismisses the dialog and passes the activity to Config.intentActivity.
     */
    public void getCategory()
    {
        pDialog = new ProgressDialog(ScheduleActivity.this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.getSchedule();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response)
            {
                String resposnse = null;
                try
                {
                    if (response.body() != null)
                    {
                        resposnse = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // An error status (no body) or a body that cannot be read ends as a failed request.
                if (resposnse == null)
                {
                    onFailure(call, null);
                    return;
                }
                final String finalResposnse = resposnse;
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run() {
                        JSONObject jsonObject;
                        try
                        {
                            jsonObject = new JSONObject(finalResposnse);
                            // An empty object "{}" shows the no-schedules text and hides the list.
                            // An object whose "schedule" array is empty shows an empty list
                            // instead.
                            if (jsonObject.length() != 0)
                            {
                                JSONArray array = jsonObject.getJSONArray("schedule");
                                Schedule model;
                                for (int i = 0; i < array.length(); i++)
                                {
                                    // Each element needs "program_name", "time", "img" and "date".
                                    // A missing key throws a JSONException, which keeps the items
                                    // parsed so far.
                                    JSONObject o = (JSONObject) array.get(i);
                                    model = new Schedule();
                                    model.setProgram_name(o.getString("program_name"));
                                    model.setTime(o.getString("time"));
                                    model.setImage_url(o.getString("img"));
                                    model.setDate(o.getString("date"));
                                    modelList.add(model);
                                }
                            }
                            else
                            {
                                findViewById(R.id.tv_no_schedules).setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // Runs whether or not parsing failed, so the dialog always closes and the
                        // list shows whatever was added.
                        pDialog.dismiss();
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                pDialog.dismiss();
                Config.intentActivity(ScheduleActivity.this);
            }
        });
    }

    //checking network
    private void checkConnection()
    {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }
    // Showing the status in network condition
    private void showSnack(boolean isConnected)
    {
        if (!isConnected)
        {
            Config.noConnection(ScheduleActivity.this);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Intent back_intent = new Intent(ScheduleActivity.this, MainActivity.class);
        startActivity(back_intent);
        finish();
    }

    @Override
    protected void onDestroy()
    {
        try
        {
            if (pDialog != null &&  pDialog.isShowing())
            {
                pDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    // Callback will be called when there is change
    @Override
    public void onNetworkConnectionChanged(boolean isConnected)
    {
        showSnack(isConnected);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MyApplication.getInstance().setConnectivityListener(this);
    }





    /**
     * Builds an alarm-type job whose id is the current JOB_ID and whose interval is the delay
     * until the programme. For example, 19:30 booked at 18:00 gives 5,400,000 ms.
     */
    private Job createJob(long duration)
    {
        return new Job.Builder(JOB_ID,ScheduleActivity.this,
                Job.TYPE_ALARM,
                JOB_PERIODIC_TASK_TAG)
                .setRequiredNetworkType(2)
                .setRequiresCharging(false)
                .setIntervalMillis(duration)
                .build();

    }

    /**
     * Runs when the scheduler fires a job. It plays the alarm, builds a notification from the
     * saved row for this job id, then deletes that row so the delete screen no longer lists it.
     */
    @Override
    public void onJobScheduled(Context context, final Job job)
    {
        if (job != null)
        {
            try
            {
                // If this is already on the UI thread, runOnUiThread runs the block at once, so
                // its exceptions reach the catch below. Otherwise the block runs later, outside
                // the try.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        playSound(getBaseContext(), getAlarmUri());

                        String allDetails = helper.getAllDetails(String.valueOf(job.getJobId()));
                        // The saved row comes back as fields joined by a separator. The second
                        // part is used as the title and the third as the time, and a missing part
                        // leaves its value as an empty string.
                        String[] scheduleParts = allDetails.split("@!#");
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ScheduleActivity.this);
                        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request
                        // code 0, so tapping the notification always opens MainActivity on top.
                        PendingIntent resultPendingIntent = PendingIntent.getActivity(getBaseContext(), 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                        String title = "";
                        if (scheduleParts.length >= 2)
                        {
                            title = scheduleParts[1];
                        }
                        String time = "";
                        if (scheduleParts.length >= 3)
                        {
                            time = scheduleParts[2];
                        }

                        showSmallNotification(mBuilder, R.mipmap.logo, title,
                                "Your show is running on", time, resultPendingIntent, getAlarmUri());

                        Toast.makeText(ScheduleActivity.this, "Scheduled Program!", Toast.LENGTH_SHORT).show();
                        // Deleted only after the notification is built, because the title and time
                        // come from this row.
                        helper.deleteSchedule(String.valueOf(job.getJobId()));
                    }
                });
            }
            catch (Exception e)
            {
                // On failure, the sound is still attempted so the user hears the alarm.
                Log.e("Error",e.toString());
                playSound(getBaseContext(), getAlarmUri());
            }
        }
    }

    /**
     * Posts a high-priority notification with the alarm sound. Because every call uses the fixed
     * Config.NOTIFICATION_ID, a new alarm replaces the previous notification if it is still shown.
     */
    private void showSmallNotification(NotificationCompat.Builder mBuilder, int icon, String title, String message, String timeStamp, PendingIntent resultPendingIntent, Uri alarmSound) {
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.addLine(message);

        Notification notification;
        // When a builder setter is called twice, the later value wins, so the small icon is
        // R.mipmap.logo and the time is parsed from timeStamp.
        notification = mBuilder.setSmallIcon(icon).setTicker(title)
                .setWhen(0)
                .setAutoCancel(false)
                .setContentTitle(title)
                .setContentIntent(resultPendingIntent)
                .setSound(alarmSound)
                .setStyle(inboxStyle)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(NotificationUtils.getTimeMilliSec(timeStamp))
                .setSmallIcon(R.mipmap.logo)
                .setLargeIcon(BitmapFactory.decodeResource(getBaseContext().getResources(), icon))
                .setContentText(message)
                .build();

        NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(Config.NOTIFICATION_ID, notification);
    }

    /**
     * Plays only when the alarm stream volume is above zero. Because it uses the alarm stream, the
     * alarm volume applies rather than the media volume. The player is released once the sound
     * ends, or at once when it does not play.
     */
    private void playSound(Context context, Uri alert)
    {
        try
        {
            MediaPlayer mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(context, alert);
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0)
            {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setScreenOnWhilePlaying(true);
                mMediaPlayer.prepare();
                mMediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mMediaPlayer.start();
            }
            else
            {
                mMediaPlayer.release();
            }
        }
        catch (IOException e)
        {
            // A data-source or prepare failure is only printed, so no sound plays.
            System.out.println("OOPS");
        }
    }

    private Uri getAlarmUri()
    {
        // A resource URI for the raw resource named alarm inside this app's own package.
        return Uri.parse("android.resource://" + this.getPackageName() + "/raw/alarm");
    }

}
