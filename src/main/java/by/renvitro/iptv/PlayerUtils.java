/*
 * Shared playback helpers covering UI and threading. A password prompt passes any non-empty input
 * to a callback. A launcher sends a stream link either to an external player or to VideoActivity,
 * depending on a preference. A shared thread pool runs background work.
 */
package by.renvitro.iptv;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.Toast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tv.danmaku.ijk.media.example.activities.VideoActivity;

public class PlayerUtils {
    public interface PasswordCallback {
        void onPasswordEntered(String pass);
    }

    /**
     * Blank or whitespace-only input never reaches the callback: a toast is shown and the dialog
     * closes, as an AlertDialog button normally does. Cancel just dismisses the dialog.
     */
    public static void showPasswordDialog(Context context, final PasswordCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final EditText edit = new EditText(context);
        edit.setSingleLine();
        edit.setTransformationMethod(new PasswordTransformationMethod());
        builder.setTitle("Password");
        builder.setView(edit);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String pass = edit.getText().toString().trim();
                if (pass.length() > 0) {
                    callback.onPasswordEntered(pass);
                } else {
                    Toast.makeText(edit.getContext(), "Password cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    public static void playVideo(Context context, String link, String title) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads external_player from the default shared preferences. When it is absent it counts
        // as false, so the built-in VideoActivity is used.
        boolean externalPlayer = prefs.getBoolean("external_player", false);
        if(externalPlayer) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(link), "video/*");
            intent.putExtra("title", title);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Toast.makeText(
                        context,
                        "Can't play video. Pleas install video player (for example:MX Player)",
                        Toast.LENGTH_SHORT
                ).show();
            }
        } else {
            VideoActivity.intentTo(context, link, title);
        }
    }


    /**
     * Pool sizes follow the processor count; with 4 processors, the core size is 5 and the maximum
     * is 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 in creation order, for example "AsyncTask #1", then
            // "AsyncTask #2".
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };


    private static final BlockingQueue<Runnable> POOL_WORK_QUEUE =
            new LinkedBlockingQueue<Runnable>();

    /**
     * The work queue is unbounded, so offering a task never fails. The pool therefore never starts
     * threads beyond the core size, and extra tasks wait in the queue. The maximum size and the
     * 1-second keep-alive apply only to threads above the core count.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE, 1, TimeUnit.SECONDS,
            POOL_WORK_QUEUE, THREAD_FACTORY);
}
