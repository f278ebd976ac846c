/*
 * Shows the videos of one YouTube playlist, whose id comes in the "play_list_id" extra, as a paged
 * vertical list. getCategory fetches the first 50 items, reads the playlist total from pageInfo,
 * fills the static DataProvider arrays and then calls setupPagination, which builds the adapter
 * from those arrays and binds Paginate only when there are more than 50 items. Each Paginate
 * onLoadMore calls loadItems with the stored page token. Its parsed response overwrites the
 * DataProvider arrays from index 0 and then runs addPage, which appends rows to the adapter.
 * itemsPerPage counts down the items not yet fetched, and subtract, derived from it, decides how
 * many rows each page adds.
 */
package com.zennono.onlinetv;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennono.onlinetv.adapter.RecyclerPersonAdapter;
import com.zennono.onlinetv.config.Config;
import com.zennono.onlinetv.connectivity.ApiClient;
import com.zennono.onlinetv.connectivity.ApiInterface;
import com.zennono.onlinetv.connectivity.ConnectivityReceiver;
import com.zennono.onlinetv.connectivity.MyApplication;
import com.zennono.onlinetv.model.DataProvider;
import com.zennono.onlinetv.model.YoutubeLists;
import com.zennono.onlinetv.navigationDrawer.NavigationActivity;
import com.paginate.Paginate;
import com.paginate.recycler.LoadingListItemCreator;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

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
 * Paginate calls onLoadMore, isLoading and hasLoadedAllItems on this activity as the list nears
 * its end, and the connectivity listener is registered in onResume.
 */
