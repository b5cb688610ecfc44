/*
 * Shows a translucent loading overlay with a message line and progress bar, driven by load and
 * preload events. Each instance registers one shared static listener for six event ids, passing
 * itself along. The listener updates the text and bar, then fades the overlay in on start or
 * preload-progress events and out on end events, doing the work on the view's UI thread. onDraw
 * paints a rounded shadow box with a white border behind the inflated children.
 */
package com.braririx.droidviewer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nineoldandroids.animation.ObjectAnimator;
import com.braririx.droidviewer.f.AlertDialogHelper;
import com.braririx.droidviewer.f.EventBus;
import com.braririx.droidviewer.f.MessageEvent;
import com.braririx.droidviewer.nativecode.ResourceIds;

import java.util.Map;

/*
Info HUD view
Provides a user interface overlay while guis are loading and processing
 */
public final class InfoHUDView extends FrameLayout {
	private Paint shadowPaint, strokePaint;

	/**
	 * Resource ids of the child views to update; they differ between the XML-inflated and
	 * code-built layouts.
	 */
	private final int progressBarId, messageViewId;
	
	// Receives load events; the event being delivered is held in the inherited "event" field
	private static final AlertDialogHelper loadListener = new AlertDialogHelper() {
		@Override
		public final void run() {
			InfoHUDView hud = (InfoHUDView)event.d();
		
			Handler handler = hud.getHandler();
			// With no handler the view is not attached to a window, so there is no UI thread to
			// post to and the update runs inline.
			if (handler == null) {
				String eventId = event.a();
				Map<String, Object> params = event.c();

				TextView messageView = (TextView)hud.findViewById(hud.messageViewId);
				ProgressBar progressBar = (ProgressBar)hud.findViewById(hud.progressBarId);

				String message = (String)params.get("message");
				if (message != null)
					messageView.setText(message);

				Object progress = params.get("progress");
				Object progressMax = params.get("progressMax");

				if (progress != null && progressMax != null) {
					// The max is set before the progress because ProgressBar clamps progress to
					// the current max. For example, with an old max of 20, setting 30 first would
					// clamp it to 20.
					progressBar.setIndeterminate(false);
					progressBar.setMax(com.braririx.iviewercore.util.Strings.toInt(progressMax));
					progressBar.setProgress(com.braririx.iviewercore.util.Strings.toInt(progress));
				}

				// guiLoadProgress is registered but absent from both lists, so it only updates the
				// message and bar and never changes visibility.
				if (eventId.equals("guiStartLoad") || eventId.equals("assetsStartPreload") || eventId.equals("assetsPreloadProgress")) {
					hud.animateVisibility(true);
					hud.invalidate();
				} else if (eventId.equals("guiEndLoad") || eventId.equals("assetsEndPreload")) {
					hud.animateVisibility(false);
				}
			} else if (handler.getLooper().getThread() == Thread.currentThread()) {
				String eventId = event.a();
				Map<String, Object> params = event.c();

				TextView messageView = (TextView)hud.findViewById(hud.messageViewId);
				ProgressBar progressBar = (ProgressBar)hud.findViewById(hud.progressBarId);

				String message = (String)params.get("message");
				if (message != null)
					messageView.setText(message);

				Object progress = params.get("progress");
				Object progressMax = params.get("progressMax");
				if (progress != null && progressMax != null) {
					progressBar.setIndeterminate(false);
					progressBar.setMax(com.braririx.iviewercore.util.Strings.toInt(progressMax));
					progressBar.setProgress(com.braririx.iviewercore.util.Strings.toInt(progress));
				}

				if (eventId.equals("guiStartLoad") || eventId.equals("assetsStartPreload") || eventId.equals("assetsPreloadProgress")) {
					hud.animateVisibility(true);
					hud.invalidate();
				} else if (eventId.equals("guiEndLoad") || eventId.equals("assetsEndPreload")) {
					hud.animateVisibility(false);
				}
			} else {
			
				final InfoHUDView view = hud;
				// The posted runnable reads from this copy, not from the shared field, which may
				// be replaced by a later event before the post runs.
				final MessageEvent copy = new MessageEvent(event);
				handler.post(new Runnable() {
					@Override
					public final void run() {
						String eventId = copy.a();
						Map<String, Object> params = copy.c();

						TextView messageView = (TextView)view.findViewById(view.messageViewId);
						ProgressBar progressBar = (ProgressBar)view.findViewById(view.progressBarId);

						String message = (String)params.get("message");
						if (message != null)
							messageView.setText(message);

						Object progress = params.get("progress");
						Object progressMax = params.get("progressMax");

						if (progress != null && progressMax != null) {
							progressBar.setIndeterminate(false);
							progressBar.setMax(com.braririx.iviewercore.util.Strings.toInt(progressMax));
							progressBar.setProgress(com.braririx.iviewercore.util.Strings.toInt(progress));
						}

						if (eventId.equals("guiStartLoad") || eventId.equals("assetsStartPreload") || eventId.equals("assetsPreloadProgress")) {
							view.animateVisibility(true);
							view.invalidate();
						} else if (eventId.equals("guiEndLoad") || eventId.equals("assetsEndPreload")) {
							view.animateVisibility(false);
						}
					}
				});
			}
		}
	};	
	
