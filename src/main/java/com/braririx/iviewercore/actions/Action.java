/*
 * Holds one immutable action fired on press or release: optional command, macro and script text
 * plus hold, repeat and delay numbers. When built from XML attributes, missing strings become null
 * and missing numbers zero.
 */
package com.braririx.iviewercore.actions;

import com.braririx.iviewercore.util.XmlAttributes;

import org.xml.sax.Attributes;

public final class Action {
	public enum Trigger {
		Press,
		Release
	}

	public final Trigger trigger;
	public final String command;
	public final String macro;
	public final String js;
	public final long hold;
	public final long repeat;
	public final long delay;

	public Action(String trigger, Attributes attributes) {
		// Only the exact, case-sensitive string "release" selects Release; any other string gives
		// Press, and a null trigger throws NullPointerException.
		this.trigger = trigger.equals("release") ? Trigger.Release : Trigger.Press;
		this.command = XmlAttributes.getString(attributes, "command", null);
		this.macro = XmlAttributes.getString(attributes, "macro", null);
		this.js = XmlAttributes.getString(attributes, "js", null);
		this.hold = XmlAttributes.getLong(attributes, "hold", 0);
		this.repeat = XmlAttributes.getLong(attributes, "repeat", 0);
		this.delay = XmlAttributes.getLong(attributes, "delay", 0);
	}

	public Action(Trigger trigger, String command, String macro, String js,
				  long hold, long repeat, long delay) {
		this.trigger = trigger;
		this.command = command;
		this.macro = macro;
		this.js = js;
		this.hold = hold;
		this.repeat = repeat;
		this.delay = delay;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
