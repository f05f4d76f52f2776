package by.renvitro.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import by.renvitro.iptv.activities.ChannelPlayerActivity;
import by.renvitro.iptv.activities.MainActivity;
import by.renvitro.iptv.activities.NewViewActivity;
import by.renvitro.iptv.activities.SettingsActivity;
import by.smartbox.player.R;

/** Start, the home list, opening and blocking entries, settings. */
public class HomeTest extends AppTest {

    private MainActivity start() {
        // setupActivity runs create, start and resume, so a saved token already begins loading
        // here.
        return Robolectric.setupActivity(MainActivity.class);
    }

    private MainActivity loadWithToken(String token) {
        final MainActivity activity = start();
        ((TextView) activity.findViewById(R.id.token)).setText(token);
        ((ViewGroup) activity.findViewById(R.id.retryView)).getChildAt(1).performClick();
        // Submits through the retry view's child at index 1. It then waits for the progress view
        // to hide, which happens on success and on a server error alike.
        Harness.waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Reads only laid-out children in grid order, each followed by ';', for example "Live
     * TV;Movies;Series;".
     */
    private static String names(GridView grid) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.append(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void startShowsTokenFieldAndLoadsImagesWithBrowserUserAgent() throws Exception {
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryView).getVisibility());
        // No token has been saved yet, so the field starts empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.token)).getText().toString());

        final AtomicReference<String> userAgent = new AtomicReference<>();
        // The handler keeps only the User-Agent header and answers 404 with no body (length -1),
        // because only the request matters here.
        HttpServer images = Harness.startLocalServer(exchange -> {
            userAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/a.png";
        // Picasso's synchronous get refuses to run on the main thread, so it runs on its own
        // thread; join waits at most ten seconds for it.
        Thread load = new Thread(() -> {
            try {
                Picasso.with(RuntimeEnvironment.getApplication()).load(url).get();
            } catch (Exception expected) {
                // 404: only the request matters here
            }
        });
        load.start();
        load.join(10000);
        images.stop(0);
        // The assertion message is the header itself, shown when the prefix does not match.
        assertTrue(userAgent.get(), userAgent.get().startsWith("Mozilla/5.0 (Windows NT 10.0; Win64; x64)"));
    }

    @Test
    public void tokenLoadsHomeListAndIsSaved() {
        MainActivity activity = loadWithToken("demo");
        GridView grid = activity.findViewById(R.id.grid);
        assertEquals("Live TV;Movies;Series;", names(grid));
        // Only a token the server accepted is stored.
        assertEquals("demo", ConfigPrefs.getToken(activity));
    }

    @Test
    public void unknownOrRevokedTokenShowsServerErrorAndKeepsRetry() {
        MainActivity activity = loadWithToken("nobody");
        // The toast text comes from the server's reply, and the refused token is not stored.
        assertEquals("Invalid token", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryView).getVisibility());
        assertNull(ConfigPrefs.getToken(activity));

        // A saved token that the server refuses at start is loaded without any click, and the
        // retry view stays up after the failure.
        ConfigPrefs.setToken(activity, "revoked");
        final MainActivity restarted = start();
        Harness.waitFor(() -> restarted.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, restarted.findViewById(R.id.retryView).getVisibility());
    }

    @Test
    public void savedTokenLoadsAtStart() {
        ConfigPrefs.setToken(RuntimeEnvironment.getApplication(), "demo");
        final MainActivity activity = start();
        final GridView grid = activity.findViewById(R.id.grid);
        // Waits on the laid-out child count, because loading starts by itself here.
        Harness.waitFor(() -> grid.getChildCount() == 3);
        assertEquals(View.GONE, activity.findViewById(R.id.retryView).getVisibility());
    }

    @Test
    public void entriesOpenTheChannelPlayerOrTheSection() {
        MainActivity activity = loadWithToken("demo");
        GridView grid = activity.findViewById(R.id.grid);
        // Position 0 starts the channel player with the live playlist link, and position 1 starts
        // the section screen with the section link. Both links lie under base + "/delta", the
        // delta.base property.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChannelPlayerActivity.class.getName(), live.getComponent().getClassName());
        assertEquals(Harness.base + "/delta/playlist/live.m3u", live.getStringExtra("EXTRA_URL"));
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent vod = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewViewActivity.class.getName(), vod.getComponent().getClassName());
        assertEquals(Harness.base + "/delta/section/movies", vod.getStringExtra("EXTRA_URL"));
    }

    @Test
    public void blockedEntryOpensAndUnblocksOnlyWithThePassword() {
        MainActivity activity = loadWithToken("demo");
        GridView grid = activity.findViewById(R.id.grid);
        // With no password stored yet, blocking asks for one and the typed value becomes the app
        // password.
        pickContextItem(grid, 1, "Block");
        answerDialog("1234");
        assertEquals("1234", ConfigPrefs.getPass(activity));

        // A click on a blocked entry asks for the password. A wrong one gives a toast and starts
        // nothing, so getNextStartedActivity is null.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        answerDialog("wrong");
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        answerDialog("1234");
        assertEquals(NewViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Unblocking also asks for the password. Afterwards the entry opens on a plain click, with
        // no dialog to answer.
        pickContextItem(grid, 1, "Unblock");
        answerDialog("1234");
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals(NewViewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsSwitchSendsPlaybackToAnOutsidePlayer() {
        MainActivity main = start();
        // Only the intent sent by the menu is checked; the settings screen is then built
        // separately.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settingsFragment);
        ((CheckBoxPreference) fragment.findPreference("external_player")).setChecked(true);
        // The home button finishes the settings screen.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());

        // While no app resolves the view intent, playVideo only shows a toast beginning "Can't
        // play video".
        PlayerUtils.playVideo(main, "http://example.invalid/v.ts", "V");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't play video"));

        Intent outside = new Intent(Intent.ACTION_VIEW);
        outside.setDataAndType(Uri.parse("http://example.invalid/v.ts"), "video/*");
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "org.example.player";
        player.activityInfo.name = "org.example.player.Play";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(outside, player);
        PlayerUtils.playVideo(main, "http://example.invalid/v.ts", "V");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.invalid/v.ts", view.getDataString());
    }
}
