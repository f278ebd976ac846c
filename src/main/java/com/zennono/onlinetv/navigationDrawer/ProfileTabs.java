/*
 * Hosts the profile screen: two tabs share one container, and showTab swaps in a new fragment for
 * the chosen position. onCreate adds both tabs, attaches the selection listener and shows the
 * first tab by hand; the password button opens ProfilePasswordChange and finishes this activity.
 * Connectivity is checked at start and through the listener registered on each resume, and back
 * returns to a new MainActivity.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.fragments.LoginOverviewFragment;
import com.zennono.onlinetv.fragments.ProfileUpdateFragment;
import com.zennono.onlinetv.login.ProfilePasswordChange;

/**
 * Profile screen: an "Update Profile" tab and a "Login History" tab, each replacing the fragment in
 * profile_container, and a button to the password change. The fragments set the toolbar title
 * themselves, so only the shown tab's fragment is created.
 */
public class ProfileTabs extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener {
    TabLayout tabLayout;
    MaterialButton buttonChangePassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_tabs);
        changeToolbarBG(false);
        checkConnection();

        tabLayout = findViewById(R.id.profile_tabs);
        buttonChangePassword = findViewById(R.id.button_profile_change_password);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.update_profile));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.profile_tab_history));
        // The listener is attached after both tabs exist, so the automatic selection of the first
        // tab does not reach it; that is why showTab(0) is called below.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            // Unselect and reselect do nothing, so tapping the current tab keeps its fragment and
            // whatever has been typed into it.
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The first tab is already selected by addTab, so its fragment is added here.
        showTab(0);

        buttonChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ProfilePasswordChange comes back here with a new ProfileTabs, so this one
                // finishes.
                startActivity(new Intent(ProfileTabs.this, ProfilePasswordChange.class));
                finish();
                // The slide-up animation pairs with the slide-down used on back.
                overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
            }
        });
    }

    /**
     * 0 shows ProfileUpdateFragment, anything else LoginOverviewFragment.
     */
    void showTab(int position) {
        // Every call builds a fresh fragment, so switching tabs and back discards any unsaved
        // input in the update form.
        Fragment fragment = position == 0 ? new ProfileUpdateFragment() : new LoginOverviewFragment();
        // replace removes whatever the container holds, and no back stack entry is added, so back
        // goes straight to onBackPressed rather than to the previous tab.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.profile_container, fragment)
                .commit();
    }

    /**
     * Runs once from onCreate; only the offline case shows anything, through Config.noConnection.
     */
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if (!isConnected) {
            Config.noConnection(ProfileTabs.this);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on each resume so this screen is the one told about connectivity
        // changes while in front.
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back starts a new MainActivity and finishes this screen, with the slide-down animation.
        Intent intent = new Intent(ProfileTabs.this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }
}
