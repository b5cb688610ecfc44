package com.braririx.iviewercore.nativecode;

import java.util.Map;

public class MathParser {
    static {
        System.loadLibrary("cfnative");
    }

    // Native parser handle, accessed by name from native code
    private long parser;

    public native void setConstant(String key, double value);

    public native double evaluate(String expression) throws MathEvaluationException, NullPointerException;

    public native void resetVariables();

    public native void resetConstants();

    public native void tearDown();

    public void setConstants(Map<String, Double> constants) {
        if (constants != null) {
            for (Map.Entry<String, Double> entry : constants.entrySet()) {
                setConstant(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        if (parser != 0) {
            tearDown();
            parser = 0;
        }
        super.finalize();
    }
}
