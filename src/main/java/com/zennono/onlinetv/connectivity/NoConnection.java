/*
 * Screen shown while offline. It checks connectivity on creation, on the retry button, on the back
 * dialog's Retry, and through the listener callback registered in onResume. Once connected, it
 * opens MainActivity and finishes itself. Pressing back asks whether to exit instead of leaving
 * directly.
 */
package com.zennono.onlinetv.connectivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;

public class NoConnection extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener{

    MaterialButton buttonRetryConnection;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);

        // This can already start MainActivity and call finish(), but onCreate still runs to the
        // end, so the button is wired either way.
        checkConnection();

        buttonRetryConnection = findViewById(R.id.retryButton);

        buttonRetryConnection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkConnection();
            }
        });


    }


    private void checkConnection() {
        // check connection
        showSnack(ConnectivityReceiver.isConnected());
    }


    /**
     * Returns to the main screen once a connection is available
     */
    private void showSnack(boolean isConnected) {

        if (isConnected) {
            startActivity(new Intent(NoConnection.this, MainActivity.class));
            finish();
        }

    }


    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);

    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(NoConnection.this);
        builder.setMessage("Are You Sure To?");
        // Not cancelable, so the user must choose Exit or Retry.
        builder.setCancelable(false);
        builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // On API 16 and up, finishAffinity closes every activity in the task. Older
                // versions only send the user to the home screen. The cache is cleared in both
                // branches.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    finishAffinity();
                    Config.deleteCache(NoConnection.this);
                } else {
                    Intent a = new Intent(Intent.ACTION_MAIN);
                    a.addCategory(Intent.CATEGORY_HOME);
                    a.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(a);

                    Config.deleteCache(NoConnection.this);
                }

            }
        }).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkConnection();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
