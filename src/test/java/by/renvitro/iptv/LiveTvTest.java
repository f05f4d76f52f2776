/*
 * Exercises ChannelPlayerActivity on the live playlist: group menu items, playback and its errors,
 * the guide line, favorites and blocking, search, an external playlist, and full-screen channel
 * switching. Each test opens the activity through Harness.startShown, so the options menu exists
 * before the playlist arrives, then waits for the channel grid. The private fields optionsMenu,
 * mediaPlayer and epgLoaded are read by reflection. Menu choices call onOptionsItemSelected
 * directly, and chooseMenu then waits for a grid again.
 */
package by.renvitro.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import by.renvitro.iptv.activities.ChannelPlayerActivity;
import by.smartbox.player.R;

/** The channel player with its playlist, guide, groups, search and full screen. */
@Config(shadows = ShadowXml.class)
public class LiveTvTest extends AppTest {

    /**
     * Built fresh for each test in openLiveTv.
     */
    private ChannelPlayerActivity activity;

    @Before
    public void openLiveTv() {
        activity = Harness.startShown(ChannelPlayerActivity.class, ChannelPlayerActivity.createIntent(
                RuntimeEnvironment.getApplication(), "Live TV", Harness.base + "/delta/playlist/live.m3u"));
        // Waits for laid-out channels, not only a filled adapter.
        Harness.waitFor(() -> grid() != null && grid().getChildCount() > 0);
    }

    private GridView grid() {
        Fragment fragment = activity.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        // Returns null while the container has no fragment, or the fragment has no view yet, so
        // waits can keep polling it.
        return fragment == null || fragment.getView() == null ? null : (GridView) fragment.getView().findViewById(R.id.grid);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        // Reads only laid-out children; each text carries its number, for example "1. News 24;".
        for (int i = 0; i < grid().getChildCount(); i++) {
            names.append(((TextView) grid().getChildAt(i).findViewById(R.id.text)).getText()).append(';');
        }
        return names.toString();
    }

    private Menu menu() {
        return ReflectionHelpers.getField(activity, "optionsMenu");
    }

