/*
 * Lists a channel's YouTube playlists in a RecyclerView, fetching them in pages of 50 from the
 * YouTube Data API. getCategory asks for the first page and reads totalResults into itemsPerPage.
 * It fills the static DataProvider arrays and then calls setupPagination, which builds the adapter
 * and binds Paginate only when more than one page exists. Each scroll trigger calls onLoadMore,
 * which sets loading and calls loadItems. loadItems takes 50 off the remaining count, refills
 * DataProvider for the next page and then runs addPage to append those rows. The fields subtract,
 * itemsPerPage, nextPage and loading carry this state between the calls.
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

import com.zennono.onlinetv.adapter.CustomListAdapter;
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

public class PlayListsActivity extends NavigationActivity implements Paginate.Callbacks, ConnectivityReceiver.ConnectivityReceiverListener
{
    private RecyclerView recyclerView;
    /**
     * Never filled or read in this class; the rows live in the adapter instead.
     */
    private List<YoutubeLists> modelList = new ArrayList<>();
    /**
     * Created and shown by getCategory, and dismissed when either request's response is handled or
     * fails.
     */
    private ProgressDialog pDialog;
    private CustomListAdapter adapter;


    //Pagination
    private Handler handler;
    private Paginate paginate;
    /**
     * True from onLoadMore until addPage finishes; Paginate reads it through isLoading, so no
     * second request starts while one is pending.
     */
    private boolean loading = false;


    /**
     * load is the page size and matches maxResults=50 in both request URLs; total is the row count
     * passed to show for a full page. itemsPerPage starts as totalResults, and each loadItems
     * lowers it by load, so it becomes the count still unfetched. With 120 playlists it goes 120,
     * 70, 20, -30. subtract is the value it is about to take, and itemsLoadedPerPage is the item
     * count of the last page fetched. page is raised by addPage for each full page and reset to 0
     * by setupPagination.
     */
    int page=0,total=50,load=50,subtract,itemsPerPage,itemsLoadedPerPage;
    /**
     * nextPage is the pageToken sent by loadItems. It is set from the response only while more
     * than 50 items remain, so the last request reuses the previous token.
     */
    String nextPage,nextPage1;
    /**
     * Becomes true once loadItems finds no count left. hasLoadedAllItems returns it to Paginate.
     */
    boolean loadedAll=false;
    /**
     * Set by onLoadMore and run by loadItems once the page it asked for has been parsed.
     */
    Runnable addPage;

    /**
     * Holds the progress bar of the most recently created loading row, replaced each time the
     * loading-item creator inflates one.
     */
    CircularProgressBar progressBar;

    ViewGroup view;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_lists);

        changeToolbarBG(false);

        // The first request starts before handler and recyclerView are assigned. Its parsing is
        // posted to the main looper and can only run after onCreate returns, so setupPagination
        // finds both set.
        checkConnection();
        getCategory();

        handler = new Handler();

        LayoutInflater.from(this).inflate(R.layout.activity_play_lists, view, true);

        recyclerView = findViewById(R.id.list_play_lists);
        // The list's own size does not change when rows are added, so RecyclerView skips
        // re-measuring itself on each appended page.
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Checks connectivity once at creation. Later changes arrive through
     * onNetworkConnectionChanged once onResume has registered this activity.
     */
    private void checkConnection() {
        boolean isConnected = ConnectivityReceiver.isConnected();
        showSnack(isConnected);
    }

    private void showSnack(boolean isConnected) {
        if(!isConnected)
            Config.noConnection(PlayListsActivity.this);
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
        super.onBackPressed();
        // After the default back handling, MainActivity is started explicitly and this activity
        // finished, so back always lands on the main screen.
        Intent intent = new Intent(PlayListsActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private void setupPagination() {
        try {

            // Unbinds an earlier Paginate so two instances never watch the same RecyclerView.
            if (paginate != null) {
                paginate.unbind();
            }

            // The count left after the first page: 120 playlists give 70, and 30 give -20.
            subtract = itemsPerPage-load;

            // While a load is pending, the adapter is rebuilt from the remaining count. For
            // example, itemsPerPage 30 gives subtract -20 and show(50-30)=20 rows. Over 50
            // remaining, total grows by 50 first.
            if (loading) {
                if (subtract < 0){

                    adapter = new CustomListAdapter(this, show(load-itemsPerPage));
                }
                else if (subtract <= 50 && subtract > 0){
                    adapter = new CustomListAdapter(this, show(subtract));
                }

                else if (subtract > 50){
                    total = total + 50;
                    adapter = new CustomListAdapter(this, show(total));}

            }

            else{
                // On the first page, more than 50 results show total (50) rows; otherwise exactly
                // itemsPerPage rows. So 120 gives 50 rows and 30 gives 30.
                if (itemsPerPage > 50){
                    adapter = new CustomListAdapter(this, show(total));

                }
                else {
                    adapter = new CustomListAdapter(this, show(itemsPerPage));

                }
            }

            handler.removeCallbacks(new Runnable()
            {

                @Override
                public void run() {
                    page++;
                    adapter.add(show(total));
                    loading = false;
                }
            });

            // Clearing loading before Paginate is bound lets its first isLoading check allow a
            // trigger.
            loading=false;
            page=0;
            LinearLayoutManager layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // Only a result set larger than one page binds Paginate. The two subtract branches
            // bind identically and differ only in their log tag.
            if (itemsPerPage > 50){
                if (subtract > 50){
                    Log.e("Greater",""+subtract);
                    recyclerView.setAdapter(adapter);
                    paginate = Paginate.with(recyclerView, this)
                            .setLoadingTriggerThreshold(4)
                            .addLoadingListItem(true)
                            .setLoadingTriggerThreshold(2)
                            .addLoadingListItem(true)
                            .setLoadingListItemCreator(new CustomLoadingListItemCreator())
                            .build();
                }else if (subtract <= 50){
                    Log.e("Lesser",""+subtract);
                    recyclerView.setAdapter(adapter);
                    paginate = Paginate.with(recyclerView, this)
                            .setLoadingTriggerThreshold(4)
                            .addLoadingListItem(true)
                            .setLoadingTriggerThreshold(2)
                            .addLoadingListItem(true)
                            .setLoadingListItemCreator(new CustomLoadingListItemCreator())
                            .build();
                }
            }
            else if (itemsPerPage < 0){
                recyclerView.setAdapter(adapter);
            }
            else if (itemsPerPage <= 50) {
                recyclerView.setAdapter(adapter);
            }
        }catch (Exception e){Log.e("Pagination",e.toString());}

    }

    /**
     * Sets loading before the request so Paginate does not trigger again until addPage clears it.
     */
    @Override
    public synchronized void onLoadMore() {

        try {
            loading = true;

            loadItems();
            // Rows are added once loadItems has parsed its response, however long it takes, from
            // the subtract and DataProvider it left. The response is handled on the main looper
            // after this method returns, so addPage is set by then.
            addPage = new Runnable()
            {
                @Override
                public void run() {
                    // Traced with 120 playlists: the first load leaves subtract 70 and appends a
                    // full page of total (50) rows. The second leaves 20 and appends show(20).
                    // After that, a negative count appends nothing.
                    if (subtract < 0){
                        loading = false;
                    }
                    else if (subtract <= 50){
                        loading = false;
                        adapter.add(show(subtract));
                    }

                    else{
                        page++;
                        adapter.add(show(total));
                    }

                    // Every branch ends with loading false, which is what lets Paginate call
                    // onLoadMore again.
                    loading = false;
                }
            };
        }catch (Exception e){Log.e("Pagination Load More",e.toString());}


    }

    /**
     * Paginate calls this before triggering a load. Being synchronized with onLoadMore on the
     * activity, it sees the flag set there.
     */
    @Override
    public synchronized boolean isLoading() {
        return loading;
    }

    /**
     * Fetches the page named by nextPage and recomputes the remaining count. The rows reach the
     * adapter from onLoadMore's addPage, run once the page is parsed.
     */
    public void loadItems(){

        ApiInterface apiService;

        // Uses the same endpoint as getCategory, with the stored nextPage token appended as
        // pageToken.
        apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getUrl("https://www.googleapis.com/youtube/v3/playlists?part=snippet,contentDetails&channelId=YOUR_CHANNEL_ID&maxResults=50&key=YOUR_API_KEY&pageToken="+nextPage);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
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
                    webResponse=null;
                }
                final String finalWebResponse = webResponse;

                // Parsing is posted to the main looper, so DataProvider, paginate and the adapter
                // are only touched on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try
                        {
                            JSONObject root = new JSONObject(finalWebResponse);
                            JSONArray jsonArray = root.getJSONArray("items");
                            itemsLoadedPerPage = jsonArray.length();

                            // The remaining count drops by one page before the arrays are sized,
                            // so its new value is what addPage uses.
                            subtract = itemsPerPage-load;
                            itemsPerPage = subtract;
                            // With at most 50 left, the arrays are sized to exactly that count and
                            // nextPage is kept. Otherwise the next token is stored and the arrays
                            // get load+50 slots, of which this page's loop writes the first 50.
                            if (subtract <= 50){
                                DataProvider.initSize(subtract);
                            }
                            else {
                                nextPage1 = root.getString("nextPageToken");
                                nextPage = nextPage1;

                                DataProvider.initSize(load+50);
                            }

                            // Rows are written at i, their position within this page, which
                            // overwrites the previous page's entries. This is why show and addPage
                            // always read from index 0.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = (JSONObject) jsonArray.get(i);
                                String video_title = object.getJSONObject("snippet").getString("title");

                                // A playlist titled "Private video" keeps only its title; its id,
                                // thumbnail and item count are not written at that index.
                                if (!video_title.equals("Private video")){

                                    DataProvider.video_play_list_id[i] = object.getString("id");
                                    DataProvider.video_play_list_title[i] = video_title;

                                    String thumbUrl = "";
                                    // Picks the first thumbnail present in the order standard,
                                    // high, medium, default, and leaves an empty string when none
                                    // exists.
                                    if (object.getJSONObject("snippet").getJSONObject("thumbnails").has("standard"))
                                        thumbUrl = object.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("standard").getString("url");
                                    else if (object.getJSONObject("snippet").getJSONObject("thumbnails").has("high"))
                                        thumbUrl = object.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
                                    else if (object.getJSONObject("snippet").getJSONObject("thumbnails").has("medium"))
                                        thumbUrl = object.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                                    else if (object.getJSONObject("snippet").getJSONObject("thumbnails").has("default"))
                                        thumbUrl = object.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url");

                                    DataProvider.video_thumb_url[i] = thumbUrl;
                                    DataProvider.video_item_count[i] = object.getJSONObject("contentDetails").getString("itemCount");
                                }
                                else
                                    DataProvider.video_play_list_title[i] = video_title;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NegativeArraySizeException | ArrayIndexOutOfBoundsException el){
                            // Nothing is left: a negative count, or none (arrays of size 0) when
                            // the total is a multiple of 50.
                            Log.e("Number Format",el.toString());
                            Toast.makeText(getApplicationContext(), "Loaded All Videos", Toast.LENGTH_SHORT).show();

                            // Stops Paginate from triggering again; loadedAll makes
                            // hasLoadedAllItems report the same.
                            paginate.setHasMoreDataToLoad(false);
                            loadedAll = true;
                        }
                        catch (Exception e){Log.e("Exception",e.toString());}

                        pDialog.dismiss();
                        // Runs after the catches too, so addPage always clears loading. When the
                        // count has run out, its subtract is zero or negative and it appends
                        // nothing.
                        addPage.run();
                    }

                });
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Also reached directly from onResponse with a null throwable when the body is
                // missing.
                pDialog.dismiss();
                Config.intentActivity(PlayListsActivity.this);
            }
        });
    }

    @Override
    public boolean hasLoadedAllItems() {
        return loadedAll;
    }

    public void getCategory(){

        // The dialog covers the screen until the first page is parsed or the request fails.
        pDialog = new ProgressDialog(this);
        pDialog.setMessage("Loading...");
        pDialog.show();

        ApiInterface apiService;
        apiService = ApiClient.getClient().create(ApiInterface.class);
        Call<ResponseBody> call = apiService.getUrl("https://www.googleapis.com/youtube/v3/playlists?part=snippet,contentDetails&channelId=YOUR_CHANNEL_ID&maxResults=50&key=YOUR_API_KEY");
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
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
                    webResponse=null;
                }
                final String finalWebResponse = webResponse;

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        try
                        {
                            JSONObject root = new JSONObject(finalWebResponse);
                            JSONObject pageInfo = root.getJSONObject("pageInfo");

                            // totalResults becomes the starting count that every later subtraction
                            // in setupPagination and loadItems works from.
                            itemsPerPage = Integer.parseInt(pageInfo.getString("totalResults"));

                            // More than one page: the token for page two is kept and the arrays
                            // are sized to load (50). A single page sizes them to the exact total.
                            if (itemsPerPage > load){
                                nextPage = root.getString("nextPageToken");
                                DataProvider.initSize(load);
                            }
                            else{
                                DataProvider.initSize(itemsPerPage);
                            }

                            JSONArray jsonArray = root.getJSONArray("items");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = (JSONObject) jsonArray.get(i);
                                String video_title = object.getJSONObject("snippet").getString("title");

                                if (!video_title.equals("Private video")){
                                    DataProvider.video_play_list_id[i] = object.getString("id");
                                    DataProvider.video_play_list_title[i] = object.getJSONObject("snippet").getString("title");

                                    String thumbUrl = "";
                                    if (object.getJSONObject("snippet").getJSONObject("thumbnails").has("standard"))
                                        thumbUrl = object.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("standard").getString("url");
                                    else if (object.getJSONObject("snippet").getJSONObject("thumbnails").has("high"))
                                        thumbUrl = object.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url");
                                    else if (object.getJSONObject("snippet").getJSONObject("thumbnails").has("medium"))
                                        thumbUrl = object.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("medium").getString("url");
                                    else if (object.getJSONObject("snippet").getJSONObject("thumbnails").has("default"))
                                        thumbUrl = object.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url");

                                    DataProvider.video_thumb_url[i] = thumbUrl;
                                    DataProvider.video_item_count[i] = object.getJSONObject("contentDetails").getString("itemCount");
                                }
                                else {
                                    DataProvider.video_play_list_title[i] = object.getJSONObject("snippet").getString("title");
                                }
                            }
                            pDialog.dismiss();
                            // Called only after the arrays are filled, because the adapter it
                            // builds reads them through show.
                            setupPagination();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Guarded because the dialog may be dismissed after the activity is gone.
                try {
                    pDialog.dismiss();
                    Config.intentActivity(PlayListsActivity.this);
                }
                catch (Exception e){e.printStackTrace();}
            }
        });
    }

    /**
     * The parameter shadows the field total. It copies DataProvider entries 0 to total-1 into new
     * YoutubeLists objects, and zero or a negative count returns an empty list.
     */
    private List<YoutubeLists> show(int total){
        List<YoutubeLists> listData = new ArrayList<>();
        for (int j = 0; j < total; j++){

            YoutubeLists youtubeLists = new YoutubeLists();
            youtubeLists.setVideo_play_list_id(DataProvider.video_play_list_id[j]);
            youtubeLists.setVideo_play_list_title(DataProvider.video_play_list_title[j]);
            youtubeLists.setThumb_url(DataProvider.video_thumb_url[j]);
            youtubeLists.setPlay_list_video_count(DataProvider.video_item_count[j]);
            listData.add(youtubeLists);

        }

        return listData;
    }

    /**
     * Supplies the row Paginate shows at the end of the list while a page is loading.
     * onBindViewHolder has nothing to do, because the row's content never changes.
     */
    private class CustomLoadingListItemCreator implements LoadingListItemCreator {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_loading_list_item, parent, false);

            progressBar = itemView.findViewById(R.id.tv_loading);

            return new VH(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }
    }

    /**
     * Static, so the holder keeps no reference to the activity.
     */
    private static class VH extends RecyclerView.ViewHolder {
        final TextView tvLoading;

        VH(View itemView) {
            super(itemView);
            tvLoading = itemView.findViewById(R.id.tv_loading_text);
        }
    }
}
