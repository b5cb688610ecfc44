/*
 * A UI element on a GuiViewer page, identified by a join name built from its type character and
 * join number, and holding its value, geometry state, tokens, tags and gesture actions. Instances
 * come from XML attributes, explicit arguments or copies, and register with the page when asked.
 * Incoming changes arrive through propertyChange, either from the page or from a list row's
 * ControlState that attach() binds to. They are routed to setValue, to replacement of the token
 * map, or to applyProperties. Changes to value and state are pushed to a lazily created
 * WeakPropertyNotifier, and value changes also go to the page's status socket when one exists.
 */
package com.braririx.iviewercore.element;

import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

import com.braririx.iviewercore.BeaconMonitorState;
import com.braririx.iviewercore.actions.GestureAction;
import com.braririx.iviewercore.net.IViewerProtocol;
import com.braririx.iviewercore.net.ProtocolBase;
import com.braririx.iviewercore.websocket.StatusSocketHandler;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Strings;
import com.braririx.iviewercore.util.TextParsers;
import com.braririx.iviewercore.util.WeakPropertyNotifier;
import com.braririx.iviewercore.util.XmlAttributes;

public class Element extends Component implements PropertyChangeListener, Marker
{
	// Frame, opacity, scale, rotations, theme and translations of this element
	protected final ElementState state;

	// The name of this element; its first character gives the join type
	protected String name;

	// The join number of this element
	protected int joinNumber;

	// Digital join mapped to this element.
	protected int digitalJoin;

	// The value of the element (digital elements are "0" or "1")
	protected String value;

	/**
	 * Subpage holding this element; the copy constructor shares it and release() clears it.
	 */
	protected Subpage owner;

	// Device Properties
	protected Map<String, String> properties;
	/**
	 * Tags from the XML "tags" attribute or addTag; stays null until the first tag, and getTags()
	 * then returns StringList.EMPTY.
	 */
	protected StringList tags;
	
	// A list of actions to be performed when a touch event occurs on this element
	List<GestureAction> gestures;

	// First character of the name, identifying the join type
	protected char typeChar;

	// False when the "clickthrough" attribute is set
	protected boolean clickThrough;

	// Cached join name
	protected String cachedJoinName;

	// True if the element is currently on screen
	protected boolean onScreen;

	/**
	 * Created by getListener() only while page is set, and nulled by release(); every notify path
	 * reads it once into a local before the null check.
	 */
	private WeakPropertyNotifier listener;
	protected GuiViewer page;

	/**
	 * Row within parentElement; -1 for copies until attach(), 0 after detaching, and part of the
	 * cached list join name.
	 */
	protected int listIndex;

	/**
	 * Text overrides parsed from the XML attributes; 0 and null mean no override, and the copy
	 * constructor carries all four across.
	 */
	protected int fontSizeAdjust = 0;
	protected int fontColor = 0;
	protected Paint.Align fontAlignH = null;
	protected TextParsers.VerticalAlignment fontAlignV = null;
	/**
	 * ControlState whose notifier currently delivers propertyChange events to this element;
	 * managed only by setBinding.
	 */
	protected ControlState binding;
	/**
	 * Owning list while attached as a row; while non-null, unregister() and release() leave the
	 * page registration alone.
	 */
	protected ListElement parentElement;


	public Element(GuiViewer page, String name)
	{
		this.page = page;
		this.name = name;
		this.typeChar = name.charAt(0);
		this.state = new ElementState();
		clickThrough = true;

		// Digital and analog elements default to "0"
		value = (typeChar == 'd' || typeChar == 'a') ? "0" : "";
	}

