/*
 * Android view that draws an Element model and keeps itself in step with it. setModel registers
 * the view with the model's property notifier and builds an ElementState holding frame, theme,
 * alpha, scale and rotations, and the overridden View setters mirror values into that state.
 * Property changes arrive through propertyChange, are handled directly on the main thread or
 * posted otherwise, and handlePropertyChange either queues an animated transition with the page's
 * batcher or applies the value at once. Window attach and detach wire up gesture listeners, the
 * imageLoaded subscription and the cached theme drawable, and createView picks a view class per
 * element type.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.braririx.iviewercore.display.PageFlipController;
import com.braririx.iviewercore.element.ButtonElement;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementState;
import com.braririx.iviewercore.element.ElementStyle;
import com.braririx.iviewercore.element.GaugeWidget;
import com.braririx.iviewercore.element.InputFieldWidget;
import com.braririx.iviewercore.element.Label;
import com.braririx.iviewercore.element.ListElement;
import com.braririx.iviewercore.element.Slider;
import com.braririx.iviewercore.element.VideoElement;
import com.braririx.iviewercore.element.WebviewElement;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventMessage;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.managers.AssetsCache;
import com.braririx.iviewercore.util.WeakPropertyNotifier;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class ModelView extends View implements PropertyChangeListener, ModelBound
{
	/**
	 * One shared task instance serves as the imageLoaded callback for every ModelView; the
	 * subscribing view is passed alongside it.
	 */
	private static final EventRunnable imageLoadedTask   = new LoadedImageTask();

	/**
	 * True while this view is subscribed to imageLoaded events, not when an image has finished
	 * loading.
	 */
	protected boolean imageLoaded;
	protected boolean attached;
	/**
	 * Set on the first detach and never cleared, so any later attach counts as a reattach.
	 */
	protected boolean detached;

	protected Element       model;
	/**
	 * Snapshot of the model's display values; it is null exactly when model is null, since
	 * setModel sets both together.
	 */
	protected ElementState displayProperties;

	/**
	 * Built lazily in onDraw from the theme and dropped whenever the theme changes or the view
	 * detaches.
	 */
	protected Drawable      themeDrawable;


	public ModelView(Context context, Element model)
	{
		super(context);

		setModel(model);
	}


	/**
	 * The first matching instanceof wins, so a more specific element type must be tested before
	 * any type it extends. The first check names the element class in full because a view class
	 * here has the same simple name.
	 */
	public static View createView(Context context, Element model)
	{
		if (model instanceof com.braririx.iviewercore.element.ImageWidget) return new ImageWidget(context, model);
		if (model instanceof Label) return new TextElementView(context, model);
		if (model instanceof ButtonElement) return new ButtonElementView(context, model);
		if (model instanceof Slider) return new ListView(context, model);
		if (model instanceof GaugeWidget) return new ThemedImageView(context, model);
		if (model instanceof ListElement) return new PanelView(context, model);
		if (model instanceof InputFieldWidget) return new TextInputWidget(context, model);
		if (model instanceof WebviewElement) return new CanvasView(context, model);
		if (model instanceof VideoElement) return new MoviePlayerView(context, model);
		return new ModelView(context, model);
	}
	
	
	/**
	 * Detaches from the model's notifier through setModel(null), then removes this view from the
	 * EventBus.
	 */
	protected void releaseModel()
	{
		setModel(null);
		EventBus.unregister(this);
	}
	
	/**
	 * With no main looper, the current thread is treated as the main thread, so property changes
	 * are handled synchronously.
	 */
	protected boolean isMainThread()
	{
		Looper mainLooper = Looper.getMainLooper();
		return (mainLooper == null) || (mainLooper.getThread() == Thread.currentThread());
	}
	
	protected boolean hasThemeImage()
	{
		ElementStyle theme = getTheme();
		return ( (theme != null) && ((theme.getBackgroundImage() != null) || 
				                     (theme.getBorderImage() != null)) );
	}
	
	
	/**
	 * Subscribes at most once: only while attached, not already subscribed, and only when the
	 * theme has a background or border image.
	 */
	protected void loadImage()
	{
		if ( (attached) && (imageLoaded == false) && hasThemeImage())
		{
			imageLoaded = true;
			EventBus.subscribe("imageLoaded", null, this, imageLoadedTask);
		}
	}
	
	
	protected void unloadImage()
	{
		if (imageLoaded)
		{
			EventBus.unsubscribe("imageLoaded", this);
			imageLoaded = false;
		}
	}
	
	
	protected void applyDisplayProperties()
	{
		if ((attached) && (displayProperties != null))
		{
	    	ElementState state = displayProperties;
	    	setAlpha(state.alpha);
	    	setScaleX(state.scale);
	    	setScaleY(state.scale);
	    	setRotation(state.zRotation);
	    	setRotationX(state.xRotation);
	    	setRotationY(state.yRotation);
		}
	}
	
	
	/**
	 * Follows model to page to flip controller, returning null if any link is missing.
	 */
	protected PageFlipController getDisplayController()
	{
		Element element = model;
		if (element == null) return(null);
		GuiViewer page = element.getPage();
		if (page == null) return(null);
		return(page.getPageFlipController());
	}

	
	@Override
	public ElementState getDisplayProperties()
	{
		return(displayProperties);
	}


	/**
	 * Copies the layout frame and moves it to the origin, e.g. a frame of (10,20,110,70) becomes
	 * (0,0,100,50); the state's own Rect is left untouched.
	 */
	public Rect getDrawFrameCopy()
	{
		Rect frame = new Rect(getLayoutFrame());
		frame.offset(-frame.left, -frame.top);
		return frame;
	}


	/**
	 * Returns the state's live Rect, so callers that change it change the stored frame; with no
	 * state, a fresh empty Rect is returned.
	 */
	public Rect getLayoutFrame()
	{
		ElementState state = displayProperties;
		if (state == null) return new Rect();
		return state.frame;
	}


	@Override
	public Element getModel()
	{
		return model;
	}


	public ElementStyle getTheme()
	{
		ElementState state = displayProperties;
		return ( (state == null) ? null : state.theme);
	}
	
	
	protected ElementStyle getThemeForCurrentState()
	{
		Element element = model;
		return ( (element == null) ? null : element.getTheme());
	}


	/**
	 * attached must be set first, because applyDisplayProperties and loadImage do nothing while it
	 * is false.
	 */
	@Override
	protected void onAttachedToWindow()
	{
		attached = true;

		Element element = model;
		if ( (element != null) && (element.hasGestures()) )
		{
			PageFlipController display = getDisplayController();
			if (display != null) display.attachListeners(this, element.getGestures());
		}

	    super.onAttachedToWindow();

	    ElementStyle theme = getThemeForCurrentState();
	    if (theme != null) setBackgroundColor(theme.getBackgroundColor());
	    
	    applyModel();
	    applyDisplayProperties();
	    loadImage();

	    // On a reattach, the current value is replayed as a "value" change so onValueChanged
	    // renders it again.
	    if ((element != null) && detached)
	    {
	    	handlePropertyChange(new PropertyChangeEvent(element, "value", null, element.getValue()));
	    }
	}


	@Override
	protected void onDetachedFromWindow()
	{
		// The drawable's callback is cleared and its scheduled work cancelled so it no longer
		// refers back to this view.
		attached = false;
		detached = true;

		Element element = model;
		if ( (element != null) && (element.hasGestures()) )
		{
			PageFlipController controller = getDisplayController();
			if (controller != null)
			{
				controller.detachListeners(this);
			}
		}

		applyDisplayProperties();
		unloadImage();

		if (themeDrawable != null)
		{
			themeDrawable.setCallback(null);
			unscheduleDrawable(themeDrawable);
			themeDrawable = null;
		}
		
		super.onDetachedFromWindow();
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		if (getTheme() == null) return; // no point

	    // The drawable is sized to the frame at the origin because drawing happens in this view's
	    // local coordinates.
	    if (themeDrawable == null)
	    {
	    	ElementState states = displayProperties;
	    	if (states != null) themeDrawable = states.theme.createDrawable(this, getDrawFrameCopy());
	    }

	    if (themeDrawable != null) themeDrawable.draw(canvas);

	    GuiViewer page = model.getPage();
	    Paint stroke = (page == null) ? null : page.getStrokePaint();
	    // The page's stroke outline is drawn only around top-level elements, those without a
	    // parent element.
	    if ( (stroke != null) && (model.getParentElement() == null) )
	    {
	    	Rect frame = getDrawFrameCopy();
	    	frame.offset(-frame.left, -frame.top);
	    	canvas.drawRect(frame, stroke);
	    }
	}


	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		ElementState state = displayProperties;
	    if (state != null)
	    {
	    	if (state.alpha <= 0.01f) return false; // indicate event is passed to other views.

	    	Element element = model;
	    	if ((element != null) && element.isClickThrough()) return true; // consume the event
	    }

	    return super.onTouchEvent(event);
	}


	/**
	 * Off the main thread the change is posted to this view's handler; if there is none, the event
	 * is dropped.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event)
	{
		if (isMainThread()) handlePropertyChange(event); // synchronous
		else
		{ // asynchronous
			if (getHandler() != null) post(new ModelPropertyChangeTask(this, event));
		}
	}


	/**
	 * The value is also written to the state, so later applyDisplayProperties calls restore it
	 * instead of resetting it.
	 */
	@Override
	public void setAlpha(float alpha)
	{
		ElementState state = displayProperties;
		if (state != null) state.alpha = alpha;

		super.setAlpha(alpha);
	}


	/**
	 * Passes temporary as true, so applyFrame returns false.
	 */
	public void setFrame(Rect frame)
	{
		applyFrame(frame, true);
	}


	/**
	 * The flag is set on the page's flip controller, not on this view alone.
	 */
	public void setGestureRecognizersEnabled(boolean enabled)
    {
        Element element = model;
        if (element == null) return;

        GuiViewer page = element.getPage();
        if (page != null)
        {
            PageFlipController controller = page.getPageFlipController();
            if (controller != null) controller.setInteractive(enabled);
        }
    }


	/**
	 * Moves the listener registration from the old model to the new one so changes to the old
	 * model no longer reach this view. The state is rebuilt from the new model each time. In the
	 * null case setTheme returns at once, because model is already null.
	 */
	@Override
	public void setModel(Element model)
	{
		Element old = this.model;
		if (old != null)
		{
			WeakPropertyNotifier notifier = old.getListener();
			if (notifier != null) notifier.removeListener(this);
		}

		this.model = model;

		if (model != null)
		{
			WeakPropertyNotifier notifier = model.getListener();
			if (notifier != null) notifier.addListener(this);

			displayProperties = new ElementState(model);
			setTheme(getThemeForCurrentState());
		}
		else
		{
			displayProperties = null;
			setTheme(null);
		}

		applyDisplayProperties();

		requestLayout();
		invalidate();
	}


	@Override
	public void setRotation(float rotation)
	{
		ElementState state = displayProperties;
		if (state != null) state.zRotation = rotation;

		super.setRotation(rotation);
	}


	@Override
	public void setRotationX(float rotation)
	{
		ElementState state = displayProperties;
		if (state != null) state.xRotation = rotation;

		super.setRotationX(rotation);
	}


	@Override
	public void setRotationY(float rotation)
	{
		ElementState state = displayProperties;
		if (state != null) state.yRotation = rotation;

		super.setRotationY(rotation);
	}


	public void setScale(float scale)
	{
		ElementState state = displayProperties;
		if (state != null) state.scale = scale;

		setScaleX(scale);
		setScaleY(scale);
	}


	/**
	 * Requires both a model and a state. The cached drawable is dropped so onDraw rebuilds it from
	 * the new theme. The image subscription is removed before the swap and re-added after it, so
	 * it matches the new theme's images. The background color is set only while attached;
	 * onAttachedToWindow sets it otherwise.
	 */
	public void setTheme(ElementStyle theme)
	{
		Element model = this.model;
		ElementState state = displayProperties;
		if (model == null) return;
		if (state == null) return;

		if (themeDrawable != null)
		{
			themeDrawable.setCallback(null);
			unscheduleDrawable(themeDrawable);
			themeDrawable = null;
		}

		unloadImage();
		state.theme = theme;
		if (theme != null)
		{
			if (attached) setBackgroundColor(theme.getBackgroundColor());
		}
		else setBackgroundDrawable(null);

		if (attached) invalidate();
		loadImage();
	}


	@Override
	public void applyModel()
	{
		Element model = this.model;
		ElementState state = displayProperties;
		if ( (state == null) || (model == null) ) return;

		state.loadFrom(model);
	}
	
	
	/**
	 * Invalidates only when the loaded path equals the theme's background or border image.
	 * postInvalidate is used because the event may arrive off the main thread.
	 */
	protected boolean invalidateIfThemeImage(String path, ElementStyle theme)
	{
		if ( (path != null) && (theme != null) )
		{
			String background = theme.getBackgroundImage();
			String border  = theme.getBorderImage();
			if ( ( (background != null) && (path.equals(background)) ) ||
				 ( (border != null) && (path.equals(border)) ) )
			{
				postInvalidate();
				return(true);
			}
		}

		return(false);
	}


	/**
	 * The message data is expected to be an AssetsCache.CacheEntry whose source path is checked
	 * against the current theme.
	 */
	protected void onImageLoaded(EventMessage message)
	{
		invalidateIfThemeImage(((AssetsCache.CacheEntry)message.getData()).getSourcePath(), getTheme());
	}

	
	/**
	 * "value" changes are accepted from any source, while the other properties are handled only
	 * when the model itself sent them. For frame, scale, alpha and rotations, a value is applied
	 * at once only when the page's batcher does not queue a transition for it. For example, an
	 * unqueued frame change calls applyFrame(newRect, false), which returns true, so the view is
	 * invalidated.
	 */
	protected void handlePropertyChange(PropertyChangeEvent event)
	{
		Element element = model;
		if (element == null) return;

		GuiViewer page = element.getPage();
		if (page == null) return;

		String property = event.getPropertyName();
		Object value = event.getNewValue();

		boolean display = false;
		if (property.equals("value"))
		{
			display = onValueChanged(event.getSource(), (String)value);
		}
		else
		{
			if (event.getSource() == element)
			{
				if (property.equals("theme")) display = applyTheme((ElementStyle)value);
				else if (property.equals("frame"))
				{
					// Both rectangles are scaled by the page before they are compared or animated.
					Rect oldRect = page.scaleRect((Rect)event.getOldValue());
					Rect newRect = page.scaleRect((Rect)value);

					if (page.getAnimationBatcher().queueRectTransition(this, element, "frame", oldRect, newRect) == false) display = applyFrame(newRect, false);
				}
				else if (property.equals("scale"))
				{
					float newValue = (Float)value;
					if (page.getAnimationBatcher().queueFloatTransition(this, element, "scale", (Float)event.getOldValue(), newValue) == false) setScale(newValue);
				}
				else if (property.equals("alpha"))
				{
					float newValue = (Float)value;
					if (page.getAnimationBatcher().queueFloatTransition(this, element, "alpha", (Float)event.getOldValue(), newValue) == false) setAlpha(newValue);
				}
				else if (property.equals("xrotation"))
				{
					float newValue = (Float)value;
					if (page.getAnimationBatcher().queueFloatTransition(this, element, "rotationX", (Float)event.getOldValue(), newValue) == false) setRotationX(newValue);
				}
				else if (property.equals("yrotation"))
				{
					float newValue = (Float)value;
					if (page.getAnimationBatcher().queueFloatTransition(this, element, "rotationY", (Float)event.getOldValue(), newValue) == false) setRotationY(newValue);
				}
				else if (property.equals("zrotation"))
				{
					float newValue = (Float)value;
					if (page.getAnimationBatcher().queueFloatTransition(this, element, "rotation", (Float)event.getOldValue(), newValue) == false) setRotation(newValue);
				}
			}
		}

		if (display) invalidate();
	}


	/**
	 * Returns false because setTheme already invalidates while attached.
	 */
	protected boolean applyTheme(ElementStyle theme)
	{
		setTheme(theme);
		return false;
	}

	
	/**
	 * Copies the frame into the state's existing Rect, then measures with zero specs and lays out
	 * at the frame's coordinates. The result is true only for a non-temporary frame, which tells
	 * the caller to invalidate.
	 */
	protected boolean applyFrame(Rect frame, boolean temporary)
	{
		ElementState state = displayProperties;
		if (state != null) state.frame.set(frame);

		forceLayout();
		measure(0, 0);
		layout(frame.left, frame.top, frame.right, frame.bottom);
		return(!temporary);
	}
	
	
	/**
	 * By default every value change triggers a redraw; subclasses can override this to render the
	 * value and decide.
	 */
	protected boolean onValueChanged(Object source, String value)
	{
		return(true);
	}
}
