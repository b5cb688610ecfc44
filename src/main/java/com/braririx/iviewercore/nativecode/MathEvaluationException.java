/*
 * Checked exception that MathParser uses to report expression failures, with the four standard
 * message and cause constructors.
 */
package com.braririx.iviewercore.nativecode;

public class MathEvaluationException extends Exception {

    public MathEvaluationException() {
        super();
    }

    public MathEvaluationException(String s) {
        super(s);
    }

    public MathEvaluationException(Throwable throwable) {
        super(throwable);
    }

    public MathEvaluationException(String s, Throwable throwable) {
        super(s, throwable);
    }

}