	/**
	 * Builds the frame from x, y, w and h (x=10, w=100 gives left 10, right 110). It resolves the
	 * theme by name through the page and splits tags on runs of non-word characters, so "a, b;c"
	 * gives a, b and c. Registration is optional so callers can finish setup first.
	 */
	public Element(Attributes atts, GuiViewer page, String elementTypeName, boolean autoRegister)
	{
		this.page = page;
		this.name = elementTypeName;
		this.typeChar = name.charAt(0);

		// Digital and analog elements default to "0"
		value = (typeChar == 'd' || typeChar == 'a') ? "0" : "";
		clickThrough = !XmlAttributes.getBoolean(atts, "clickthrough", false);

		int x = XmlAttributes.getInt(atts, "x", 0);
		int y = XmlAttributes.getInt(atts, "y", 0);
		int w = XmlAttributes.getInt(atts, "w", 0);
		int h = XmlAttributes.getInt(atts, "h", 0);

		state = new ElementState();
		state.frame.set(x, y, x + w, y + h);

		// Parse join number
		this.joinNumber = XmlAttributes.getInt(atts, "j", 0);

		// Theme
		this.getState().theme = this.page.getElementStyle(XmlAttributes.getString(atts, "t", null), -1);

		// Parse tags.  Tags can be delimited by any number of non-word characters
		String mTags = XmlAttributes.getString(atts, "tags", null);
		if (mTags != null && !mTags.isEmpty())
		{
			String[] targets = mTags.split("[^\\w]+");
			if (targets != null && targets.length != 0)
			{
				tags = new StringList(targets);
			}
		}

		fontSizeAdjust = XmlAttributes.getInt(atts, "adjustFontSize", 0);
		fontColor = TextParsers.parseColor(this.page.getContext(), XmlAttributes.getString(atts, "overrideFontColor", ""), 0);

		String as = atts.getValue("overrideFontAlignmentH");
		if (as != null)
			fontAlignH = TextParsers.parseAlignment(as);
		as = atts.getValue("overrideFontAlignmentV");
		if (as != null)
			fontAlignV = TextParsers.parseVerticalAlignment(as);

		if (autoRegister)
			register();
	}

	public Element( String name, Rect frame, int joinNumber, ElementStyle theme, GuiViewer page)
	{
		this.page = page;
		this.state = new ElementState();
		this.state.frame.set(frame);
		this.joinNumber = joinNumber;
		this.getState().theme = theme;
		this.name = name;
		this.typeChar = name.charAt(0);
		value = (typeChar == 'd' || typeChar == 'a') ? "0" : "";
		clickThrough = true;

		register();
	}

	/**
	 * Copies the state and the token and tag collections into new containers but shares the
	 * gestures list. The copy has no listener, binding, parent or cached join name, and listIndex
	 * -1, so getJoinName yields the plain form until attach() is called.
	 */
	public Element(Element element)
	{
		page = element.page;
		owner = element.owner;

		if (element.properties != null)
			properties = new HashMap<String, String>(element.properties);
		if (element.tags != null)
			tags = new StringList(element.tags);
		if (element.gestures != null)
			gestures = element.gestures;

		typeChar = element.typeChar;
		name = element.name;
		joinNumber = element.joinNumber;
		digitalJoin = element.digitalJoin;
		value = element.value;
		state = new ElementState(element.state);
		clickThrough = element.clickThrough;
		listIndex = -1;
		fontSizeAdjust = element.fontSizeAdjust;
		fontColor = element.fontColor;
		fontAlignH = element.fontAlignH;
		fontAlignV = element.fontAlignV;
	}

	public Element copy()
	{
		return new Element(this);
	}

	/**
	 * Returns the live Rect; callers that need a stable snapshot while setFrame may run on another
	 * thread should use getFrameCopy.
	 */
	public final Rect getFrame()
	{
		return state.frame;
	}

	// Returns a copy of the frame taken under the state lock
	public final Rect getFrameCopy()
	{
		synchronized (state)
		{
			return new Rect(state.frame);
		}
	}

	public void onShow()
	{
		onScreen = true;

		// Reading the field once means a concurrent release() that nulls it between the check and
		// the call cannot cause a null dereference.
		final WeakPropertyNotifier notifier = listener;
		if (notifier != null)
			notifier.firePropertyChange("onScreen", false, true);
	}

