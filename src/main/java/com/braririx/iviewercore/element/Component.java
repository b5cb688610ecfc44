/*
 * Base for parsed XML components; every hook does nothing, so subclasses override only what they
 * need.
 */
package com.braririx.iviewercore.element;

import org.xml.sax.Attributes;

public abstract class Component
{
	public Component()
	{

	}

	public Component(Attributes attrs, GuiViewer parent, boolean register)
	{

	}

	public void setCData(String cdata)
	{

	}

	public void setText(String text)
	{

	}

	public void setProperty(String name, Object value)
	{

	}
}
