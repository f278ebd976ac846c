/*
 * Shows a RecyclerView of playlist videos. Each row gets a title, how long ago the video was
 * published, a duration, a view count and a Glide thumbnail. Each holder forwards taps to
 * onItemClicked. onItemClicked opens PlayerActivity with the video's title and id, but only shows
 * a toast if the title is "Private video". The adapter keeps the constructor's list by reference,
 * and add appends to it.
 */
package com.zennono.onlinetv.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennono.onlinetv.PlayerActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.listener.RecyclerOnItemClickListener;
import com.zennono.onlinetv.model.DataProvider;
import com.zennono.onlinetv.model.YoutubeLists;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RecyclerPersonAdapter extends RecyclerView.Adapter<RecyclerPersonAdapter.PersonVH>
 implements RecyclerOnItemClickListener{
    /**
     * Held by reference: add appends to the caller's list, so the caller sees the same growth.
     */
    private final List<YoutubeLists> data;
    private Activity context;

    public RecyclerPersonAdapter(List<YoutubeLists> list, Activity context) {
        this.data = list;
        this.context = context;

        List<YoutubeLists> list1 = new ArrayList<>();
        // Each DataProvider array is read at every index of video_play_list_id, so none may be
        // shorter than it, or the loop throws.
        for (int i = 0; i < DataProvider.video_play_list_id.length; i++) {
            YoutubeLists lists = new YoutubeLists();
            lists.setVideo_play_list_id(DataProvider.video_play_list_id[i]);
            lists.setVideo_play_list_title(DataProvider.video_play_list_title[i]);
            lists.setVideo_play_list_video_id(DataProvider.video_play_list_video_id[i]);
            lists.setVideo_thumb_url(DataProvider.video_thumb_url[i]);
            lists.setVideo_play_list_published(DataProvider.video_play_list_published[i]);
            lists.setVideo_play_list_duration(DataProvider.video_play_list_duration[i]);
            lists.setVideo_play_list_views(DataProvider.video_play_list_views[i]);
            list1.add(lists);
        }
    }

    @Override
    public PersonVH onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_video_url, parent, false);
        return new PersonVH(view, this);
    }

    @Override
    public void onBindViewHolder(PersonVH holder, int position) {
        YoutubeLists value = data.get(position);
        Log.d("RecyclerPersonAdapt", "onBindViewHolder: " + value.toString());

        holder.tvFullName.setText(value.getVideo_play_list_title());
        // A recycled holder still shows its last item's labels, so each starts empty.
        holder.title_play_lists_hours.setText("");
        holder.title_play_lists_time.setText("");
        holder.title_play_lists_views.setText("");

        try {
            // A missing or empty publish value leaves the age label blank.
            if (value.getVideo_play_list_published() != null && !value.getVideo_play_list_published().equals("")){
                // publish time, date calculation
                String unformattedDate = value.getVideo_play_list_published();
                // A value such as "2020-05-04T13:45:10Z" splits into the date "2020-05-04" and the
                // time "13:45". A value with no "T", or with no ":" after it, throws an index
                // exception, which this ParseException catch does not handle.
                String[] part = unformattedDate.split("T");
                String date = part[0];
                String[] part2 = part[1].split(":");
                String time = part2[0] + ":" + part2[1];

                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                SimpleDateFormat df2 = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                // The published value is in UTC ("Z"), so the current time is read in UTC too.
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
                df1.setTimeZone(TimeZone.getTimeZone("UTC"));
                df2.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The current time is formatted and parsed back into a date-only Date and a
                // time-only Date, so both moments are split the same way, to the minute.
                String formattedDate = df.format(c.getTime());

                String[] part4 = formattedDate.split(" ");
                Date old_date = df1.parse(part4[0]);
                // "HH:mm" parses only the start of "10:15:30", so the seconds are dropped.
                Date currentime = df2.parse(part4[1]);

                Date old_time = df1.parse(date);
                Date old_timee = df2.parse(time);

                // Date and time of day add up to each moment. The minutes between the two give
                // the whole hours, days, months (of 30 days) and years (of 365 days) gone by, and
                // the checks below report only the largest of these units that is not zero.
                int finalminute = (int) ((old_date.getTime() + currentime.getTime()
                        - old_time.getTime() - old_timee.getTime()) / 60000);
                // Example: published 2020-05-04 at 13:45 and now 2020-05-06 at 10:15 gives 2880 -
                // 210 = 2670 minutes. That is 44 hours and 1 day, so the label reads "1 days ago".
                int finalhour = finalminute / 60;
                int finalday = finalhour / 24;
                int finalmon = finalday / 30;
                int finalyear = finalday / 365;


                // With under one minute gone, finalminute is 0 and the label stays empty.
                if (finalday == 0 && finalmon == 0 && finalyear == 0) {
                    if (finalhour == 0 && finalminute != 0) {
                        holder.title_play_lists_hours.setText(finalminute + " minutes ago");
                    } else if (finalhour != 0) {
                        holder.title_play_lists_hours.setText(finalhour + " hours ago");
                    }
                } else if (finalday != 0 && finalmon == 0 && finalyear == 0) {
                    holder.title_play_lists_hours.setText(finalday + " days ago");
                } else if (finalday != 0 && finalmon != 0 && finalyear == 0) {
                    holder.title_play_lists_hours.setText(finalmon + " Months ago");
                } else if (finalyear != 0) {
                    holder.title_play_lists_hours.setText(finalyear + " Years ago");
                }
            }

        } catch (ParseException e) {
            e.printStackTrace();
        }

        try {
            if (value.getVideo_play_list_duration() != null && !value.getVideo_play_list_duration().equals("")){
                String items = value.getVideo_play_list_duration();
                // For example, "PT12M5S" loses "PT" and "S" to become "12M5". The regex then turns
                // each run of other characters into ":", giving "12:5". "PT4M" gives "4:".
                items = items.replaceAll("PT","");
                items = items.replaceAll("S","");
                items = items.replaceAll("[^-?0-9]+", ":");
                holder.title_play_lists_time.setText(items);
            }

            if (value.getVideo_play_list_views() != null && !value.getVideo_play_list_views().equals("")){
                // A non-numeric count, or one beyond int range, throws NumberFormatException. The
                // catch below logs it, and the duration set above stays.
                int view = Integer.parseInt(value.getVideo_play_list_views());
                // 1 gives "1 View" and 999 gives "999 Views".
                if (view==1){
                    holder.title_play_lists_views.setText(view + " View");
                }else if(view < 1000){
                    holder.title_play_lists_views.setText(view + " Views");
                }else if(view >= 1000){
                    // make this formatting localized
                    NumberFormat formatter = NumberFormat.getNumberInstance();
                    formatter.setMinimumFractionDigits(2);
                    formatter.setMaximumFractionDigits(2);
                    // The number is divided by 1000 and shown with exactly two decimals in the
                    // default locale. In an English locale, 1500 gives "1.50K Views" and 2345678
                    // gives "2,345.68K Views".
                    holder.title_play_lists_views.setText(formatter.format((float) view/1000) + "K Views");
                }
            }

        } catch (Exception e) {
            Log.e("Error", e.toString());
        }



        // A half-size thumbnail shows first, then the full image.
        Glide.with(context)
                .load(value.getVideo_thumb_url())
                .thumbnail(0.5f)
                .into(holder.networkImageView);

    }




    @Override
    public int getItemCount() {
        return data.size();
    }

    @Override
    public void onItemClicked(View v, int position) {
        // A null title, or a position of -1 from a tap during a layout change, throws inside this
        // try and is logged.
        try {
            // Only the exact title "Private video" blocks playback.
            if (data.get(position).getVideo_play_list_title().equals("Private video")) {
                Config.showToast(context, "You Can't Play Private Videos..");
            } else {

                Intent mIntent = new Intent(context, PlayerActivity.class);
                mIntent.putExtra("video_name", data.get(position).getVideo_play_list_title());
                mIntent.putExtra("video_id", data.get(position).getVideo_play_list_video_id());
                context.startActivity(mIntent);
            }
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }


    public void add(List<YoutubeLists> items) {
        int previousDataSize = this.data.size();

        this.data.addAll(items);
        // Only the new range is announced. For example, 10 rows plus 5 new ones inserts positions
        // 10 to 14 without redrawing the first 10.
        notifyItemRangeInserted(previousDataSize,items.size());
    }


    class PersonVH extends RecyclerView.ViewHolder {
        final TextView tvFullName;
        final TextView title_play_lists_time;
        final TextView title_play_lists_hours;
        final TextView title_play_lists_views;
        ImageView networkImageView;

        /**
         * The listener is this adapter, passed in from onCreateViewHolder. The null check lets a
         * holder be built without one.
         */
        PersonVH(View itemView, final RecyclerOnItemClickListener recyclerOnItemClickListener) {
            super(itemView);
            tvFullName = itemView.findViewById(R.id.video_title_play_lists);
            networkImageView = itemView.findViewById(R.id.video_thumb_image);
            title_play_lists_time = itemView.findViewById(R.id.title_play_lists_time);
            title_play_lists_hours = itemView.findViewById(R.id.title_play_lists_hours);
            title_play_lists_views = itemView.findViewById(R.id.title_play_lists_views);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (recyclerOnItemClickListener != null)
                        recyclerOnItemClickListener.onItemClicked(v, getAdapterPosition());
                }
            });
        }

    }

}
