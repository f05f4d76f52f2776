// Stand-in for ijkplayer's IjkMediaPlayer, which no registry serves. A player is a device, so this
// one decodes and draws nothing: prepareAsync opens the data source on a thread and then reports
// onPrepared, or onError when the source can't be opened; start, stop, isPlaying and release keep
// its state.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Imitates the player without native code: prepareAsync only opens the URL, then reports prepared
 * or error on the main looper.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_PLAYER = 4;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener preparedListener;
    private OnErrorListener errorListener;
    private String dataSource;
    private boolean playing;
    private boolean released;

    /**
     * Loads nothing, unlike ijkplayer, which loads its native libraries.
     */
    public static void loadLibrariesOnce(Object libLoader) {
    }

    /**
     * Options are ignored here.
     */
    public void setOption(int category, String name, long value) {
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Ignores the surface, so nothing is drawn, unlike ijkplayer.
     */
    public void setSurface(Surface surface) {
    }

    public void setDataSource(String path) throws IOException {
        if (path == null) {
            throw new IOException("No data source");
        }
        dataSource = path;
    }

    public void prepareAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean opened;
                try {
                    InputStream in = new URL(dataSource).openStream();
                    in.read();
                    in.close();
                    opened = true;
                } catch (IOException e) {
                    opened = false;
                }
                final boolean prepared = opened;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (released) {
                            return;
                        }
                        if (prepared) {
                            if (preparedListener != null) {
                                preparedListener.onPrepared(IjkMediaPlayer.this);
                            }
                        } else if (errorListener != null) {
                            errorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    public void start() {
        playing = !released;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void release() {
        playing = false;
        released = true;
    }
}
