package by.renvitro.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import by.renvitro.iptv.activities.MainActivity;
import by.smartbox.player.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithTokenFieldAndRetryWhenNoTokenIsSaved() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof IptvApplication);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.retryView).getVisibility());
        assertEquals("", ((TextView) activity.findViewById(R.id.token)).getText().toString());
    }
}