	public void onHide()
	{
		onScreen = false;

		final WeakPropertyNotifier notifier = listener;
		if (notifier != null)
			notifier.firePropertyChange("onScreen", true, false);
	}

	public void register()
	{
		page.registerDevice(this);
	}

	public void unregister()
	{
		// List rows are not registered individually, so only a top-level element asks the page to
		// drop it.
		if (parentElement == null)
			page.unregisterDevice(this);
	}

	/**
	 * Adds a gesture action when the property name is "gesture".
	 *
	 * @param name the property name
	 * @param element the gesture action
	 */
	@Override
	public void setProperty(String name, Object element)
	{
		// Any property name other than "gesture", in any case, is ignored; the value must be a
		// GestureAction or the cast throws.
		if (name.equalsIgnoreCase("gesture"))
		{
			if (gestures == null)
				gestures = new ArrayList<GestureAction>(1);
			gestures.add((GestureAction) element);
		}
	}

	public void collectAssets(Set<String> images, Set<String> videos, Set<String> others)
	{
		final ElementStyle theme = state.theme;
		if (theme != null)
			theme.collectImages(images);
	}

	/**
	 * Releases page-facing links; afterwards page is null, so setProperty, applyDigitalJoin and
	 * getListener do nothing new.
	 */
	public void release()
	{
		// Only notify the page to remove the element if it is a main element
		if (parentElement == null && !(joinNumber < 0))
			page.unregisterDevice(this);

		properties = null;
		page = null;
		listener = null;
		owner = null;
		state.theme = null;
		parentElement = null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void propertyChange(PropertyChangeEvent event)
	{
		String name = event.getPropertyName();
		// Events named for another join type are ignored; an empty property name would throw here.
		final char b = name.charAt(0);

		if (b != typeChar)
			return;

		// Property names are the type char, the join number and an optional 'P' or 'T' qualifier
		final int length = name.length();
		int index = 1;
		int n = 0;
		int qualifier = 0;
		// Accumulates decimal digits until a 'P' or 'T' qualifier, and any other character rejects
		// the event. Example: "d12" gives join 12 with no qualifier and sets the value, "a5P"
		// applies a property map to analog join 5, and "s3T" replaces the token map. A bare "d"
		// parses as join 0.
		while (index < length)
		{
			final char c = name.charAt(index++);
			if (c == 'P' || c == 'T')
			{
				qualifier = c;
				break;
			}
			if (c < '0' || c > '9')
				return;
			n = 10 * n + (c - '0');
		}

		if (n == joinNumber)
		{
			if (qualifier == 0)
				setValue((String) event.getNewValue());
			else if (qualifier == 'T')
				properties = (Map<String, String>) event.getNewValue();
			else
				applyProperties((Map<String, Object>) event.getNewValue());
		}
	}

	public void applyDigitalJoin()
	{
		// Sends the current value under this element's join name to every command system using the
		// IViewer protocol; nothing happens when digitalJoin is 0 or the element is released.
		if (digitalJoin != 0 && page != null)
		{
			String join = this.getJoinName();
			List<ProtocolBase> commandSystems = page.findCommandSystems(IViewerProtocol.PROTOCOL_NAME);
			for (ProtocolBase system : commandSystems)
			{
				system.onValue(join, value);
			}
		}
		return;
	}

	public void setValue(String value)
	{
		// Normalises by type: digital maps null or empty to "0", keeps "0", and turns anything
		// else (e.g. "5") into "1". Analog maps null or empty to "0", and other types map null to
		// "". The event fires even when the value is unchanged.
		if (typeChar == 'd')
			value = (value == null || value.isEmpty()) ? "0" : (value.equals("0") ? value : "1");
		else if (typeChar != 'a')
			value = value == null ? "" : value;
		else if (value == null || value.isEmpty())
			value = "0";

		final String oldValue = this.value;
		this.value = value;

		final WeakPropertyNotifier notifier = listener;
		if (notifier != null)
			notifier.firePropertyChange("value", oldValue, value);

		if (page != null)
		{
			final StatusSocketHandler statusHandler = page.getStatusSocketHandler();
			if (statusHandler != null)
			{
				// Mirrors the value to the status socket as a "setjoin" message carrying the join
				// name and the new value.
				statusHandler.sendMessage("setjoin", ParamMap.of(getJoinName(), "j", value, "v"));
			}
		}
	}


	public final float getAlpha()
	{
		return state.alpha;
	}

	protected final float getScale()
	{
		return state.scale;
	}

	public final int getDigitalJoin()
	{
		return digitalJoin;
	}

	public final ElementState getState()
	{
		return state;
	}

	public final ElementStyle getTheme()
	{
		return state.theme;
	}

	/**
	 * For a non-system element on a live page, builds the map from the inherited one (the system
	 * device's, or the parent list's when attached) and then overlays this element's own tokens.
	 * The reserved keys [list_join], [item_index] and [join] are added last, so they override
	 * both. The system device, or a released element, gets only a copy of its own tokens.
	 */
	public Map<String, String> getProperties()
	{
		if (page != null && this != page.getSystemDevice())
		{
			Map<String, String> entries;

			if (parentElement == null)
				entries = page.getSystemDevice().getProperties();
			else
				entries = parentElement.getProperties();

			if (properties != null)
			{
				synchronized(properties)
				{
					entries.putAll(properties);
				}
			}

			if (parentElement != null)
			{
				entries.put("[list_join]", parentElement.getJoinName());
				entries.put("[item_index]", Integer.toString(listIndex));
			}

			entries.put("[join]", getJoinName());
			return entries;
		}

		if (properties == null)
			return new HashMap<String, String>();

		// Worse case scenario we release the lock soon and spend some time copying a map
		synchronized(properties)
		{
			return new HashMap<String, String>(properties);
		}
	}


	/**
	 * Own tokens plus the reserved join keys, without the inherited values that getProperties
	 * merges in.
	 */
	public Map<String, String> getPropertiesWithJoin()
	{
		final Map<String, String> returnMap;

		if (properties == null)
		{
			returnMap = new HashMap<String, String>(3);
		}
		else
		{
			// Worse case scenario we release the lock soon and spend some time copying a map
			synchronized(properties)
			{
				returnMap = new HashMap<String, String>(properties);
			}
		}

		returnMap.put("[join]", getJoinName());
		if (parentElement != null)
		{
			returnMap.put("[list_join]", parentElement.getJoinName());
			returnMap.put("[item_index]", Integer.toString(listIndex));
		}

		return returnMap;
	}

	public List<ParamMap> getPropertyList()
	{
		// With no tokens the list is empty, even though getPropertiesWithJoin would still supply
		// [join]. Otherwise each entry becomes a ParamMap with the key under "t" and the value
		// under "v".
		if (properties == null)
			return new ArrayList<ParamMap>();
		final Map<String, String> items = getPropertiesWithJoin();
		final List<ParamMap> list = new ArrayList<ParamMap>(items.size());
		for (Map.Entry<String, String> entry : items.entrySet())
			list.add(ParamMap.of(entry.getKey(), "t", entry.getValue(), "v"));
		return list;
	}

	// Properties whose key starts with "HTTP:", keyed by the rest of the key; null if there are none
	public Map<String, String> getHttpHeaders()
	{
		final Map<String, String> props = properties;
		Map<String, String> headers = null;
		if (props == null)
			return null;
		for (String key : props.keySet())
		{
			// "HTTP:Accept" yields header "Accept"; a key that is exactly "HTTP:" is skipped
			// because its header name is empty.
			if (key.startsWith("HTTP:"))
			{
				final String header = key.substring(5);
				if (!header.isEmpty())
				{
					if (headers == null)
						headers = new HashMap<String, String>(properties.size());
					headers.put(header, properties.get(key));
				}
			}
		}
		return headers;
	}

	public final char getTypeChar()
	{
		return typeChar;
	}

	public final boolean isOnScreen()
	{
		return onScreen;
	}

	public Map<String, String> getPropertyMap()
	{
		return properties;
	}

	public final boolean isClickThrough()
	{
		return clickThrough;
	}
	
	public boolean hasGestures()
	{
		return gestures != null && gestures.isEmpty() == false;
	}

	public List<GestureAction> getGestures()
	{
		return gestures;
	}

	public void copyFrom(Element element)
	{
		final ElementState state = element.getState();

		// Copying from itself skips the state setters and only re-applies the value, which still
		// notifies listeners and the status socket.
		if (element != this)
		{
			this.setFrame(state.frame);
			this.setScale(state.scale);
			this.setAlpha(state.alpha);
			this.setXRotation(state.xRotation);
			this.setYRotation(state.yRotation);
			this.setZRotation(state.zRotation);
			this.setTheme(state.theme);
		}

		this.setValue(element.value);

		return;
	}

	public String getValue()
	{
		return value;
	}

	protected final float getYRotation()
	{
		return state.yRotation;
	}

	protected final float getXRotation()
	{
		return state.xRotation;
	}

	protected final float getZRotation()
	{
		return state.zRotation;
	}

	/**
	 * Sets the element theme and notifies the listener.
	 */
	public final void setTheme(ElementStyle theme)
	{
		final ElementStyle old = getState().theme;

		// Compares by reference, so an equal but distinct style object still counts as a change.
		if (old != theme)
		{
			getState().theme = theme;
			final WeakPropertyNotifier notifier = listener;
			if (notifier != null)
				notifier.firePropertyChange("theme", old, theme);
		}
	}

	 /**
     * Sets the element scale and notifies the listener.
     * @param scale the new scale
     */
    protected final void setScale(float scale)
    {
        float old = getState().scale;
        if (old != scale)
        {
            getState().scale = scale;
            final WeakPropertyNotifier notifier = listener;
            if (notifier != null)
                notifier.firePropertyChange("scale", old, scale);
        }
    }

    protected final void setXRotation(float rotation)
    {
        float old = getState().xRotation;
        if (old != rotation)
        {
            getState().xRotation = rotation;
            final WeakPropertyNotifier notifier = listener;
            if (notifier != null)
                notifier.firePropertyChange("xrotation", old, rotation);
        }
    }
    protected final void setYRotation(float rotation)
    {
        float old = getState().yRotation;
        if (old != rotation)
        {
            getState().yRotation = rotation;
            final WeakPropertyNotifier notifier = listener;
            if (notifier != null)
                notifier.firePropertyChange("yrotation", old, rotation);
        }
    }
    protected final void setZRotation(float rotation)
    {
        float old = getState().zRotation;
        if (old != rotation)
        {
            getState().zRotation = rotation;
            final WeakPropertyNotifier notifier = listener;
            if (notifier != null)
                notifier.firePropertyChange("zrotation", old, rotation);
        }
    }

    public final void setFrame(Rect frame)
	{
		final Rect oldFrame;

		// The compare and update happen under the same lock as getFrameCopy, and the listener is
		// called outside it with a copy of the previous frame.
		synchronized(state)
		{
			if (!state.frame.equals(frame))
			{
				oldFrame = new Rect(state.frame);
				state.frame.set(frame);
			}
			else
			{
				oldFrame = null;
			}
		}

		if (oldFrame != null)
		{
			final WeakPropertyNotifier notifier = listener;
			if (notifier != null)
				notifier.firePropertyChange("frame", oldFrame, frame);
		}
	}

	protected final void setAlpha(float alpha)
	{
		float oldAlpha = state.alpha;

		if (oldAlpha != alpha)
		{
			state.alpha = alpha;

			final WeakPropertyNotifier notifier = listener;
			if (notifier != null)
				notifier.firePropertyChange("alpha", oldAlpha, alpha);
		}
	}

	public final void setXTranslation(int xTrans)
	{
		int old = state.xTranslation;

		if (old != xTrans)
		{
			state.xTranslation = xTrans;

			final WeakPropertyNotifier notifier = listener;
			if (notifier != null)
				notifier.firePropertyChange("xtranslation", old, xTrans);
		}
	}

	public final void setYTranslation(int yTrans)
	{
		int old = state.yTranslation;

		if (old != yTrans)
		{
			state.yTranslation = yTrans;

			final WeakPropertyNotifier notifier = listener;
			if (notifier != null)
				notifier.firePropertyChange("ytranslation", old, yTrans);
		}
	}

	/**
	 * Keys are optional and each overrides one part. A new x or y moves the frame while keeping
	 * its size, and w or h is then measured from the possibly new origin. Example: frame
	 * (10,20,110,70) with x=30 and w=50 goes through right=130 and ends as (30,20,80,70). setFrame
	 * is called only if an edge moved.
	 */
	protected void applyProperties(Map<String, Object> properties)
	{
		if (properties == null)
			return;
		int x = state.frame.left;
		int right = state.frame.right;
		int y = state.frame.top;
		int bottom = state.frame.bottom;

		Object o = properties.get("x");
		if (o != null)
		{
			x = Strings.toInt(o);
			right = x + (state.frame.right - state.frame.left);
		}
		o = properties.get("y");
		if (o != null)
		{
			y = Strings.toInt(o);
			bottom = y + (state.frame.bottom - state.frame.top);
		}
		o = properties.get("w");
		if (o != null)
			right = x + Strings.toInt(o);
		o = properties.get("h");
		if (o != null)
			bottom = y + Strings.toInt(o);
		if (x != state.frame.left || y != state.frame.top || right != state.frame.right || bottom != state.frame.bottom)
			setFrame(new Rect(x, y, right, bottom)); // This should also notify the listener

		o = properties.get("opacity");
		if (o != null)
			this.setAlpha(Strings.toFloat(o));

		o = properties.get("scale");
		if (o != null)
			this.setScale(Strings.toFloat(o));

		o = properties.get("xrotation");
		if (o != null)
			this.setXRotation(Strings.toFloat(o));
		o = properties.get("yrotation");
		if (o != null)
			this.setYRotation(Strings.toFloat(o));
		o = properties.get("zrotation");
		if (o != null)
			this.setZRotation(Strings.toFloat(o));

		o = properties.get("theme");
		// The theme is looked up by name through the page, so this path needs a non-null page.
		if (o != null && o instanceof String)
		{
			String s = (String)o;
			this.setTheme(page.getElementStyle(s, -1));
		}
	}

	public String getJoinName()
	{
		// The result is cached, so anything that changes parentElement, listIndex or joinNumber
		// must clear cachedJoinName. attach() does this.
		if (cachedJoinName == null)
		{
			if (parentElement != null && listIndex != -1)
				cachedJoinName = String.format((java.util.Locale) null, "l%d:%d:%c%d", parentElement.getJoinNumber(), listIndex, typeChar, this.joinNumber);
			else
			{
				BeaconMonitorState.setBeaconMonitoring(typeChar != 'e' || joinNumber != 0 || this == page.getSystemDevice() || page.getSystemDevice() == null);
				// Outside a list the name is the type character and join number, e.g. "d5".
				cachedJoinName = String.format((java.util.Locale) null, "%c%d", typeChar, joinNumber);
			}
		}
		return cachedJoinName;
	}

	public WeakPropertyNotifier getListener()
	{
		if (listener == null && page != null)
			listener = new WeakPropertyNotifier(this);
		return listener;
	}

	public final int getJoinNumber()
	{
		return joinNumber;
	}

	public void addTag(String tag)
	{
		if (this.tags == null)
			this.tags = new StringList(tag);
		else
		{
			// Duplicate tags are ignored, and only a newly added tag is reported to the page.
			if (this.tags.indexOf(tag) != -1)
				return;
			this.tags.add(tag);
		}

		if (page != null)
			page.addDeviceJoin(this, tag);
	}
	
	public void removeTag(String tag)
	{
		if (this.tags == null)
			return;

        // The page is told only when the tag was actually present.
        if (this.tags.remove(tag))
        {
            if (page != null)
                page.removeDeviceJoin(this, tag);
        }
	}
	
	public String[] getTags()
	{
		return tags == null ? StringList.EMPTY : tags.getValues();
	}
	
	public List<String> getTagsWithJoin()
	{
		// The join name comes first, followed by the tags in stored order.
		final String[] tags = getTags();
		final List<String> list = new ArrayList<String>(tags.length + 1);
		list.add(getJoinName());
		for (String tag : tags)
			list.add(tag);
		return list;
	}

	/**
	 * Binds this element to a list row or, with a null parent, detaches it. Detaching drops the
	 * binding and tokens, moves to row 0 and clears the value. Attaching listens to the row's
	 * ControlState and seeds the value from it, falling back to "0" for digital and analog types.
	 * It then takes the row's tokens and applies its geometry properties.
	 */
	public void attach(ListElement parent, ControlState state, int index)
	{
		cachedJoinName = null;

		if (parent == null)
		{
			setBinding(null);
			parentElement = null;
			if (listIndex != 0)
			{
				listIndex = 0;
				cachedJoinName = null;
			}
			properties = null;
			setValue("");
		}
		else
		{
			parentElement = parent;
			if (listIndex != index)
			{
				listIndex = index;
				cachedJoinName = null;
			}

			setBinding(state);

			// Row data is keyed by the plain join, e.g. "d5", not by the list-qualified name that
			// getJoinName now returns.
			final String join = String.format((java.util.Locale) null, "%c%d", this.typeChar, this.joinNumber);
			final String value = state.resolveValue(join, this.tags);
			if (value != null)
				setValue(value);
			else if (typeChar == 'd' || typeChar == 'a')
				setValue("0");
			properties = state.getTokens(join);
			applyProperties(state.getProperties(join));
		}
	}

	private void setBinding(ControlState state)
	{
		// Re-binding to the same state is a no-op, which avoids registering the listener twice.
		if (binding == state)
			return;

		if (binding != null)
		{
			final WeakPropertyNotifier previous = binding.getNotifier();
			if (previous != null)
				previous.removeListener(this);
		}

		binding = state;
		if (binding != null)
			binding.getNotifier().addListener(this);
	}

	/**
	 * Null values are stored as "". When this is the page's system device and the name is one of
	 * the page's persistent tokens, the tokens are saved, but only while the page is running.
	 */
	public void setProperty(String name, String value)
	{
		if (page == null)
			return;

		BeaconMonitorState.setBeaconMonitoring(name != null);

		if (value == null)
			value = "";
		if (properties == null)
		{
			properties = new HashMap<String, String>(1);
			properties.put(name, value);
		}
		else
		{
			synchronized(properties)
			{
				properties.put(name, value);
			}
		}

		if (this == page.getSystemDevice() && page.getPersistentTokens().contains(name) && page.isRunning())
			page.persistTokens();
	}

	/**
	 * Describes the join for export and adds every join name it reports, the digital join and the
	 * gesture tokens, to the caller's set as a side effect.
	 */
	public Map<String, Object> toJoinMap(Set<String> set)
	{
		Map<String, Object> map = new HashMap<String, Object>(6);
		map.put("join", getJoinName());
		map.put("type", getTypeName());

		if(digitalJoin != 0)
		{
			String join = String.format((java.util.Locale) null, "d%d", digitalJoin);
			map.put("digitalJoin", join);
			set.add(join);
		}

		if(gestures != null)
		{
			final List<String> list = new ArrayList<String>(gestures.size());
			for(GestureAction action : gestures)
				action.collectTokens(list);
			if(!list.isEmpty())
			{
				map.put("gestureJoins", list);
				set.addAll(list);
			}
		}
		return map;
	}

	public String getTypeName()
	{
		return "Element";
	}

	public final ListElement getParentElement()
	{
		return parentElement;
	}

	public final int getFontSizeAdjust()
	{
		return fontSizeAdjust;
	}

	public final int getFontColor()
	{
		return fontColor;
	}


	public final Paint.Align getFontAlignH()
	{
		return fontAlignH;
	}

	public final TextParsers.VerticalAlignment getFontAlignV()
	{
		return fontAlignV;
	}


	/**
	 * Maps the horizontal override to a layout alignment: CENTER to centre, RIGHT to opposite, and
	 * LEFT or no override to normal.
	 */
	public final Layout.Alignment getTextAlignment()
	{
		final Paint.Align align = fontAlignH;
		if (align == null)
			return Layout.Alignment.ALIGN_NORMAL;

		switch (align)
		{
		case CENTER:
			return Layout.Alignment.ALIGN_CENTER;
		case LEFT:
			return Layout.Alignment.ALIGN_NORMAL;
		case RIGHT:
			return Layout.Alignment.ALIGN_OPPOSITE;
		default:
			return Layout.Alignment.ALIGN_NORMAL;
		}
	}

	public final int getListIndex()
	{
		return listIndex;
	}

	public final GuiViewer getPage()
	{
		return page;
	}

	/**
	 * Returns the element state as a map, with values from the given properties taking precedence.
	 * @param properties overriding values, may be null
	 * @return the state map
	 */
	public Map<String, Object> toMap(Map<String, Object> properties)
	{
		final Map<String, Object> returnMap = new HashMap<String, Object>(10);
		Rect frame = new Rect(this.state.frame);
		float scale = this.state.scale;
		float alpha = this.state.alpha;
		float xRotation = this.state.xRotation;
		float yRotation = this.state.yRotation;
		float zRotation = this.state.zRotation;

		ElementStyle s = this.state.theme;
		String theme = s != null ? s.getName() : "";

		if (properties != null)
		{
			Object o = properties.get("x");
			if (o != null)
				frame.offsetTo(Strings.toInt(o), frame.top);
			o = properties.get("y");
			if (o != null)
				frame.offsetTo(frame.left, Strings.toInt(o));
			o = properties.get("w");
			if (o != null)
				frame.right = frame.left + Strings.toInt(o);
			o = properties.get("h");
			if (o != null)
				frame.bottom = frame.top + Strings.toInt(o);

			o = properties.get("scale");
			if (o != null)
				scale = Strings.toFloat(o);

			o = properties.get("opacity");
			if (o != null)
				alpha = Strings.toFloat(o);

			o = properties.get("xrotation");
			xRotation = o != null ? Strings.toFloat(o) : xRotation;
			o = properties.get("yrotation");
			if (o != null)
				yRotation = Strings.toFloat(o);
			o = properties.get("zrotation");
			if (o != null)
				zRotation = Strings.toFloat(o);

			o = properties.get("theme");
			if (o instanceof String)
			{
				final String themeName = (String)o;
				theme = themeName.isEmpty() ? theme : themeName;
			}
		}

		returnMap.put("x", frame.left);
		returnMap.put("y", frame.top);
		returnMap.put("w", frame.width());
		returnMap.put("h", frame.height());
		returnMap.put("scale", scale);
		returnMap.put("opacity", alpha);
		returnMap.put("xrotation", xRotation);
		returnMap.put("yrotation", yRotation);
		returnMap.put("zrotation", zRotation);
		returnMap.put("theme", theme);

		return returnMap;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