	/**
	 * Used for XML inflation. It picks the custom layout ids but defers inflation to
	 * onFinishInflate.
	 */
	public InfoHUDView(Context context, AttributeSet attrs) {
		super(context, attrs);

		progressBarId = ResourceIds.customHudProgress;
		messageViewId = ResourceIds.customHudMessage;
	}

	@Override
	protected final void onFinishInflate() {
		super.onFinishInflate();

		setBackgroundColor(Color.TRANSPARENT);

		// Inflate the loading hud layout
		View.inflate(getContext(), ResourceIds.customHudLayout, this);

		registerLoadListeners();
	}

	/**
	 * Code-built variant: picks the default layout ids and inflates and registers at once, because
	 * onFinishInflate does not run for views created in code.
	 */
	public InfoHUDView(Context context) {
		super(context);
		
		setBackgroundColor(Color.TRANSPARENT);

		progressBarId = ResourceIds.hudProgress;
		messageViewId = ResourceIds.hudMessage;
		
		// Inflate the loading hud layout
		View.inflate(getContext(), ResourceIds.hudLayout, this);
		
		registerLoadListeners();
	}

	private void registerLoadListeners() {
		EventBus.a("guiStartLoad", null, this, loadListener);
		EventBus.a("guiLoadProgress", null, this, loadListener);
		EventBus.a("guiEndLoad", null, this, loadListener);
		EventBus.a("assetsStartPreload", null, this, loadListener);
		EventBus.a("assetsPreloadProgress", null, this, loadListener);
		EventBus.a("assetsEndPreload", null, this, loadListener);
	}

    /*
    old sdk compatibility
     */
	@Override
	public final float getAlpha() {
		// Before Honeycomb the view has no alpha, so it reports fully opaque.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return super.getAlpha();
		else
			return 1.0f;
	}

    /*
     old sdk compatibility
      */
	@Override
	public final void setAlpha(float alpha) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			super.setAlpha(alpha);
	}

    /*
    hud visibility animation doesnt work on older sdks
     */
	private void animateVisibility(boolean visible) {
		boolean animate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		// On newer SDKs a fade-out leaves the view VISIBLE at alpha 0, so it counts as shown only
		// when alpha is also above zero.
		boolean currentVisible = animate ? (getVisibility() == VISIBLE && getAlpha() > 0) : (getVisibility() == VISIBLE);
		
		if (visible && !currentVisible) {
			if (animate) {
				float alpha = getAlpha();
				// An INVISIBLE view is made VISIBLE at near-zero alpha first so the fade starts
				// from transparent. After an earlier fade-out, the view is still VISIBLE at 0 and
				// the fade runs from 0 to 1.
				if (getVisibility() == INVISIBLE) {
					setAlpha(0.01f);
					setVisibility(VISIBLE);
					alpha = 0.01f;
				}				
				ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", new float[]{alpha, 1.0f});
				animator.setDuration(500L);
				animator.start();
			} else {
				setVisibility(VISIBLE);
			}
			// Raises the HUD above its siblings so it covers the content being loaded.
			bringToFront();
		} else if (!visible && currentVisible) {
			if (animate) {
				// Fades to 0 over 500 ms but leaves visibility unchanged.
				ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", new float[]{getAlpha(), 0.0f});
				animator.setDuration(500L);
				animator.start();
			} else {
				setVisibility(INVISIBLE);
			}
		}
	}

    /*
    draw the info hud
     */
	@Override
	protected final void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		// Both paints are created together on the first draw, so checking one of them is enough.
		if (strokePaint == null) {
			shadowPaint = new Paint();
			shadowPaint.setColor(Color.argb(60, 0, 0, 0));
			shadowPaint.setAntiAlias(true);
			shadowPaint.setStyle(Paint.Style.FILL);

			strokePaint = new Paint();
			strokePaint.setColor(0xFFFFFFFF);
			strokePaint.setAntiAlias(true);
			strokePaint.setStrokeWidth(2.5f);
			strokePaint.setStyle(Paint.Style.STROKE);
		}

		RectF rect = new RectF(1.0f, 1.0f, w - 1.0f, h - 1.0f);
		canvas.drawRoundRect(rect, 5.0f, 5.0f, shadowPaint);

		// Inset by 3 so the 2.5-pixel stroke, which extends 1.25 on each side of the path, stays
		// inside the bounds. For a width of 200, the outer edge lands at 1.75 and 198.25.
		rect = new RectF(3.0f, 3.0f, w - 3.0f, h - 3.0f);
		canvas.drawRoundRect(rect, 5.0f, 5.0f, strokePaint);
	}
}