public class VideosActivity extends NavigationActivity implements Paginate.Callbacks,
        ConnectivityReceiver.ConnectivityReceiverListener {
    private RecyclerView recyclerView;
    private Handler handler;
    private Paginate paginate;
    private boolean loading = false;
    private ProgressDialog pDialog;

    ViewGroup view;
    /**
     * Playlist id taken from the launching intent and concatenated into every request URL.
     */
    String id;
    Intent intent;

    CircularProgressBar progressBar;
    /**
     * nextPage holds the nextPageToken of the latest response that had more to come, and loadItems
     * sends it as pageToken.
     */
    String nextPage, nextPage1;
    /**
     * load is the page size, matching maxResults=50 in the URLs. itemsPerPage starts as the
     * playlist's totalResults and drops by load on each loadItems response. total is the row count
     * that show reads for a full page.
     */
    int itemsLoadedPerPage, itemsPerPage, subtract, page = 0, total = 50, load = 50;
    /**
     * Returned by hasLoadedAllItems. It is set once the response handler runs out of items, so
     * Paginate stops asking.
     */
    boolean loadedAll = false;
    // Set by onLoadMore and run by loadItems once the page it asked for has been parsed.
    Runnable addPage;

    private RecyclerPersonAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_videos);

        changeToolbarBG(false);

        intent = getIntent();
        id = intent.getStringExtra("play_list_id");

        checkConnection();

        // getCategory runs before handler and recyclerView are assigned. Its result is handled in
        // a runnable posted to the main looper, which cannot run until onCreate returns, so both
        // fields are set when setupPagination reaches them.
        getCategory();
        handler = new Handler();
        LayoutInflater.from(this).inflate(R.layout.activity_videos, view, true);

        recyclerView = findViewById(R.id.list_video_lists);
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Builds the first adapter from DataProvider and decides whether the list pages. Example with
     * 120 items in total: itemsPerPage is 120 and subtract is 70, so the adapter gets show(50) and
     * Paginate is bound. With 30 items the adapter gets show(30) and no Paginate is bound.
     */
    private void setupPagination() {
        try {
            if (paginate != null) {
                paginate.unbind();
            }

            // Items beyond the first page; zero or negative when the playlist fits in one page.
            subtract = itemsPerPage - load;

            // loading only becomes true in onLoadMore, which Paginate cannot call before it is
            // bound further down, so on the call from getCategory the else branch runs.
            if (loading) {
                if (subtract < 0) {
                    int res = load - itemsPerPage;
                    adapter = new RecyclerPersonAdapter(show(res), VideosActivity.this);
                } else if (subtract <= 50 && subtract > 0) {
                    adapter = new RecyclerPersonAdapter(show(subtract), VideosActivity.this);
                } else if (subtract > 50) {
                    total += 50;
                    adapter = new RecyclerPersonAdapter(show(total), VideosActivity.this);
                }
            } else {
                // A playlist longer than one page starts with only the 50 rows that getCategory
                // stored (total is 50 here). A shorter one shows all of its rows.
                if (itemsPerPage > 50) {
                    adapter = new RecyclerPersonAdapter(show(total), VideosActivity.this);
                } else {
                    adapter = new RecyclerPersonAdapter(show(itemsPerPage), VideosActivity.this);
                }
            }

            handler.removeCallbacks(new Runnable() {
                @Override
                public void run() {
                    page++;
                    adapter.add(show(total));
                    loading = false;
                }
            });
            // Reset so that isLoading reports false and Paginate may request the next page at
            // once.
            loading = false;
            page = 0;

            LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // Paginate is bound only when there is more than one page, and both inner branches
            // bind it the same way. For 50 items or fewer only the adapter is set, so onLoadMore
            // never runs.
            if (itemsPerPage > 50) {
                if (subtract > 50) {
                    Log.e("Greater", subtract + "");
                    recyclerView.setAdapter(adapter);
                    // The custom creator supplies the row that Paginate shows at the list end
                    // while a page loads.
                    paginate = Paginate.with(recyclerView, this)
                            .setLoadingTriggerThreshold(4)
                            .addLoadingListItem(true)
                            .setLoadingTriggerThreshold(2)
                            .addLoadingListItem(true)
                            .setLoadingListItemCreator(new CustomLoadingListItemCreator())
                            .build();
                } else if (subtract <= 50) {
                    Log.e("Lesser", subtract + "");
                    recyclerView.setAdapter(adapter);
                    paginate = Paginate.with(recyclerView, this)
                            .setLoadingTriggerThreshold(4)
                            .addLoadingListItem(true)
                            .setLoadingTriggerThreshold(2)
                            .addLoadingListItem(true)
                            .setLoadingListItemCreator(new CustomLoadingListItemCreator())
                            .build();
                }
            } else {
                if (itemsPerPage < 0) {
                    recyclerView.setAdapter(adapter);
                } else if (itemsPerPage <= 50) {
                    recyclerView.setAdapter(adapter);
                }
            }
        } catch (Exception e) {
            // Any exception in this setup is only logged, and the list keeps whatever adapter and
            // Paginate state was reached before it.
            Log.e("Pagination", e.toString());
        }
    }

    @Override
    public synchronized void onLoadMore() {
        try {
            loading = true;
            loadItems();
            // The rows are appended when the loadItems response has been parsed, however long it
            // takes, from the DataProvider it filled. The response is handled on the main looper
            // after this method returns, so addPage is set by then.
            addPage = new Runnable() {
                @Override
                public void run() {
                    // subtract here is the value the response handler has just computed for this
                    // page. With 120 items in total, the first call appends show(50) and advances
                    // page, the second appends show(20), and the third, at -30, appends nothing
                    // and only clears loading.
                    if (subtract < 0) {
                        loading = false;
                    } else if (subtract <= 50) {
                        loading = false;
                        adapter.add(show(subtract));
                    } else {
                        page++;
                        adapter.add(show(total));
                    }
                    loading = false;
                }
            };
        } catch (Exception e) {
            Log.e("Pagination Load More", e.toString());
        }
    }

    @Override
    public synchronized boolean isLoading() {
        return loading;
    }

    // Loads the next page of playlist items using the stored nextPageToken.
    public void loadItems() {
        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        // nextPage is the token that getCategory or the previous loadItems response stored.
        Call<ResponseBody> call = apiService.getUrl("https://www.googleapis.com/youtube/v3/playlistItems?part=contentDetails,snippet&maxResults=50&key=YOUR_YOUTUBE_API_KEY&playlistId=" + id + "&pageToken=" + nextPage);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // An error status (e.g. quota exceeded) has no body and takes the failure path.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                String webResponse;
                try {
                    webResponse = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    webResponse = null;
                }
                final String finalWebResponse = webResponse;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(finalWebResponse);
                            JSONArray jsonArray = jsonObject.getJSONArray("items");
                            // itemsLoadedPerPage keeps the size of the page just received.
                            itemsLoadedPerPage = jsonArray.length();
                            // Items still unshown, counting this page. With 120 items in total
                            // this is 70 on the first call, 20 on the second and -30 on the third,
                            // and the result is stored back into itemsPerPage.
                            subtract = itemsPerPage - load;
                            itemsPerPage = subtract;

                            // At 50 or fewer this page holds all the remaining items, so no
                            // further token is read. Otherwise the token is kept for the next
                            // call, and the arrays are sized load + 50 although only indexes 0 to
                            // 49 are written.
                            if (subtract <= 50) {
                                DataProvider.initSize(subtract);
                            } else {
                                nextPage1 = jsonObject.getString("nextPageToken");
                                nextPage = nextPage1;
                                DataProvider.initSize(load + 50);
                            }

                            // Each page is written from index 0 over the previous one, which is
                            // why show and addPage read from index 0.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject playlistItem = (JSONObject) jsonArray.get(i);

                                String video_title = playlistItem.getJSONObject("snippet").getString("title");
                                // An item titled "Private video" only has its title stored; its
                                // other array slots keep what initSize left there.
                                if (!video_title.equals("Private video")) {
                                    DataProvider.video_play_list_id[i] = playlistItem.getString("id");
                                    DataProvider.video_play_list_title[i] = playlistItem.getJSONObject("snippet").getString("title");
                                    DataProvider.video_play_list_video_id[i] = playlistItem.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId");
                                    String url = "";
                                    // Thumbnail preference is standard, then high, medium and
                                    // default; if none of them is present the URL stays an empty
                                    // string.
                                    if (playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").has("standard")) {
                                        url = playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("standard").getString("url");
                                    } else if (playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").has("high")) {
                                        url = playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
                                    } else if (playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").has("medium")) {
                                        url = playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                                    } else if (playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").has("default")) {
                                        url = playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url");
                                    }
                                    DataProvider.video_thumb_url[i] = url;
                                    // optString yields an empty string when videoPublishedAt is
                                    // absent instead of throwing.
                                    DataProvider.video_play_list_published[i] = playlistItem.getJSONObject("contentDetails").optString("videoPublishedAt");
                                } else {
                                    DataProvider.video_play_list_title[i] = video_title;
                                }
                            }
                        } catch (JSONException e1) {
                            // A malformed page is only printed, and the steps after the try still
                            // run.
                            e1.printStackTrace();
                        } catch (NegativeArraySizeException | ArrayIndexOutOfBoundsException e1) {
                            // Nothing is left: a negative count, or none (arrays of size 0) when
                            // the total is a multiple of 50.
                            Log.e("Number Format", e1.toString());
                            Toast.makeText(getApplicationContext(), "Loaded All Videos", Toast.LENGTH_SHORT).show();
                            // Tells Paginate to drop its loading row and stop calling onLoadMore.
                            paginate.setHasMoreDataToLoad(false);
                            loadedAll = true;
                        } catch (Exception e1) {
                            Log.e("Exception", e1.toString());
                        }
                        // Runs after every parse outcome, including the caught exceptions, so
                        // addPage always clears loading once a body has arrived.
                        pDialog.dismiss();
                        addPage.run();
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Reached both for network errors and, through the null-body check above, for
                // error statuses; addPage is not run on this path.
                pDialog.dismiss();
                Config.intentActivity(VideosActivity.this);
            }
        });
    }

    @Override
    public boolean hasLoadedAllItems() {
        return loadedAll;
    }

    /**
     * Creates and shows the progress dialog that both this request and the loadItems callbacks
     * dismiss, and fetches the first page without a pageToken.
     */
    public void getCategory() {
        pDialog = new ProgressDialog(VideosActivity.this);
        pDialog.setMessage("Loading...");
        pDialog.show();

        ApiInterface apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getUrl("https://www.googleapis.com/youtube/v3/playlistItems?part=contentDetails,snippet&maxResults=50&key=YOUR_YOUTUBE_API_KEY&playlistId=" + id);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                // An error status (e.g. quota exceeded) has no body and takes the failure path.
                if (response.body() == null) {
                    onFailure(call, null);
                    return;
                }
                String webResponse;
                try {
                    webResponse = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                    webResponse = null;
                }
                final String finalWebResponse = webResponse;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(finalWebResponse);
                            // totalResults drives the whole page countdown through itemsPerPage.
                            itemsPerPage = Integer.parseInt(jsonObject.getJSONObject("pageInfo").getString("totalResults"));

                            // With 120 items in total the token is kept and the arrays get 50
                            // slots. With 30 items there is no next page, so no token is read and
                            // the arrays get 30 slots.
                            if (itemsPerPage > load) {
                                nextPage = jsonObject.getString("nextPageToken");
                                DataProvider.initSize(load);
                            } else {
                                DataProvider.initSize(itemsPerPage);
                            }

                            JSONArray jsonArray = jsonObject.getJSONArray("items");
                            // Same per-item parsing as loadItems, written from index 0 into the
                            // freshly sized arrays.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject playlistItem = (JSONObject) jsonArray.get(i);

                                String video_title = playlistItem.getJSONObject("snippet").getString("title");
                                if (!video_title.equals("Private video")) {
                                    DataProvider.video_play_list_id[i] = playlistItem.getString("id");
                                    DataProvider.video_play_list_title[i] = playlistItem.getJSONObject("snippet").getString("title");
                                    DataProvider.video_play_list_video_id[i] = playlistItem.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId");
                                    String url = "";
                                    if (playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").has("standard")) {
                                        url = playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("standard").getString("url");
                                    } else if (playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").has("high")) {
                                        url = playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
                                    } else if (playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").has("medium")) {
                                        url = playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                                    } else if (playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").has("default")) {
                                        url = playlistItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url");
                                    }
                                    DataProvider.video_thumb_url[i] = url;
                                    DataProvider.video_play_list_published[i] = playlistItem.getJSONObject("contentDetails").optString("videoPublishedAt");
                                } else {
                                    DataProvider.video_play_list_title[i] = video_title;
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                        // setupPagination runs even when the JSON could not be parsed, using
                        // whatever itemsPerPage and arrays were reached.
                        pDialog.dismiss();
                        setupPagination();
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                pDialog.dismiss();
                Config.intentActivity(VideosActivity.this);
            }
        });
    }

    /**
     * Copies the first initial entries of the DataProvider arrays into model objects; zero or a
     * negative count gives an empty list. Duration and views are read here but never written by
     * this class.
     */
    private List<YoutubeLists> show(int initial) {
        List<YoutubeLists> settings = new ArrayList<>();
        for (int i = 0; i < initial; i++) {
            YoutubeLists data = new YoutubeLists();
            data.setVideo_play_list_id(DataProvider.video_play_list_id[i]);
            data.setVideo_play_list_title(DataProvider.video_play_list_title[i]);
            data.setVideo_play_list_video_id(DataProvider.video_play_list_video_id[i]);
            data.setVideo_thumb_url(DataProvider.video_thumb_url[i]);
            data.setVideo_play_list_duration(DataProvider.video_play_list_duration[i]);
            data.setVideo_play_list_published(DataProvider.video_play_list_published[i]);
            data.setVideo_play_list_views(DataProvider.video_play_list_views[i]);
            settings.add(data);
        }
        return settings;
    }

    /**
     * This class is to create a new LoadingList item
     */
    private class CustomLoadingListItemCreator implements LoadingListItemCreator {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_loading_list_item, parent, false);
            // The activity's progressBar field is overwritten by each loading row created, so it
            // always refers to the latest one.
            progressBar = view.findViewById(R.id.tv_loading);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    /**
     * Holder for the loading row; it only keeps a reference to its text view.
     */
    private static class VH extends RecyclerView.ViewHolder {
        final TextView tvLoading;

        VH(View itemView) {
            super(itemView);
            tvLoading = itemView.findViewById(R.id.tv_loading_text);
        }
    }

    /**
     * Checks connectivity once at startup; later changes arrive through
     * onNetworkConnectionChanged.
     */
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        // Only a lost connection triggers Config.noConnection; regaining one does nothing here.
        if (!isConnected) {
            Config.noConnection(this);
        }
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        showSnack(isConnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume so this activity receives connectivity changes while in
        // front.
        MyApplication.getInstance().setConnectivityListener(this);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, PlayListsActivity is started explicitly and this
        // activity is finished.
        super.onBackPressed();
        Intent intent = new Intent(this, PlayListsActivity.class);
        startActivity(intent);
        finish();
    }
}
