/*
 * Sign-up screen that fetches from the server a list of countries, each with its states, to fill
 * two linked dropdowns. It then checks the form fields in a fixed order and asks the server to
 * send a one-time code to the entered email and mobile number. On success it passes every form
 * value to the code verification screen. onCreate must bind the views in initialize and build
 * pDialog before the country request starts, because that request's callbacks use both. The
 * country, state and dialing-code fields are written in onRegister and read later inside the
 * userRegister callback.
 */
package com.zennono.onlinetv.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hbb20.CountryCodePicker;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.login.Spinner.Country;
import com.zennono.onlinetv.login.Spinner.CountryAdapter;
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

/**
 * Implements the connectivity listener so the global receiver can call onNetworkConnectionChanged
 * while this screen is registered.
 */
public class Registration extends AppCompatActivity implements ConnectivityReceiver.ConnectivityReceiverListener {

    TextInputEditText editText_name, editText_email, editText_password, editText_mobile, editText_address1, editText_address2, editText_zipcode, editText_city;
    CountryCodePicker spinner_country_code;
    Spinner spinner_country, spinner_state;
    MaterialButton buttonRegister;
    TextView textViewLoginPage;

    /**
     * mailId and otp are filled only from a successful code reply. The three spinner_* strings
     * hold the chosen country name, state name and dialing code that get forwarded to the
     * verification screen.
     */
    String mailId,otp,spinner_country_item, spinner_state_item,spinner_mobile_code;
    private static final String TAG = Registration.class.getSimpleName();
    /**
     * Key names read from each entry of the "countries" array in the country/state reply.
     */
    private static final String KEY_COUNTRY_LIST = "country";
    private static final String KEY_STATE_LIST = "states";
    /**
     * One shared loading dialog used by both network requests; each callback dismisses it.
     */
    ProgressDialog pDialog;

