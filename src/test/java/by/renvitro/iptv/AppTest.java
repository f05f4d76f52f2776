package by.renvitro.iptv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: the content server stand-in runs, and the state that lives as long as
 * a process (Picasso's singleton, ChannelStore's lists) starts anew with each test's app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startServer() throws Exception {
        Harness.startServer();
    }

    @After
    public void endProcess() {
        // Nulling these fields makes the next Picasso.with call and the next ChannelStore read
        // rebuild them. Favorites and blocked channels then come back from storage instead of from
        // memory, and RulesTest calls this mid-test to act as a restart.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        ReflectionHelpers.setStaticField(ChannelStore.class, "blockedChannels", null);
        ReflectionHelpers.setStaticField(ChannelStore.class, "favoriteChannels", null);
    }

    /** Opens the context menu of an adapter view's child and picks the item with that title. */
    protected static void pickContextItem(AdapterView<?> list, int position, String title) {
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible position; for example, position 5 with 3 first visible gives child 2.
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entries are matched by the String.valueOf of each list item; if none matches, the test
        // fails naming the missing title.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (title.equals(String.valueOf(menu.getListView().getItemAtPosition(i)))) {
                menu.getListView().performItemClick(null, i, i);
                // Idling runs the work the click posted to the main looper, so the caller sees its
                // effects right away.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("No context item " + title);
    }

    /** Types into the latest dialog's text field and presses OK. */
    protected static void answerDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text goes into the first EditText found depth-first in the dialog's view tree.
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        ((android.support.v7.app.AlertDialog) dialog)
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search: returns the view itself when it is an EditText, otherwise the first
     * match among its children in order, or null when the subtree holds none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
