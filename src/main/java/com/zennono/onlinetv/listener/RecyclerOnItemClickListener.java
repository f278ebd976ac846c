package com.zennono.onlinetv.listener;

import android.view.View;

/**
 * Told which RecyclerView item was tapped, by its adapter position.
 */
public interface RecyclerOnItemClickListener {
    void onItemClicked(View v, int position);
}
