package by.renvitro.iptv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import tv.danmaku.ijk.media.example.activities.VideoActivity;

import by.renvitro.iptv.activities.NewInfoActivity;
import by.renvitro.iptv.activities.NewViewActivity;
import by.smartbox.player.R;

/** Sections, their search, details, playback and reports. */
public class VodTest extends AppTest {

    @Before
    public void saveToken() {
        ConfigPrefs.setToken(RuntimeEnvironment.getApplication(), "demo");
    }

    private static NewViewActivity openSection(long id, String section) {
        return Robolectric.buildActivity(NewViewActivity.class, NewViewActivity.createIntent(
                RuntimeEnvironment.getApplication(), id, section, Harness.base + "/delta/section/" + section))
                .setup().get();
    }

    /** The titles of a list of items, or of rows each with the titles of its items. */
    private static String shown(RecyclerView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            RecyclerView items = child.findViewById(R.id.list);
            if (items == null) {
                shown.append(((TextView) child.findViewById(R.id.text)).getText()).append(';');
            } else {
                shown.append(((TextView) child.findViewById(R.id.name)).getText()).append('[')
                        .append(shown(items)).append(']');
            }
        }
        return shown.toString();
    }

    private static NewInfoActivity openDetails(long id) {
        final NewInfoActivity activity = Robolectric.buildActivity(NewInfoActivity.class,
                NewInfoActivity.createIntent(RuntimeEnvironment.getApplication(), id, "Item")).setup().get();
        Harness.waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(NewInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void severalCategoriesShowAsRowsAndOneAsAGrid() {
        NewViewActivity movies = openSection(2, "movies");
        final RecyclerView rows = movies.findViewById(R.id.list);
        Harness.waitFor(() -> shown(rows).equals("Drama[River;Mountain;]Comedy[River Party;]"));

        NewViewActivity series = openSection(3, "series");
        final RecyclerView grid = series.findViewById(R.id.grid);
        Harness.waitFor(() -> shown(grid).equals("Harbour;"));
        assertEquals(View.GONE, series.findViewById(R.id.list).getVisibility());

        grid.getChildAt(0).performClick();
        Intent details = shadowOf(series).getNextStartedActivity();
        assertEquals(NewInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(201, details.getLongExtra("EXTRA_MOVIE_ID", 0));
    }

    @Test
    public void searchShowsMatchingCategoriesAndClosingReloadsAll() {
        NewViewActivity movies = openSection(2, "movies");
        final RecyclerView rows = movies.findViewById(R.id.list);
        final RecyclerView grid = movies.findViewById(R.id.grid);
        Harness.waitFor(() -> rows.getChildCount() == 2);
        MenuItem search = ((Toolbar) movies.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("party", false);
        Harness.waitFor(() -> grid.getVisibility() == View.VISIBLE && shown(grid).equals("River Party;"));
        ((SearchView) search.getActionView()).setQuery("river", false);
        Harness.waitFor(() -> rows.getVisibility() == View.VISIBLE
                && shown(rows).equals("Drama[River;]Comedy[River Party;]"));
        search.collapseActionView();
        Harness.waitFor(() -> shown(rows).equals("Drama[River;Mountain;]Comedy[River Party;]"));
    }

    @Test
    public void detailsShowTheItemAndHideRatingAndDurationNotAboveZero() {
        NewInfoActivity river = openDetails(101);
        assertEquals(View.VISIBLE, river.findViewById(R.id.contentLL).getVisibility());
        assertEquals("River", text(river, R.id.name));
        assertEquals("1999", text(river, R.id.year));
        assertEquals("Drama,Adventure", text(river, R.id.genre));
        assertEquals("A long way down the river.", text(river, R.id.description));
        assertEquals("7.5", text(river, R.id.rate));
        assertEquals("95min", text(river, R.id.duration));

        NewInfoActivity mountain = openDetails(102);
        assertEquals(View.GONE, mountain.findViewById(R.id.rate).getVisibility());
        assertEquals(View.GONE, mountain.findViewById(R.id.duration).getVisibility());

        NewInfoActivity unknown = openDetails(999);
        assertEquals(View.GONE, unknown.findViewById(R.id.contentLL).getVisibility());
        assertEquals("Content not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playRecordsAViewAndPlaysInVideoActivity() {
        NewInfoActivity river = openDetails(101);
        river.findViewById(R.id.btnPlay).performClick();
        Harness.waitFor(() -> Harness.server.actionCount(101, "view") == 1);
        Intent play = shadowOf(river).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());

        ConfigPrefs.setToken(river, "nobody");
        river.findViewById(R.id.btnPlay).performClick();
        Harness.waitFor(() -> "Invalid token".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(VideoActivity.class.getName(),
                shadowOf(river).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, Harness.server.actionCount(101, "view"));
    }

    @Test
    public void reportSendsALinkActionOrShowsTheError() {
        NewInfoActivity river = openDetails(103);
        shadowOf(river).clickMenuItem(R.id.action_report);
        Harness.waitFor(() -> "Inform\u00f3".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, Harness.server.actionCount(103, "link"));

        ConfigPrefs.setToken(river, "nobody");
        shadowOf(river).clickMenuItem(R.id.action_report);
        Harness.waitFor(() -> "Invalid token".equals(ShadowToast.getTextOfLatestToast()));
    }
}
