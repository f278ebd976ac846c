/*
 * Feeds a RecyclerView with playlist rows. Each row shows a title, a Glide thumbnail and a video
 * count with a singular or plural label. Tapping a row opens VideosActivity with the playlist's id
 * and name as extras. The adapter keeps the list passed to its constructor by reference. add
 * appends to that list and redraws every row.
 */
package com.zennono.onlinetv.adapter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.VideosActivity;
import com.zennono.onlinetv.model.DataProvider;
import com.zennono.onlinetv.model.YoutubeLists;

import java.util.ArrayList;
import java.util.List;

public class CustomListAdapter extends RecyclerView.Adapter<CustomListAdapter.PersonVH> {

    private Activity activity;
    private List<YoutubeLists> playListItems;
    /**
     * Shared between binding and clicks: both reassign it to the row they handle, so it always
     * holds the last row touched.
     */
    private YoutubeLists m = new YoutubeLists();


    public CustomListAdapter(Activity activity, List<YoutubeLists> playListItems) {
        this.activity = activity;
        this.playListItems = playListItems;
        List<YoutubeLists> list = new ArrayList<>();
        // Every DataProvider array is read at each index of video_play_list_id, so none of them
        // may be shorter than that array, or the loop throws.
        for (int i = 0; i < DataProvider.video_play_list_id.length; i++) {

            YoutubeLists lists = new YoutubeLists();

            lists.setVideo_play_list_id(DataProvider.video_play_list_id[i]);
            lists.setVideo_play_list_title(DataProvider.video_play_list_title[i]);
            lists.setVideo_thumb_url(DataProvider.video_thumb_url[i]);
            lists.setPlay_list_video_count(DataProvider.video_item_count[i]);

            list.add(lists);
        }
    }

    @Override
    public PersonVH onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_play_lists, parent, false);
        return new PersonVH(view);
    }

    @Override
    public void onBindViewHolder(PersonVH holder, final int position) {
        // Rows are read straight from the caller's list, so that list must not change between
        // notifying the adapter and binding.
        m = playListItems.get(position);
        holder.title.setText(m.getVideo_play_list_title());
        // The bare count goes into image_video_count, and the labelled count goes into video_count
        // below.
        holder.image_video_count.setText(m.getPlay_list_video_count());

        // equals is called on the count itself, so a null count throws here. "1" gives "1 Video",
        // and any other value, such as "0" or "12", gives "Videos".
        if (m.getPlay_list_video_count().equals("1")){
            holder.video_count.setText(m.getPlay_list_video_count() + " Video");
        }else {
            holder.video_count.setText(m.getPlay_list_video_count() + " Videos");
        }

        // thumbnail image
        try {
            // thumbnail(0.5f) shows a half-size image first. Any exception Glide throws here is
            // printed, and the row still shows its text.
            Glide.with(activity).load(m.getThumb_url()).thumbnail(0.5f).into(holder.images);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The listener keeps the position it was bound with and looks the row up again when
        // tapped.
        holder.ll_parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m = playListItems.get(position);
                Intent mIntent = new Intent(activity, VideosActivity.class);
                mIntent.putExtra("play_list_id", m.getVideo_play_list_id());
                mIntent.putExtra("play_list_name", m.getPlay_list_title());
                activity.startActivity(mIntent);
            }
        });
    }


    /**
     * Adds the items to the same list the adapter reads, then redraws every row. previousDataSize
     * is only logged.
     */
    public void add(List<YoutubeLists> items) {
        int previousDataSize = this.playListItems.size();

        this.playListItems.addAll(items);
        notifyDataSetChanged();
        Log.i("previousDataSize", previousDataSize+"");
        Log.i("items Size", items.size()+"");
    }

    @Override
    public int getItemCount() {
        return this.playListItems.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just row positions, so they change when rows are inserted before them.
        return position;
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding only has to set their
     * contents.
     */
    class PersonVH extends RecyclerView.ViewHolder {
        TextView title, video_count,image_video_count;
        ImageView images;
        LinearLayout ll_parent;

        PersonVH(View itemView) {
            super(itemView);

            images = itemView.findViewById(R.id.thumb_image);
            title = itemView.findViewById(R.id.title_play_lists);
            video_count = itemView.findViewById(R.id.title_play_lists_count);
            image_video_count = itemView.findViewById(R.id.video_count);
            ll_parent = itemView.findViewById(R.id.ll_parent);

        }

    }

}
