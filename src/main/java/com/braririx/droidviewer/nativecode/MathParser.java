package com.braririx.droidviewer.nativecode;

import java.util.Map;

/**
 * This class is used to run a MathParser in the Android/Java environment
 */
public class MathParser {

	// keep a handle to the native parser object for all the native calls
	private long parser;

	/**
	 * Evaluate a mathematical expression, possibly using known constants.
	 * 
	 * @param equ
	 *            equation to be evaluated
	 * @return result of the evaluation
	 * 
	 * @throws MathEvaluationException
	 *             if an error occurs during expression evaluation
	 */
	public native double evaluate(String equ) throws MathEvaluationException,
			NullPointerException;

	/** Teardown and release the native parser object */
	public native void tearDown();

	/** Removes all currently defined variables from the internal state. */
	public native void resetVariables();

	/** Removes all currently defined constants from the internal state. */
	public native void resetConstants();

	/** Defines a constant eg. Pi or E. */
	public native void setConstant(String expr, double val);

	/**
	 * Defines a constant for each name/value pair of the map
	 * 
	 * @param values
	 *            map of name/value pairs to set, may be null
	 */
	public final void setConstants(Map<String, Double> values) {
		// A null map defines nothing. A null value inside the map throws NullPointerException when
		// it is unboxed to double.
		if (values != null) {
			for (Map.Entry<String, Double> entry : values.entrySet()) {
				setConstant(entry.getKey(), entry.getValue());
			}
		}
	}

	/** Called when the object is garbage collected */
	protected void finalize() throws Throwable {
		// Tears down only while a native handle is held. Zeroing it afterwards prevents a second
		// teardown through this path.
		if (parser != 0) {
			tearDown();
			parser = 0l;
		}
		super.finalize();
	}

	// load the native library for the architecture we are using
	static {
		// The native methods cannot run until "cfnative" is loaded. If it is missing, class
		// initialisation fails with UnsatisfiedLinkError.
		System.loadLibrary("cfnative");
	}
}
