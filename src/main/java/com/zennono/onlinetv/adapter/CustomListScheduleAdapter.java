/*
 * Backs a ListView of scheduled programs. Each row shows the program's image through Glide, its
 * name and its time. Tapping the row's schedule button reports the row view and its index to the
 * OnItemClickListener given at construction. Rows passed back by the list are reused, and the
 * inflater is fetched on first use.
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
import com.zennono.onlinetv.model.Schedule;

import java.util.List;

public class CustomListScheduleAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<Schedule> scheduleItems;

    private OnItemClickListener listener;


    /**
     * The callback receives the whole row view, not the button that was tapped, together with the
     * row index.
     */
    public interface OnItemClickListener{
        void onItemClick(View v, int pos);
    }


    public CustomListScheduleAdapter(Activity activity, List<Schedule> scheduleItems,
                                     OnItemClickListener listener) {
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

        // The inflater is fetched from the activity once and then reused for every row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the layout's root layout parameters are not applied.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.layout_schedule, null);

        final ImageView programImage = convertView.findViewById(R.id.program_image);
        final TextView programName = convertView.findViewById(R.id.program_name);
        final TextView programTime = convertView.findViewById(R.id.program_time);
        ImageButton ib_view_schedule = convertView.findViewById(R.id.ib_schedule);

        final Schedule schedule = scheduleItems.get(pos);

        Glide.with(activity)
                .load(schedule.getImage_url())
                .into(programImage);
        programName.setText(schedule.getProgram_name());
        programTime.setText(schedule.getTime());

        // The anonymous listener can only capture a final variable. Each bind sets a new listener
        // on the button, so a reused row reports its current index rather than an old one.
        final View finalConvertView = convertView;
        ib_view_schedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(finalConvertView, pos);
            }
        });

        return convertView;
    }

}
