/*
 * Lists the content of one category, whose list URL and id arrive as intent extras, and lets the
 * user search inside it. LoadListTask and SearchTask both produce ChannelGroup entries and hand
 * them to showCategories. A single group is shown directly as a grid of its items; other counts
 * become a vertical list of rows, each holding a horizontal list. LoadEpisodesTask fetches a
 * group's items from its URL, caches them on the group and fills the row or grid, and tapping an
 * item opens NewInfoActivity. Every request follows the same steps: fetch, Crypto.decrypt, parse
 * JSON, check "success", and otherwise keep "error" for a toast.
 */
package by.renvitro.iptv.activities;

import com.squareup.picasso.Picasso;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.iptv.ConfigPrefs;
import by.renvitro.iptv.Crypto;
import by.renvitro.iptv.DeltaClient;
import by.renvitro.iptv.Log;
import by.renvitro.iptv.model.Channel;
import by.renvitro.iptv.model.ChannelGroup;
import by.smartbox.player.R;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewViewActivity extends AppCompatActivity {

    /**
     * Extra keys; createIntent writes all three and onCreate reads them back.
     */
    private static String titleExtraKey = "EXTRA_TITLE";
    private static String urlExtraKey = "EXTRA_URL";
    private static String idExtraKey = "EXTRA_ID";

    /**
     * Kept so that collapsing the search can reload the full list from the same URL.
     */
    private String listUrl;

    /**
     * Category id passed to every search request; zero means the extra was missing.
     */
    private long categoryId;


    private RecyclerView listView;
    private RecyclerView gridView;

    /**
     * Returns how many cards of the list_width dimension fit across the screen, using integer
     * division. For example, a 1080-pixel-wide screen with 300-pixel cards gives 3, and the
     * leftover 180 pixels are dropped.
     */
    public static int computeColumnCount(Context context) {
        DisplayMetrics displayMetrics = context.getResources()
                .getDisplayMetrics();
        int recommendedCardWidth = context.getResources().getDimensionPixelSize(R.dimen.list_width);
        return displayMetrics.widthPixels / recommendedCardWidth;
    }

    public static Intent createIntent(Context context, long id, String title, String url) {
        Intent intent = new Intent(context, NewViewActivity.class);
        intent.putExtra(titleExtraKey, title);
        intent.putExtra(urlExtraKey, url);
        intent.putExtra(idExtraKey, id);
        return intent;
    }

    /**
     * Holds the latest search so that search() can cancel it before starting the next one. A
     * cancelled AsyncTask calls onCancelled instead of onPostExecute, so results for an outdated
     * query are not shown.
     */
    private SearchTask searchTask;
    /**
     * True only while the search action view is expanded; the expand listener sets it and the
     * collapse listener clears it.
     */
    private boolean searchActive;
    private void search(String query){
        if(searchTask != null){
            searchTask.cancel(true);
        }
        searchTask = new SearchTask();
        searchTask.execute(query);
    }

    /**
     * Picks the layout from the group count. With exactly one group, its items go straight into a
     * grid: a RowHolder is built around the grid itself, so LoadEpisodesTask can fill it as if it
     * were a row. With zero or several groups, the vertical row list is shown instead, and each
     * row loads its own items when bound.
     */
    private void showCategories(ArrayList<ChannelGroup> categories) {
        if (categories.size() == 1) {
            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            gridView.setLayoutManager(new GridLayoutManager(this, computeColumnCount(this)));
            // This holder has no title or progress bar, which is why LoadEpisodesTask checks
            // progressBar for null.
            new LoadEpisodesTask(new RowHolder(gridView, gridView)).execute(categories.get(0));
        } else {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);

            listView.setAdapter(new RowAdapter(categories));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_view);

        //Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);


        String title = getIntent().getStringExtra(titleExtraKey);
        listUrl = getIntent().getStringExtra(urlExtraKey);
        categoryId = getIntent().getLongExtra(idExtraKey, 0);

        // Without a category id the screen cannot search, so it finishes before any view lookup or
        // request.
        if (categoryId == 0) {
            finish();
        }
        else {
            setTitle(title);
            listView = (RecyclerView) findViewById(R.id.list);
            gridView = (RecyclerView) findViewById(R.id.grid);

            // The first load uses the list URL from the intent.
            new LoadListTask().execute(listUrl);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.list_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // Expanding enables live search. Collapsing cancels any running search and reloads the
        // unfiltered list, replacing whatever the search showed.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.log("onMenuItemActionExpand");
                searchActive = true;
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.log("onMenuItemActionCollapse");
                searchActive = false;
                if(searchTask != null){
                    searchTask.cancel(true);
                }
                new LoadListTask().execute(listUrl);
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                Log.log("onQueryTextSubmit=" + s);
                search(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Each text change while the search is expanded starts a new request and cancels
                // the previous one; changes at other times are ignored.
                if (searchActive) {
                    search(s);
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs a search within categoryId and returns the matching groups, or null on any handled
     * failure. Each group carries only a name and URL, and its items load later through
     * LoadEpisodesTask.
     */
    private class SearchTask extends AsyncTask<String, Void, ArrayList<ChannelGroup>> {

        private String errorMessage = "Problema de conexi\u00f3n";

        private String authToken;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The token is read on the main thread just before the background work starts.
            authToken = ConfigPrefs.getToken(NewViewActivity.this);
        }

        @Override
        protected ArrayList<ChannelGroup> doInBackground(String... params) {

            ArrayList<ChannelGroup> categories = null;

            try {
                String encodedResponse = DeltaClient.searchContent(authToken, categoryId, params[0]);
                Crypto crypto = new Crypto();
                String jsonStr = new String(crypto.decrypt(encodedResponse));
                Log.log(jsonStr);
                JSONObject joResponse = new JSONObject(jsonStr);
                if (joResponse.getBoolean("success")) {
                    JSONArray jaData = joResponse.getJSONArray("data");
                    categories = new ArrayList<>();
                    for (int i = 0; i < jaData.length(); i++) {

                        JSONObject joCategory = jaData.getJSONObject(i);

                        ChannelGroup category = new ChannelGroup();
                        category.setName(joCategory.getString("name"));
                        category.setUrl(joCategory.getString("url"));

                        categories.add(category);
                    }
                } else {
                    errorMessage = joResponse.optString("error");
                }
            } catch (IOException | JSONException |SecurityException e) {
                Log.log(e);
            }

            return categories;
        }

        @Override
        protected void onPostExecute(ArrayList<ChannelGroup> categories) {
            if (categories != null) {
                showCategories(categories);
            } else {
                Toast.makeText(NewViewActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the category's groups from a URL, with the same parsing and result rules as
     * SearchTask, but the call takes neither a token nor the category id.
     */
    private class LoadListTask extends AsyncTask<String, Void, ArrayList<ChannelGroup>> {

        private String errorMessage = "Problema de conexi\u00f3n";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<ChannelGroup> doInBackground(String... params) {

            ArrayList<ChannelGroup> categories = null;

            try {
                String encodedResponse = DeltaClient.fetchText(params[0]);
                Crypto crypto = new Crypto();
                String jsonStr = new String(crypto.decrypt(encodedResponse));
                Log.log(jsonStr);
                JSONObject joResponse = new JSONObject(jsonStr);
                if (joResponse.getBoolean("success")) {
                    JSONArray jaData = joResponse.getJSONArray("data");
                    categories = new ArrayList<>();
                    for (int i = 0; i < jaData.length(); i++) {

                        JSONObject joCategory = jaData.getJSONObject(i);

                        ChannelGroup category = new ChannelGroup();
                        category.setName(joCategory.getString("name"));
                        category.setUrl(joCategory.getString("url"));

                        categories.add(category);
                    }
                } else {
                    errorMessage = joResponse.optString("error");
                }
            } catch (IOException | SecurityException | JSONException e) {
                Log.log(e);
            }

            return categories;
        }

        @Override
        protected void onPostExecute(ArrayList<ChannelGroup> categories) {
            if (categories != null) {
                showCategories(categories);
            } else {
                Toast.makeText(NewViewActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Loads the items of one group into the RecyclerView held by a RowHolder. Rows reuse holders
     * as they scroll, so by the time results arrive the holder may show a different group; the
     * position check in onPostExecute guards against that.
     */
    private class LoadEpisodesTask extends AsyncTask<ChannelGroup, Void, ArrayList<Channel>> {

        private RowHolder rowHolder;
        private int adapterPosition;

        private String errorMessage = "Problema de conexi\u00f3n";

        public LoadEpisodesTask(RowHolder rowHolder) {
            super();
            this.rowHolder = rowHolder;
            // The value of getAdapterPosition() is recorded here. The results are applied only if it
            // returns the same value when they arrive.
            this.adapterPosition = rowHolder.getAdapterPosition();
        }

        @Override
        protected ArrayList<Channel> doInBackground(ChannelGroup... params) {

            ArrayList<Channel> episodes = null;

            try {

                ChannelGroup category = params[0];

                String encodedResponse = DeltaClient.fetchText(category.getUrl());
                Crypto crypto = new Crypto();
                String jsonStr = new String(crypto.decrypt(encodedResponse));
                Log.log(jsonStr);
                JSONObject joResponse = new JSONObject(jsonStr);
                if (joResponse.getBoolean("success")) {


                    JSONArray jaData = joResponse.getJSONArray("data");
                    episodes = new ArrayList<>();
                    for (int i = 0; i < jaData.length(); i++) {

                        JSONObject joEpisode = jaData.getJSONObject(i);

                        Channel episode = new Channel();
                        episode.setName(joEpisode.getString("name"));
                        episode.setImageUrl(URLDecoder.decode(joEpisode.getString("img_url"), "utf-8"));
                        episode.setId(joEpisode.getLong("id"));

                        episodes.add(episode);
                    }

                    // Caching the items on the group lets bindRow reuse them when the row scrolls
                    // back into view, instead of fetching again.
                    category.setChannels(episodes);

                } else {
                    errorMessage = joResponse.optString("error");
                }
            } catch (Exception e) {
                Log.log(e);
            }

            return episodes;
        }

        @Override
        protected void onPostExecute(ArrayList<Channel> episodes) {
            if (episodes != null) {
                // If the holder was rebound in the meantime, the results are not applied to the
                // view but stay cached on the group from doInBackground. For the grid holder,
                // which no adapter binds, both reads come from the same unbound holder and match.
                if (rowHolder.getAdapterPosition() == adapterPosition) {
                    rowHolder.itemList.setAdapter(new ItemAdapter(episodes));
                    if (rowHolder.progressBar != null) {
                        rowHolder.progressBar.setVisibility(View.GONE);
                    }
                }
            } else {
                // Errors are toasted per group, so several failing rows can each show their own
                // toast.
                Toast.makeText(NewViewActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the image and title views of one item card inflated from item_sub.
     */
    private static class ItemHolder extends RecyclerView.ViewHolder {

        private ImageView image;

        private TextView title;

        public ItemHolder(View itemView) {
            super(itemView);

            image = (ImageView) itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.text);
        }
    }

    /**
     * Adapter for the items of one group, used both for a row's horizontal list and for the
     * single-group grid.
     */
    private static class ItemAdapter extends RecyclerView.Adapter {

        private ArrayList<Channel> items;

        ItemAdapter(ArrayList<Channel> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            return createItemHolder(parent, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindItem((ItemHolder) viewHolder, i);
        }

        public void bindItem(ItemHolder holder, int i) {

            final Channel item = items.get(i);

            holder.title.setText(item.getName());

            String path = item.getImageUrl();
            // Picasso rejects an empty path string but accepts a null path, so an empty URL is
            // turned into null.
            if (TextUtils.isEmpty(path)) {
                path = null;
            }
            Picasso.with(holder.image.getContext())
                    .load(path)
                    .resizeDimen(R.dimen.list_width, R.dimen.list_height)
                    .into(holder.image);

            // The listener captures this position's item, so rebinding a recycled holder replaces
            // it with a listener for the new item.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    context.startActivity(NewInfoActivity.createIntent(context, item.getId(), item.getName()));
                }
            });
        }

        public ItemHolder createItemHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_sub, viewGroup, false);
            return new ItemHolder(view);
        }
    }

    /**
     * Holds one row: a title, a horizontal item list and a progress bar. The two-argument
     * constructor wraps an existing RecyclerView and leaves the title and progress bar null; only
     * the grid path uses it.
     */
    private static class RowHolder extends RecyclerView.ViewHolder {

        private TextView titleView;

        private RecyclerView itemList;

        private ProgressBar progressBar;


        RowHolder(View itemView) {
            super(itemView);
            itemList  = (RecyclerView) itemView.findViewById(R.id.list);
            titleView = (TextView) itemView.findViewById(R.id.name);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress);
        }

        public RowHolder(View itemView, RecyclerView itemList) {
            super(itemView);
            this.itemList = itemList;
        }
    }

    /**
     * Vertical adapter with one row per group. Each row fills its horizontal list from cached
     * items or starts a LoadEpisodesTask.
     */
    private class RowAdapter extends RecyclerView.Adapter {

        private ArrayList<ChannelGroup> rows;

        RowAdapter(ArrayList<ChannelGroup> rows) {
            this.rows = rows;
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            return createRowHolder(parent, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindRow((RowHolder) viewHolder, i);
        }

        public void bindRow(RowHolder holder, int i) {

            final ChannelGroup category = rows.get(i);

            holder.titleView.setText(category.getName());

            // Clearing the adapter first stops a recycled holder from showing the previous group's
            // items while the new ones load.
            holder.itemList.setAdapter(null);
            if (category.getChannels() == null) {

                holder.progressBar.setVisibility(View.VISIBLE);

                // The thread pool lets several rows load in parallel, instead of one after another
                // on AsyncTask's default serial executor.
                new LoadEpisodesTask(holder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, category);
            } else {
                holder.itemList.setAdapter(new ItemAdapter(category.getChannels()));

                holder.progressBar.setVisibility(View.GONE);
            }
        }

        public RowHolder createRowHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.horizontal_list_container, viewGroup, false);
            return new RowHolder(view);
        }
    }
}
