/*
 * Plays a VideoElement's source in a child VideoPlayer, or in an MjpegView when the element's
 * format is mjpeg, and keeps playback in step with the element. setModel and "value" changes lead
 * to refreshSource, which calls loadMedia when the URL changes; loadMedia creates or reuses the
 * player and sets its source. The fields playbackVisible and pausedByVisibility are shared by the
 * visibility paths: going off screen may pause the player, and coming back resumes only what that
 * pause stopped. Play and stop trigger properties drive the player. Player callbacks are forwarded
 * to the page's script engine along with a map of movie properties.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementStyle;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.VideoElement;
import com.braririx.iviewercore.element.VideoTrigger;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.WeakPropertyNotifier;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MoviePlayerView extends ModelViewGroup {

	/**
	 * A single static task serves every instance; each subscription passes the view as the event
	 * target, and ReanimateTask reads the view back from there.
	 */
	private static final EventRunnable reanimateTask = new ReanimateTask();

	private VideoPlayer videoView;
	private MjpegView mjpegView;
	private String sourceUrl;
	/**
	 * pausedByVisibility is set only when a pause was caused by visibility, so applyPlayback never
	 * restarts a pause the user asked for; playbackVisible holds the last computed visibility and
	 * is used to skip repeat work.
	 */
	private boolean pausedByVisibility, playbackVisible;
	/**
	 * Created lazily, then reused and overwritten in place for every dispatched event.
	 */
	private ParamMap movieProperties;
	private Map<String, String> requestHeaders;
	private Uri dataUri;

	public MoviePlayerView(Context context, Element model) {
		super(context, model);
	}

	/**
	 * Handles "onScreen" changes and ignores the View's own visibility. When hiding, playback is
	 * paused before the player is hidden. When showing, the player is re-added if it lost its
	 * parent and made visible before playback resumes.
	 */
	private void updateOnScreenState() {
		VideoElement videoElement = (VideoElement) model;
		if (videoElement == null) {
			return;
		}

		final boolean visible = computeVisible(videoElement, false);
		if (playbackVisible == visible) {
			return;
		}

		playbackVisible = visible;
		if (!visible) {
			applyPlayback(videoElement);
			if (videoView != null) {
				videoView.setVisibility(View.INVISIBLE);
			} else if (mjpegView != null) {
				mjpegView.setVisibility(View.INVISIBLE);
			}
		} else {
			if (videoView != null) {
				if (videoView.getParent() == null) {
					addView(videoView);
				}
				videoView.setVisibility(View.VISIBLE);
			} else if (mjpegView != null) {
				if (mjpegView.getParent() == null) {
					addView(mjpegView);
				}
				mjpegView.setVisibility(View.VISIBLE);
			}
			applyPlayback(videoElement);
		}
	}

	/**
	 * The player is stopped, detached and then released before the field is cleared; because of
	 * the else-if, a call tears down only one player.
	 */
	private void removePlayerView() {
		if (videoView != null) {
			videoView.stop();
			removeView(videoView);
			videoView.release();
			videoView = null;
		} else if (mjpegView != null) {
			mjpegView.stop();
			removeView(mjpegView);
			mjpegView.releaseHandler();
			mjpegView = null;
		}
	}

	/**
	 * Runs on attach and detach, and includes the View visibility check, so a hidden view counts
	 * as not visible even while it is attached.
	 */
	private void updateAttachState() {
		VideoElement videoElement = (VideoElement) model;
		if (videoElement != null) {
			final boolean visible = computeVisible(videoElement, true);
			if (visible != playbackVisible) {
				playbackVisible = visible;
				applyPlayback(videoElement);
			}
		}
	}

	/**
	 * A video player reports readiness itself, while an MJPEG player counts as ready once it has a
	 * source; with no player this returns false.
	 */
	private boolean isReady() {
		if (videoView != null) {
			return videoView.isReady();
		} else if (mjpegView != null) {
			return mjpegView.hasSource();
		}
		return false;
	}

	private void initMovieProperties() {
		if (movieProperties == null) {
			// The capacity of 18 equals the number of keys put below.
			movieProperties = new ParamMap(18);
		}
		movieProperties.put("url", sourceUrl);
		movieProperties.put("dataURL", dataUri == null ? null : dataUri.toString());
		movieProperties.put("duration", 0);
		movieProperties.put("width", 0);
		movieProperties.put("height", 0);
		movieProperties.put("hasAudio", false);
		movieProperties.put("hasVideo", false);
		movieProperties.put("stalled", false);
		movieProperties.put("playable", false);
		movieProperties.put("buffered", false);
		movieProperties.put("streaming", false);
		// Defaults describe an idle movie: stopped and paused are true and every other flag is
		// false.
		movieProperties.put("stopped", true);
		movieProperties.put("playing", false);
		movieProperties.put("paused", true);
		movieProperties.put("seekingForward", false);
		movieProperties.put("seekingBackward", false);
		movieProperties.put("finished", false);
		movieProperties.put("error", false);
	}

	private boolean isPaused() {
		if (videoView != null) {
			return videoView.isPaused();
		} else if (mjpegView != null) {
			return mjpegView.isPaused();
		}
		return false;
	}

	private boolean isMediaPlaying() {
		if (videoView != null) {
			return videoView.isPlaying();
		} else if (mjpegView != null) {
			return mjpegView.isPlaying();
		}
		return false;
	}

	/**
	 * Recomputes the source URL and reloads only when it changes. While the page isn't running, it
	 * subscribes for "reanimateGUI" and returns, and ReanimateTask calls this method again later.
	 */
	final void refreshSource() {
		VideoElement videoElement = (VideoElement) model;
		String url = null;
		GuiViewer guiViewer = null;
		if (videoElement != null) {
			guiViewer = videoElement.getPage();
			if (guiViewer != null && !guiViewer.isRunning()) {
				EventBus.subscribe("reanimateGUI", null, this, reanimateTask);
				return;
			}
		}
		if (videoElement != null) {
			String value = videoElement.getValue();
			// getValue is dereferenced here, so it must not return null; an empty value leaves url
			// as null.
			if (!value.isEmpty()) {
				url = value;
			}
		}
		boolean changed = url == null ? sourceUrl != null : !(url.equalsIgnoreCase(sourceUrl));
		if (changed) {
			sourceUrl = url;
			loadMedia();
		}
	}

	private void buildRequestHeaders() {
		Map<String, String> properties = model.getPropertyMap();
		String username = properties.get("auth_username");
		String password = properties.get("auth_password");
		// Reset on every call so that removing the username also drops the header.
		requestHeaders = null;
		if (username != null && !username.isEmpty()) {
			//Support for basic authentication
			requestHeaders = new HashMap<String, String>(6);
			// A missing password becomes empty: user "u" with no password gives "u:". NO_WRAP
			// stops Base64 from adding line breaks, which would break the header value.
			String usernamePasswordSecret = username + ":" + (password == null ? "" : password);
			String authSecret = Base64.encodeToString(usernamePasswordSecret.getBytes(), Base64.NO_WRAP);
			authSecret = "Basic " + authSecret;
			requestHeaders.put("Authorization", authSecret);
		}
	}

	/**
	 * Must run on the main thread; other threads repost it through the view's handler. If the view
	 * has no handler, for example because it is not attached, the request is dropped.
	 */
	final void loadMedia() {
		if (!isMainThread()) {
			if (getHandler() != null) {
				getHandler().post(new LoadMediaRunnable(this));
			}
			return;
		}
		VideoElement videoElement = (VideoElement) model;
		// With no element, an empty value or no source URL, any existing player is torn down
		// instead of loaded.
		if (videoElement == null || videoElement.getValue().isEmpty() || sourceUrl == null) {
			removePlayerView();
			return;
		}

		GuiViewer guiViewer = videoElement.getPage();
		if (guiViewer == null) {
			removePlayerView();
			return;
		}
		// The scaled frame gives the initial measure and layout size for a newly created player;
		// later sizes come from onLayout.
		Rect rect = guiViewer.scaleRect(model.getFrame());
		String resolvedUrl = guiViewer.resolveUrl(sourceUrl);
		if (videoElement.getFormat() == VideoElement.VideoFormat.mjpeg) {
			if (mjpegView == null) {
				mjpegView = new MjpegView(getContext(), this);
				mjpegView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				mjpegView.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
				mjpegView.layout(0, 0, rect.width(), rect.height());
				addView(mjpegView);
			}
			// The source is set on every call, but the view is created only once.
			mjpegView.setSource(Uri.parse(resolvedUrl), model.getHttpHeaders(), model.getPropertyMap(), model.getPage().getBitmapOptions());

			if (videoElement.isAutoPlay()) {
				mjpegView.play();
			}

			if (!computeVisible(videoElement, true)) {
				mjpegView.pause();
				// The view is paused while not visible, and it is marked to resume later only if
				// autoplay asked it to play.
				pausedByVisibility = videoElement.isAutoPlay();
			}
		} else {
			buildRequestHeaders();
			// A cached copy in the asset cache is preferred over the network URL.
			File cacheFile = guiViewer.getAssetsCache().cachedDataWithSourcePath(resolvedUrl);
			Uri uri = cacheFile != null ? Uri.fromFile(cacheFile) : Uri.parse(resolvedUrl);
			if (videoView == null) {
				videoView = new VideoPlayer(getContext(), this);
				videoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				videoView.measure(MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY));
				videoView.layout(0, 0, rect.width(), rect.height());
				addView(videoView);
				// The controller is attached only when the player is created, so changing
				// showControls later has no effect on an existing player.
				if (videoElement.isShowControls()) {
					MediaController mc = new MediaController(getContext());
					videoView.setMediaController(mc);
				}
			}
			videoView.setVideoURI(uri, requestHeaders);

			if (videoElement.isAutoPlay()) {
				videoView.start();
			}

			if (!computeVisible(videoElement, true)) {
				// The target state is read before pause() so that it reflects whether start was
				// requested.
				pausedByVisibility = videoView.targetState == VideoPlayer.STATE_PLAYING;
				videoView.pause();
			}
		}
	}

	/**
	 * Called by the player; this and the other two on* callbacks differ only in the event type
	 * they forward.
	 */
	public void onPlaybackStateChanged(Object param) {
		dispatchMovieEvent(EventTypes.EventType.MoviePlaybackStateChanged);
	}

	/**
	 * Fields are refreshed only from a VideoPlayer; with an MJPEG player the map keeps its
	 * defaults. playable means any buffer percentage above zero, buffered means 100, and hasVideo
	 * means a non-zero video width.
	 */
	public ParamMap getMovieProperties() {
		if (movieProperties == null) {
			initMovieProperties();
		}
		if (videoView != null) {
			movieProperties.put("duration", videoView.getDuration());
			movieProperties.put("width", videoView.getVideoWidth());
			movieProperties.put("height", videoView.getVideoHeight());
			movieProperties.put("hasVideo", videoView.getVideoWidth() != 0);
			movieProperties.put("hasAudio", videoView.hasAudio());
			movieProperties.put("playable", videoView.getBufferPercentage() != 0);
			movieProperties.put("buffered", videoView.getBufferPercentage() == 100);
			movieProperties.put("streaming", videoView.isStreaming());
			movieProperties.put("playing", videoView.isPlaying());
			movieProperties.put("stopped", videoView.isStopped());
			movieProperties.put("paused", videoView.isPaused());
			movieProperties.put("finished", videoView.isFinished());
		}
		return movieProperties;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		updateAttachState();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		updateAttachState();
	}

	/**
	 * Fills the whole display frame from the origin and does not call super.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (model != null) {
			Rect frame = displayProperties.frame;
			if (videoView != null) {
				videoView.layout(0, 0, frame.width(), frame.height());
			} else if (mjpegView != null) {
				mjpegView.layout(0, 0, frame.width(), frame.height());
			}
		}
	}

	@Override
	public void setModel(Element model) {
		// Rebinding the same model does nothing, which avoids re-registering listeners and
		// reloading.
		if (model == this.model) {
			return;
		}

		final VideoElement vid = (VideoElement) this.model;
		if (vid != null) {
			// Listeners are removed from the old element's triggers before the model switches, so
			// the old triggers stop reaching this view.
			removeModelListener(vid.getPlayTrigger());
			removeModelListener(vid.getStopTrigger());
		}
		super.setModel(model);
		if (model != null) {
			VideoElement e = (VideoElement) model;
			addModelListener(e.getPlayTrigger());
			addModelListener(e.getStopTrigger());
		}

		// Loads or clears the player for the new model's value.
		refreshSource();
	}

	@Override
	public void setTheme(ElementStyle theme) {
		super.setTheme(theme);
		// The player is transparent when the theme has a background image, so the image shows
		// through; otherwise it takes the theme color. The group itself uses the element's
		// bgColor.
		View mediaPlayer = videoView != null ? videoView : mjpegView;
		if (mediaPlayer != null) {
			if (theme != null) {
				if (theme.loadBackgroundImage(this.model) != null) {
					mediaPlayer.setBackgroundColor(Color.TRANSPARENT);
				} else {
					mediaPlayer.setBackgroundColor(theme.getBackgroundColor());
				}
			} else {
				mediaPlayer.setBackgroundColor(Color.TRANSPARENT);
			}
		}
		VideoElement videoElement = (VideoElement) model;
		if (videoElement != null) {
			setBackgroundColor(videoElement.getBgColor());
		} else {
			setBackgroundColor(Color.TRANSPARENT);
		}
	}

	private boolean computeVisible(VideoElement videoElement, boolean checkVisibility) {
		// An alpha under 0.1 counts as hidden, so 0.05 is hidden and 0.1 is visible.
		// checkVisibility also requires the View to be VISIBLE.
		boolean isOnScreen = attached && videoElement.isOnScreen() && videoElement.getAlpha() >= 0.1;
		if (!checkVisibility) {
			return isOnScreen;
		} else {
			return isOnScreen && getVisibility() == View.VISIBLE;
		}
	}

	private void removeModelListener(VideoTrigger trigger) {
		if (trigger != null) {
			WeakPropertyNotifier listener = trigger.getListener();
			if (listener != null) {
				listener.removeListener(this);
			}
		}
	}

	/**
	 * When visible, playback resumes only if a visibility pause is pending. When hidden, it pauses
	 * only if the element disables background updates and media is playing.
	 */
	private void applyPlayback(VideoElement videoElement) {
		if (playbackVisible) {
			if (pausedByVisibility) {
				pausedByVisibility = false;
				if (videoView != null) {
					videoView.start();
				} else if (mjpegView != null) {
					mjpegView.play();
				}
			}
		} else {
			if (videoElement.isBgUpdatesDisabled() && isMediaPlaying()) {
				pausedByVisibility = true;
				if (videoView != null) {
					videoView.pause();
				} else if (mjpegView != null) {
					mjpegView.pause();
				}
			}
		}
	}

	public void onLoadStateChanged(Object param) {
		dispatchMovieEvent(EventTypes.EventType.MovieLoadStateChanged);
	}

	private void addModelListener(VideoTrigger trigger) {
		if (trigger != null) {
			WeakPropertyNotifier listener = trigger.getListener();
			if (listener != null) {
				listener.addListener(this);
			}
		}
	}

	@Override
	protected void handlePropertyChange(PropertyChangeEvent e) {
		if (model == null) {
			return;
		}
		final String property = e.getPropertyName();
		if (property.equals("value")) {
			final Object eventSource = e.getSource();
			VideoElement videoElement = (VideoElement) model;
			if (eventSource == videoElement) {
				refreshSource();
			} else if (eventSource == videoElement.getPlayTrigger()) {
				final Object value = e.getNewValue();
				if (Strings.isTrue(value)) {
					if (isPaused()) {
						if (videoView != null) {
							videoView.resume();
						} else if (mjpegView != null) {
							mjpegView.play();
						}
					} else if (isMediaPlaying()) {
						if (videoView != null) {
							videoView.pause();
						} else if (mjpegView != null) {
							mjpegView.pause();
						}
					} else if (isReady()) {
						if (videoView != null) {
							videoView.start();
						} else if (mjpegView != null) {
							mjpegView.play();
						}
					}
				}
			} else if (eventSource == videoElement.getStopTrigger()) {
				final Object value = e.getNewValue();
				// Stop acts only while playing or paused, so an idle player ignores it.
				if (Strings.isTrue(value) && (isMediaPlaying() || isPaused())) {
					if (videoView != null) {
						videoView.stop();
					} else if (mjpegView != null) {
						mjpegView.stop();
					}
				}
			}
		} else if (property.equals("onScreen")) {
			updateOnScreenState();
		} else {
			super.handlePropertyChange(e);
		}
	}

	private void dispatchMovieEvent(EventTypes.EventType eventType) {
		Element videoElement = model;
		if (videoElement != null) {
			GuiViewer guiViewer = videoElement.getPage();
			if (guiViewer != null) {
				CommandBridge eventDispatcher = guiViewer.getScriptEngine();
				if (eventDispatcher != null) {
					String joinName = videoElement.getJoinName();
					// The handler is checked first, so the property map is built only when someone
					// listens; the join name is passed as both arguments.
					if (eventDispatcher.hasEventHandler(eventType, joinName)) {
						eventDispatcher.fireEvent(eventType, joinName, joinName, getMovieProperties());
					}
				}
			}
		}
	}

	public void onMovieInfoReceived(Object param) {
		dispatchMovieEvent(EventTypes.EventType.MovieInfoReceived);
	}
}
