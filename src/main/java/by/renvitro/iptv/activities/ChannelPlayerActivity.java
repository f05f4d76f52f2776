/*
 * Plays IPTV channels in an embedded IjkMediaPlayer drawn on a SurfaceView, or hands each channel
 * to an external player when the "external_player" preference is set. On creation it starts
 * LoadChannelsTask, which fetches, decrypts and parses a JSON playlist into channel groups and
 * passes them to showChannels; that method fills the options menu and installs a
 * ChannelGridFragment. At the same time a separate thread saves the programme guide to the private
 * file "epg.xml" and then sets epgLoaded. Picking a channel in the grid rebuilds the player
 * against the surface captured in surfaceCreated and, once the guide exists, shows the programme
 * on air for up to ten seconds. Whether the action bar is showing decides whether taps, Back and
 * D-pad keys toggle full screen or move the grid selection.
 */
package by.renvitro.iptv.activities;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import by.renvitro.iptv.ChannelGridFragment;
import by.renvitro.iptv.ConfigPrefs;
import by.renvitro.iptv.Crypto;
import by.renvitro.iptv.DeltaClient;
import by.renvitro.iptv.InputDialog;
import by.renvitro.iptv.Log;
import by.renvitro.iptv.PlayerUtils;
import by.renvitro.iptv.PlaylistParser;
import by.renvitro.iptv.ProgramParser;
import by.renvitro.iptv.model.Channel;
import by.renvitro.iptv.model.ChannelGroup;
import by.renvitro.iptv.model.Program;
import by.smartbox.player.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class ChannelPlayerActivity extends AppCompatActivity implements
        View.OnClickListener,
        ChannelGridFragment.ChannelListener {

    /**
     * Only one player exists at a time: onChannelSelected releases the previous one before
     * building the next, and onDestroy stops and releases the last one.
     */
    private IjkMediaPlayer mediaPlayer;
    private String streamUrl;
    private String channelName;
    private ProgressBar progressBar;
    private ProgressBar prepareProgress;
    private SurfaceHolder surfaceHolder;
    /**
     * Read once in onCreate; when true, channels go to PlayerUtils.playVideo and a double click
     * never switches to full screen.
     */
    private boolean externalPlayer;
    /**
     * Holds null until surfaceCreated runs; every new player in onChannelSelected is bound to
     * whatever value it holds at that moment.
     */
    private Surface surface;
    private SurfaceView surfaceView;
    private View fragmentContainer;
    /**
     * Set in onCreateOptionsMenu; showChannels and the URL dialog callback both use it, so the
     * menu must exist before the first channel list arrives.
     */
    private Menu optionsMenu;
    /**
     * A position in this list is the item id of the matching group-2 menu entry, which
     * onOptionsItemSelected uses as an index.
     */
    private ArrayList<ChannelGroup> channelGroups;
    private TextView epgTextView;
    /**
     * Written by the guide download thread once "epg.xml" is saved, and read only in
     * onChannelSelected to decide whether to look up the current programme.
     */
    private boolean epgLoaded;
    /**
     * Created on the main thread with the activity, so its callback runs there. Message 0 shows
     * the guide line and any other value hides it; onChannelSelected queues a delayed 1 so the
     * line hides itself.
     */
    private Handler epgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                epgTextView.setVisibility(View.VISIBLE);
            } else {
                epgTextView.setVisibility(View.GONE);
            }
            return true;
        }
    });

    /**
     * onCreate reads both extras back: EXTRA_URL is the playlist source handed to
     * LoadChannelsTask, and EXTRA_NAME is the base of every title.
     */
    public static Intent createIntent(Context context, String channelName, String url) {
        Intent intent = new Intent(context, ChannelPlayerActivity.class);
        intent.putExtra("EXTRA_URL", url);
        intent.putExtra("EXTRA_NAME", channelName);
        return intent;
    }

    /**
     * Needs a non-empty list, because the first grid always shows group 0. Menu group 1 holds the
     * single Favorites entry and group 2 holds one entry per channel group, with the item id equal
     * to the list index. Both groups are removed before they are re-added, so a refresh replaces
     * the entries instead of adding duplicates.
     */
    private void showChannels(ArrayList<ChannelGroup> channelGroups) {
        // The load task can finish after the activity has started finishing; in that case no menu
        // or fragment work is done.
        if (isFinishing())
            return;

        ChannelGridFragment channelGridFragment = new ChannelGridFragment();
        channelGridFragment.setListener(this);
        Bundle args = new Bundle();
        args.putSerializable("list", channelGroups.get(0).getChannels());
        channelGridFragment.setArguments(args);
        this.channelGroups = channelGroups;

        // The first two inflated menu items are made visible now that a grid exists for them to
        // act on.
        optionsMenu.getItem(0).setVisible(true);
        optionsMenu.getItem(1).setVisible(true);

        optionsMenu.removeGroup(1);
        optionsMenu.removeGroup(2);
        optionsMenu.add(1, 0, 0, "Favorites");

        for (int i = 0; i < channelGroups.size(); i++) {
            ChannelGroup group = channelGroups.get(i);
            optionsMenu.add(2, i, 0, group.getName());
        }

        setTitle(channelName);

        // Any grid already in the container is removed first, so a reload does not stack two
        // fragments.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment != null) {
            getFragmentManager().beginTransaction().remove(fragment).commit();
        }
        getFragmentManager().beginTransaction()
                .add(R.id.fragmentContainer, channelGridFragment)
                .commit();
    }

    private void showUi() {
        getSupportActionBar().show();
        fragmentContainer.setVisibility(View.VISIBLE);
        // View.VISIBLE equals 0, so this clears the hide-navigation and fullscreen flags that
        // hideUi set.
        getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
    }

    private void hideUi() {
        // Does nothing until a grid fragment exists.
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (fragment == null)
            return;

        getSupportActionBar().hide();
        fragmentContainer.setVisibility(View.GONE);

        View view = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        view.setSystemUiVisibility(uiOptions);
        // The system clears the hide flags when the user touches the screen. When it reports
        // visibility 0, the toolbar and grid are restored so they follow the system bars back.
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                Log.log("onSystemUiVisibilityChange");
                if (visibility == View.VISIBLE) {
                    getSupportActionBar().show();
                    fragmentContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onChannelSelected(final Channel channel) {
        if (externalPlayer) {
            PlayerUtils.playVideo(this, channel.getUrl(), channel.getName());
            return;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        mediaPlayer = new IjkMediaPlayer();

        // These options turn on hardware decoding through MediaCodec and allow frames to be
        // dropped when playback falls behind.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", 1);
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setSurface(surface);

        try {
            mediaPlayer.setDataSource(channel.getUrl());
            // prepareAsync returns at once. preparedListener later hides prepareProgress and
            // starts playback, or errorListener hides it and shows the error codes.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            Log.log(e);
        }

        prepareProgress.setVisibility(View.VISIBLE);
        // Pending show and hide messages from the previous channel are dropped, so an old delayed
        // hide cannot cut the new guide line short.
        epgHandler.removeCallbacksAndMessages(null);
        epgTextView.setVisibility(View.GONE);

        if (epgLoaded) {
            // Look up the programme currently on air and show it briefly
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The hide is queued before parsing starts, so the line disappears ten seconds
                    // after the channel was picked, however long the lookup takes.
                    epgHandler.sendEmptyMessageDelayed(1, 10000);

                    try {
                        FileInputStream inputStream = openFileInput("epg.xml");
                        // The trimmed channel name is the key ProgramParser uses to pick this
                        // channel's entries out of the guide file.
                        ArrayList<Program> programs = ProgramParser.parsePrograms(
                                inputStream,
                                channel.getName().trim());
                        Log.log("programs=" + programs.size());
                        Date date = new Date();
                        for (Program program : programs) {
                            // The comparison is strict on both ends, and the first match wins
                            // because of the break. For example, with a start of 20:00, an end of
                            // 21:00 and a current time of 20:30, that entry is shown; a programme
                            // that starts at exactly this instant is not chosen.
                            if (program.getStart().before(date)
                                    && program.getEnd().after(date)) {
                                final DateFormat dateFormat =
                                        DateFormat.getTimeInstance(DateFormat.SHORT);
                                final StringBuilder message = new StringBuilder(channel.getName());
                                message.append(" - ").append(program.getTitle()).append(' ')
                                        .append(dateFormat.format(program.getStart()))
                                        .append(" - ")
                                        .append(dateFormat.format(program.getEnd()));
                                // The view may only be changed on the UI thread. The text is set
                                // first, and then message 0 makes it visible.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        epgTextView.setText(message);
                                        epgHandler.sendEmptyMessage(0);
                                    }
                                });
                                break;
                            }
                        }
                        inputStream.close();
                    } catch (IOException e) {
                        Log.log(e);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onChannelDoubleClicked(Channel channel) {
        if (!externalPlayer) {
            hideUi();
        }
    }

    @Override
    public void onBackPressed() {
        // While in full screen, Back restores the toolbar and grid instead of leaving the
        // activity.
        if (!getSupportActionBar().isShowing()) {
            showUi();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (!getSupportActionBar().isShowing()) {
            showUi();
        } else {
            hideUi();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read only here, so a changed preference takes effect the next time this activity is
        // created.
        externalPlayer = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("external_player", false);

        setContentView(R.layout.activity_channel_player);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        channelName = getIntent().getStringExtra("EXTRA_NAME");
        setTitle(channelName);

        prepareProgress = (ProgressBar) findViewById(R.id.progressPrepare);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        fragmentContainer = findViewById(R.id.fragmentContainer);

        epgTextView = (TextView) findViewById(R.id.textEpg);

        if (externalPlayer) {
            findViewById(R.id.padding).setVisibility(View.GONE);
        }

        // The native player libraries must be loaded before onChannelSelected creates any
        // IjkMediaPlayer.
        IjkMediaPlayer.loadLibrariesOnce(null);

        streamUrl = getIntent().getStringExtra("EXTRA_URL");

        surfaceView = (SurfaceView) findViewById(R.id.surfaceview);
        surfaceView.setOnClickListener(this);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.log("surfaceChanged format=" + format + ", width=" + width
                        + ", height=" + height);
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // The surface is kept for every later player. surfaceDestroyed only logs and
                // leaves this field as it is.
                surface = holder.getSurface();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.log("surfaceDestroyed");
            }
        });

        // Asks for the menu to be built, which sets optionsMenu before the channel load can
        // complete.
        supportInvalidateOptionsMenu();
        LoadChannelsTask task = new LoadChannelsTask();
        task.execute(streamUrl);
        // The guide download runs in parallel with the channel load. A failure is only logged, so
        // epgLoaded stays false and no guide line is ever shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The system property "epg.url", when set, replaces the default guide source.
                    DeltaClient.downloadToFile(System.getProperty("epg.url", "http://203.0.113.10/guia.xml"), ChannelPlayerActivity.this, "epg.xml");
                    epgLoaded = true;
                } catch (IOException e) {
                    Log.log(e);
                }
            }
        }).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.list_menu, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        searchMenuItem.setVisible(false);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Log.log("onMenuItemActionExpand");
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Log.log("onMenuItemActionCollapse");
                // The container only ever receives ChannelGridFragment instances from this class,
                // which the cast relies on.
                ChannelGridFragment gridFragment =
                        (ChannelGridFragment) getFragmentManager()
                                .findFragmentById(R.id.fragmentContainer);
                gridFragment.filterChannels("");
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                Log.log("onQueryTextSubmit=" + query);
                ChannelGridFragment gridFragment =
                        (ChannelGridFragment) getFragmentManager()
                                .findFragmentById(R.id.fragmentContainer);
                gridFragment.filterChannels(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ChannelGridFragment gridFragment =
                        (ChannelGridFragment) getFragmentManager()
                                .findFragmentById(R.id.fragmentContainer);
                gridFragment.filterChannels(newText);
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaPlayer != null) {
            // The player is stopped only while it is playing; release always follows for any
            // player that was created.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;

        // While the toolbar shows, keys get the default handling so normal focus navigation works.
        // In full screen, D-pad up moves the grid to the next item and D-pad down moves it to the
        // previous one.
        if (getSupportActionBar().isShowing()) {
            result = super.onKeyUp(keyCode, event);
        } else {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                ChannelGridFragment gridFragment =
                        (ChannelGridFragment) getFragmentManager()
                                .findFragmentById(R.id.fragmentContainer);
                gridFragment.selectNext();
                result = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                ChannelGridFragment gridFragment =
                        (ChannelGridFragment) getFragmentManager()
                                .findFragmentById(R.id.fragmentContainer);
                gridFragment.selectPrevious();
                result = true;
            } else {
                result = super.onKeyUp(keyCode, event);
            }
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getGroupId() == 2) {
            setTitle(channelName + "/" + item.getTitle());
            ChannelGroup group = channelGroups.get(item.getItemId());
            // Groups built without a channel list reach this branch: "Set External", "Error...",
            // and an "External" group whose playlist had no "All channels" key. They open the URL
            // prompt instead of a grid.
            if (group.getChannels() == null) {
                InputDialog.showInputDialog(this,
                        "Set URL",
                        ConfigPrefs.getM3u(this),
                        "",
                        true,
                        new InputDialog.InputCallback() {
                            @Override
                            public void onInput(String input) {
                                // The new URL is saved first, because
                                // LoadChannelsTask.onPreExecute reads it back through
                                // ConfigPrefs.getM3u. The menu groups and the grid are then
                                // cleared before the reload.
                                ConfigPrefs.setM3u(ChannelPlayerActivity.this,
                                        input);
                                optionsMenu.removeGroup(2);
                                optionsMenu.removeGroup(1);
                                getFragmentManager().beginTransaction()
                                        .remove(getFragmentManager()
                                                .findFragmentById(R.id.fragmentContainer))
                                        .commit();
                                progressBar.setVisibility(View.VISIBLE);
                                new LoadChannelsTask().execute(getIntent().getStringExtra("EXTRA_URL"));
                            }
                        }).show();
            } else {
                ChannelGridFragment channelGridFragment = new ChannelGridFragment();
                channelGridFragment.setListener(this);
                Bundle args = new Bundle();
                args.putSerializable("list", group.getChannels());
                channelGridFragment.setArguments(args);
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragmentContainer, channelGridFragment)
                        .commit();
            }
        } else if (item.getGroupId() == 1) {
            setTitle(channelName + "/" + item.getTitle());
            ChannelGridFragment channelGridFragment = new ChannelGridFragment();
            channelGridFragment.setListener(this);
            Bundle args = new Bundle();
            // Only a favorites flag is passed, not a channel list, so the grid picks its own
            // source of channels.
            args.putBoolean("favorite", true);
            channelGridFragment.setArguments(args);
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragmentContainer, channelGridFragment)
                    .commit();
        } else if (item.getItemId() == R.id.action_refresh) {
            new LoadChannelsTask().execute(streamUrl);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread. errorMessage
     * keeps its default text unless the server's error field or an InvalidParameterException
     * supplies another.
     */
    private class LoadChannelsTask extends AsyncTask<String, Void, ArrayList<ChannelGroup>> {

        private String errorMessage = "Problema de conexión";
        private String externalUrl;

        @Override
        protected ArrayList<ChannelGroup> doInBackground(String... params) {
            return loadChannels(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ChannelGroup> channelGroups) {
            showResult(channelGroups);
        }

        /**
         * Flow: fetch the encrypted text, decrypt it, read the JSON, then parse the "data" field
         * as a playlist whose keys become group names. Any failure returns null, which showResult
         * turns into a toast.
         */
        protected ArrayList<ChannelGroup> loadChannels(String... params) {
            try {
                Crypto cryptoHelper = new Crypto();
                String encryptedText = DeltaClient.fetchText(params[0]);

                // decrypt returns bytes, which are turned into text using the platform's default
                // charset.
                String result = new String(cryptoHelper.decrypt(encryptedText));
                Log.log(result);

                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.getBoolean("success")) {
                    Map<String, ArrayList<Channel>> map = PlaylistParser
                            .parseText(jsonObject.getString("data"));

                    ArrayList<ChannelGroup> channelGroups = new ArrayList<>();

                    for (Map.Entry<String, ArrayList<Channel>> entry : map.entrySet()) {
                        ChannelGroup channelGroup = new ChannelGroup();
                        channelGroup.setName(entry.getKey());
                        channelGroup.setChannels(entry.getValue());
                        // Groups without a channel list are dropped, so the main playlist never
                        // produces an entry that opens the URL prompt.
                        if (channelGroup.getChannels() != null)
                            channelGroups.add(channelGroup);
                    }

                    // external url enabled
                    if (!TextUtils.isEmpty(externalUrl)) {
                        // A failure while loading the external list adds only an "Error..."
                        // placeholder; the main groups are still returned.
                        try {
                            Map<String, ArrayList<Channel>> externalMap =
                                    PlaylistParser.parseText(DeltaClient.fetchText(externalUrl));
                            ChannelGroup externalGroup = new ChannelGroup();
                            externalGroup.setName("External");
                            // Only the "All channels" key of the external playlist is used; any
                            // other keys are ignored.
                            externalGroup.setChannels(externalMap.get("All channels"));
                            channelGroups.add(externalGroup);
                        } catch (Exception e) {
                            ChannelGroup externalGroup = new ChannelGroup();
                            externalGroup.setName("Error...");
                            channelGroups.add(externalGroup);
                        }
                    }

                    // Always added last, so a successful load has at least one group and the last
                    // menu entry opens the URL prompt.
                    ChannelGroup externalGroup = new ChannelGroup();
                    externalGroup.setName("Set External");
                    channelGroups.add(externalGroup);
                    return channelGroups;
                }
                // optString yields an empty string when the response has no "error" field.
                errorMessage = jsonObject.optString("error");
            } catch (Exception e) {
                Log.log(e);
                // Only this exception type replaces the message; for any other exception the toast
                // shows whatever errorMessage already held.
                if (e instanceof InvalidParameterException) {
                    errorMessage = e.getMessage();
                }
            }

            return null;
        }

        protected void showResult(ArrayList<ChannelGroup> channelGroups) {
            progressBar.setVisibility(View.GONE);
            if (channelGroups != null) {
                showChannels(channelGroups);
            } else {
                Toast.makeText(ChannelPlayerActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            externalUrl = ConfigPrefs.getM3u(ChannelPlayerActivity.this);
            if (!TextUtils.isEmpty(externalUrl) && !externalUrl.startsWith("http://")
                    && !externalUrl.startsWith("https://")) {
                externalUrl = "http://" + externalUrl;
            }
        }
    }

    private IMediaPlayer.OnPreparedListener preparedListener = new
            IMediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(IMediaPlayer mp) {
                    prepareProgress.setVisibility(View.GONE);
                    mp.start();
                }
            };

    private IMediaPlayer.OnErrorListener errorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.log("Error: " + what + ":" + extra);
            prepareProgress.setVisibility(View.GONE);
            Toast.makeText(ChannelPlayerActivity.this, "Error: " + what + ":" + extra,
                    Toast.LENGTH_LONG).show();
            return true;
        }
    };
}
