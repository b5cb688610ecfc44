/*
 * Describes a web view element: its current URL, a default URL, four optional navigation triggers
 * and a few flags, all read from XML attributes. setValue turns incoming text into an http or
 * https URL and falls back to the default URL when the text is blank. Each trigger is a separate
 * element with its own join number, and toJoinMap reports their join names next to the element's
 * own. Copies get their own trigger objects.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.util.XmlAttributes;

import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class WebviewElement extends Element
{
	final protected WebviewTrigger backTrigger;
	final protected WebviewTrigger forwardTrigger;
	final protected WebviewTrigger refreshTrigger;
	final protected WebviewTrigger stopTrigger;
	final protected int title;
	final protected boolean bgUpdates;
	final protected boolean debugLog;
	/**
	 * Set once in the constructor from the normalized "url" attribute.
	 */
	final protected String defaultUrl;

	/**
	 * Current URL, replaced by each setValue call.
	 */
	protected String url;

	public WebviewTrigger getBackTrigger()
	{
		return backTrigger;
	}

	public WebviewTrigger getForwardTrigger()
	{
		return forwardTrigger;
	}

	public WebviewTrigger getRefreshTrigger()
	{
		return refreshTrigger;
	}

	public WebviewTrigger getStopTrigger()
	{
		return stopTrigger;
	}

	public int getTitle()
	{
		return title;
	}

	public String getUrl()
	{
		return url;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public boolean isBgUpdates()
	{
		return bgUpdates;
	}

	@Override
	public Map<String, Object> toJoinMap(Set<String> outJoins)
	{
		Map<String, Object> map = super.toJoinMap(outJoins);

		// A missing trigger gives an empty string, so the map always holds all four keys, and only
		// present triggers add their names to outJoins.
		if (backTrigger != null)
		{
			String joinName = backTrigger.getJoinName();
			map.put("backTriggerJoin", joinName);
			outJoins.add(joinName);
		}
		else
		{
			map.put("backTriggerJoin", "");
		}

		if (forwardTrigger != null)
		{
			String joinName = forwardTrigger.getJoinName();
			map.put("forwardTriggerJoin", joinName);
			outJoins.add(joinName);
		}
		else
		{
			map.put("forwardTriggerJoin", "");
		}

		if (refreshTrigger != null)
		{
			String joinName = refreshTrigger.getJoinName();
			map.put("refreshTriggerJoin", joinName);
			outJoins.add(joinName);
		}
		else
		{
			map.put("refreshTriggerJoin", "");
		}

		if (stopTrigger != null)
		{
			String joinName = stopTrigger.getJoinName();
			map.put("stopTriggerJoin", joinName);
			outJoins.add(joinName);
		}
		else
		{
			map.put("stopTriggerJoin", "");
		}

		return map;
	}

	@Override
	public Element copy()
	{
		return new WebviewElement(this);
	}

	@Override
	public String getTypeName()
	{
		return "Webview";
	}

	@Override
	public void setValue(String value)
	{
		// null becomes the empty string, so super.setValue receives "" rather than null.
		if (value == null)
		{
			value = "";
		}
		else
		{
			value = value.trim();
		}

		if (value.isEmpty())
		{
			url = defaultUrl;
		}
		else
		{
			String newUrl = value.replace('\\', '/');

			// strip leading slashes
			int i = 0;
			while (newUrl.length() > i && newUrl.charAt(i) == '/')
			{
				i++;
			}

			if (i > 0)
			{
				newUrl = newUrl.substring(i);
			}

			if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://"))
			{
				newUrl = "http://" + newUrl;
			}

			url = newUrl;
		}

		// The superclass receives the trimmed input, not the normalized URL.
		super.setValue(value);
	}

	public WebviewElement(Attributes attrs, GuiViewer page, boolean register)
	{
		super(attrs, page, "s", register);

		// setValue runs before defaultUrl is assigned, so a blank or missing "url" attribute
		// leaves both url and defaultUrl null.
		setValue(XmlAttributes.getString(attrs, "url", ""));
		defaultUrl = url;

		// Each trigger exists only for a nonzero join attribute, and a 0 or missing value leaves
		// it null; the WebviewTrigger constructor registers the new trigger with the page.
		int i = XmlAttributes.getInt(attrs, "back", 0);
		if (i != 0)
		{
			backTrigger = new WebviewTrigger(page, i);
		}
		else
		{
			backTrigger = null;
		}

		i = XmlAttributes.getInt(attrs, "forward", 0);
		if (i != 0)
		{
			forwardTrigger = new WebviewTrigger(page, i);
		}
		else
		{
			forwardTrigger = null;
		}

		i = XmlAttributes.getInt(attrs, "refresh", 0);
		if (i != 0)
		{
			refreshTrigger = new WebviewTrigger(page, i);
		}
		else
		{
			refreshTrigger = null;
		}

		i = XmlAttributes.getInt(attrs, "stop", 0);
		if (i != 0)
		{
			stopTrigger = new WebviewTrigger(page, i);
		}
		else
		{
			stopTrigger = null;
		}

		// Missing attributes give 0 for title and false for both flags.
		title = XmlAttributes.getInt(attrs, "title", 0);
		bgUpdates = XmlAttributes.getBoolean(attrs, "bgupdates", false);
		debugLog = XmlAttributes.getBoolean(attrs, "debuglog", false);
	}

	public WebviewElement(WebviewElement other)
	{
		super(other);

		// The URLs are copied as they stand, while each present trigger is rebuilt through its
		// copy constructor.
		this.url = other.url;
		this.defaultUrl = other.defaultUrl;
		if (other.backTrigger != null)
			this.backTrigger = new WebviewTrigger(other.backTrigger);
		else
			this.backTrigger = null;
		if (other.forwardTrigger != null)
			this.forwardTrigger = new WebviewTrigger(other.forwardTrigger);
		else
			this.forwardTrigger = null;
		if (other.refreshTrigger != null)
			this.refreshTrigger = new WebviewTrigger(other.refreshTrigger);
		else
			this.refreshTrigger = null;
		if (other.stopTrigger != null)
			this.stopTrigger = new WebviewTrigger(other.stopTrigger);
		else
			this.stopTrigger = null;
		this.title = other.title;
		this.bgUpdates = other.bgUpdates;
		this.debugLog = other.debugLog;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
