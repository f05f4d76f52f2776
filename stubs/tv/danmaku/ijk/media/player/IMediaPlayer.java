// Stand-in for ijkplayer's IMediaPlayer, which no registry serves: only the members that the app
// calls. A player is a device, so IjkMediaPlayer beside it plays nothing.
package tv.danmaku.ijk.media.player;

/**
 * Declares only start and two listeners, unlike ijkplayer.
 */
public interface IMediaPlayer {

    int MEDIA_ERROR_UNKNOWN = 1;
    int MEDIA_ERROR_IO = -1004;

    void start();

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
