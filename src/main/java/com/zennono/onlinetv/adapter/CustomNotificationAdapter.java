/*
 * Backs a ListView of notifications and fills each reused or newly inflated row with the date,
 * title and message. Each bind also reads the offers image's background into fields shared by all
 * rows. Tapping a row reads that notification again and parses its type as an integer; any failure
 * is printed.
 */
package com.zennono.onlinetv.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennono.onlinetv.R;
import com.zennono.onlinetv.model.NotificationsData;

import java.util.List;

public class CustomNotificationAdapter extends BaseAdapter {
    private Activity activity;
    private LayoutInflater inflater;
    private List<NotificationsData> notificationItems;
    /**
     * Reassigned by every bind and every tap, so it holds whichever notification was handled last.
     */
    private NotificationsData m;
    private ImageView offers;
    private AnimationDrawable animationDrawable;

    public CustomNotificationAdapter(Activity activity, List<NotificationsData> notificationItems) {
        this.activity = activity;
        this.notificationItems = notificationItems;
    }

    @Override
    public int getCount() {
        return notificationItems.size();
    }

    @Override
    public Object getItem(int location) {
        return notificationItems.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null)
            convertView = inflater.inflate(R.layout.layout_notifications, null);

        offers = convertView.findViewById(R.id.offers_animation);
        // The cast needs the offers_animation view's background to be an AnimationDrawable; any
        // other background throws here.
        animationDrawable = (AnimationDrawable)offers.getBackground();

        TextView title = convertView.findViewById(R.id.notification_title);
        TextView time = convertView.findViewById(R.id.notification_time);
        TextView message = convertView.findViewById(R.id.notification_message);
        m = notificationItems.get(position);
        // The time label shows the notification's date text as given.
        time.setText(m.getDate());
        title.setText(m.getTitle());
        message.setText(m.getMessage());

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    m = notificationItems.get(position);
                    // A null or non-numeric type throws here; the catch below prints the stack
                    // trace.
                    Integer.parseInt(m.getType());
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        return convertView;
    }
}
