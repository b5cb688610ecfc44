/*
 * Wraps another drawable and draws it rotated about a pivot, stepping the angle in whole frames
 * derived from uptime. While running, run invalidates the drawable and reschedules itself one
 * frame later through the host callback, so each redraw picks the current frame from the clock.
 * RotatingState holds what copies share: getConstantState hands it out, and newDrawable builds a
 * wrapper around a fresh copy of the inner drawable. Bounds, alpha, colour filter, visibility and
 * size queries go to the inner drawable.
 */
package com.braririx.iviewercore.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class RotatingDrawable extends Drawable implements Drawable.Callback, Runnable, Animatable {

  /**
   * A pivot is a fraction of the bounds when its relative flag is set; otherwise it is a pixel
   * offset from the top-left corner.
   */
  static final class RotatingState extends ConstantState {
    Drawable drawable;

    int frameDuration;
    int frameCount;

    int changingConfigurations;

    boolean pivotXRelative;
    float pivotX;
    boolean pivotYRelative;
    float pivotY;

    private boolean constantStateChecked;
    private boolean constantStateAvailable;

    /**
     * With a source, the inner drawable is rebuilt from its own constant state, its callback is
     * pointed at the new owner, and availability is marked as known. With null, the caller fills
     * every field.
     */
    public RotatingState(RotatingState source, RotatingDrawable owner, Resources res) {
      if (source != null) {
        if (res != null) {
          drawable = source.drawable.getConstantState().newDrawable(res);
        } else {
          drawable = source.drawable.getConstantState().newDrawable();
        }
        drawable.setCallback(owner);

        pivotXRelative = source.pivotXRelative;
        pivotX = source.pivotX;
        pivotYRelative = source.pivotYRelative;
        pivotY = source.pivotY;

        frameCount = source.frameCount;
        frameDuration = source.frameDuration;

        constantStateAvailable = true;
        constantStateChecked = true;
      }
    }

    /**
     * The inner drawable's constant state is probed once, and the answer is cached.
     */
    public boolean isConstantStateAvailable() {
      if (!constantStateChecked) {
        constantStateAvailable = (drawable.getConstantState() != null);
        constantStateChecked = true;
      }
      return constantStateAvailable;
    }

    @Override
    public int getChangingConfigurations() {
      return changingConfigurations;
    }

    @Override
    public Drawable newDrawable() {
      return new RotatingDrawable(this, null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
      return new RotatingDrawable(this, res);
    }
  }

  private float degreesPerFrame;
  private final RotatingState state;
  private boolean mutated;

  private boolean running;

  /**
   * Frames are fixed at 71 ms, so totalDuration 1000 gives 14 frames of about 25.7 degrees and a
   * full turn of 994 ms. totalDuration must be at least 71 so that frameCount is positive, since
   * draw takes the time modulo frameDuration times frameCount.
   */
  public RotatingDrawable(Resources res, int drawableResId, int totalDuration) {
    state = new RotatingState(null, this, null);
    state.drawable = res.getDrawable(drawableResId);
    state.pivotXRelative = true;
    state.pivotX = 0.5f;
    state.pivotYRelative = true;
    state.pivotY = 0.5f;

    setFrameCount(totalDuration / 71);
    setFrameDuration(71);

    prepareDrawable();

    if (state.drawable != null) {
      state.drawable.setCallback(this);
    }
  }

  public void setFrameDuration(int frameDuration) {
    state.frameDuration = frameDuration;
  }

  /**
   * Updates the per-frame angle together with the count; 12 frames give 30 degrees each.
   */
  public void setFrameCount(int frameCount) {
    state.frameCount = frameCount;
    degreesPerFrame = 360f / (float) state.frameCount;
  }

  private RotatingDrawable(RotatingState state, Resources res) {
    this.state = new RotatingState(state, this, res);
    prepareDrawable();
  }

  /**
   * Recomputes the step because the private copy constructor does not run setFrameCount. It also
   * turns on bitmap filtering and anti-aliasing to smooth rotated edges.
   */
  private void prepareDrawable() {
    degreesPerFrame = 360f / (float) state.frameCount;

    final Drawable drawable = state.drawable;
    if (drawable != null) {
      drawable.setFilterBitmap(true);
      if (drawable instanceof BitmapDrawable) {
        ((BitmapDrawable) drawable).setAntiAlias(true);
      }
    }
  }

  /**
   * Cancels any pending run before posting a new one, so repeated calls leave a single pending
   * frame.
   */
  private void scheduleNextFrame() {
    unscheduleSelf(this);
    final long upTime = SystemClock.uptimeMillis();
    scheduleSelf(this, upTime + state.frameDuration);
  }

  @Override
  public void draw(Canvas canvas) {
    final int saveCount = canvas.save();
    final RotatingState state = this.state;
    final Drawable drawable = state.drawable;

    final Rect bounds = drawable.getBounds();
    final int w = bounds.right - bounds.left;
    final int h = bounds.bottom - bounds.top;

    final float px = state.pivotXRelative ? (w * state.pivotX) : state.pivotX;
    final float py = state.pivotYRelative ? (h * state.pivotY) : state.pivotY;

    final long time = SystemClock.uptimeMillis();
    // The long remainder divided by the int duration is integer division, which gives a whole
    // frame index. With 71 ms frames and 14 frames, 500 ms into a turn gives frame 7, and 7 × 25.7
    // is about 180 degrees.
    final float degrees = degreesPerFrame * ((time % (state.frameDuration * state.frameCount)) / state.frameDuration);
    // The pivot is offset by the bounds origin, so the rotation centres on the inner drawable's
    // area; the saved canvas state is restored afterwards.
    canvas.rotate(degrees, bounds.left + px, bounds.top + py);
    drawable.draw(canvas);

    canvas.restoreToCount(saveCount);
  }

  @Override
  public int getChangingConfigurations() {
    return super.getChangingConfigurations() | state.changingConfigurations | state.drawable.getChangingConfigurations();
  }

  /**
   * Records the current configuration mask in the state before sharing it, and returns null when
   * the inner drawable has no constant state.
   */
  @Override
  public ConstantState getConstantState() {
    if (state.isConstantStateAvailable()) {
      state.changingConfigurations = getChangingConfigurations();
      return state;
    }
    return null;
  }

  @Override
  public int getIntrinsicHeight() {
    return state.drawable.getIntrinsicHeight();
  }

  @Override
  public int getIntrinsicWidth() {
    return state.drawable.getIntrinsicWidth();
  }

  @Override
  public int getOpacity() {
    return state.drawable.getOpacity();
  }

  @Override
  public boolean getPadding(Rect padding) {
    return state.drawable.getPadding(padding);
  }

  @Override
  public void invalidateDrawable(Drawable who) {
    // Requests from the inner drawable are forwarded with this wrapper as the source, so the host
    // receives the wrapper rather than the inner drawable.
    final Callback callback = getCallback();
    if (callback != null) {
      callback.invalidateDrawable(this);
    }
  }

  @Override
  public boolean isRunning() {
    return running;
  }

  @Override
  public boolean isStateful() {
    return state.drawable.isStateful();
  }

  @Override
  public Drawable mutate() {
    // Mutates the inner drawable only once, the first time super.mutate returns this wrapper.
    if (!mutated && super.mutate() == this) {
      state.drawable.mutate();
      mutated = true;
    }
    return this;
  }

  @Override
  protected void onBoundsChange(Rect bounds) {
    state.drawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
  }

  @Override
  public void run() {
    // Frames are driven only while running, so a run left over after stop does nothing.
    if (running) {
      invalidateSelf();
      scheduleNextFrame();
    }
  }

  @Override
  public void scheduleDrawable(Drawable who, Runnable what, long when) {
    final Callback callback = getCallback();
    if (callback != null) {
      callback.scheduleDrawable(this, what, when);
    }
  }

  @Override
  public void setAlpha(int alpha) {
    state.drawable.setAlpha(alpha);
  }

  @Override
  public void setColorFilter(ColorFilter cf) {
    state.drawable.setColorFilter(cf);
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    state.drawable.setVisible(visible, restart);
    boolean changed = super.setVisible(visible, restart);
    // Becoming visible schedules a frame only on a change or restart, and hiding cancels pending
    // frames; a frame scheduled while not running is ignored in run.
    if (visible) {
      if (changed || restart) {
        scheduleNextFrame();
      }
    } else {
      unscheduleSelf(this);
    }

    return changed;
  }

  @Override
  public void start() {
    if (!running) {
      running = true;
      scheduleNextFrame();
    }
  }

  @Override
  public void stop() {
    // Clears the flag and removes any pending frame; start schedules again.
    running = false;
    unscheduleSelf(this);
  }

  @Override
  public void unscheduleDrawable(Drawable who, Runnable what) {
    final Callback callback = getCallback();
    if (callback != null) {
      callback.unscheduleDrawable(this, what);
    }
  }

}
