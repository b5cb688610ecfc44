/*
 * Checked exception declared by the native evaluate method of MathParser; its four constructors
 * mirror those of Exception for message and cause.
 */
package com.braririx.droidviewer.nativecode;

public class MathEvaluationException extends Exception {
	
	public MathEvaluationException() { }

	public MathEvaluationException(String message) {
        super(message);
    }

    public MathEvaluationException(Throwable cause) {
        super(cause);
    }

    public MathEvaluationException(String message, Throwable cause) {
        super(message, cause);
    }
}
