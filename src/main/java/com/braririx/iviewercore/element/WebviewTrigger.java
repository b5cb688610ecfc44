/*
 * An element that carries one join number for a web view navigation action; its join-number
 * constructor registers it with the page at once, and its copy constructor does not.
 */
package com.braririx.iviewercore.element;

public class WebviewTrigger extends Element
{
	public WebviewTrigger(GuiViewer page, int joinNumber)
	{
		super(page, "d");

		// The join number is set before register runs, so registration sees it.
		this.joinNumber = joinNumber;
		register();
	}

	@Override
	public Element copy()
	{
		return new WebviewTrigger(this);
	}

	@Override
	public String getTypeName()
	{
		return "Webview Trigger";
	}

	public WebviewTrigger(WebviewTrigger other)
	{
		super(other);
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
