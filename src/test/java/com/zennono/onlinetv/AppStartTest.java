/*
 * Checks that the app starts as configured. Robolectric creates MyApplication as the Application,
 * and the package's launch intent names MainActivity. That activity is set up, made visible and
 * settled against the server ServerTest runs. Its drawer then opens with the home item visible,
 * and its slider holds a current slide.
 */
package com.zennono.onlinetv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.drawerlayout.widget.DrawerLayout;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.material.navigation.NavigationView;
import com.zennono.onlinetv.connectivity.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts: its Application class is created and the launcher shows the home screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends ServerTest {

    @Test
    public void launcherShowsHomeWithDrawerAndSlides() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric builds the Application class the manifest names, so this fails if the
        // manifest names another one.
        assertTrue(app instanceof MyApplication);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        // Lets any requests the home screen started, and their callbacks, finish before its views
        // are read.
        settle();

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        NavigationView nav = home.findViewById(R.id.nav_view);
        // Passing false opens the drawer at once, without animation, so isDrawerOpen is already
        // true on the next line.
        drawer.openDrawer(nav, false);
        assertTrue(drawer.isDrawerOpen(nav));
        assertTrue(nav.getMenu().findItem(R.id.nav_home).isVisible());
        SliderLayout slider = home.findViewById(R.id.slider);
        assertNotNull(slider.getCurrentSlider());
    }
}
