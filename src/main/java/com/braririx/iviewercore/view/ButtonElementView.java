/*
 * Renders a button element as an Android view and turns touches into press and release handling.
 * onTouchEvent routes down, up and cancel events to handlePress, handleRelease and handleCancel. A
 * press sets capturingEvents, fires script events, updates joins or simulated values and schedules
 * press actions. onRelease clears the capture, schedules release actions, cancels repeats and
 * advances actionIndex through the button's action groups. The active flag picks which ButtonState
 * is drawn and which style variant updateTheme loads (1 active, 0 inactive). Delayed and repeating
 * actions are posted on the view and tracked in pendingActions so they can be cancelled.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Layout;
import android.view.MotionEvent;

import com.braririx.iviewercore.StringResources;
import com.braririx.iviewercore.UserAgentInfo;
import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.element.ButtonElement;
import com.braririx.iviewercore.element.ButtonState;
import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementState;
import com.braririx.iviewercore.element.ElementStyle;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.ImageWidget;
import com.braririx.iviewercore.element.ListElement;
import com.braririx.iviewercore.actions.Action;
import com.braririx.iviewercore.actions.ActionRunner;
import com.braririx.iviewercore.element.EventTypes.EventType;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.managers.AssetsCache;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.TextLayoutRenderer;
import com.braririx.iviewercore.util.WeakPropertyNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ButtonElementView extends ModelView
{
	/**
	 * Each DelayedAction adds itself on construction and removes itself when it runs or is
	 * cancelled, so the list holds only callbacks still posted to this view.
	 */
	private List<DelayedAction> pendingActions = new ArrayList<DelayedAction>();
	/**
	 * Cached between draws; set to null whenever the text, theme, frame or model changes, so the
	 * next onDraw rebuilds it.
	 */
	private Layout textLayout;
	/**
	 * Selects which action group runs; onRelease advances it and wraps to 0, so with three groups
	 * successive presses use 0, 1, 2, 0.
	 */
	private int actionIndex;
	/**
	 * active chooses the drawn state and style; capturingEvents is true from a handled press until
	 * release or cancel.
	 */
	private boolean active, capturingEvents;
	/**
	 * Scratch rectangles reused by every drawBitmap call so drawing allocates no new Rect objects.
	 */
	private final Rect sourceRect = new Rect(), destRect = new Rect();

	/**
	 * Shared by all instances and registered per view in the constructor.
	 */
	private static final EventRunnable joinListener = new JoinListener(); 

	/**
	 * Creates an iButton with the given context.
	 * 
	 * @param context the Android context of which this button should live in.
	 */
	public ButtonElementView(Context context, Element buttonElement)
	{
		super(context,buttonElement);

		if (buttonElement.isClickThrough()) {
			// ensures that the button accepts onClick events
			setClickable(true);
		}
		
		// Subscribes this view to "lowerDigitalJoins" through the shared listener.
		EventBus.subscribe("lowerDigitalJoins", null, this, joinListener);
	}

	/**
	 * Returns null when there is no model, no action lists, or actionIndex is past the end of the
	 * list.
	 */
	private List<Action> getCurrentAction() {
		ButtonElement button = (ButtonElement) model;
		
		if (button == null)
			return null;
		
		List<List<Action>> actionList = button.getActions();
		
		if (actionList == null)
			return null;
		
		if (actionIndex >= actionList.size())
			return null;
		
		return actionList.get(actionIndex);
	}

	/**
	 * Ends any captured press through handleCancel. Only simulated, non-double buttons drop their
	 * active look here, since double buttons keep a toggled state.
	 */
	final void clearActive() {
		handleCancel(null);

		Element buttonElement = model;
		if (buttonElement != null) {
			ButtonElement button = (ButtonElement) buttonElement;
			if (active && button.isSimulated() && !button.isSimulatedDouble()) {
				active = false;
				postInvalidate();
			}
		}
	}

	/**
	 * Keeps the current theme name and loads its variant 1 when active or 0 otherwise, leaving the
	 * theme unchanged if the page lacks that variant; it always repaints.
	 */
	private void updateTheme() {
		ElementStyle oldStyle = getTheme();
		if (oldStyle != null) {
			String themeName = oldStyle.getName();
			ElementStyle newStyle = model.getPage().getElementStyle(themeName, active ? 1 : 0);
			if (newStyle != null)
				setTheme(newStyle);
		}
		
		postInvalidate();
	}
	
	/**
	 * Unlike updateTheme, this picks the variant from capturingEvents rather than active, and
	 * returns null when the model, its theme or its page is missing.
	 */
	@Override
	protected ElementStyle getThemeForCurrentState() {
		Element model = this.model;
		if (model == null)
			return null;
		
		ElementStyle theme = model.getTheme();
		if (theme == null)
			return null;
		
		GuiViewer page = model.getPage();
		if (page == null)
			return null;
		
		return page.getElementStyle(theme.getName(), capturingEvents ? 1 : 0);
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Applies the style matching the current active flag once the view is attached.
		updateTheme();
	}

	@Override
	protected void onDraw(Canvas c)
	{
		super.onDraw(c);
		
		Element buttonElement = model;
		if (buttonElement == null || getTheme() == null)
			return;

		GuiViewer page = buttonElement.getPage();
		if (page == null)
			return;

		ButtonElement button = (ButtonElement) buttonElement;
		// An active button without an active state falls back to the inactive one below.
		ButtonState state = active ? button.getActiveState() : button.getInactiveState();

		if (state == null) {
			// if active but doesn't have active state, use inactive
			// (don't do it the other way around, as we don't know if active will
			// become true or not
			
			// just ignore the button if it doesn't have either active or
			// inactive states
			state = button.getInactiveState();
			if (state == null)
				return;
		}
		
		ElementStyle font = state.getFont();
		
		final Paint paint = page.getDefaultPaint();
		// w and h come from a copy of the draw frame and size every destination rectangle below.
		final Rect drawFrame = getDrawFrameCopy();

		final int w = drawFrame.width();
		final int h = drawFrame.height();

		if (font != null) {
			// The background image is stretched over the whole w by h area.
			Bitmap bmpBg = font.loadBackgroundImage(button);
			if (bmpBg != null) {
				sourceRect.set(0, 0, bmpBg.getWidth(), bmpBg.getHeight());
				destRect.set(0, 0, w, h);

				c.drawBitmap(bmpBg, sourceRect, destRect, paint);
			}

			Bitmap bmpBorder = font.loadBorderImage(button);
			if (bmpBorder != null) {
				// the border image is drawn in three slices: a left and a right edge
				// sized by the theme padding, and a middle section stretched between them

				int imgWidth = bmpBorder.getWidth();
				int imgHeight = bmpBorder.getHeight();

				Rect padding = font.getPadding();
				// Source slices use unscaled padding in image pixels, while destination widths are
				// scaled by the page.
				int left = page.scaleInt(padding.left);
				int right = page.scaleInt(padding.width());

				// left

				if (padding.left > 0)
				{
					sourceRect.set(0, 0, padding.left, imgHeight);
					destRect.set(0, 0, left, h);

					c.drawBitmap(bmpBorder, sourceRect, destRect, paint);
				}

				// center

				int centerWidth = imgWidth - padding.left - padding.width();
				if (centerWidth > 0)
				{
					sourceRect.set(padding.left, 0, padding.left + centerWidth, imgHeight);
					destRect.set(left, 0, w - right, h);

					c.drawBitmap(bmpBorder, sourceRect, destRect, paint);
				}

				// right

				if (right > 0)
				{
					sourceRect.set(imgWidth - padding.width(), 0, imgWidth, imgHeight);
					destRect.set(w - right, 0, w, h);

					c.drawBitmap(bmpBorder, sourceRect, destRect, paint);
				}
			}

			Element text = state.getText();
			if (text != null) {
				String value = text.getValue();
				// An empty value or a zero-sized frame skips text layout entirely.
				if (!value.isEmpty()) {

					if (w > 0 && h > 0) {
						// drawLayout returns the layout it used, which is kept so later draws can
						// reuse it.
						textLayout = TextLayoutRenderer.drawLayout(c, textLayout, value, drawFrame, font, true, model);
					}
				}
			}
		}

		ImageWidget btnImg = state.getImage();
		if (btnImg != null) {
			Bitmap img = page.loadBitmap(btnImg.getUrl(), true, model, 0, 0);
			if (img != null) {
				// When the view has no size yet, it takes the image's scaled size, requests layout
				// and stops this pass, so the stroke is drawn only on the next pass.
				if ((w == 0 || h == 0) && img.getWidth() != 0 && img.getHeight() != 0) {
					this.displayProperties.frame.set(drawFrame.left, drawFrame.top,
							drawFrame.left + page.scaleInt(img.getWidth()), 
							drawFrame.bottom + page.scaleInt(img.getHeight()));

					requestLayout();
					return;
				}

				else {
					sourceRect.set(0, 0, img.getWidth(), img.getHeight());
					// The whole image is drawn into the image widget's frame, scaled by the page.
					c.drawBitmap(img, sourceRect, page.scaleRect(btnImg.getFrame()), paint);
				}
			}
		}

		Paint strokePaint = page.getStrokePaint();
		if (strokePaint != null)
		{
			// The outline is inset by one pixel so its right and bottom edges fall inside the
			// view.
			destRect.set(0, 0, w - 1, h - 1);
			c.drawRect(destRect, strokePaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		ElementState drawState = displayProperties;
		
		// Views with alpha at or below 0.01 decline touches so they reach views beneath.
		if (drawState != null && drawState.alpha <= 0.01f)
			return false;
		
		Element buttonElement = model;
		if (buttonElement == null)
			return false;

		GuiViewer page = buttonElement.getPage();
		if (page == null)
			return false;

		switch (event.getAction())
		{
			case MotionEvent.ACTION_CANCEL:
				return handleCancel(event);

			case MotionEvent.ACTION_DOWN:
				// A down event with more than one pointer is not handled.
				if (event.getPointerCount() != 1) { return false; }
				return handlePress(event);

			case MotionEvent.ACTION_UP:
				return handleRelease(event);
		}

		// Other actions, such as ACTION_MOVE, are not consumed.
		return false;
	}

	@Override
	public void setModel(Element element)
	{
		// Detaches value listeners from the old states so their text and images stop notifying
		// this view.
		if (model != null) {
			ButtonElement button = (ButtonElement) model;
			
			unbindState(button.getActiveState());
			unbindState(button.getInactiveState());
		}

		// Resets press state so the new model does not inherit it.
		active = false;
		capturingEvents = false;
		
		super.setModel(element);

		// set the correct state depending on button join and join value
		if (element != null) {
			ButtonElement button = (ButtonElement) element;
			
			bindState(button.getActiveState());
			bindState(button.getInactiveState());

			// For joined buttons the initial active flag comes from the element value, being true
			// when NumberParser.parseFlag of it is nonzero.
			if (element.getJoinNumber() != 0) {
				active = NumberParser.parseFlag(element.getValue()) != 0;
			}
		}
		
		updateTheme();
		textLayout = null;
	}
	
	@Override
	public void setTheme(ElementStyle theme) {
		super.setTheme(theme);
		
		Element buttonElement = model;
		if (buttonElement != null) {
			ButtonElement buttonModel = (ButtonElement)buttonElement; 
			ButtonState activeState = buttonModel.getActiveState();
			if (activeState != null) {
				if (theme == null) {
					activeState.setFont(null);
				} else {
					activeState.setFont(buttonModel.getPage().getElementStyle(theme.getName(), 1));
				}
			}
			ButtonState inactiveState = buttonModel.getInactiveState();
			
			if (inactiveState != null) {
				if (theme == null) {
					inactiveState.setFont(null);
				} else {
					ElementStyle newTheme = buttonModel.getPage().getElementStyle(theme.getName(), 0);
					inactiveState.setFont(newTheme != null ? newTheme : theme);
				}
			}
		}

		textLayout = null;
		// Repaints only while attached.
		if (attached) {
			postInvalidate();
		}
	}
	
	@Override
	public String toString() {
		// Picks the state the same way onDraw does, falling back from active to inactive.
		ButtonState state = null;
		if (model != null) {
			ButtonElement button = (ButtonElement) model;
			state = active ? button.getActiveState() : button.getInactiveState();
			if (state == null && active) {
				state = button.getInactiveState();
			}
		}
		return String.format("<ButtonElementView active=%b capturingEvents=%b state=%s>", 
				active, capturingEvents, NumberParser.toDisplayString(state));
	}

	@Override
	protected void releaseModel()
	{
		super.releaseModel();
	}

	/**
	 * Mirrors bindState by removing this view's "value" listener from the state's text and image.
	 */
	private void unbindState(ButtonState state) {
		if (state != null) {
			Element text = state.getText();
			if (text != null) {
				WeakPropertyNotifier listener = text.getListener();
				if (listener != null) {
					listener.removeNamedListener("value", this);
				}
			}
			ImageWidget btnImg = state.getImage();
			if (btnImg != null) {
				WeakPropertyNotifier listener = btnImg.getListener();
				if (listener != null) {
					listener.removeNamedListener("value", this);
				}
			}
		}
	}
	
	@Override
	protected boolean onValueChanged(Object source, String value) {
		Element model = this.model;
		if (source == model) {
			if (model.getJoinNumber() != 0 || ((ButtonElement)model).isSimulated()) {
				boolean active = NumberParser.parseFlag(value) != 0;
				if (this.active != active) {
					this.active = active;
					updateTheme();
				}
			}
		} else {
			textLayout = null;
		}
		return true;
	}

	@Override
	protected boolean applyFrame(Rect frame, boolean temporary) {
		// Text wrapping depends on the frame, so the cached layout is dropped.
		textLayout = null;
		return super.applyFrame(frame, temporary);
	}

	/**
	 * Registers this view for "value" changes on the state's text and image; those arrive in
	 * onValueChanged with a source other than the model.
	 */
	private void bindState(ButtonState state) {
		if (state != null) {
			Element text = state.getText();
			if (text != null && text.getListener() != null) {
				state.getText().getListener().addNamedListener("value", this);
			}
			ImageWidget btnImg = state.getImage();
			if (btnImg != null && btnImg.getListener() != null) {
				state.getImage().getListener().addNamedListener("value", this);
			}
		}
	}
	
	@Override
	protected void onImageLoaded(EventMessage event)
	{
		// Expects the event data to be an AssetsCache.CacheEntry.
		AssetsCache.CacheEntry cacheEntry = (AssetsCache.CacheEntry) event.getData();
		String source = cacheEntry.getSourcePath();

		ButtonElement button = (ButtonElement)model;
		if (button == null)
			return;
		
		ButtonState state = active ? button.getActiveState() : button.getInactiveState();
		if (state == null)
			state = button.getInactiveState();
		if (state == null)
			return;
		
		// If the loaded image is not a theme image of the current state's font, the view repaints
		// only when it matches the state's image URL.
		if (!invalidateIfThemeImage(source, state.getFont())) {
			// see if tile is the right one and then repaint if so
			ImageWidget tile = state.getImage();
			if (tile != null) {
				String sourceUrl = tile.getUrl();
				if (sourceUrl != null && sourceUrl.equals(source)) {
					postInvalidate();
				}
			}
		}
	}

	/**
	 * The release cycle runs only after a captured press. An uncaptured release is dropped when
	 * the model is missing or fully transparent; otherwise the href is still processed, but false
	 * is returned.
	 */
	private boolean handleRelease(MotionEvent event)
	{
		boolean handled = false;
		final Element buttonElement = model;

		if (capturingEvents)
		{
			onRelease(false);
			updateTheme();

			handled = true;
		}

		else if (buttonElement == null || buttonElement.getAlpha() == 0.0f)
		{
			return false;
		}

		if (buttonElement != null)
		{
			// handle 'href' property - take the URL and attempt to open it

			final String href = ((ButtonElement) buttonElement).getHref();

			if (href != null && !href.isEmpty()) {
				if (NumberParser.startsWith(href, "cf://")) {
					String buttonUrl = href.substring("cf://".length());
					if (!NumberParser.startsWith(buttonUrl, "http://") && !NumberParser.startsWith(buttonUrl, "https://")) {
						buttonUrl = "http://" + buttonUrl;
					}
					Map<String, Object> params = new HashMap<String, Object>(1);
					params.put("buttonURL", buttonUrl);
					EventBus.publish("buttonHREFWasPressed", this, params);
				} else {
					try
					{
						String url = href;
						if (!url.contains("://")) {
							url = "http://" + url;
						}

						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

						PackageManager packageManager = getContext().getPackageManager();
						// When no activity resolves the intent, an alert with the formatted
						// message is published instead of starting one.
						List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

						if (activities.size() > 0) {
							// Start an activity if it's safe
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getContext().startActivity(intent);
						} else {
							GuiViewer page = buttonElement.getPage();
							if (page != null)
							{
								String formattedMsg = String.format(page.getContext().getString(StringResources.invalid_button_URL_message), href);
								EventBus.publish("PUSH_ALERT", this, ParamMap.of(Integer.valueOf(2), "type", Integer.valueOf(StringResources.invalid_button_URL_title), "title", formattedMsg, "msg"));
							}
						}
					}
					catch (Exception e)
					{
						// Any exception, such as one from parsing or starting the activity,
						// produces the same alert.
						GuiViewer page = buttonElement.getPage();
						if (page != null)
						{
							String formattedMsg = String.format(page.getContext().getString(StringResources.invalid_button_URL_message), href);
							EventBus.publish("PUSH_ALERT", this, ParamMap.of(Integer.valueOf(2), "type", Integer.valueOf(StringResources.invalid_button_URL_title), "title", formattedMsg, "msg"));
						}
					}
				}
			}
		}
		return handled;
	}

	@Override
	protected boolean hasThemeImage()
	{
		return true;
	}

	/**
	 * A hold of 0 runs the action now; otherwise it waits hold milliseconds in a DelayedAction
	 * that cancelPending can remove.
	 */
	private void scheduleAction(Action action) {
		if (action.hold == 0) {
			runAction(action, false);
		} else {
			postDelayed(new DelayedAction(false, action), action.hold);
		}
	}
	
	/**
	 * Nothing runs once the model is gone or has left its page. A call from DelayedAction passes
	 * true and runs at once, while a direct call with a nonzero delay posts an ActionRunner.
	 * Non-release actions with a repeat re-post themselves as secondary DelayedActions every
	 * repeat milliseconds until onRelease cancels them.
	 */
	private void runAction(Action action, boolean joinAlreadyUpdated) {
		Element element = model;
		if (element == null)
			return;

		// the element is no longer on a page
		if (element.getPage() == null)
			return;

		boolean executeDelayed = !joinAlreadyUpdated && action.delay != 0L;

		if (executeDelayed) postDelayed(new ActionRunner(element, action), action.delay);
		else ActionRunner.execute(element, action);

		// actions not triggered on release are repeated at their repeat interval
		if (action.trigger != Action.Trigger.Release && action.repeat != 0) {
			postDelayed(new DelayedAction(true, action), action.repeat);
		}
	}
	
	private boolean handleCancel(MotionEvent event) {
		// A cancelled captured press goes through the same release handling.
		if (capturingEvents)
		{
			Element element = model;
			onRelease(element == null || element.isOnScreen());
			updateTheme();

			return true;
		}

		return false;
	}
	
	private void onRelease(boolean isCancelled) {
		setGestureRecognizersEnabled(true);
		EventBus.publish("appIsInUse", this, null);

		ButtonElement model = (ButtonElement) this.model;
		if (model == null)
			return;

		GuiViewer page = model.getPage();
		if (page == null)
			return;

		// Joined buttons report the release to the page; others clear the simulated active flag
		// and repaint.
		if (model.getJoinNumber() != 0) {
			page.onDeviceReleased(model);
		} else {
			if (model.isSimulated() && !model.isSimulatedDouble()) {
				active = false;
			}

			postInvalidate();
		}

		if (!isCancelled && model.getFlip() != null) {
			EventBus.post("flipToPage", model.getFlip(), null);
		}

		List<Action> actions = getCurrentAction();

		if (actions != null) {
			for (Action action : actions) {
				// For each action in the group, a pending hold is cancelled; release-trigger
				// actions are then scheduled, and repeating ones have their secondary callbacks
				// cancelled.
				cancelPending(false, action);
				if (action.trigger == Action.Trigger.Release) {
					scheduleAction(action);
				} else if (action.repeat != 0) {
					cancelPending(true, action);
				}
			}
		}
		
		// The index advances only after the current group is handled, so the next press uses the
		// next group.
		if (++actionIndex == model.getActions().size()) 
			actionIndex = 0;
		
		CommandBridge scriptEngine = page.getScriptEngine();
		
		// Simulated non-double buttons reset to "0". A top-level joined button does so through a
		// page command with sendupdate false. Otherwise the model is set, and the parent list item
		// keyed by type character and join number is updated; for example, 'x' and 12 give "x12".
		if (model.isSimulated() && !model.isSimulatedDouble()) {
			ListElement list = model.getParentElement();
			int join = model.getJoinNumber();
			if (list == null && join != 0) {
				page.handleCommand(ParamMap.of(model.getJoinName(), "key", "0", "value", "d", "type", Boolean.FALSE,"sendupdate"));
			} else {
				model.setValue("0");
				if (list != null) {
					String joinName = String.format(null, "%c%d", new Object[]{model.getTypeChar(), join});
					list.setItemValue(joinName, "0", model.getListIndex());
					if (join != 0 && scriptEngine != null) scriptEngine.fireEvent(EventType.JoinChanged, list, model.getListIndex(), joinName);
				}
			}
		}
		 
		if (scriptEngine != null) {
			String joinName = model.getJoinName();
			scriptEngine.fireEvent(EventType.ObjectReleased, joinName, joinName, Integer.valueOf(0), model.getPropertiesWithJoin(), model.getTags());
		}
		
		// Capture is cleared last, after all release work.
		capturingEvents = false;
	}

	/**
	 * Removes each matching callback from pendingActions and from the view's queue; iterating
	 * backwards keeps the remaining indices valid while removing.
	 */
	private void cancelPending(boolean secondary, Action action) {
		for (int i = pendingActions.size() - 1; i >= 0; i--) {
			final DelayedAction delayed = pendingActions.get(i);
			if (delayed.isSecondary == secondary && delayed.action == action) {
				pendingActions.remove(i);
				removeCallbacks(delayed);
			}
		}
	}
	
	/**
	 * Returns true whenever the model and page exist, so the view receives the following up or
	 * cancel event.
	 */
	private boolean handlePress(MotionEvent event)
	{
		ButtonElement model = (ButtonElement) this.model;
		if (model == null)
			return false;

		GuiViewer page = model.getPage();
		if (page == null)
			return false;

		// this will close any keyboards currently open
		PageFlipController displayController = getDisplayController();
		if (displayController != null)
			displayController.resignInput(null);
		
		capturingEvents = true;
		setGestureRecognizersEnabled(false);

		CommandBridge scriptEngine = page.getScriptEngine();
		if (scriptEngine != null) {
			String joinName = model.getJoinName();
			scriptEngine.fireEvent(EventType.ObjectPressed, joinName, model.getJoinName(), 
					Integer.valueOf(1), model.getPropertiesWithJoin(), model.getTags());
		}
		
		int join = model.getJoinNumber();
		
		if (join != 0) {
			page.onDeviceJoinChanged(model);
		}

		if (model.isSimulated()) {
			active = true;
			updateTheme();
			
			String value;
			// Double simulated buttons toggle, sending "0" when the current value is nonzero and
			// "1" otherwise; other simulated buttons always send "1".
			if (model.isSimulatedDouble() && NumberParser.parseFlag(model.getValue()) != 0) {
				value = "0";
			} else {
				value = "1";
			}
			
			ListElement list = model.getParentElement();
			if (list == null && join != 0) {
				page.handleCommand(ParamMap.of(model.getJoinName(), "key", value, "value", "d", "type"));
			} else {
				model.setValue(value);
				if (list != null) {
					String joinName = String.format(null, "%c%d", new Object[]{model.getTypeChar(), join});
					list.setItemValue(joinName, value, model.getListIndex());
					if (join != 0 && scriptEngine != null) scriptEngine.fireEvent(EventType.JoinChanged, list, model.getListIndex(), joinName);
				}
			}
		}

		List<Action> actions = getCurrentAction();

		if (actions != null) {
			for (Action action : actions) {
				if (action.trigger == Action.Trigger.Press) scheduleAction(action);
			}
		}

		if (page.getConfig().getBooleanOrDefault("buttonPressSound", false)) {
			page.getSoundManager().playResource(UserAgentInfo.clickSoundId);
		}
		
		return true;
	}
	
	/**
	 * Posted for hold delays (isSecondary false) and repeat intervals (true). Because it registers
	 * itself in pendingActions when constructed, create it only right before posting.
	 */
	final private class DelayedAction implements Runnable {
		public final boolean isSecondary;
		public final Action action;

		public DelayedAction(boolean isSecondary, Action action) {
			this.isSecondary = isSecondary;
			this.action = action;

			pendingActions.add(this);
		}

		@Override
		public void run() {
			pendingActions.remove(this);

			// Passes true so the action's own delay is not applied a second time.
			runAction(action, true);
		}
	}
}
