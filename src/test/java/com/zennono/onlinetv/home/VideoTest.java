package com.zennono.onlinetv.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.PlayListsActivity;
import com.zennono.onlinetv.PlayerActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.VideosActivity;
import com.zennono.onlinetv.navigationDrawer.LiveTVActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/**
 * Video on demand (playlists, their videos, the player) and live TV, from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends Screens {

    /**
     * Scrolls to the end of the list, where Paginate asks for the next page, and lets the screen
     * add it 3 s later; returns the rows then shown, without Paginate's loading row.
     */
    static int scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        frame();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return rows(list);
    }

    /** The rows of the list, without the loading row Paginate adds at the end while it pages. */
    static int rows(RecyclerView list) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        int count = adapter.getItemCount();
        return adapter.getItemViewType(count - 1) != adapter.getItemViewType(0) ? count - 1 : count;
    }

    static String text(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        frame();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * 104 playlists come 50, 50 and 4 as the list is scrolled, and the page after the last ends
     * the paging; a playlist's 56 videos come 50 and 6. A private video only says so, another
     * opens the player, which loads it at second 0; an empty id is refused.
     */
    @Test
    public void videoOnDemandPagesAndPlays() {
        MainActivity main = home();
        drawer(main, R.id.nav_video_on_demand);
        PlayListsActivity lists = next(main, PlayListsActivity.class);
        RecyclerView list = lists.findViewById(R.id.list_play_lists);
        assertEquals(50, rows(list));
        assertEquals(100, scrollToEnd(list));
        assertEquals(104, scrollToEnd(list));
        assertEquals(104, scrollToEnd(list));
        assertEquals("Loaded All Videos", ShadowToast.getTextOfLatestToast());
        assertEquals(104, list.getAdapter().getItemCount());
        assertEquals("Evening Talk 1", text(list, 0, R.id.title_play_lists));
        assertEquals("56 Videos", text(list, 0, R.id.title_play_lists_count));
        assertEquals("Documentary 51", text(list, 50, R.id.title_play_lists));
        assertEquals("Morning Prayer 104", text(list, 103, R.id.title_play_lists));
        text(list, 0, R.id.title_play_lists);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_parent).performClick();
        VideosActivity videos = next(lists, VideosActivity.class);
        list = videos.findViewById(R.id.list_video_lists);
        assertEquals(50, rows(list));
        assertEquals(56, scrollToEnd(list));
        assertEquals(56, scrollToEnd(list));
        assertEquals("Loaded All Videos", ShadowToast.getTextOfLatestToast());
        assertEquals("Evening Talk 56", text(list, 55, R.id.video_title_play_lists));

        assertEquals("Private video", text(list, 29, R.id.video_title_play_lists));
        list.findViewHolderForAdapterPosition(29).itemView.performClick();
        assertEquals("You Can't Play Private Videos..", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(videos).getNextStartedActivity());

        text(list, 0, R.id.video_title_play_lists);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        PlayerActivity player = next(videos, PlayerActivity.class);
        assertEquals(Collections.singletonList("v0001@0.0"), playerReady(player));

        player = Robolectric.buildActivity(PlayerActivity.class,
                new Intent(videos, PlayerActivity.class).putExtra("video_id", "")).setup().get();
        assertEquals(Collections.emptyList(), playerReady(player));
        assertEquals("empty video id", ShadowToast.getTextOfLatestToast());
    }

    /** Live TV asks the server for the live video and plays it from second 0 once the player is ready. */
    @Test
    public void liveTvPlaysTheLiveVideo() {
        MainActivity main = home();
        drawer(main, R.id.nav_live_tv);
        LiveTVActivity live = next(main, LiveTVActivity.class);
        assertEquals("Live now", ((TextView) live.findViewById(R.id.live_title)).getText().toString());
        assertEquals(Collections.singletonList("LiveStream01@0.0"), playerReady(live));
    }
}