    private void chooseMenu(String title) {
        for (int i = 0; i < menu().size(); i++) {
            MenuItem item = menu().getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                // Calling the handler directly skips the menu UI; the wait covers the fragment
                // being replaced.
                activity.onOptionsItemSelected(item);
                Harness.waitFor(() -> grid() != null);
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    private String menuTitles() {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu().size(); i++) {
            titles.append(menu().getItem(i).getTitle()).append(';');
        }
        return titles.toString();
    }

    private void click(int position) {
        // The position is passed as both the position and the id.
        grid().performItemClick(grid().getChildAt(position), position, position);
    }

    private IjkMediaPlayer player() {
        // Stays null until a channel has been played.
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    @Test
    public void playlistGroupsBecomeMenuItemsAndAllChannelsShowNumbered() {
        // The playlist's groups News and Sport appear as items between All channels and Set
        // External, around the fixed items.
        assertEquals("Search;Refresh;Favorites;All channels;News;Sport;Set External;", menuTitles());
        // Channel numbers start at 1 and follow playlist order.
        assertEquals("1. News 24;2. World News;3. Sport One;4. Offline;", names());
    }

    @Test
    public void clickPlaysTheChannelAndABrokenStreamShowsTheError() {
        click(0);
        // The playing state is read from the player itself, and the prepare progress hides once it
        // plays.
        Harness.waitFor(() -> player().isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.progressPrepare).getVisibility());
        // Channel 3, "Offline", fails: the progress hides, the toast shows "Error: 1:-1004", and
        // the player is not playing.
        click(3);
        Harness.waitFor(() -> activity.findViewById(R.id.progressPrepare).getVisibility() == View.GONE);
        assertEquals("Error: 1:-1004", ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());
    }

    @Test
    public void selectingAChannelShowsItsProgrammeOnAirNow() {
        // The test waits for the guide to load before clicking, so the guide line can show as soon
        // as a channel is selected.
        Harness.waitFor(() -> ReflectionHelpers.<Boolean>getField(activity, "epgLoaded"));
        click(0);
        final TextView epg = activity.findViewById(R.id.textEpg);
        Harness.waitFor(() -> epg.getVisibility() == View.VISIBLE);
        // The guide text starts with the channel name, " - ", and then the title of the programme
        // on air.
        assertTrue(epg.getText().toString(), epg.getText().toString().startsWith("News 24 - Morning Report "));
    }

    @Test
    public void groupsFavoritesAndBlockingFromTheMenus() {
        chooseMenu("Sport");
        // The title joins the screen name and the group name with '/'; numbering restarts at 1
        // inside the group.
        assertEquals("Live TV/Sport", activity.getTitle().toString());
        Harness.waitFor(() -> names().equals("1. Sport One;2. Offline;"));

        pickContextItem(grid(), 0, "Add to favorites");
        chooseMenu("Favorites");
        Harness.waitFor(() -> names().equals("1. Sport One;"));
        // Removing the only favorite while Favorites is shown empties the grid.
        pickContextItem(grid(), 0, "Remove from favorites");
        Harness.waitFor(() -> grid().getChildCount() == 0);

        chooseMenu("All channels");
        // The first block stores 1234 as the password. Clicking the blocked channel then asks for
        // it and refuses 0000, so nothing plays and mediaPlayer stays null.
        pickContextItem(grid(), 1, "Block");
        answerDialog("1234");
        click(1);
        answerDialog("0000");
        assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
        assertEquals(null, player());
        pickContextItem(grid(), 1, "Unblock");
        answerDialog("1234");
        // Unblocking with the right password leaves the blocked store empty.
        assertTrue(ChannelStore.getBlocked(activity).isEmpty());
    }

    @Test
    public void searchFiltersTheGridAndCollapsingClearsIt() {
        MenuItem search = menu().findItem(R.id.action_search);
        assertTrue(search.isVisible());
        // The search item must be expanded before its action view's query filters the names.
        search.expandActionView();
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery("sport", false);
        Harness.waitFor(() -> names().equals("1. Sport One;"));
        // Collapsing the search brings back all four channels.
        search.collapseActionView();
        Harness.waitFor(() -> grid().getChildCount() == 4);

        // Offline (index 3) is played, then the list is narrowed to the News channels. Offline is
        // not in that list, and the D-pad step lands on News 24 instead of a neighbour from the
        // full list.
        click(3);
        search.expandActionView();
        ((android.support.v7.widget.SearchView) search.getActionView()).setQuery("news", false);
        Harness.waitFor(() -> names().equals("1. News 24;2. World News;"));
        activity.findViewById(R.id.surfaceview).performClick();
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("News 24", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setExternalAddsItsGroupOrAnErrorGroup() {
        chooseMenu("Set External");
        // The typed link becomes the external playlist, and its group "External" appears just
        // before Set External.
        answerDialog(Harness.base + "/files/external.m3u");
        Harness.waitFor(() -> menuTitles().endsWith("External;Set External;"));
        chooseMenu("External");
        Harness.waitFor(() -> names().equals("1. Local One;2. Local Two;"));

        // When the stored link fails on refresh, a group named "Error..." takes its place.
        ConfigPrefs.setM3u(activity, Harness.base + "/files/missing.m3u");
        activity.onOptionsItemSelected(menu().findItem(R.id.action_refresh));
        Harness.waitFor(() -> menuTitles().endsWith("Error...;Set External;"));
    }

    @Test
    public void fullScreenOnDoubleClickWithDpadChannelSwitchingThatSkipsBlocked() {
        // World News is blocked using only its link, which matches the playlist's entry.
        ChannelStore.addBlocked(activity, new by.renvitro.iptv.model.Channel("World News",
                Harness.base + "/files/sample.ts?channel=2", null));
        // Two clicks on the same channel enter full screen: the action bar hides and the list
        // container is gone.
        click(0);
        click(0);
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.fragmentContainer).getVisibility());

        // UP moves to the next index and DOWN to the previous one, skipping blocked channels. From
        // News 24 (0), UP skips World News (1) and lands on Sport One (2); DOWN then skips back to
        // News 24.
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("Sport One", ShadowToast.getTextOfLatestToast());
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals("News 24", ShadowToast.getTextOfLatestToast());
        assertNotNull(player());

        // Back leaves full screen; after that, taps on the video surface toggle the action bar.
        activity.onBackPressed();
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fragmentContainer).getVisibility());
        activity.findViewById(R.id.surfaceview).performClick();
        assertFalse(activity.getSupportActionBar().isShowing());
        activity.findViewById(R.id.surfaceview).performClick();
        assertTrue(activity.getSupportActionBar().isShowing());
    }
}
