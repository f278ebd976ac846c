/*
 * Backs a ListView of saved schedule entries, built the same way as the program schedule list.
 * Each row shows a Glide image, a name and a time. The row's button reports the row view and its
 * index to the listener. Rows passed back by the list are reused, and the inflater is created on
 * first use.
 */
package com.zennono.onlinetv.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.database.SQLite_Helper;
import com.zennono.onlinetv.model.ViewSchedule;

import java.util.List;

public class CustomListViewScheduleAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<ViewSchedule> scheduleItems;
    private SQLite_Helper helper;
    private OnItemClickListener listener;


    /**
     * The callback receives the row view and its index, not the button that was tapped.
     */
    public interface OnItemClickListener{
        void onItemClick(View v, int pos);
    }


    public CustomListViewScheduleAdapter(Activity activity, List<ViewSchedule> scheduleItems,
                                         CustomListViewScheduleAdapter.OnItemClickListener listener) {
        this.activity = activity;
        this.scheduleItems = scheduleItems;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return scheduleItems.size();
    }

    @Override
    public Object getItem(int location) {
        return scheduleItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {

        // The inflater is fetched from the activity once and then kept for all rows.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row is reused as is. A new one is inflated without a parent, so the layout
        // root's parameters are not applied.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.layout_view_schedule, null);

        // A new database helper is created each time a row is bound, replacing the one in the
        // field.
        helper = new SQLite_Helper(activity);

        final ImageView programImage = convertView.findViewById(R.id.view_schedule_program_image);
        final TextView programName = convertView.findViewById(R.id.view_schedule_program_name);
        final TextView programTime = convertView.findViewById(R.id.view_schedule_program_time);
        ImageButton view_schedule_ib_view_schedule = convertView.findViewById(R.id.ib_view_schedule);


        final ViewSchedule schedule = scheduleItems.get(pos);

        Glide.with(activity)
                .load(schedule.getImage_url())
                .thumbnail(0.5f)
                .into(programImage);

        programName.setText(schedule.getProgram_name());
        programTime.setText(schedule.getTime());

        // Each bind sets a fresh listener that captures this index, so a reused row reports its
        // current position.
        final View finalConvertView = convertView;
        view_schedule_ib_view_schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(finalConvertView, pos);
            }
        });

        return convertView;
    }

}
