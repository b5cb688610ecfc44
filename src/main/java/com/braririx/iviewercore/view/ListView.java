package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementState;
import com.braririx.iviewercore.element.ElementStyle;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.Slider;
import com.braririx.iviewercore.element.SliderIndicator;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;

import java.util.Locale;

/**
 * The Slider's view: draws the track like a gauge (base and overlay themes) with the indicator on top,
 * and turns a press, drag and release into the slider's analog value.
 */
public final class ListView extends ThemedImageView {

	private boolean pressed;
	private final Rect sourceRect = new Rect(), destRect = new Rect();
	private final Point offset = new Point();

	public ListView(Context context, Element model) {
		super(context, model);
	}

	private SliderIndicator getCurrentIndicator() {
		Slider slider = (Slider) model;
		SliderIndicator indicator = (pressed) ? slider.getIndicator() : null;
		return (indicator != null) ? indicator : slider.getBaseIndicator();
	}

	private Bitmap loadIndicatorImage(SliderIndicator indicator) {
		GuiViewer page = model.getPage();
		String name = indicator.getName();
		if ((name != null) && !name.isEmpty()) return page.loadBitmap(name, true, model, 0, 0);
		ElementStyle theme = indicator.getTheme();
		return (theme == null) ? null : theme.loadBackgroundImage(indicator);
	}

	// indicator size in view pixels: its frame, else its image size, else the bitmap, times its zoom
	private void measureIndicator(SliderIndicator indicator, Bitmap bitmap, Rect out) {
		GuiViewer page = model.getPage();
		Rect frame = indicator.getFrame();
		int w = frame.width(), h = frame.height();
		if ((w == 0) || (h == 0)) {
			w = indicator.getImageSize().width;
			h = indicator.getImageSize().height;
		}
		if ((w == 0) || (h == 0)) {
			w = bitmap.getWidth();
			h = bitmap.getHeight();
		}
		out.set(0, 0, page.scaleInt((int) (w * indicator.getZoom())), page.scaleInt((int) (h * indicator.getZoom())));
	}

	private float getFraction() {
		return Math.max(0, Math.min(1, NumberParser.parseInt(model.getValue()) / 65535.f));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Element m = model;
		if ((m == null) || (m.getPage() == null)) return;

		SliderIndicator indicator = getCurrentIndicator();
		if (indicator == null) return;
		Bitmap bitmap = loadIndicatorImage(indicator);
		if (bitmap == null) return;

		Slider slider = (Slider) m;
		Rect frame = getDrawFrameCopy();
		measureIndicator(indicator, bitmap, destRect);
		indicator.copyOffset(offset);

		float fraction = getFraction();
		if (slider.isInverted()) fraction = 1 - fraction;

		int x, y;
		if (slider.isLandscape()) {
			x = (int) ((frame.width() - destRect.width()) * fraction);
			y = (frame.height() - destRect.height()) / 2;
		} else {
			x = (frame.width() - destRect.width()) / 2;
			y = (int) ((frame.height() - destRect.height()) * (1 - fraction));
		}
		destRect.offset(x + m.getPage().scaleInt(offset.x), y + m.getPage().scaleInt(offset.y));

		sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawBitmap(bitmap, sourceRect, destRect, m.getPage().getDefaultPaint());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ElementState drawState = displayProperties;
		if ((drawState != null) && (drawState.alpha <= 0.01f)) return false;

		Element element = model;
		if ((element == null) || (element.getPage() == null)) return false;

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (event.getPointerCount() != 1) return false;
				handlePress(event);
				return true;

			case MotionEvent.ACTION_MOVE:
				if (pressed) handleDrag(event);
				return pressed;

			case MotionEvent.ACTION_UP:
				if (pressed) {
					handleDrag(event);
					handleRelease();
				}
				return true;

			case MotionEvent.ACTION_CANCEL:
				if (pressed) handleRelease();
				return true;
		}

		return false;
	}

	private void handlePress(MotionEvent event) {
		Slider slider = (Slider) model;

		// this will close any keyboards currently open
		PageFlipController displayController = getDisplayController();
		if (displayController != null) displayController.resignInput(null);

		pressed = true;
		setGestureRecognizersEnabled(false);

		setPressedJoin("1");

		applyValue(valueAt(event));
		runCommand(slider.getPressCmd());
		invalidate();
	}

	private void handleDrag(MotionEvent event) {
		Slider slider = (Slider) model;
		int value = valueAt(event);
		if (Integer.toString(value).equals(slider.getValue())) return;

		applyValue(value);
		runCommand(slider.getDragCmd());
	}

	private void handleRelease() {
		pressed = false;
		setGestureRecognizersEnabled(true);

		setPressedJoin("0");

		runCommand(((Slider) model).getReleaseCmd());
		invalidate();
	}

	// the slider's pressed join (its d attribute) goes to every element on it and to the systems
	private void setPressedJoin(String value) {
		Slider slider = (Slider) model;
		if (slider.getJoinIndex() != 0) {
			slider.getPage().handleCommand(ParamMap.of(String.format((Locale) null, "d%d", slider.getJoinIndex()), "key", value, "value", "d", "type", Boolean.TRUE, "sendupdate"));
		}
	}

	// the analog value (0-65535) under the touch point
	private int valueAt(MotionEvent event) {
		Slider slider = (Slider) model;
		Rect frame = getDrawFrameCopy();
		float fraction;
		if (slider.isLandscape()) {
			fraction = (frame.width() == 0) ? 0 : event.getX() / frame.width();
		} else {
			fraction = (frame.height() == 0) ? 0 : 1 - (event.getY() / frame.height());
		}
		fraction = Math.max(0, Math.min(1, fraction));
		if (slider.isInverted()) fraction = 1 - fraction;
		return Math.round(fraction * 65535);
	}

	// the slider takes the value and reports its join to the systems; a simulated slider also
	// sets the join for every element on it
	private void applyValue(int value) {
		Slider slider = (Slider) model;
		GuiViewer page = slider.getPage();
		String text = Integer.toString(value);

		slider.setValue(text);
		if (slider.getJoinNumber() != 0) {
			page.onDeviceJoinChanged(slider);
			if (slider.isSimulated()) {
				page.handleCommand(ParamMap.of(slider.getJoinName(), "key", text, "value", "a", "type"));
			}
		}
		invalidate();
	}

	private void runCommand(String command) {
		if ((command == null) || command.isEmpty()) return;
		Slider slider = (Slider) model;
		slider.getPage().runSystemCommand(command, slider.getPropertiesWithJoin());
	}
}
