package com.zennono.onlinetv.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

/**
 * Video on demand (playlists, their videos, the player) and live TV, from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest extends Screens {

    /**
     * Scrolls to the end of the list, where Paginate asks for the next page, lets the screen add
     * it and 3 s more pass; returns the rows then shown, without Paginate's loading row.
     */
    static int scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        frame();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return rows(list);
    }

    /** scrollToEnd with a next page that comes only after 3 s, before which no row is added. */
    static int scrollToEndLate(RecyclerView list) {
        int before = rows(list);
        CountDownLatch gate = new CountDownLatch(1);
        throughRelay(gate, reply -> reply, () -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            frame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(before, rows(list));
            gate.countDown();
            settle();
        });
        return rows(list);
    }

    /**
     * Runs the steps with the app pointed at a server that passes each request on to the stand-in
     * server once the gate is open (10 s at most), with the reply's text changed as given.
     */
    static void throughRelay(CountDownLatch gate, UnaryOperator<String> change, Runnable steps) {
        throughServer(exchange -> {
            try (InputStream in = new URL(server.url() + exchange.getRequestURI()).openStream()) {
                gate.await(10, TimeUnit.SECONDS);
                byte[] body = change.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.close();
        }, steps);
    }

    /** The screen took its failure path: it closed and opened itself anew. */
    static void openedAnew(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(screen.getIntent().getComponent(), shadowOf(screen).getNextStartedActivity().getComponent());
    }

    static VideosActivity videos(String playlist) {
        return open(VideosActivity.class, new Intent(RuntimeEnvironment.getApplication(), VideosActivity.class)
                .putExtra("play_list_id", playlist));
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

    /**
     * A next page that comes more than 3 s after it was asked for shows once it has come, and no
     * copy of the page before it shows meanwhile, for playlists and videos alike.
     */
    @Test
    public void latePagesShowWhenTheyCome() {
        PlayListsActivity lists = open(PlayListsActivity.class, null);
        RecyclerView list = lists.findViewById(R.id.list_play_lists);
        assertEquals(100, scrollToEndLate(list));
        assertEquals("Documentary 51", text(list, 50, R.id.title_play_lists));
        list = videos("PL001").findViewById(R.id.list_video_lists);
        assertEquals(56, scrollToEndLate(list));
        assertEquals("Evening Talk 51", text(list, 50, R.id.video_title_play_lists));
    }

    /**
     * An error status from YouTube (quota exceeded) on the first page or a later one takes the
     * screen's failure path, for playlists and videos alike.
     */
    @Test
    public void errorStatusTakesTheFailurePath() {
        PlayListsActivity lists = open(PlayListsActivity.class, null);
        VideosActivity videos = videos("PL001");
        whileServerFails(403, () -> {
            openedAnew(open(PlayListsActivity.class, null));
            openedAnew(videos("PL001"));
            scrollToEnd(lists.findViewById(R.id.list_play_lists));
            openedAnew(lists);
            scrollToEnd(videos.findViewById(R.id.list_video_lists));
            openedAnew(videos);
        });
    }

    /**
     * On a phone on India's time, a video published 3 h 10 min before (in UTC) says so; one
     * without a publish time, as a deleted video comes, says nothing, and the videos after it list.
     */
    @Test
    public void videosTellTheirAge() {
        String at = Instant.now().minus(190, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS).toString();
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            throughRelay(new CountDownLatch(0), reply -> reply.replace("2019-02-02T10:00:00Z", at)
                    .replace(",\"videoPublishedAt\":\"2019-03-03T10:00:00Z\"", ""), () -> {
                RecyclerView list = videos("PL001").findViewById(R.id.list_video_lists);
                assertEquals("3 hours ago", text(list, 0, R.id.title_play_lists_hours));
                assertEquals("", text(list, 1, R.id.title_play_lists_hours));
                assertEquals("Evening Talk 3", text(list, 2, R.id.video_title_play_lists));
                assertEquals(50, rows(list));
            });
        } finally {
            TimeZone.setDefault(zone);
        }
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
