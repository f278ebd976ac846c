/*
 * Shows the notifications fetched from the server in a list, and keeps a stored count of them in
 * the session. onCreate sets up the views and a progress dialog, checks connectivity, starts the
 * asynchronous fetch, and then attaches an adapter over the shared notificationsList. The fetch
 * callback posts its work to the main thread, fills that same list, and calls notifyDataSetChanged
 * so the adapter shows the new items. onResume registers this screen for connectivity changes, and
 * the back key always leads to MainActivity.
 */
package com.zennono.onlinetv.navigationDrawer;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.adapter.CustomNotificationAdapter;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.model.NotificationsData;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsActivity extends NavigationActivity implements ConnectivityReceiver.ConnectivityReceiverListener
{
    /**
     * Toolbar whose notification image is set to the bell icon in onCreate and again when the
     * count rises.
     */
    Toolbar toolbar;
    ImageView imageInToolbar;
    ListView notifications_list;
    CustomNotificationAdapter adapter;
    /**
     * Filled only by the fetch callback and read by the adapter, which holds this same list
     * object, so items must be added here and never to a new list.
     */
    public List<NotificationsData> notificationsList = new ArrayList<>();
    /**
     * Number of entries in the last "notification" array received, also used as the incoming count
     * against the stored one.
     */
    public int array_length;
    ProgressDialog progressDialog;
    RelativeLayout parentLayout;
    /**
     * Holds the stored notification count as a string.
     */
    SessionManagement management;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        changeToolbarBG(false);
        parentLayout = findViewById(R.id.activity_notifications);
        toolbar = findViewById(R.id.toolbar);
        imageInToolbar = toolbar.findViewById(R.id.notification);
        imageInToolbar.setImageResource(R.drawable.notification_bell);
        notifications_list = findViewById(R.id.list_notifications);

        progressDialog = new ProgressDialog(NotificationsActivity.this);
        pDialog.setMessage("Loading...");
        pDialog.show();
        management = new SessionManagement(NotificationsActivity.this);
        checkConnection();

        // The fetch is started before the adapter exists, but its result is posted to the main
        // looper, so it runs only after onCreate returns and adapter has been assigned.
        loadNotifications();
        adapter = new CustomNotificationAdapter(NotificationsActivity.this, notificationsList);
        notifications_list.setAdapter(adapter);
    }

    /**
     * Fetches all notifications with Retrofit. A response with a body is parsed on the main
     * thread, and any other outcome dismisses the progress dialog and shows an error toast.
     */
    public void loadNotifications()
    {
        progressDialog.show();
        ApiInterface apiInterface = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.getAllNotificaiton();
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response)
            {
                // An error status has no body and ends as a failed request.
                if (response.body() == null)
                {
                    onFailure(call, null);
                    return;
                }
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Dismissed first so the dialog closes even when parsing throws.
                        progressDialog.dismiss();
                        try
                        {
                            org.json.JSONObject jsonObject = null;
                            // The body can be read only once, and a read failure lands in the
                            // IOException catch below.
                            String resposnse = response.body().string();
                            jsonObject = new JSONObject(resposnse);
                            JSONArray array = jsonObject.getJSONArray("notification");
                            array_length = array.length();
                            // An empty array shows the "no notifications" text, and the list stays
                            // empty.
                            if (array_length == 0)
                            {
                                TextView no_notification = findViewById(R.id.no_notifications);
                                no_notification .setVisibility(View.VISIBLE);
                                no_notification.setText(R.string.no_notifications);
                            }
                            else
                            {
                                // Each element must have "title", "message" and "time" keys. A
                                // missing key throws a JSONException, which leaves the items added
                                // before it in the list.
                                for (int i = 0; i < array_length; i++)
                                {
                                    JSONObject o = array.getJSONObject(i);
                                    NotificationsData notificationsData = new NotificationsData();
                                    notificationsData.setTitle(o.getString("title"));
                                    notificationsData.setMessage(o.getString("message"));
                                    notificationsData.setDate(o.getString("time"));
                                    notificationsList.add(notificationsData);
                                }


                                Log.d(TAG, "new before entering!! : ");

                                int sessionMessageCount = 0;
                                // A missing stored count is treated as 0.
                                if (management.getNotificationCount() != null )
                                {
                                    sessionMessageCount = Integer.parseInt(management.getNotificationCount());
                                }
                                Log.d(TAG, "new sessionNotificationCount!! : " + sessionMessageCount);

                                int incomingMessageCount = array_length;
                                Log.d(TAG, "new incomingMessageCount!! : " + incomingMessageCount);

                                // The stored count only goes up. For example, stored 3 and
                                // incoming 5 saves "5", while stored 5 and incoming 3 leaves it at
                                // 5.
                                if (incomingMessageCount > sessionMessageCount)
                                {
                                    management.setNotificationCount(String.valueOf(array_length));
                                    imageInToolbar.setImageResource(R.drawable.notification_bell);
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }
                        // Runs after either catch as well, so the list is refreshed with whatever
                        // items were parsed before the error.
                        progressDialog.dismiss();
                        adapter.notifyDataSetChanged();

                    }
                });

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // Posted to the main looper because it shows UI and can also be reached directly
                // from onResponse.
                new android.os.Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Shows a dialog that cannot be dismissed. Its Retry button restarts this activity from its
     * own intent and finishes the current one with no transition animation.
     */
    public void dialogText(String title, String message)
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton("Retry",new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Intent intent = getIntent();
                            startActivity(intent);
                            finish();
                            overridePendingTransition(0, 0);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy()
    {
        try
        {
            // Dismissing the dialog here keeps it from outliving the destroyed activity's window.
            if (progressDialog != null &&  progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    //checking network
    private void checkConnection() {
        // Checked once at start-up, and onNetworkConnectionChanged repeats the check on later
        // changes.
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    // Showing the status in network condition
    private void showSnack(boolean isConnected) {
        // Only a lost connection is acted on, and regaining it does nothing here.
        if (!isConnected)
        {
            Config.noConnection(NotificationsActivity.this);
        }
    }

    // Callback will be called when there is change
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registering in onResume makes this screen the listener that receives
        // onNetworkConnectionChanged.
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity, and MainActivity is then started with
        // the push-down animation.
        super.onBackPressed();
        Intent back_intent = new Intent(NotificationsActivity.this, MainActivity.class);
        this.finish();
        startActivity(back_intent);
        overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out);
    }
}
