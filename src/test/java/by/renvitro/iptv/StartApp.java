package by.renvitro.iptv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import by.smartbox.player.R;

/**
 * The start command (see README): starts the content server stand-in, then the app as Android
 * does, types -Dtoken into the token field and presses Retry, and writes the screen to
 * target/screen.png. The plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        String base = Harness.startServer();
        System.out.println("Content server stand-in at " + base);

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        final Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        String token = System.getProperty("token");
        if (token != null) {
            ((TextView) activity.findViewById(R.id.token)).setText(token);
            ((ViewGroup) activity.findViewById(R.id.retryView)).getChildAt(1).performClick();
            Harness.waitFor(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
            final long imagesLoaded = System.currentTimeMillis() + 2000;
            Harness.waitFor(() -> System.currentTimeMillis() > imagesLoaded);
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}
