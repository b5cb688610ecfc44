/*
 * Links a VideoPlayer to its surface's lifecycle by writing straight into the player's fields.
 * Creating the surface stores the holder and opens the video, and destroying it clears the holder,
 * hides the media controller and releases the player. A size change starts playback, after any
 * pending seek, only when a media player exists, playing was requested and the surface matches the
 * video size.
 */
package com.braririx.iviewercore.view;

import android.view.SurfaceHolder;

class SurfaceCallback implements SurfaceHolder.Callback {
    final VideoPlayer player;

    SurfaceCallback(VideoPlayer videoPlayer) {
        this.player = videoPlayer;
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        player.surfaceWidth = width;
        player.surfaceHeight = height;
        boolean sizeMatches = true;
        boolean playRequested = player.targetState == VideoPlayer.STATE_PLAYING;
        if (!(player.videoWidth == width && player.videoHeight == height)) {
            sizeMatches = false;
        }
        if (player.mediaPlayer != null && playRequested && sizeMatches) {
            if (player.seekWhenPrepared != 0) {
                player.seekTo(player.seekWhenPrepared);
            }
            player.start();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        player.surfaceHolder = holder;
        player.openVideo();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        player.surfaceHolder = null;
        if (player.mediaController != null) {
            player.mediaController.hide();
        }
        player.release(true);
    }
}
