package by.renvitro.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.ijk.media.example.activities.VideoActivity;

import by.renvitro.iptv.activities.ChannelsActivity;
import by.renvitro.iptv.activities.MovieInfoActivity;
import by.renvitro.iptv.activities.MoviesListActivity;
import by.smartbox.player.R;

/** Playlist tabs, movie categories and movies. */
public class ListsTest extends AppTest {

    private static Intent withUrl(Class<?> activity, String url) {
        // The link goes under the EXTRA_URL key that each of these screens reads.
        return new Intent(RuntimeEnvironment.getApplication(), activity).putExtra("EXTRA_URL", url);
    }

    private static String rows(ListView list) {
        StringBuilder rows = new StringBuilder();
        // Goes over every adapter item through getCount, not only the laid-out rows.
        for (int i = 0; i < list.getCount(); i++) {
            rows.append(list.getItemAtPosition(i)).append(';');
        }
        return rows.toString();
    }

    private static GridView visibleGrid(ChannelsActivity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            // The pager marks its current page with the user-visible hint. Pages without a view
            // yet are skipped, and null is returned when none fits.
            if (fragment.getUserVisibleHint() && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.grid);
            }
        }
        return null;
    }

    @Test
    public void playlistTabsWithFavoritesAndASearchOfTheVisibleTab() throws Exception {
        ActivityController<ChannelsActivity> controller = Robolectric.buildActivity(ChannelsActivity.class,
                withUrl(ChannelsActivity.class, Harness.base + "/delta/m3u/live.m3u")).setup();
        final ChannelsActivity activity = controller.get();
        final TabLayout tabs = activity.findViewById(R.id.tabs);
        // There are four tabs: Favorites first, then the playlist's groups, with News at index 2.
        Harness.waitFor(() -> tabs.getTabCount() == 4);
        assertEquals("Favorites", tabs.getTabAt(0).getText());
        assertEquals("News", tabs.getTabAt(2).getText());
        ViewPager pager = activity.findViewById(R.id.pager);
        // The pager opens on tab 1, so Favorites is not the first page shown.
        assertEquals(1, pager.getCurrentItem());

        Harness.waitFor(() -> visibleGrid(activity) != null && visibleGrid(activity).getCount() == 4);
        final GridView grid = visibleGrid(activity);
        SearchView search = activity.findViewById(R.id.searchView);
        search.setQuery("sport", false);
        // The query "sport" narrows the visible tab's four channels to one.
        Harness.waitFor(() -> grid.getCount() == 1);

        search.setQuery("", false);
        // The query is cleared and the activity is cycled through stop and restart, then the
        // search view's sibling at index 1 is clicked. The wait requires a new grid instance
        // holding four channels, and the tab count must still be 4, so the reload does not add
        // tabs twice.
        controller.pause().stop().restart().start().resume();
        ((ViewGroup) search.getParent()).getChildAt(1).performClick();
        Harness.waitFor(() -> visibleGrid(activity) != null && visibleGrid(activity) != grid
                && visibleGrid(activity).getCount() == 4);
        assertEquals(4, tabs.getTabCount());

        // Without EXTRA_URL the activity finishes during create.
        assertTrue(Robolectric.buildActivity(ChannelsActivity.class).create().get().isFinishing());

        final ChannelsActivity failed = Robolectric.buildActivity(ChannelsActivity.class,
                withUrl(ChannelsActivity.class, Harness.base + "/delta/m3u/missing.m3u")).setup().get();
        // A missing playlist ends the load with the progress view hidden. A search submitted
        // afterwards shows the toast "Problema de conexión".
        Harness.waitFor(() -> failed.findViewById(R.id.progress).getVisibility() == View.GONE);
        ((SearchView) failed.findViewById(R.id.searchView)).setQuery("news", true);
        assertEquals("Problema de conexión", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movieCategoriesOpenTheirMoviesOrShowTheServerError() {
        final MoviesListActivity list = Robolectric.buildActivity(MoviesListActivity.class,
                withUrl(MoviesListActivity.class, Harness.base + "/delta/movies/movies")).setup().get();
        Harness.waitFor(() -> list.getListAdapter() != null);
        // Each row shows a category name and its movie count.
        assertEquals("Drama (2);Comedy (1);", rows(list.getListView()));
        shadowOf(list.getListView()).performItemClick(1);
        Intent movies = shadowOf(list).getNextStartedActivity();
        assertEquals(MovieInfoActivity.class.getName(), movies.getComponent().getClassName());
        // Clicking row 1 passes on the category link with "/1" appended, which is the row's
        // position.
        assertEquals(Harness.base + "/delta/movies/movies/1", movies.getStringExtra("EXTRA_URL"));

        Robolectric.buildActivity(MoviesListActivity.class,
                withUrl(MoviesListActivity.class, Harness.base + "/delta/movies/cartoons")).setup();
        // An unknown section ends in a toast with the server's text; the test has to wait for it
        // because the load runs in the background.
        Harness.waitFor(() -> "Unknown section cartoons".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void selectedMovieShowsDescriptionAndCachedPosterAndPlaysOnSecondClick() throws Exception {
        final MovieInfoActivity activity = Robolectric.buildActivity(MovieInfoActivity.class,
                withUrl(MovieInfoActivity.class, Harness.base + "/delta/movies/movies/0")).setup().get();
        final ListView list = activity.findViewById(R.id.list);
        Harness.waitFor(() -> list.getAdapter() != null);
        // These are the rows of category 0's movies.
        assertEquals("River;Mountain;", rows(list));

        // The first click on a row only selects it: the description shows and the poster loads,
        // but nothing is started.
        shadowOf(list).performItemClick(1);
        assertEquals("Snow and silence.", ((TextView) activity.findViewById(R.id.description)).getText());
        final ImageView poster = activity.findViewById(R.id.image);
        Harness.waitFor(() -> poster.getDrawable() != null);
        String posterUrl = Harness.base + "/files/poster.png";
        // The poster is kept as a file in the cache directory, named by its URL-encoded link.
        assertTrue(new File(activity.getCacheDir(), URLEncoder.encode(posterUrl, "UTF-8")).isFile());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // A second click on the already selected row starts the video player.
        shadowOf(list).performItemClick(1);
        assertEquals(VideoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
