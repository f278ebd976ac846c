/*
 * Shows the signed-in user's login audit records in a table, fetched from the server. onCreateView
 * sets the host activity's toolbar title, builds a progress dialog, checks connectivity, and reads
 * the user id from the session. It then calls getLoginDetails, which needs user_id and tableLayout
 * already set. The request runs asynchronously through Retrofit: the reply is read into a string
 * in the callback, then parsed and turned into rows on the main thread through a Handler.
 * Connectivity changes reach the fragment through the listener registered in onResume, and they
 * only raise the no-connection notice.
 */
package com.zennono.onlinetv.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginOverviewFragment extends Fragment implements ConnectivityReceiver.ConnectivityReceiverListener {
    static int i = 1;
    private String user_id;
    /**
     * These are overwritten for each record in the loop of getLoginDetails, so after a load they
     * hold the values of the last row added.
     */
    private String login_id;
    private String login_name;
    private String login_date_time;
    private String login_ip;
    private ProgressDialog pDialog;
    private TextView textView;
    private TableLayout tableLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_overview, container, false);

        // The toolbar belongs to the host activity, so this needs the fragment to be attached; the
        // image is hidden and the title text shows the profile string instead.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        TextView textView=toolbar.findViewById(R.id.activity_title);
        ImageView imageView=toolbar.findViewById(R.id.toolbar_image);
        imageView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.profile);

        pDialog = new ProgressDialog(getContext());
        // The dialog cannot be dismissed by the user; only the response and failure callbacks in
        // getLoginDetails close it.
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        // This only shows a notice when offline; it does not stop the request started a few lines
        // below.
        checkConnection();
        SessionManagement sessionManagement = new SessionManagement(getActivity());
        HashMap<String, String> userDetails = sessionManagement.getSessionDetails();
        // Whatever the session holds under "id" is sent as is, including null if the key is
        // absent.
        user_id = userDetails.get("id");
        tableLayout = rootView.findViewById(R.id.table_login);
        this.textView=rootView.findViewById(R.id.no_notifications_login);
        // This must come after user_id and tableLayout are assigned, because the request uses the
        // id and the callback adds rows to the table.
        getLoginDetails();
        return rootView;
    }
    // Method to manually check connection status
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    // Notify the user when there is no connection
    private void showSnack(boolean isConnected) {
        // Only a lost connection produces a notice; a regained connection does nothing.
        if(!isConnected)
            Config.noConnection(getContext());
    }
    /**
     * Callback will be triggered when there is change in network connection
     */
    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);

    }
    @Override
    public void onResume() {
        super.onResume();

        // register connection status listener
        MyApplication.getInstance().setConnectivityListener(this);
    }
    /**
     * Shows the dialog, requests the audit list for user_id, and fills the table when the reply
     * arrives; nothing is drawn until then.
     */
    private void getLoginDetails() {
        pDialog.show();
        Retrofit retrofit = ApiClient.getClient();
        ApiInterface service = retrofit.create(ApiInterface.class);
        Call<okhttp3.ResponseBody> call = service.getloginaudit
                (
                        user_id
                );
        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                String json = null;

                // If there is no body (an error status) or reading it throws, json stays null, so
                // the parse below fails into the catch and the server-problem toast is shown.
                try {
                    if (response.body() != null) {
                        json = response.body().string();
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The reply text is copied into a final local because the anonymous Runnable below
                // cannot capture json, which is reassigned above.
                final String finalJson = json;
                // Posting to the main looper keeps the dialog, toasts and table changes on the UI
                // thread, whichever thread delivered the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(finalJson);
                            // An "error" key marks a failed request. For example,
                            // {"error":true,"error_msg":"X"} shows a toast reading X, while
                            // {"error":false} shows nothing and adds no rows.
                            if (jsonObject.has("error")) {
                                boolean error = jsonObject.getBoolean("error");
                                if (error) {
                                    Toast.makeText(getContext(), jsonObject.getString("error_msg"), Toast.LENGTH_SHORT).show();
                                }
                            }
                            else {
                                // Without an "error" key the reply must hold a "loginaudit" array;
                                // a missing key throws and ends in the server-problem toast.
                                JSONArray jsonArray = jsonObject.getJSONArray("loginaudit");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    // Each record needs all four keys. A missing one throws, stops
                                    // the loop, and leaves the rows already added in place.
                                    login_id = object.getString("userid");
                                    login_name = object.getString("name");
                                    login_date_time = object.getString("logindatetime");
                                    login_ip = object.getString("ipaddress");
                                    TableRow row = new TableRow(getActivity());
                                    // A width of 0 with weight 1.0 shares the row equally, so each
                                    // of the four cells gets a quarter of its width.
                                    TableRow.LayoutParams param = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f);
                                    TextView textID = new TextView(getActivity());
                                    textID.setLayoutParams(param);
                                    textID.setText(login_id);
                                    textID.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    textID.setPadding(2, 2, 2, 2);
                                    // getDimension already returns pixels, so the size is set in
                                    // COMPLEX_UNIT_PX to avoid scaling it twice.
                                    textID.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize_login));
                                    textID.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                    row.addView(textID);

                                    TextView textName = new TextView(getActivity());
                                    textName.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
                                    textName.setText(login_name);
                                    textName.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    textName.setPadding(2, 2, 2, 2);
                                    textName.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                    textName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize_login));
                                    row.addView(textName);

                                    TextView textTime = new TextView(getActivity());
                                    textTime.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
                                    textTime.setText(login_date_time);
                                    textTime.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    textTime.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                    textTime.setPadding(2, 2, 2, 2);
                                    textTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize_login));
                                    row.addView(textTime);

                                    TextView textIP = new TextView(getActivity());
                                    textIP.setLayoutParams(new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1.0f));
                                    textIP.setText(login_ip);
                                    textIP.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    textIP.setBackground(getResources().getDrawable(R.drawable.cell_shape));
                                    textIP.setPadding(2, 2, 2, 2);
                                    textIP.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.table_row_textsize_login));
                                    row.addView(textIP);
                                    // Rows are only appended. Each onCreateView inflates a new
                                    // table, so a fresh view starts empty.
                                    tableLayout.addView(row);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // This catch-all covers JSON errors and also runtime failures, such as
                            // getResources throwing when the fragment is no longer attached.
                            Toast.makeText(getActivity(), "Server Problem, please try again later", Toast.LENGTH_SHORT).show();
                        }

                    }
                });

            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                // Network or transport failure means no response at all; the dialog is closed and
                // a generic message is shown.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        pDialog.dismiss();
                        Toast.makeText(getActivity(), "Something went wrong, please try again", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
}
