/*
 * Runs an action against an element, either directly through execute or as a Runnable holding
 * both. execute finds the element's page and passes the element's joined properties as tokens to
 * the page's command and macro runners. If the page has a script engine and the script text is
 * non-empty, it then prepends variable declarations for the element and runs the script.
 */
package com.braririx.iviewercore.actions;

import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.ButtonElement;
import com.braririx.iviewercore.util.NumberParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public final class ActionRunner implements Runnable {
	private final Element target;
	private final Action action;

	public ActionRunner(Element target, Action action) {
		this.target = target;
		this.action = action;
	}

	@Override
	public void run() {
		execute(this.target, this.action);
	}

	public static void execute(Element target, Action action) {
		GuiViewer page = target.getPage();
		// Without a page, the command, macro and script are all skipped.
		if (page == null) {
			return;
		}
		
		Map<String,String> tokens = target.getPropertiesWithJoin();
		if (action.command != null) {
			page.runSystemCommand(action.command, tokens);
		}
		if (action.macro != null) {
			page.runMacro(action.macro, tokens);
		}
		CommandBridge engine = page.getScriptEngine();
		if (engine != null && action.js != null && !action.js.isEmpty()) {

			// Whenever script text is present, target must be a ButtonElement; any other type
			// throws ClassCastException here.
			Element element = (ButtonElement) target;
			String listRef;
			if (element.getParentElement() != null) {
				// Example: a parent with join number 12 gives the script literal "l12"; with no
				// parent, list is the script value null. A null Locale means no localization is
				// applied.
				listRef = String.format((java.util.Locale) null, "\"l%d\"", element.getParentElement().getJoinNumber());
			} else {
				listRef = "null";
			}

			ObjectMapper jsonMapper = page.getJsonMapper();
			// Example: join 5, no parent, list index 0 and script f() give var
			// join="d5",tokens=<JSON from NumberParser.toJson>,list=null,listIndex=0;f().
			String script = String.format((java.util.Locale) null,
					"var join=\"d%d\",tokens=%s,list=%s,listIndex=%d;%s",
					element.getJoinNumber(),
					NumberParser.toJson(tokens, jsonMapper),
					listRef,
					element.getListIndex(),
					action.js);
			engine.executeScript(script);
		}
	}
}
