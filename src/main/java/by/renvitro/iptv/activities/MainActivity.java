/*
 * Shows a grid of live channels and on-demand entries fetched for a token, and opens the chosen
 * entry in a player or info screen. LoadItemsTask reads the token from the on-screen token view,
 * fetches and decrypts a JSON reply off the UI thread, and on success saves that token in
 * ConfigPrefs and sets an ItemAdapter on the grid. Entries can be blocked or unblocked from a
 * long-press context menu; blocked entries are kept in ChannelStore and need the password stored
 * in ConfigPrefs before they open or are unblocked. Block state is matched through a Channel built
 * from the entry's name and URL.
 */
package by.renvitro.iptv.activities;

import com.squareup.picasso.Picasso;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.iptv.ChannelStore;
import by.renvitro.iptv.ConfigPrefs;
import by.renvitro.iptv.Crypto;
import by.renvitro.iptv.DeltaClient;
import by.renvitro.iptv.Log;
import by.renvitro.iptv.PlayerUtils;
import by.renvitro.iptv.model.Channel;
import by.smartbox.player.R;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private GridView grid;
    private ProgressBar progressBar;
    private View retryView;
    /**
     * Holds the token shown to the user; LoadItemsTask copies its text in onPreExecute, so
     * whatever it shows when a load starts is the token that gets sent.
     */
    private TextView tokenView;

    /**
     * Picks the screen by item type: m3u items go to ChannelPlayerActivity with name and URL,
     * items flagged VOD go to NewViewActivity with id, name and URL, and any other item goes to
     * MovieInfoActivity with the URL as EXTRA_URL.
     */
    private void openItem(ChannelItem item) {
        Intent intent;
        if (item.isM3u) {
            intent = ChannelPlayerActivity.createIntent(MainActivity.this, item.name, item.url);
        } else if (item.isVod) {
            intent = NewViewActivity.createIntent(MainActivity.this, item.id, item.name, item.url);
        } else {
            intent = new Intent(MainActivity.this, MovieInfoActivity.class);
            intent.putExtra("EXTRA_URL", item.url);
        }
        startActivity(intent);
    }

    /**
     * Handles the single Block/Unblock menu entry. For a blocked entry, the typed password must
     * equal the stored one before the entry leaves the blocked list. For an unblocked entry, it is
     * blocked at once if a password is already stored; otherwise the typed text becomes the new
     * password and the entry is then blocked, so the first block also sets the password.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        ItemAdapter adapter = (ItemAdapter) grid.getAdapter();
        // info.position is the long-pressed grid position, which is also the adapter index.
        final ChannelItem data = adapter.getItemAt(info.position);
        final ArrayList<Channel> blockedChannels = ChannelStore.getBlocked(this);
        final Channel channel = new Channel(data.name, data.url, null);
        if (blockedChannels.contains(channel)) {
            PlayerUtils.showPasswordDialog(this, new PlayerUtils.PasswordCallback() {
                @Override
                public void onPasswordEntered(String password) {
                    if (password.equals(ConfigPrefs.getPass(MainActivity.this))) {
                        ChannelStore.removeBlocked(MainActivity.this, channel);
                    } else {
                        Toast.makeText(MainActivity.this, "Invalid password", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            if (ConfigPrefs.getPass(this) != null) {
                ChannelStore.addBlocked(this, channel);
            } else {
                PlayerUtils.showPasswordDialog(MainActivity.this, new PlayerUtils.PasswordCallback() {
                    @Override
                    public void onPasswordEntered(String password) {
                        ConfigPrefs.setPass(MainActivity.this, password);
                        ChannelStore.addBlocked(MainActivity.this, channel);
                    }
                });
            }
        }
        return true;
    }

    /**
     * Loads items at once only when a non-empty token was saved by an earlier successful load;
     * otherwise the grid stays empty until a load is started from onRetryClick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = (ProgressBar) findViewById(R.id.progress);
        retryView = findViewById(R.id.retryView);
        grid = (GridView) findViewById(R.id.grid);
        grid.setOnItemClickListener(this);
        // Registering the grid makes a long press on an item open the menu built in
        // onCreateContextMenu.
        registerForContextMenu(grid);

        tokenView = (TextView) findViewById(R.id.token);
        String token = ConfigPrefs.getToken(MainActivity.this);

        if (token != null && token.length() > 0) {
            // The saved token is put in the view first because LoadItemsTask reads it from there
            // in onPreExecute.
            tokenView.setText(token);
            new LoadItemsTask().execute();
        }
    }

    /**
     * Adds one item with id 2 whose label follows the entry's current block state;
     * onContextItemSelected does not check the id and toggles the state for whichever item was
     * picked.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ItemAdapter adapter = (ItemAdapter) grid.getAdapter();
        ChannelItem data = adapter.getItemAt(info.position);
        ArrayList<Channel> blockedChannels = ChannelStore.getBlocked(this);
        Channel channel = new Channel(data.name, data.url, null);
        menu.add(0, 2, 0, blockedChannels.contains(channel) ? "Unblock" : "Block");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * A blocked entry opens only after the correct password is typed; a wrong one shows a toast
     * and nothing opens. An entry that is not blocked opens at once.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        ItemAdapter adapter = (ItemAdapter) adapterView.getAdapter();
        final ChannelItem data = adapter.getItemAt(position);

        Log.log(data.url);

        ArrayList<Channel> blockedChannels = ChannelStore.getBlocked(this);
        Channel channel = new Channel(data.name, data.url, null);

        if (blockedChannels.contains(channel)) {
            PlayerUtils.showPasswordDialog(this, new PlayerUtils.PasswordCallback() {
                @Override
                public void onPasswordEntered(String password) {
                    if (password.equals(ConfigPrefs.getPass(MainActivity.this))) {
                        openItem(data);
                    } else {
                        Toast.makeText(MainActivity.this, "Invalid password", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            openItem(data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRetryClick(View view) {
        new LoadItemsTask().execute();
    }

    /**
     * One grid entry parsed from the server reply; toString returns the name for views that show
     * items as text.
     */
    private static class ChannelItem {
        String name;
        String url;
        String imageUrl;
        long id;
        boolean isM3u;
        boolean isVod;

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Grid adapter over the list loaded by LoadItemsTask. getItemId returns the server id, and
     * getView reuses convertView when one is given and loads the image with Picasso, showing the
     * launcher icon until it arrives.
     */
    private static class ItemAdapter extends BaseAdapter {

        private ArrayList<ChannelItem> items;

        public ItemAdapter(ArrayList<ChannelItem> items) {
            this.items = items;
        }

        public ChannelItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return items.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflating with attachToRoot false lets the grid add the view itself while the
                // parent's layout params still apply.
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main, parent, false);
            }
            ChannelItem item = items.get(position);

            TextView text = (TextView) convertView.findViewById(R.id.text);
            text.setText(item.name);

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            Picasso.with(parent.getContext()).load(item.imageUrl).placeholder(R.mipmap.ic_launcher).into(image);

            return convertView;
        }
    }

    /**
     * Result is the parsed item list, or null on failure, in which case errorMessage holds the
     * server's error text or the default.
     */
    private class LoadItemsTask extends AsyncTask<Void, Void, ArrayList<ChannelItem>> {

        private String errorMessage = "Problema de conexión";
        /**
         * Copied from tokenView on the UI thread in onPreExecute, so the background work does not
         * read the view.
         */
        private String token;

        /**
         * The decrypted reply is a JSON object with a success flag and either a data array or an
         * error text. Every data entry needs name, url, img, id and type; a missing key throws
         * JSONException, which the catch turns into a null result with the default message. url
         * and img are URL-decoded as UTF-8, and type m3u marks a playlist entry while any other
         * type is flagged as VOD.
         */
        protected ArrayList<ChannelItem> loadItems(Void... params) {
            try {
                String response = DeltaClient.fetchDelta(token);

                Crypto crypto = new Crypto();
                String data = new String(crypto.decrypt(response));
                Log.log(data);

                JSONObject channels = new JSONObject(data);
                if (channels.getBoolean("success")) {
                    ArrayList<ChannelItem> list = new ArrayList<>();

                    JSONArray dataArray = channels.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); ++i) {
                        JSONObject channelObj = dataArray.getJSONObject(i);
                        ChannelItem item = new ChannelItem();
                        item.name = channelObj.getString("name");
                        item.url = URLDecoder.decode(channelObj.getString("url"), "utf-8");
                        item.imageUrl = URLDecoder.decode(channelObj.getString("img"), "utf-8");
                        item.id = channelObj.getLong("id");
                        item.isM3u = channelObj.getString("type").equals("m3u");
                        item.isVod = !item.isM3u;
                        list.add(item);
                    }
                    return list;
                } else {
                    // optString gives an empty string when error is absent, so the toast may show
                    // no text.
                    errorMessage = channels.optString("error");
                }
            } catch (Exception e) {
                Log.log(e);
            }
            return null;
        }

        /**
         * On success the token that was used is saved, so only a token that produced a list is
         * kept for the next start. On failure a long toast shows the message and the retry view
         * appears again.
         */
        protected void showItems(ArrayList<ChannelItem> items) {
            progressBar.setVisibility(View.GONE);
            if (items != null) {
                ConfigPrefs.setToken(MainActivity.this, token);
                grid.setAdapter(new ItemAdapter(items));
            } else {
                Toast.makeText(grid.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                retryView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected ArrayList<ChannelItem> doInBackground(Void... params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ChannelItem> result) {
            showItems(result);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            retryView.setVisibility(View.GONE);
            token = tokenView.getText().toString();
        }
    }
}
