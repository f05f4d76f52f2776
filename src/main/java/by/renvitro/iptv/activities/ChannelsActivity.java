/*
 * Downloads an encrypted playlist from the address in the EXTRA_URL intent extra, decrypts and
 * parses it off the UI thread, and shows its groups as tabbed pages of channel grids.
 * LoadChannelsTask does the fetch in doInBackground and hands a map of group title to channel list
 * back to the activity's showChannels on the UI thread, which builds a new pager adapter for it.
 * ChannelsPagerAdapter puts a Favorites page first and creates one ChannelGridFragment per page on
 * demand, caching it by position. The SearchView and the page-change listener push the current
 * query into the visible page's fragment and clear the filter on the other pages.
 */
package by.renvitro.iptv.activities;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Toast;

import by.renvitro.iptv.ChannelGridFragment;
import by.renvitro.iptv.ChannelStore;
import by.renvitro.iptv.Crypto;
import by.renvitro.iptv.DeltaClient;
import by.renvitro.iptv.Log;
import by.renvitro.iptv.PlaylistParser;
import by.renvitro.iptv.model.Channel;
import by.smartbox.player.R;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChannelsActivity extends AppCompatActivity {

    private ViewPager pager;
    private SearchView searchView;
    /**
     * Playlist address from the launching intent; set once in onCreate and read by every
     * LoadChannelsTask on its background thread.
     */
    private String url;
    private ProgressBar progressBar;
    private boolean channelsLoaded;
    /**
     * Set in onStop and reset in onCreate and onResume, so a load that finishes while stopped is not
     * shown.
     */
    private boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stopped = false;

        // Without a playlist address there is nothing to load, so the activity closes before
        // inflating its layout; the early return also skips listener setup and the load task.
        url = getIntent().getStringExtra("EXTRA_URL");
        if (url == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_channels);

        searchView = (SearchView) findViewById(R.id.searchView);
        pager = (ViewPager) findViewById(R.id.pager);
        // When the page changes, only the newly selected page keeps the search filter; every other
        // page that already has a fragment is reset to the empty query, so moving back to it shows
        // its full list until the user types again.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int position) {
                ChannelsPagerAdapter adapter = (ChannelsPagerAdapter) pager.getAdapter();
                int count = adapter.getCount();
                for (int a = 0; a < count; ++a) {
                    // getFragmentIfCreated is used rather than getFragment so that pages never
                    // visited are not created just to clear a filter.
                    ChannelGridFragment fragment = adapter.getFragmentIfCreated(a);
                    if (fragment != null) {
                        if (a != position) {
                            fragment.filterChannels("");
                        } else {
                            fragment.filterChannels(searchView.getQuery().toString());
                        }
                    }
                }
            }
        });

        progressBar = (ProgressBar) findViewById(R.id.progress);

        // Both text changes and submits filter only the current page, creating its fragment
        // through getFragment if needed; before the first load has set an adapter, the null check
        // turns the query into a no-op.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                ChannelsPagerAdapter adapter = (ChannelsPagerAdapter) pager.getAdapter();
                if (adapter != null) {
                    ChannelGridFragment fragment = adapter.getFragment(pager.getCurrentItem());
                    if (fragment != null) {
                        fragment.filterChannels(newText);
                    }
                }
                // Returning true tells the SearchView the event was handled, so it takes no
                // default action.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.log("onQueryTextSubmit=" + query);
                ChannelsPagerAdapter adapter = (ChannelsPagerAdapter) pager.getAdapter();
                if (adapter != null) {
                    ChannelGridFragment fragment = adapter.getFragment(pager.getCurrentItem());
                    if (fragment != null) {
                        fragment.filterChannels(query);
                    }
                }
                return true;
            }
        });

        // Starts the first load; the progress bar is visible from onPreExecute until a result or
        // an error toast.
        new LoadChannelsTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refresh and retry each build a new task, because an AsyncTask instance can be executed only
     * once.
     */
    public void onRefreshClick(View view) {
        new LoadChannelsTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
    }

    public void onRetryClick(View view) {
        new LoadChannelsTask().execute();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    /**
     * Turns the group map into pages. titles and channelLists come from the keys and values of the
     * same map, so index i of each refers to the same group; when favorites are added, titles
     * gains a leading entry and is one longer than channelLists.
     */
    private static class ChannelsPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Channel>[] channelLists;
        private ArrayList<String> titles;
        /**
         * Fragments created so far, keyed by page position, so the activity can reach a page's
         * fragment to filter it.
         */
        private SparseArray<ChannelGridFragment> fragments = new SparseArray<>();

        public ChannelsPagerAdapter(FragmentManager fm, Map<String, ArrayList<Channel>> channels, boolean addFavorites) {
            super(fm);
            titles = new ArrayList<>(channels.keySet());
            channelLists = channels.values().toArray(new ArrayList[channels.values().size()]);
            if (addFavorites) {
                titles.add(0, "Favorites");
            }
        }

        public ChannelGridFragment getFragmentIfCreated(int position) {
            return fragments.get(position);
        }

        /**
         * Returns the cached fragment for a position or creates one and attaches its argument
         * bundle. With favorites, page 0 gets the favorite flag and page p gets channelLists[p -
         * 1]; for example, with groups A and B the pages are Favorites, A, B, and page 2 receives
         * B's list. Without favorites, page p gets channelLists[p].
         */
        public ChannelGridFragment getFragment(int position) {
            ChannelGridFragment fragment = fragments.get(position);
            if (fragment == null) {
                fragment = new ChannelGridFragment();
                Bundle bundle = new Bundle();
                // An extra title means the first page shows the favorites
                if (titles.size() > channelLists.length) {
                    if (position == 0) {
                        bundle.putBoolean("favorite", true);
                    } else {
                        bundle.putSerializable("list", channelLists[position - 1]);
                    }
                } else {
                    bundle.putSerializable("list", channelLists[position]);
                }
                fragment.setArguments(bundle);
                // Cached so that later getFragment and getFragmentIfCreated calls return this same
                // instance.
                fragments.put(position, fragment);
            }
            return fragment;
        }

        @Override
        public Fragment getItem(int position) {
            // Routing the pager's request through getFragment keeps the cache and the pager
            // working on the same fragment objects.
            return getFragment(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Result is the parsed group map, or null when any exception occurs, in which case
     * errorMessage holds the toast text.
     */
    private class LoadChannelsTask extends AsyncTask<Void, Void, Map<String, ArrayList<Channel>>> {

        /**
         * Default toast text; replaced by the exception message only for an
         * InvalidParameterException.
         */
        private String errorMessage = "Problema de conexión";

        /**
         * Fetches the encrypted playlist text from url, decrypts it with Crypto and parses the
         * plain text with PlaylistParser. It then walks the stored favorites and removes from that
         * list each entry that contains reports missing from the All channels group, so matching
         * follows Channel.equals.
         */
        protected Map<String, ArrayList<Channel>> loadChannels(Void... params) {
            try {
                Crypto crypto = new Crypto();
                String response = DeltaClient.fetchText(url);
                String playlist = new String(crypto.decrypt(response));
                Log.log(playlist);
                Map<String, ArrayList<Channel>> result = PlaylistParser.parseText(playlist);
                ArrayList<Channel> channels = result.get("All channels");
                List<Channel> favChannels = ChannelStore.getFavorites(ChannelsActivity.this);
                // Drop favorites that are no longer in the playlist
                Iterator<Channel> iterator = favChannels.iterator();
                while (iterator.hasNext()) {
                    if (!channels.contains(iterator.next())) {
                        iterator.remove();
                    }
                }

                // The full parsed map is returned as is; the favorites page is added later by the
                // adapter, not placed in this map.
                return result;
            } catch (Exception e) {
                Log.log(e);
                // Only an InvalidParameterException's message replaces the toast text; any other
                // failure keeps the default.
                if (e instanceof InvalidParameterException) {
                    errorMessage = e.getMessage();
                }
                return null;
            }
        }

        /**
         * Runs on the UI thread from onPostExecute. The progress bar is hidden in both cases; a
         * non-null map goes to the activity's showChannels, which itself drops the update while
         * the activity is stopped.
         */
        protected void showChannels(Map<String, ArrayList<Channel>> channels) {
            progressBar.setVisibility(View.GONE);
            if (channels != null) {
                System.out.println(channels.size());
                ChannelsActivity.this.showChannels(channels, true);
            } else {
                Toast.makeText(ChannelsActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Map<String, ArrayList<Channel>> doInBackground(Void... params) {
            return loadChannels(params);
        }

        @Override
        protected void onPostExecute(Map<String, ArrayList<Channel>> channels) {
            showChannels(channels);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the pager content with a new adapter built from channels. Skipped while stopped, so
     * a result that arrives in the background is dropped and the earlier pages stay.
     */
    private void showChannels(Map<String, ArrayList<Channel>> channels, boolean addFavorites) {
        if (!stopped) {
            pager.removeAllViews();
            pager.setAdapter(null);
            pager.setAdapter(new ChannelsPagerAdapter(getFragmentManager(), channels, true));
            // Page 1 is the first playlist group, because the adapter is built with favorites and
            // page 0 is the Favorites page.
            pager.setCurrentItem(1);
            ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
            channelsLoaded = true;
        }
    }
}
