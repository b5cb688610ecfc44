/*
 * Builds a button from XML attributes and holds an active and an inactive ButtonState, whose image
 * and text children are attached, themed, registered and reported along with the button. While
 * parsing, setProperty receives the child states and action lists by name. A last call that passes
 * the element itself as the value marks the end of parsing, and if no action list arrived it turns
 * the inline cmd, macro and js attributes into one press action. applyProperties restyles both
 * states when the theme changes, with style variant 1 for the active state and 0 for the inactive
 * one. Copies get their own state objects but share the inner action lists.
 */
package com.braririx.iviewercore.element;

import android.graphics.Rect;

import com.braririx.iviewercore.actions.Action;
import com.braririx.iviewercore.util.XmlAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public class ButtonElement extends Element
{
	protected ButtonState inactiveState;
	protected ButtonState activeState;
	/**
	 * Each inner list is one group of actions, added by an "action" property while parsing or
	 * built as the default press action when parsing ends.
	 */
	protected final List<List<Action>> actions = new ArrayList<List<Action>>();
	/**
	 * Name used to look up element styles; not final because applyProperties can replace it.
	 */
	protected String theme;

	/**
	 * null when the "flip" attribute is absent or equals "none" in any letter case.
	 */
	protected final String flip;
	protected final String href;
	protected final String macro;
	protected final String cmd;
	protected final long repeatDelay;
	protected final String js;
	protected final boolean simulated;
	protected final boolean simulatedDouble;

	public List<List<Action>> getActions()
	{
		return actions;
	}

	public ButtonState getActiveState()
	{
		return activeState;
	}

	public String getFlip()
	{
		return flip;
	}

	public String getHref()
	{
		return href;
	}

	public ButtonState getInactiveState()
	{
		return inactiveState;
	}

	public boolean isSimulated()
	{
		return simulated;
	}

	public boolean isSimulatedDouble()
	{
		return simulatedDouble;
	}

	@Override
	protected void applyProperties(Map<String, Object> properties)
	{
		if (properties == null)
		{
			return;
		}

		super.applyProperties(properties);

		String newTheme = (String) properties.get("theme");
		// Only a non-null theme that differs from the current one restyles the states, and each
		// state present gets the style variant matching the one setProperty gave it.
		if (newTheme != null && !newTheme.equals(this.theme))
		{
			this.theme = newTheme;
			if (this.activeState != null)
			{
				this.activeState.setFont(this.page.getElementStyle(newTheme, 1));
			}
			if (this.inactiveState != null)
			{
				this.inactiveState.setFont(this.page.getElementStyle(newTheme, 0));
			}
		}
	}

	@Override
	public void collectAssets(Set<String> images, Set<String> videos, Set<String> others)
	{
		super.collectAssets(images, videos, others);

		// State assets are added after the element's own, so images used only by a state's style
		// or image are gathered too.
		if (activeState != null)
		{
			activeState.collectAssets(images, videos, others);
		}
		if (inactiveState != null)
		{
			inactiveState.collectAssets(images, videos, others);
		}
	}

	@Override
	public void attach(ListElement listElement, ControlState state, int index)
	{
		super.attach(listElement, state, index);

		// Each existing image and text child of both states is attached with the same list, state
		// and index as the button itself.
		if (activeState != null)
		{
			if (activeState.getImage() != null)
			{
				activeState.getImage().attach(listElement, state, index);
			}

			if (activeState.getText() != null)
			{
				activeState.getText().attach(listElement, state, index);
			}
		}

		if (inactiveState != null)
		{
			if (inactiveState.getImage() != null)
			{
				inactiveState.getImage().attach(listElement, state, index);
			}

			if (inactiveState.getText() != null)
			{
				inactiveState.getText().attach(listElement, state, index);
			}
		}
	}

	@Override
	public String getTypeName()
	{
		return "Button";
	}

	@Override
	public Element copy()
	{
		return new ButtonElement(this);
	}

	@Override
	public Map<String, Object> toJoinMap(Set<String> outJoins)
	{
		Map<String, Object> map = super.toJoinMap(outJoins);

		// A missing state or text yields an empty join name and adds nothing to outJoins, so the
		// map always holds both keys.
		if (activeState != null && activeState.getText() != null)
		{
			String textJoin = activeState.getText().getJoinName();
			map.put("activeTextJoin", textJoin);
			outJoins.add(textJoin);
		}
		else
		{
			map.put("activeTextJoin", "");
		}

		if (inactiveState != null && inactiveState.getText() != null)
		{
			String textJoin = inactiveState.getText().getJoinName();
			map.put("inactiveTextJoin", textJoin);
			outJoins.add(textJoin);
		}
		else
		{
			map.put("inactiveTextJoin", "");
		}

		return map;
	}

	@Override
	public void setProperty(String name, Object value)
	{
		if (value == this)
		{
			// parsing finished: build a default press action from the inline attributes
			if (actions.isEmpty() && (macro != null || cmd != null || js != null))
			{
				// The default action fires on Press and carries the repeatDelay attribute; the
				// other two numeric arguments are passed as 0. For example, a lone cmd attribute
				// yields one list holding one action.
				List<Action> list = new ArrayList<Action>(1);
				list.add(new Action(Action.Trigger.Press, cmd, macro, js, 0, repeatDelay, 0));
				actions.add(list);

				if ((js != null && !js.isEmpty()))
				{
					page.enableInjectScript();
				}
			}
		}
		else if (name.equals("active"))
		{
			// The state's text is sized to the button's whole frame from the origin, so the
			// button's frame must already be set when this arrives.
			activeState = (ButtonState) value;
			Element text = activeState.getText();
			if (text != null)
			{
				text.setFrame(new Rect(0, 0, getFrame().width(), getFrame().height()));
			}
			activeState.setFont(page.getElementStyle(theme, 1));
		}
		else if (name.equals("inactive"))
		{
			// Same steps as for the active state, but with style variant 0.
			inactiveState = (ButtonState) value;
			Element text = inactiveState.getText();
			if (text != null)
			{
				text.setFrame(new Rect(0, 0, getFrame().width(), getFrame().height()));
			}
			inactiveState.setFont(page.getElementStyle(theme, 0));
		}
		else if (name.equals("action"))
			actions.add((ArrayList<Action>) value);
		else
			super.setProperty(name, value);
	}

	public ButtonElement(Attributes attrs, GuiViewer page, boolean register)
	{
		// The string "d" is passed to Element's constructor as given.
		super(attrs, page, "d", register);

		String flip = XmlAttributes.getString(attrs, "flip", "none");
		this.flip = (flip.equalsIgnoreCase("none") ? null : flip);
		// An absent "t" attribute leaves the theme as the empty string.
		this.theme = XmlAttributes.getString(attrs, "t", "");
		// A "sim" value of 0 gives neither flag, 1 gives only simulated, and 2 gives both
		// simulated and simulatedDouble.
		int sim = XmlAttributes.getInt(attrs, "sim", 0);
		this.simulated = (sim != 0);
		this.simulatedDouble = (sim == 2);
		this.href = XmlAttributes.getString(attrs, "href", null);
		this.macro = XmlAttributes.getString(attrs, "macro", null);
		this.cmd = XmlAttributes.getString(attrs, "cmd", null);
		this.repeatDelay = XmlAttributes.getLong(attrs, "repeatdelay", 0);
		this.js = XmlAttributes.getString(attrs, "js", null);

		// Script injection is enabled on the page as soon as a non-empty js attribute is read.
		if (js != null && !js.isEmpty())
		{
			page.enableInjectScript();
		}
	}

	public ButtonElement(ButtonElement other)
	{
		super(other);

		// The outer list is new, but it holds the same inner action lists as the source.
		this.actions.addAll(other.actions);
		if (other.activeState != null)
			this.activeState = new ButtonState(other.activeState);
		if (other.inactiveState != null)
			this.inactiveState = new ButtonState(other.inactiveState);

		this.flip = other.flip;
		this.theme = other.theme;
		this.href = other.href;
		this.macro = other.macro;
		this.cmd = other.cmd;
		this.repeatDelay = other.repeatDelay;
		this.js = other.js;
		this.simulated = other.simulated;
		this.simulatedDouble = other.simulatedDouble;
	}

	@Override
	public void register()
	{
		page.registerDevice(this);

		// A state text is registered only when it has a nonzero join number; unregister checks the
		// same conditions, so the two must stay in step.
		if ((activeState != null) && (activeState.text != null) && (activeState.text.getJoinNumber() != 0))
			page.registerDevice(activeState.text);

		if ((inactiveState != null) && (inactiveState.text != null) && (inactiveState.text.getJoinNumber() != 0))
			page.registerDevice(inactiveState.text);
	}

	@Override
	public void unregister()
	{
		page.unregisterDevice(this);

		if ((activeState != null) && (activeState.text != null) && (activeState.text.getJoinNumber() != 0))
			page.unregisterDevice(activeState.text);

		if ((inactiveState != null) && (inactiveState.text != null) && (inactiveState.text.getJoinNumber() != 0))
			page.unregisterDevice(inactiveState.text);
	}

	@Override
	public String toString()
	{
		return super.toString();
	}
}