    SessionManagement management;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Must run first: every later step reads the views bound here.
        initialize();
        checkConnection();
        // Built before loadCountryStateDetails, whose callbacks call dismiss on it.
        // Non-cancelable, so the user cannot close it while a request runs.
        pDialog = new ProgressDialog(Registration.this);
        pDialog.setCancelable(false);
        pDialog.setMessage("Loading...");
        loadCountryStateDetails();

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRegister();
            }
        });

        textViewLoginPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Registration.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        });

    }

    /**
     * Checks the connection once at startup. Later changes arrive through
     * onNetworkConnectionChanged after onResume registers this activity.
     */
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    // Notifies the user when there is no connection
    private void showSnack(boolean isConnected) {

        // A connected state shows nothing; only a lost connection triggers the notice.
        if (!isConnected) {
            Config.noConnection(Registration.this);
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

    private void initialize() {
        editText_name = findViewById(R.id.editText_name);
        editText_email = findViewById(R.id.editText_email_registration);
        editText_password = findViewById(R.id.editText_password);
        spinner_country_code = findViewById(R.id.spinner_country_code);
        editText_mobile = findViewById(R.id.editText_mobile);
        editText_address1 = findViewById(R.id.editText_address1);
        editText_address2 = findViewById(R.id.editText_address2);
        editText_city = findViewById(R.id.editText_city);
        editText_zipcode = findViewById(R.id.editText_zipcode);
        spinner_country = findViewById(R.id.spinner_country);
        spinner_state = findViewById(R.id.spinner_state);
        buttonRegister = findViewById(R.id.buttonRegister);
        textViewLoginPage = findViewById(R.id.buttonToLoginPage);

        // The font file must exist under assets, or createFromAsset throws at startup.
        Typeface tf = Typeface.createFromAsset(getAssets(), "Montserrat-Regular.ttf");
        textViewLoginPage.setTypeface(tf);

        // Session handle taken from the application object.
        management = MyApplication.getSessionInstance();
    }

    /**
     * Builds parallel lists of Country objects and their names from a reply shaped like
     * {"countries":[{"country":"A","states":["S1","S2"]}]}. It then wires the country spinner so
     * that each selection refills the state spinner.
     */
    private void loadCountryStateDetails() {
        final List<Country> listCountry = new ArrayList<>();
        final List<String> listCountryName = new ArrayList<>();
        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getCountryState1();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                pDialog.dismiss();
                try {
                    String res = response.body().string();
                    // The body is parsed with Gson first and then re-read as an org.json object. A
                    // reply that is not a JSON object throws here and ends in the catch below.
                    JsonObject jsonResponse = new JsonParser().parse(res).getAsJsonObject();
                    JSONObject jObjResult = new JSONObject(jsonResponse.toString());
                    JSONArray jArray = jObjResult.getJSONArray("countries");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject obj = jArray.getJSONObject(i);
                        String countryName = obj.getString(KEY_COUNTRY_LIST);
                        JSONArray stateArray = obj.getJSONArray(KEY_STATE_LIST);
                        // A fresh list per country, so each Country keeps only its own states. For
                        // example, two entries with 3 and 0 states give lists of size 3 and 0.
                        final List<String> listState = new ArrayList<>();
                        for (int j = 0; j < stateArray.length(); j++) {
                            listState.add(stateArray.getString(j));
                        }
                        listCountry.add(new Country(countryName, listState));
                        listCountryName.add(countryName);
                    }

                    // Set up only after the loop finishes, so the spinner never shows a partly
                    // filled list.
                    final CountryAdapter countryAdapter = new CountryAdapter(Registration.this,
                            R.layout.country_list, R.id.spinnerText, listCountry);
                    spinner_country.setAdapter(countryAdapter);

                    spinner_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The state spinner is replaced on every country change, so a state
                            // chosen for an earlier country is dropped.
                            Country country = countryAdapter.getItem(position);
                            List<String> stateList = country.getState();
                            //after getting the collection of states, populate them in the spinner
                            ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(Registration.this,
                                    R.layout.state_list, R.id.stateSpinnerText, stateList);
                            spinner_state.setAdapter(stateAdapter);
                            // Also records the dialing code currently shown in the code picker.
                            // onRegister reads it again just before sending, so the sent value is
                            // current.
                            spinner_mobile_code = spinner_country_code.getSelectedCountryCode();
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    });
                } catch (JSONException | IOException | RuntimeException e) {
                    // RuntimeException: an error status has no body, or the reply is no JSON object
                    e.printStackTrace();
                    Config.backgroundThreadShortToast(Registration.this, "Server Problem, please try again later");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pDialog.dismiss();
                // A network-level failure shows the transport error message as is.
                Config.showToast(Registration.this, t.getMessage());
            }
        });
    }

    /**
     * Checks run top to bottom and the first failure stops the chain, so only one error shows per
     * tap. For example, a 5-character name fails the first check and the email is not looked at.
     */
    public void onRegister() {
        String email_id = editText_email.getText().toString().trim();
        if (Config.isEmptyString(editText_name) || Config.returnStringLength(editText_name) < 6) {
            Config.setInputEditTextError(editText_name, "Name should be atleast 6 Characters");
        } else if (Config.isEmptyString(editText_email) || !email_id.matches("[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+")) {
            Config.setInputEditTextError(editText_email, "Please Enter Valid Email id");
        } else if (Config.isEmptyString(editText_password) || Config.returnStringLength(editText_password) < 6) {
            Config.setInputEditTextErrorWithNullIcon(editText_password, "Password must be atleast 6 characters");
        }  else if (Config.returnCountryCode(spinner_country_code).equals("Select a Country")) {
            Config.showToast(this," Please Select Country Code");
        } else if (Config.isEmptyString(editText_mobile) || Config.returnStringLength(editText_mobile) < 6) {
            Config.setInputEditTextError(editText_mobile, "Mobile Number must be atleast 6 Number");
        }   else if (Config.isEmptyString(editText_address1) || Config.returnStringLength(editText_address1) < 6) {
            Config.setInputEditTextError(editText_address1, "Address must be atleast 6 characters!");
        } else if (Config.returnStringSpinner(spinner_country).equals("Select Country")) {
            displayMessage("Please Select Country");
        } else if (Config.returnStringSpinner(spinner_state).equals("Select State")) {
            displayMessage("Please Select State");
        } else if (Config.isEmptyString(editText_city) || Config.returnStringLength(editText_city) < 3) {
            Config.setInputEditTextError(editText_city, "City must be atleast 3 characters!");
        } else if (Config.isEmptyString(editText_zipcode) || Config.returnStringLength(editText_zipcode) < 2) {
            Config.setInputEditTextError(editText_zipcode, "Zipcode must be atleast 2 characters!");
        } else {
            // The cast holds because the country spinner's adapter is a CountryAdapter of Country
            // items.
            spinner_country_item = ((Country)spinner_country.getSelectedItem()).getCountryName();
            spinner_state_item = spinner_state.getSelectedItem().toString();
            spinner_mobile_code = spinner_country_code.getSelectedCountryCode();
            Log.e(TAG,""+spinner_country_item+"  "+spinner_state_item);
            // The selected values are stored in fields first, because the callback in userRegister
            // reads them after this method returns.
            userRegister();
        }
    }

    /**
     * Sends email, dialing code and mobile number to request a one-time code. The dialog stays up
     * until a callback dismisses it.
     */
    public void userRegister() {
        pDialog.show();

        ApiInterface apiService =
                ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getotp(
                Config.isString(editText_email),
                Config.returnCountryCode(spinner_country_code),
                Config.isString(editText_mobile));

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // Stays null when the body is missing or cannot be read. new JSONObject(null) then
                // throws, and the catch below shows the server-problem toast.
                String responseText = null;
                try {
                    // error responses carry no body
                    if (response.body() != null) {
                        responseText = response.body().string();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The dialog, toasts and activity start are posted to the main thread before they
                // run.
                Handler handler = new Handler(Looper.getMainLooper());
                final String finalResponseText = responseText;
                handler.post(new Runnable() {
                    public void run() {
                        pDialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(finalResponseText);
                            boolean error = jsonObject.getBoolean("error");
                            // A reply like {"error":true,"error_msg":"..."} shows that message and
                            // keeps the user on the form.
                            if (error) {
                                String errorMsg = jsonObject.getString("error_msg");
                                Config.showToast(Registration.this, errorMsg);
                            } else {
                                // "EMAIL" carries the address returned by the server, while
                                // "email_id" carries the address the user typed.
                                mailId = jsonObject.getString("email");
                                otp = jsonObject.getString("OTP");
                                Log.d(TAG, "registration page username "+mailId);
                                Config.showToast(Registration.this, "OTP Sent to your Mobile/email id, please check your Inbox/spam");
                                Intent i = new Intent(Registration.this, MailOTPVerification.class);
                                i.putExtra("name", Config.isString(editText_name));
                                i.putExtra("mobile", Config.isString(editText_mobile));
                                i.putExtra("email_id", Config.isString(editText_email));
                                i.putExtra("otp", otp);
                                i.putExtra("EMAIL", mailId);
                                // Country, state and dialing code come from the fields set in
                                // onRegister, not from a fresh read of the spinners.
                                i.putExtra("country", spinner_country_item);
                                i.putExtra("state", spinner_state_item);
                                i.putExtra("address1", Config.isString(editText_address1));
                                i.putExtra("address2", Config.isString(editText_address2));
                                i.putExtra("password", Config.isString(editText_password));
                                i.putExtra("city", Config.isString(editText_city));
                                i.putExtra("zipcode", Config.isString(editText_zipcode));
                                i.putExtra("country_code", spinner_mobile_code);
                                startActivity(i);
                                // Finishing removes the form from the back stack.
                                finish();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Config.showToast(Registration.this, "Server Problem, please try again later");
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Posted to the main thread like the success path, so the dialog is always
                // dismissed on that thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        pDialog.dismiss();
                        Config.showToast(Registration.this, "Something went wrong, please try again");
                    }
                });
            }
        });
    }

    /**
     * Back goes to the login screen instead of the previous one, and finish drops this screen from
     * the stack.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Shows a Snackbar anchored to the focused view. When nothing has focus, or Snackbar.make
     * throws because it finds no suitable parent, it falls back to a toast.
     */
    void displayMessage(String toastString) {
        try {
            if (getCurrentFocus() != null) {
                Snackbar.make(getCurrentFocus(), toastString, Snackbar.LENGTH_SHORT)
                        .setAction("Action", null).show();
            } else {
                Config.showToast(this, toastString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Config.showToast(this, toastString);
        }
    }
}
