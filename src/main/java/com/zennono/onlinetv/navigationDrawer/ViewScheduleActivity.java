/*
 * Lists the reminders saved in SQLite and lets the user cancel one by tapping it. getAllDetails
 * reads every row into modelList and installs a fresh adapter. A tap takes that row's Job_Id,
 * removes the matching SmartScheduler job, deletes the row, and restarts this activity so the list
 * is rebuilt from the database. onResume registers the screen for connectivity changes, and the
 * back key leads to MainActivity.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.adapter.CustomListViewScheduleAdapter;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.database.SQLite_Helper;
import com.zennono.onlinetv.model.ViewSchedule;
import com.zennono.onlinetv.smartScheduler.SmartScheduler;

import java.util.ArrayList;
import java.util.List;

public class ViewScheduleActivity extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    ListView listView;
    private List<ViewSchedule> modelList = new ArrayList<>();
    SQLite_Helper helper;
    LinearLayout linearLayout_schedule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_schedule);

        changeToolbarBG(false);
        helper = new SQLite_Helper(this);
        checkConnection();
        listView = findViewById(R.id.list_viewSchedule);
        linearLayout_schedule = findViewById(R.id.layout_no_Schedule);
        getAllDetails();
    }

    /**
     * Rebuilds the list from the database. The list is cleared first so that calling this again
     * does not duplicate rows.
     */
    public void getAllDetails() {
        modelList.clear();
        Cursor cursor = helper.getAllChannels();
        // The empty-state layout is shown exactly when there are no saved rows.
        if(cursor.getCount() == 0) {
            linearLayout_schedule.setVisibility(View.VISIBLE);
        } else {
            linearLayout_schedule.setVisibility(View.GONE);
        }
        // moveToFirst returns false on an empty cursor, so the do-while body never runs for zero
        // rows.
        if (cursor.moveToFirst()) {
            do {
                ViewSchedule model = new ViewSchedule();
                model.setProgram_position(cursor.getString(cursor.getColumnIndex("Program_Position")));
                model.setProgram_name(cursor.getString(cursor.getColumnIndex("Program_Name")));
                model.setImage_url(cursor.getString(cursor.getColumnIndex("Program_Image")));
                model.setTime(cursor.getString(cursor.getColumnIndex("Program_Time")));
                model.setDate(cursor.getString(cursor.getColumnIndex("Program_Date")));
                model.setSchedule_time(cursor.getString(cursor.getColumnIndex("Schedule_Time")));
                model.setJob_id(cursor.getString(cursor.getColumnIndex("Job_Id")));
                modelList.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        CustomListViewScheduleAdapter adapter = new CustomListViewScheduleAdapter(this, modelList, new CustomListViewScheduleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ViewSchedule model = modelList.get(position);
                // Job_Id is stored as the decimal string of the id used when the job was added, so
                // it parses back to the scheduler's id.
                int jobId = Integer.parseInt(model.getJob_id());
                removeJob(jobId);
            }
        });
        listView.setAdapter(adapter);
    }


    /**
     * Cancels the job before touching the database. If the scheduler no longer holds the id, the
     * user is told no schedule exists and the row is kept.
     */
    private void removeJob(int jobId)
    {
        SmartScheduler jobScheduler = SmartScheduler.getInstance(this);
        if (!jobScheduler.contains(jobId))
        {
            Toast.makeText(this, "No Schedule exists.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (jobScheduler.removeJob(jobId))
        {
            // The row is deleted only after the job was removed. Restarting from the activity's
            // own intent reloads the list without the row.
            if (helper.deleteSchedule(String.valueOf(jobId)))
            {
                Intent intent = getIntent();
                startActivity(intent);
                finish();
            }
            // Shown whenever the job was removed, even if the row delete returned false. If
            // removeJob returns false, nothing is shown.
            Toast.makeText(this, "Schedule deleted.!", Toast.LENGTH_SHORT).show();
        }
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
            Config.noConnection(ViewScheduleActivity.this);
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        Intent back_intent = new Intent(ViewScheduleActivity.this, MainActivity.class);
        startActivity(back_intent);
        finish();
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
        // Makes this screen the connectivity listener whenever it comes to the foreground.
        MyApplication.getInstance().setConnectivityListener(this);
    }
}
