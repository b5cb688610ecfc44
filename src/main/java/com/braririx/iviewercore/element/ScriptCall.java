/*
 * Describes a script's call to a named method on a named object, together with its arguments. It
 * records an error message prefixed with the object's name.
 */
package com.braririx.iviewercore.element;

import java.util.List;

import com.braririx.iviewercore.websocket.CommandSocketHandler;

public class ScriptCall {
	private String errorMessage;
	private boolean failed;
	protected final String objectName;
	protected final List args;
	protected final String methodName;
	private CommandSocketHandler owner;

	// The first two entries name the object and the method; the rest are the arguments
	public ScriptCall(List parts) {
		this.objectName = (String)parts.get(0);
		this.methodName = (String)parts.get(1);
		// Two removals at index 0 drop the object and method names. The caller's list itself
		// becomes args, so it must hold at least two entries and is changed in place.
		parts.remove(0);
		parts.remove(0);
		this.args = parts;
	}

	public void setError(String message) {
		// Example: object "page" with message "bad index" gives "page(): bad index", and hasError
		// then returns true.
		this.errorMessage = String.format("%s(): %s", this.objectName, message);
	}

	public String getObjectName() {
		return this.objectName;
	}

	public String getError() {
		return this.errorMessage;
	}

	public boolean hasError() {
		return this.errorMessage != null;
	}

	public boolean isFailed() {
		return this.failed;
	}

	public List getArgs() {
		return this.args;
	}

	public ScriptCall(CommandSocketHandler owner, String objectName, List args, String methodName) {
		this.objectName = objectName;
		this.args = args;
		this.methodName = methodName;
		this.owner = owner;
	}
}
