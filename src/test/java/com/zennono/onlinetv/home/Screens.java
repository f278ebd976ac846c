package com.zennono.onlinetv.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.WebViewYouTubePlayer;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.ServerTest;


import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers of the home tests: the app started from its launcher screen and followed screen by
 * screen as the program starts them.
 */
abstract class Screens extends ServerTest {

    /** The launcher screen, with its requests answered. */
    static MainActivity home() {
        return open(MainActivity.class, null);
    }

    /** Taps a drawer entry. */
    static void drawer(Activity screen, int item) {
        NavigationView nav = screen.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Runs the next frame too, so views requested to lay out are laid out. */
    static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of this type (and text, when given) under root, depth first. */
    static <V extends View> V find(View root, Class<V> type, String text) {
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Does the player page's part, which does not run here: hands the screen's own player listener
     * a stand-in YouTubePlayer once "ready", and returns the loadVideo calls it got ("id@second").
     */
    static List<String> playerReady(Activity screen) {
        final List<String> loaded = new ArrayList<>();
        YouTubePlayer player = (YouTubePlayer) Proxy.newProxyInstance(YouTubePlayer.class.getClassLoader(),
                new Class<?>[]{YouTubePlayer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("loadVideo")) {
                        loaded.add(args[0] + "@" + args[1]);
                    }
                    return method.getReturnType() == boolean.class ? false : null;
                });
        WebViewYouTubePlayer page = find(screen.getWindow().getDecorView(), WebViewYouTubePlayer.class, null);
        for (YouTubePlayerListener listener : new ArrayList<>(page.getListeners())) {
            if (listener.getClass().getName().startsWith("com.zennono")) {
                listener.onReady(player);
            }
        }
        idle();
        return loaded;
    }
}
