/*
 * Text input element that keeps the typed text as its value and exposes it to commands and macros
 * as [inputval]. On each real change it updates itself, or every device sharing its join, then
 * runs the change command and macro. It then sends the text as a serial join update and fires an
 * InputFieldEdited script event. Its digital join is registered separately, and applying it runs
 * the submit command and macro. Updates that arrive while the viewer disallows direct work are
 * reposted to the viewer's main handler.
 */
package com.braririx.iviewercore.element;

import android.os.Handler;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.braririx.iviewercore.element.EventTypes.EventType;
import com.braririx.iviewercore.util.FontStyleResolver;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.XmlAttributes;

import org.xml.sax.Attributes;

public final class InputFieldWidget extends Element {

	protected String hint;
	protected final boolean autoFocus;
	protected final String changeCommand;
	protected final String changeMacro;
	protected final boolean clearAfterSubmit;
	protected final String command;
	protected final int inputType;
	protected final String macro;

	public InputFieldWidget(InputFieldWidget other) {
		super(other);
		// The copy starts with an empty hint, not the source's hint.
		this.hint = "";
		this.autoFocus = other.autoFocus;
		this.changeCommand = other.changeCommand;
		this.changeMacro = other.changeMacro;
		this.clearAfterSubmit = other.clearAfterSubmit;
		this.command = other.command;
		this.inputType = other.inputType;
		this.macro = other.macro;
	}

	/**
	 * Runs the command before the macro. The join-aware properties are built at most once and the
	 * same map is shared by both calls.
	 */
	private void dispatchCommands() {
		Map<String, String> params = null;
		if(this.command != null) {
			params = this.getPropertiesWithJoin();
			this.page.runSystemCommand(this.command, params);
		}

		if(this.macro != null) {
			if(params == null) {
				params = this.getPropertiesWithJoin();
			}

			this.page.runMacro(this.macro, params);
		}

	}

	@Override
	public Map<String, String> getProperties() {
		Map<String, String> properties = super.getProperties();
		// The current text is added under [inputval], so command and macro strings can refer to
		// it.
		properties.put("[inputval]", this.value);
		return properties;
	}

	@Override
	public void applyDigitalJoin() {
		super.applyDigitalJoin();
		// Applying the digital join also submits, running the command and macro after the base
		// handling.
		this.dispatchCommands();
	}

	@Override
	public void register() {
		this.page.registerDevice(this);
		// Digital join 0 means none. Join 12, for example, is indexed under "d12".
		if(this.digitalJoin != 0) {
			this.page.addDeviceJoin(this, String.format("d%d", this.digitalJoin));
		}

	}

	@Override
	public void unregister() {
		this.page.unregisterDevice(this);
		if(this.digitalJoin != 0) {
			// Removes the same d-prefixed name that register added.
			this.page.removeDeviceJoin(this, String.format("d%d", this.digitalJoin));
		}

	}

	public int getInputType() {
		return this.inputType;
	}

	public String getHint() {
		return this.hint;
	}

	/**
	 * Re-runs the digital join handling, which dispatches the submit command and macro again.
	 */
	public void reload() {
		this.applyDigitalJoin();
	}

	@Override
	public Element copy() {
		return new InputFieldWidget(this);
	}

	public void updateValue(String newValue) {
		GuiViewer viewer = this.page;
		if(viewer != null) {
			// Hand the update to the viewer's handler when it cannot be applied directly
			if(!viewer.isAllowed()) {
				Handler handler = viewer.getMainHandler();
				if(handler != null) {
					handler.post(new InputUpdateTask(this, newValue));
					return;
				}
			}

			String current = this.value;
			// A null value compares as empty, so setting "" on a field without text changes
			// nothing and fires nothing.
			if(current == null) {
				current = "";
			}

			// Only a real change goes on. Repeating the same text triggers no commands, join
			// update or event.
			if(!current.equals(newValue)) {
				// A top-level element with a non-negative list index pushes the text to every
				// device registered under its join name. Otherwise only this element changes.
				if(this.parentElement == null && this.listIndex >= 0) {
					Set<Element> elements = viewer.getDevicesForJoin(this.getJoinName());
					if(elements != null) {
						Iterator<Element> iterator = elements.iterator();

						while(iterator.hasNext()) {
							iterator.next().setValue(newValue);
						}
					}
				} else {
					this.setValue(newValue);
				}

				Map<String, String> params;
				// Properties are built after the value is set, so [inputval] already holds the new
				// text.
				if(this.changeCommand == null && this.changeMacro == null) {
					params = null;
				} else {
					params = this.getPropertiesWithJoin();
				}

				if(this.changeCommand != null) {
					viewer.runSystemCommand(this.changeCommand, params);
				}

				if(this.changeMacro != null) {
					viewer.runMacro(this.changeMacro, params);
				}

				// A nonzero serial join sends the text as an "s" type update with sendupdate false
				// and this element as sender.
				if(this.joinNumber != 0) {
					viewer.handleCommand(ParamMap.of(this.getJoinName(), "key", newValue, "value", "s", "type", Boolean.valueOf(false), "sendupdate", this, "sender"));
				}

				// The script event fires last, after the commands and the join update, and carries
				// the join name and the new text.
				CommandBridge bridge = this.page.getScriptEngine();
				if(bridge != null) {
					bridge.fireEvent(EventType.InputFieldEdited, this.getJoinName(), this.getJoinName(), newValue);
				}

			}
		}
	}

	@Override
	public Map<String, String> getPropertiesWithJoin() {
		Map<String, String> properties = super.getPropertiesWithJoin();
		properties.put("[inputval]", this.value);
		return properties;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void setText(String text) {
		// Element text is stored as the hint through NumberParser.trimToEmpty, not as the value.
		this.hint = NumberParser.trimToEmpty(text);
	}

	public InputFieldWidget(Attributes attributes, GuiViewer page, boolean register) {
		// Registration is passed as false here so it can happen at the end, once both joins are
		// set.
		super(attributes, page, "s", false);
		this.hint = "";
		// The join number set by the base constructor becomes the digital join. joinNumber is then
		// read from the "s" attribute, and is 0 when that is absent.
		this.digitalJoin = this.joinNumber;
		this.joinNumber = XmlAttributes.getInt(attributes, "s", 0);
		boolean password = XmlAttributes.getBoolean(attributes, "pass", false);
		// The input type comes from the "f" attribute (default "0") combined with the pass flag.
		this.inputType = FontStyleResolver.resolveInputType(XmlAttributes.getString(attributes, "f", "0"), password);
		this.clearAfterSubmit = XmlAttributes.getBoolean(attributes, "clear", false);
		this.autoFocus = XmlAttributes.getBoolean(attributes, "autoFocus", false);
		this.value = "";
		this.changeCommand = XmlAttributes.getString(attributes, "changeCommand", null);
		this.changeMacro = XmlAttributes.getString(attributes, "changeMacro", null);
		this.command = XmlAttributes.getString(attributes, "command", null);
		this.macro = XmlAttributes.getString(attributes, "macro", null);
		if(register) {
			this.register();
		}

	}

	@Override
	public String getTypeName() {
		return "Input";
	}
}
