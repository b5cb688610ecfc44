package com.braririx.iviewercore.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import java.io.IOException;
import java.util.Map;

/**
 * The video element's player: a MediaPlayer drawing into a SurfaceView, reporting its state
 * changes to the MoviePlayerView that owns it.
 */
public final class VideoPlayer extends SurfaceView implements MediaController.MediaPlayerControl {
	static final int STATE_ERROR = -1;
	static final int STATE_IDLE = 0;
	static final int STATE_PREPARING = 1;
	static final int STATE_PREPARED = 2;
	static final int STATE_PLAYING = 3;
	static final int STATE_PAUSED = 4;
	static final int STATE_PLAYBACK_COMPLETED = 5;

	private final MoviePlayerView owner;
	private Uri uri;
	private Map<String, String> headers;
	private int currentState = STATE_IDLE;
	private int bufferPercentage;
	private boolean audio;

	int targetState = STATE_IDLE;
	int videoWidth, videoHeight;
	int surfaceWidth, surfaceHeight;
	int seekWhenPrepared;
	SurfaceHolder surfaceHolder;
	MediaPlayer mediaPlayer;
	MediaController mediaController;

	public VideoPlayer(Context context, MoviePlayerView owner) {
		super(context);
		this.owner = owner;
		getHolder().addCallback(new SurfaceCallback(this));
		setFocusable(true);
	}

	public void setVideoURI(Uri uri, Map<String, String> headers) {
		this.uri = uri;
		this.headers = headers;
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	public void setMediaController(MediaController controller) {
		if (mediaController != null) mediaController.hide();
		mediaController = controller;
		attachMediaController();
	}

	private void attachMediaController() {
		if ((mediaPlayer != null) && (mediaController != null)) {
			mediaController.setMediaPlayer(this);
			mediaController.setAnchorView((getParent() instanceof View) ? (View) getParent() : this);
			mediaController.setEnabled(isInPlaybackState());
		}
	}

	void openVideo() {
		if ((uri == null) || (surfaceHolder == null)) return;

		release(false);
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(preparedListener);
			mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
			mediaPlayer.setOnCompletionListener(completionListener);
			mediaPlayer.setOnErrorListener(errorListener);
			mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
			bufferPercentage = 0;
			mediaPlayer.setDataSource(getContext(), uri, headers);
			mediaPlayer.setDisplay(surfaceHolder);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setScreenOnWhilePlaying(true);
			mediaPlayer.prepareAsync();
			currentState = STATE_PREPARING;
			attachMediaController();
		} catch (IOException | IllegalArgumentException | IllegalStateException e) {
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			owner.onPlaybackStateChanged(this);
		}
	}

	void release(boolean clearTargetState) {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			currentState = STATE_IDLE;
			if (clearTargetState) targetState = STATE_IDLE;
		}
	}

	public void release() {
		release(true);
	}

	private boolean isInPlaybackState() {
		return (mediaPlayer != null) && (currentState != STATE_ERROR) && (currentState != STATE_IDLE) && (currentState != STATE_PREPARING);
	}

	@Override
	public void start() {
		targetState = STATE_PLAYING;
		if (mediaPlayer == null) {
			// stopped or not opened yet: open it again, it starts once prepared
			openVideo();
		} else if (isInPlaybackState()) {
			mediaPlayer.start();
			currentState = STATE_PLAYING;
			owner.onPlaybackStateChanged(this);
		}
	}

	@Override
	public void pause() {
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			currentState = STATE_PAUSED;
			owner.onPlaybackStateChanged(this);
		}
		targetState = STATE_PAUSED;
	}

	public void resume() {
		start();
	}

	public void stop() {
		if (mediaPlayer != null) {
			if (isInPlaybackState()) mediaPlayer.stop();
			release(true);
			if (mediaController != null) mediaController.hide();
			owner.onPlaybackStateChanged(this);
		}
	}

	@Override
	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = msec;
		}
	}

	public boolean isReady() {
		return uri != null;
	}

	@Override
	public boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	public boolean isPaused() {
		return currentState == STATE_PAUSED;
	}

	public boolean isStopped() {
		return currentState == STATE_IDLE;
	}

	public boolean isFinished() {
		return currentState == STATE_PLAYBACK_COMPLETED;
	}

	public boolean isStreaming() {
		return (uri != null) && !"file".equals(uri.getScheme());
	}

	public boolean hasAudio() {
		return audio;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public int getDuration() {
		return isInPlaybackState() ? mediaPlayer.getDuration() : 0;
	}

	@Override
	public int getCurrentPosition() {
		return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getBufferPercentage() {
		return (mediaPlayer != null) ? bufferPercentage : 0;
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public int getAudioSessionId() {
		return (mediaPlayer != null) ? mediaPlayer.getAudioSessionId() : 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if ((event.getActionMasked() == MotionEvent.ACTION_DOWN) && isInPlaybackState() && (mediaController != null)) {
			if (mediaController.isShowing()) mediaController.hide();
			else mediaController.show();
		}
		return false;
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			currentState = STATE_PREPARED;
			videoWidth = mp.getVideoWidth();
			videoHeight = mp.getVideoHeight();
			audio = false;
			try {
				for (MediaPlayer.TrackInfo track : mp.getTrackInfo()) {
					if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) audio = true;
				}
			} catch (RuntimeException e) {
				// no track information
			}
			if (mediaController != null) mediaController.setEnabled(true);
			if (seekWhenPrepared != 0) seekTo(seekWhenPrepared);
			owner.onLoadStateChanged(VideoPlayer.this);
			if (targetState == STATE_PLAYING) start();
		}
	};

	private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			if ((width != 0) && (height != 0)) getHolder().setFixedSize(width, height);
			owner.onMovieInfoReceived(VideoPlayer.this);
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			currentState = STATE_PLAYBACK_COMPLETED;
			targetState = STATE_PLAYBACK_COMPLETED;
			if (mediaController != null) mediaController.hide();
			owner.onPlaybackStateChanged(VideoPlayer.this);
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			if (mediaController != null) mediaController.hide();
			owner.onPlaybackStateChanged(VideoPlayer.this);
			return true;
		}
	};

	private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercentage = percent;
			owner.onLoadStateChanged(VideoPlayer.this);
		}
	};
}
