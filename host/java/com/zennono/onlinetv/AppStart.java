package com.zennono.onlinetv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zennono.onlinetv.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The app's start in its host, Robolectric: starts the stand-in server and points the app at it,
 * creates the application from the manifest, launches the manifest's launcher activity, lets its
 * requests finish, writes target/screen.png and prints the texts that the screen shows.
 * Run with: mvn -q test -Dtest=AppStart (the port is -Dstubs.port, any free one by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(Integer.getInteger("stubs.port", 0));
        server.start();
        System.setProperty("onlinetv.server", server.url());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().visible().get();
            ServerTest.settle();
            // The slides' pictures load on Picasso's own threads; the clock runs on, a few frames
            // at a time, until the slider has turned to its next slide and come to rest.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(50);
            }
            for (int frame = 0; frame < 20; frame++) {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            }

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + launcher.getName() + " against " + server.url());
            System.out.println("Screen written to " + png.getAbsolutePath() + "; it shows:");
            printTexts(screen);
        } finally {
            server.stop();
        }
    }

    /**
     * Pages that a pager keeps beside the screen, or folds away while it turns, count as shown, but
     * lie outside it or are drawn with no width or no alpha.
     */
    private static boolean onScreen(View view) {
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            if (v.getScaleX() == 0 || v.getAlpha() == 0) {
                return false;
            }
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        View root = view.getRootView();
        return at[0] < root.getWidth() && at[0] + view.getWidth() > 0
                && at[1] < root.getHeight() && at[1] + view.getHeight() > 0;
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && onScreen(view)) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
