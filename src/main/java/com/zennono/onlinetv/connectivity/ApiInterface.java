/*
 * Retrofit description of the backend calls. Relative paths resolve against the base URL of the
 * Retrofit instance that creates the service. Form-encoded POSTs send login, registration,
 * profile, contact, OTP and payment data, and GETs fetch menu contents, sliders, country/state
 * data and notifications. Each method returns an unexecuted Call, so nothing is sent until execute
 * or enqueue. Most methods return a raw ResponseBody, leaving parsing to the caller;
 * getCountryState returns JsonObject, which needs a Gson converter on the Retrofit instance.
 */
package com.zennono.onlinetv.connectivity;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiInterface {

    @FormUrlEncoded
    @POST("firebase.php")
    Call<ResponseBody> sendFirebaseToken(
            @Field("userid") String userid,
            @Field("token") String token,
            @Field("deviceid") String deviceid
    );


    @FormUrlEncoded
    @POST("paypal_transaction.php")
    Call<ResponseBody> sendNonceToServer(
            @Field("payment_method_nonce") String payment_method_nonce,
            @Field("user_id") String user_id,
            @Field("amount") String amount,
            @Field("order_id") String order_id
    );


    @FormUrlEncoded
    @POST("paymentstatus.php")
    Call<ResponseBody> getpaymentstatus(
            @Field("user_id") String user_id,
            @Field("payment_response") String payment_response
    );


    @FormUrlEncoded
    @POST("payment.php")
    Call<ResponseBody> getpayment(
            @Field("user_id") String user_id,
            @Field("ordered_services") String ordered_services,
            @Field("payment_type") String payment_type
    );


    @FormUrlEncoded
    @POST("profilepasswordchange.php")
    Call<ResponseBody> getprofilepasswordchange(
            @Field("email") String email,
            @Field("password") String password
    );


    @FormUrlEncoded
    @POST("resetpassword.php")
    Call<ResponseBody> getresetpassword(
            @Field("email_id") String email_id
    );


    @FormUrlEncoded
    @POST("login.php")
    Call<ResponseBody> getlogin(
            @Field("email") String email,
            @Field("password") String password,
            @Field("ip") String ip,
            @Field("version") String version
    );


    /**
     * Every argument is a String, so swapping two of them still compiles and sends values under
     * the wrong keys. Argument order must match this declaration.
     */
    @FormUrlEncoded
    @POST("register_app.php")
    Call<ResponseBody> getregister(

            @Field("name") String name,
            @Field("email_id") String email_id,
            @Field("password") String password,
            @Field("country_code") String country_code,
            @Field("mobile") String mobile,
            @Field("address1") String address1,
            @Field("address2") String address2,
            @Field("country") String country,
            @Field("state") String state,
            @Field("city") String city,
            @Field("zipcode") String zipcode
    );


    @FormUrlEncoded
    @POST("loginaudit.php")
    Call<ResponseBody> getloginaudit(
            @Field("userid") String userid
    );


    @FormUrlEncoded
    @POST("contactus_app.php")
    Call<ResponseBody> getcontact_us(
            @Field("user_id") String user_id,
            @Field("name") String name,
            @Field("mobile_number") String mobile_number,
            @Field("email_id") String email_id,
            @Field("message") String message
    );


    /**
     * As with registration, the positional String arguments must be passed in declared order. The
     * record to update is identified by "id".
     */
    @FormUrlEncoded
    @POST("profileupdate.php")
    Call<ResponseBody> getprofileupdate(

            @Field("id") String id,
            @Field("name") String name,
            @Field("country_code") String country_code,
            @Field("mobile") String mobile,
            @Field("address1") String address1,
            @Field("address2") String address2,
            @Field("country") String country,
            @Field("state") String state,
            @Field("city") String city,
            @Field("zipcode") String zipcode
    );


    @FormUrlEncoded
    @POST("billing_dtls.php")
    Call<ResponseBody> getbilling_dtls(

            @Field("userid") String userid
    );


    @FormUrlEncoded
    @POST("otp.php")
    Call<ResponseBody> getotp(

            @Field("email_id") String email_id,
            @Field("country_code") String country_code,
            @Field("mobile") String mobile
    );


    @FormUrlEncoded
    @POST("price.php")
    Call<ResponseBody> getprice(

            @Field("userid") String userid
    );


    /**
     * The query string is fixed in the path, so this call takes no parameters.
     */
    @GET("menu_contents.php?action=live&flag=0")
    Call<ResponseBody> getLive();


    @GET("menu_contents.php?action=schedule&flag=0")
    Call<ResponseBody> getSchedule();


    @GET("menu_contents.php?action=about&flag=0")
    Call<ResponseBody> getAbout();


    /**
     * Interface fields are implicitly public static final, and Retrofit does not treat them as
     * calls.
     */
    String DASHBOARD_IMAGES_URL = "1dashboard_slider/slider.php";

    @GET("dashboard_slider/slider.php")
    Call<ResponseBody> getDashboardSlider();


    String BILLING_IMAGES_URL = "1billing_slider/slider_billing_page.json";

    @GET("billing_slider/slider_billing_page.json")
    Call<ResponseBody> getBillingPageSlider();


    /**
     * Fetches the same resource as getCountryState, but returns the undecoded body instead of a
     * parsed JsonObject.
     */
    @GET("country_state.json")
    Call<ResponseBody> getCountryState1();


    @GET("country_state.json")
    Call<JsonObject> getCountryState();


    String ALL_NOTIFICATION_URL = "1all_notifications.php";

    @GET("all_notifications.php")
    Call<ResponseBody> getAllNotificaiton();


    @GET
    Call<ResponseBody> getUrl(@Url String url);
}
