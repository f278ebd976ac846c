package com.zennono.onlinetv.connectivity;

import com.zennono.onlinetv.config.Config;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit for every ApiInterface call, on Config.API_MADHATV. Absolute @Url calls (the
 * googleapis lists) override the base as usual.
 */
public class ApiClient {

    /**
     * When this system property holds a server address (e.g. "http://127.0.0.1:8765"), every
     * request goes to that server instead, with its path and query kept. Unset on a device.
     */
    private static final String SERVER_PROPERTY = "onlinetv.server";

    private static Retrofit retrofit = null;

    public static synchronized Retrofit getClient() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request request = chain.request();
                            String url = request.url().toString();
                            String redirected = redirect(url);
                            // The property is read per request, so it may be set after the
                            // client is built.
                            if (!redirected.equals(url)) {
                                request = request.newBuilder().url(redirected).build();
                            }
                            return chain.proceed(request);
                        }
                    })
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(Config.API_MADHATV)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /**
     * Returns the url with scheme, host and port taken from the onlinetv.server property, keeping
     * path and query: "https://secure.tvchannel.example/android/login.php" becomes
     * "http://127.0.0.1:8765/android/login.php". Unchanged when the property is unset or either
     * address does not parse.
     */
    public static String redirect(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        HttpUrl target = HttpUrl.parse(server);
        HttpUrl original = HttpUrl.parse(url);
        if (target == null || original == null) {
            return url;
        }
        return original.newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build()
                .toString();
    }
}
