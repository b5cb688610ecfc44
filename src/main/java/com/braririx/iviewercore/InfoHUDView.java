/*
 * Shows a rounded translucent overlay with a label and progress bar that fades in and out as GUI
 * loading and asset preloading events arrive. The one-argument constructor and onFinishInflate
 * each inflate a child layout and subscribe this view to six bus events, all handled by one task
 * object shared across instances. handleEvent updates the label and bar from event parameters and
 * picks a fade direction by event name.
 */
package com.braririx.iviewercore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.Strings;

import com.nineoldandroids.animation.ObjectAnimator;

import java.util.Map;

/**
 * Heads-up display that shows the progress of loading a GUI and preloading its assets.
 */
public final class InfoHUDView extends FrameLayout {

	/**
	 * Event handler task for updating the HUD during progress events
	 */
	private static final EventRunnable updateTask = new HudUpdateTask();

    public InfoHUDView(Context context) {
      super(context);
      setBackgroundColor(Color.TRANSPARENT);

      // These are the children that handleEvent looks up; the attribute constructor assigns a
      // different pair.
      progressBarId = ViewIds.gui_hud_progress;
      labelId = ViewIds.gui_hud_label;

      View.inflate(getContext(), LayoutIds.guihud, this);

      registerEventListeners();
    }

    private final int progressBarId;
    private final int labelId;

    private Paint shadowPaint;
    private Paint borderPaint;

    @Override
    protected void onDraw(Canvas canvas) {
      // assume we don't care about padding
      int width = getWidth();
      int height = getHeight();

      // Both paints are built on the first draw and reused, since they are always set together.
      if (borderPaint == null) {
          shadowPaint = new Paint();
          shadowPaint.setColor(Color.argb(60, 0, 0, 0));
          shadowPaint.setAntiAlias(true);
          shadowPaint.setStyle(Paint.Style.FILL);

          borderPaint = new Paint();
          borderPaint.setColor(0xFFFFFFFF);
          borderPaint.setAntiAlias(true);
          borderPaint.setStrokeWidth(2.5f);
          borderPaint.setStyle(Paint.Style.STROKE);
      }

      // The shadow is inset 1 px and the white 2.5 px border is inset 3 px, both with 5 px
      // corners: a 100x40 view gets (1,1)-(99,39) and (3,3)-(97,37).
      canvas.drawRoundRect(new RectF(1, 1, width - 1, height - 1), 5, 5, shadowPaint);
      canvas.drawRoundRect(new RectF(3, 3, width - 3, height - 3), 5, 5, borderPaint);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        setBackgroundColor(Color.TRANSPARENT);

        View.inflate(getContext(), LayoutIds.infohud, this);

        registerEventListeners();
    }

    /**
     * Covers start, progress and end events for both GUI load and asset preload; each subscription
     * passes this view as the event target.
     */
    private void registerEventListeners() {
        // register for event updates we're interested in
        EventBus.subscribe("guiStartLoad",    null, this, updateTask);
        EventBus.subscribe("guiLoadProgress", null, this, updateTask);
        EventBus.subscribe("guiEndLoad",      null, this, updateTask);

        EventBus.subscribe("assetsStartPreload",    null, this, updateTask);
        EventBus.subscribe("assetsPreloadProgress", null, this, updateTask);
        EventBus.subscribe("assetsEndPreload",      null, this, updateTask);
    }

    public InfoHUDView(Context context, AttributeSet attrs) {
      super(context, attrs);

      progressBarId = ViewIds.hud_progress;
      labelId = ViewIds.hud_label;
    }

	/**
	 * Shown means VISIBLE with alpha above zero, so a view faded to alpha 0 but still VISIBLE
	 * fades back in.
	 */
	private void animateVisibility(boolean show) {
  		boolean visible = getVisibility() == View.VISIBLE && getAlpha() > 0;
  		if (show && !visible){
  		    float alpha = getAlpha();
  		    // An INVISIBLE view starts from alpha 0.01 instead of its old alpha.
  		    if (getVisibility() == View.INVISIBLE) {
  		      setAlpha(0.01f);
  		      setVisibility(View.VISIBLE);
  		      alpha = 0.01f;
  		    }

  		    ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", new float[]{alpha, 1f});
  		    animator.setDuration(500);
  		    animator.start();
  		    bringToFront();
  		} else if (!show && visible) {
  		    // Hiding only animates alpha to 0 and leaves visibility VISIBLE.
  		    ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", new float[]{getAlpha(), 0f});
  		    animator.setDuration(500);
  		    animator.start();
  		}
    }

    /**
     * Updates the label and progress bar from a load event and shows or hides the HUD.
     */
	void handleEvent(EventMessage e) {
      String name = e.getName();
      @SuppressWarnings("unchecked")
      Map<String,Object> params = e.getParams();

      TextView label = (TextView) findViewById(labelId);
      ProgressBar progressBar = (ProgressBar) findViewById(progressBarId);

      // A missing message keeps the previous label text.
      String message = (String) params.get("message");
      if (message != null) {
        label.setText(message);
      }

      Object progress = params.get("progress");
      Object progressMax = params.get("progressMax");

      // Max is set before progress because ProgressBar clamps progress to the current max: with an
      // old max of 5, progress 7 of 10 would become 5.
      if ((progress != null) && (progressMax != null)) {
        progressBar.setIndeterminate(false);
        progressBar.setMax(Strings.toInt(progressMax));
        progressBar.setProgress(Strings.toInt(progress));
      }

      // guiLoadProgress updates the bar without changing visibility, while assetsPreloadProgress
      // also fades the view in.
      if (name.equals("guiStartLoad") ||
          name.equals("assetsStartPreload")  ||
          name.equals("assetsPreloadProgress")
         ) {

    	  animateVisibility(true);
    	  invalidate();

      } else if (name.equals("guiEndLoad") ||
                 name.equals("assetsEndPreload")) {

    	  animateVisibility(false);
      }
  }

}
