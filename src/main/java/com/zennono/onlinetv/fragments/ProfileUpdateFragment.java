/*
 * Lets the signed-in user edit their profile and send it to the server. onCreateView shows a
 * progress dialog, binds views, reads the session map, and starts the asynchronous country/state
 * fetch; it then fills the text fields from the session. The save button runs validateUserDetails,
 * which calls sendSavedDetails only when every check passes. The country reply fills the country
 * spinner, and each country selection rebuilds the state spinner from that country's states. After
 * a save reply reaches the main thread while the fragment is attached, the session may be updated,
 * and ProfileTabs is started in place of the host activity.
 */
package com.zennono.onlinetv.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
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
import com.zennono.onlinetv.navigationDrawer.ProfileTabs;
import com.zennono.onlinetv.sessionManagement.SessionManagement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ProfileUpdateFragment extends Fragment implements ConnectivityReceiver.ConnectivityReceiverListener {
    private static final String KEY_COUNTRY_LIST = "country";
    /**
     * This is the key of each country's state array in the country/state reply.
     */
    private static final String KEY_STATE_LIST = "states";
    private Spinner spinner_update_country;
    private Spinner spinner_update_state;
    private CountryAdapter countryAdapter;
    /**
     * Holds country names in the same order as countryList, so an index found here is also the
     * adapter position of that country.
     */
    private List<String> states;
    /**
     * Holds the currently selected country's states; it is replaced on every country selection.
     */
    private List<String> stateList;
    private SessionManagement management;
    private String user_id;
    private TextInputEditText editText_update_name,editText_update_mobile,editText_update_address1,editText_update_address2,editText_update_city,editText_update_zipcode;
    private TextView textview_update_email;
    private MaterialButton save_user_profile;
    private ProgressDialog pDialog;
    /**
     * This is a snapshot of the session taken once in onCreateView; it is used to preselect
     * spinners and fill fields, and it is not refreshed after a save.
     */
    private HashMap<String, String> hashMap;
    private static final String TAG = ProfileUpdateFragment.class.getSimpleName();
    private View view;
    private CountryCodePicker spinner_update_country_code;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_update, container, false);
        pDialog = new ProgressDialog(getActivity());
        pDialog.setMessage("Loading...");
        // Shown here and dismissed by either callback of loadCountryStateDetails; unlike the login
        // screen, this dialog stays cancelable.
        pDialog.show();
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);

        TextView textView=toolbar.findViewById(R.id.activity_title);
        ImageView imageView=toolbar.findViewById(R.id.toolbar_image);

        imageView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.update_profile);

        checkConnection();
        // initialize must run first, since setProfileDetails, the click listener and the country
        // callback all use the views it binds.
        initialize();
        management=new SessionManagement(getActivity());
        // hashMap is set before the fetch starts, so the callback can read the saved country and
        // state from it.
        hashMap=management.getSessionDetails();
        user_id = hashMap.get("id");
        loadCountryStateDetails();
        // This runs while the country fetch is still pending, so the text fields fill at once and
        // the spinners fill later.
        setProfileDetails();

        save_user_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                validateUserDetails();

            }
        });

        return view;
    }

    // Method to manually check connection status
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }
    // Notify the user when there is no connection
    private void showSnack(boolean isConnected) {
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

    private void initialize()
    {
        editText_update_name=view.findViewById(R.id.editText_update_name);
        textview_update_email=view.findViewById(R.id.textview_update_email);
        spinner_update_country_code=view.findViewById(R.id.spinner_update_country_code);
        editText_update_mobile=view.findViewById(R.id.editText_update_mobile);
        editText_update_address1=view.findViewById(R.id.editText_update_address1);
        editText_update_address2=view.findViewById(R.id.editText_update_address2);
        editText_update_city=view.findViewById(R.id.editText_update_city);
        spinner_update_state=view.findViewById(R.id.spinner_update_state);
        spinner_update_country=view.findViewById(R.id.spinner_update_country);
        editText_update_zipcode=view.findViewById(R.id.editText_update_zipcode);
        save_user_profile=view.findViewById(R.id.button_save);
    }
    /*
     * setProfileDetails
     *  show default profile data to user profile fields
     */
    public void setProfileDetails()
    {
        editText_update_name.setText(hashMap.get("name"));
        textview_update_email.setText(hashMap.get("email_id"));
        // The session's country_code must be digits only, for example "44" becomes 44; parseInt
        // throws on null or any other text, and nothing here catches it.
        int countrycode = Integer.parseInt(hashMap.get("country_code"));
        spinner_update_country_code.setCountryForPhoneCode(countrycode);
        editText_update_mobile.setText(hashMap.get("mobile"));
        editText_update_address1.setText(hashMap.get("address1"));
        editText_update_address2.setText(hashMap.get("address2"));
        editText_update_city.setText(hashMap.get("city"));
        editText_update_zipcode.setText(hashMap.get("zipcode"));

    }



    /*
     * validateUserDetails()
     * validate user profile data
     */

    public void validateUserDetails() {

        if(!Config.isEmptyString(editText_update_name) && Config.returnStringLength(editText_update_name)>=6)
        {
            // When the picker returns "Select a Country", the method ends without sending and
            // without any message.
            if(!Config.returnCountryCode(spinner_update_country_code).equals("Select a Country"))
            {
                if(!Config.isEmptyString(editText_update_mobile) && Config.returnStringLength(editText_update_mobile)>=6)
                {
                    if(!Config.isEmptyString(editText_update_address1) && Config.returnStringLength(editText_update_address1)>=6)
                    {
                        // The country and state spinners are compared with placeholder labels;
                        // only a selection different from these labels passes.
                        if(Config.returnStringSpinner(spinner_update_country).equals("Select Country"))
                        {
                            Config.showToast(getActivity()," Please Select Country Name");
                        }
                        else if(Config.returnStringSpinner(spinner_update_state).equals("Select State"))
                        {
                            Config.showToast(getActivity()," Please Select State");
                        }

                        else if(!Config.isEmptyString(editText_update_city) && Config.returnStringLength(editText_update_city)>=3)
                        {
                            if(!Config.isEmptyString(editText_update_zipcode) && Config.returnStringLength(editText_update_zipcode)>=2)
                            {
                                sendSavedDetails();
                            }
                            else{
                                Config.setInputEditTextError(editText_update_zipcode,"Zipcode must be atleast 2 characters!");

                            }
                        }
                        else{
                            Config.setInputEditTextError(editText_update_city,"City must be atleast 3 characters!");

                        }

                    }
                    else{
                        Config.setInputEditTextError(editText_update_address1,"Address must be atleast 6 characters!");

                    }
                }
                else{
                    Config.setInputEditTextError(editText_update_mobile,"Mobile Number must be atleast 6 Number");

                }
            }

        }
        else{
            Config.setInputEditTextError(editText_update_name,"Name cannot be less than 6 characters!");
        }


    }
    /*
     * loadCountryStateDetails()
     * load Country and state data into spinners
     */
    private void loadCountryStateDetails()
    {
        final List<Country> countryList = new ArrayList<>();
        states=new ArrayList<>();

        Retrofit retrofit = ApiClient.getClient();
        ApiInterface service = retrofit.create(ApiInterface.class);
        Call<okhttp3.ResponseBody> call = service.getCountryState1();
        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                // The dialog closes before parsing, so it is gone even when the reply turns out to
                // be unusable.
                pDialog.dismiss();
                try {

                    String jsonresponse = response.body().string();

                    // The reply is parsed by Gson, turned back into text, and parsed again by
                    // org.json. Text that is not a JSON object fails in Gson with a
                    // RuntimeException, which is caught below.
                    JsonParser parser = new JsonParser();
                    JsonObject jobj_rcollection = parser.parse(jsonresponse).getAsJsonObject();

                    JSONObject jsonObj = new JSONObject(jobj_rcollection.toString());
                    // The expected shape is {"countries":[{"country":"A","states":["s1","s2"]}]};
                    // each entry becomes one Country holding its own state list.
                    JSONArray jsonArray = jsonObj.getJSONArray("countries");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String country = jsonObject.getString("country");
                        JSONArray mJsonArray = jsonObject.getJSONArray(KEY_STATE_LIST);
                        List<String> stateList = new ArrayList<>();
                        for (int j = 0; j < mJsonArray.length(); j++) {
                            stateList.add(mJsonArray.getString(j));
                        }
                        countryList.add(new Country(country, stateList));
                        // Names are added in the same order as countryList, which keeps states and
                        // the adapter aligned by index.
                        states.add(country);
                    }
                    countryAdapter = new CountryAdapter(getActivity(), R.layout.country_list, R.id.spinnerText, countryList);
                    spinner_update_country.setAdapter(countryAdapter);
                    // The saved country is found by name. For example, a saved "B" in [A, B, C]
                    // selects position 1; a name not in the list gives -1 from indexOf.
                    spinner_update_country.setSelection(states.indexOf(hashMap.get("country")));
                    // The listener is attached after setSelection, and the selection is reported
                    // on the next layout, so the state spinner fills for the preselected country
                    // without a tap.
                    spinner_update_country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            Country country = countryAdapter.getItem(position);
                            stateList = country.getState();

                            ArrayAdapter<String> stateAdapter = new ArrayAdapter<>(getActivity(), R.layout.state_list, R.id.stateSpinnerText, stateList);
                            spinner_update_state.setAdapter(stateAdapter);
                            // The session's saved state is looked up by name in the newly chosen
                            // country's list.
                            spinner_update_state.setSelection(stateList.indexOf(hashMap.get("state")));
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });

                } catch (JSONException | RuntimeException e) {
                    // RuntimeException: an error status has no body, or the reply is no JSON object
                    e.printStackTrace();
                    // Parse failures and read failures show the same message.
                    Config.backgroundThreadShortToast(getActivity(), "Server Problem, please try again later");
                } catch (IOException e) {
                    e.printStackTrace();
                    Config.backgroundThreadShortToast(getActivity(), "Server Problem, please try again later");
                }
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                pDialog.dismiss();
                // The raw message of the throwable is shown to the user.
                Config.showToast(getActivity(),t.getMessage());
            }
        });


    }

    /**
     * Both spinners need a selection here: getSelectedItem returns null on an empty spinner, and
     * the cast or toString would then throw.
     */
    private void sendSavedDetails() {
        Country country = (Country) spinner_update_country.getSelectedItem();
        String countryname = country.getCountryName();
        final String statename = spinner_update_state.getSelectedItem().toString();
        String name=editText_update_name.getText().toString();

        // The picker's code is taken without the plus sign, the digit-only form that
        // setProfileDetails parses back.
        String mobilecountrycode=spinner_update_country_code.getSelectedCountryCode();
        String mobilenumber=editText_update_mobile.getText().toString();
        String address1=editText_update_address1.getText().toString();
        String address2=editText_update_address2.getText().toString();
        String city=editText_update_city.getText().toString();
        String zipcode=editText_update_zipcode.getText().toString();

        pDialog.show();

        Retrofit retrofit = ApiClient.getClient();
        ApiInterface service = retrofit.create(ApiInterface.class);
        // The values are passed by position, so their order must match the parameter order of
        // getprofileupdate.
        Call<okhttp3.ResponseBody> call = service.getprofileupdate
                (
                        user_id,
                        name,
                        mobilecountrycode,
                        mobilenumber,
                        address1,
                        address2,
                        countryname,
                        statename,
                        city,
                        zipcode
                );

        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String json = null;

                try {
                    // error responses carry no body
                    if (response.body() != null) {
                        json = response.body().string();
                    }


                } catch (IOException e) {
                    e.printStackTrace();
                }

                final String finalJson = json;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return; // the user left the screen before the reply came
                        }
                        pDialog.dismiss();

                        try {
                            JSONObject jsonObject = new JSONObject(finalJson);
                            // Unlike the login audit reply, "error" is required here; if it is
                            // absent, getBoolean throws and the server-problem toast is shown.
                            boolean error = jsonObject.getBoolean("error");

                            if (error) {

                                Toast.makeText(getActivity(), jsonObject.getString("error_msg"), Toast.LENGTH_SHORT).show();

                            } else {


                                JSONArray jsonArray = jsonObject.getJSONArray("profile_user_details");
                                // Only the first profile object in the array is used.
                                JSONObject obj = (JSONObject) jsonArray.get(0);

                                String name=obj.getString("name");
                                String countrycode=obj.getString("country_code");
                                String mobile=obj.getString("mobile");
                                String address1=obj.getString("address1");
                                String address2=obj.getString("address2");
                                String countryname=obj.getString("country");
                                String state=obj.getString("state");
                                String city=obj.getString("city");
                                String zipcode=obj.getString("zipcode");

                                // The session takes the values the server sent back, not the
                                // form's, so it matches what the server stored; the email is not
                                // part of this update.
                                management.updateLoginSession(name,countrycode,mobile,address1,address2,countryname,state,city,zipcode);
                                Toast.makeText(getActivity(),"Profile Updated Successfully",Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getActivity(), "Server Problem, please try again later", Toast.LENGTH_SHORT).show();

                        }
                        // This runs after success, an error reply, or a parse failure alike, so
                        // each of these outcomes replaces the current activity with ProfileTabs.
                        Intent intent=new Intent(getActivity(), ProfileTabs.class);
                        getActivity().startActivity(intent);
                        getActivity().finish();

                    }
                });

            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                // On transport failure nothing restarts, so the user stays on the form with the
                // entries intact.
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
