/*
 * Evaluates arithmetic expressions with exp4j, substituting named constants from a map that
 * persists across calls until it is reset or torn down.
 */
package com.braririx.iviewercore.nativecode;

import net.objecthunter.exp4j.ExpressionBuilder;

import java.util.HashMap;
import java.util.Map;

public class MathParser {
    // Parser handle of the former native parser; the evaluation is done in Java (exp4j), so it stays 0
    private long parser;

    private final Map<String, Double> constants = new HashMap<>();

    public void setConstant(String key, double value) {
        constants.put(key, value);
    }

    /**
     * Each call builds a fresh expression, declares every constant name as a variable and binds
     * its value. An exp4j runtime error, such as an unknown symbol, comes back as a
     * MathEvaluationException carrying the original message and cause.
     */
    public double evaluate(String expression) throws MathEvaluationException, NullPointerException {
        try {
            return new ExpressionBuilder(expression).variables(constants.keySet()).build()
                    .setVariables(constants).evaluate();
        } catch (RuntimeException e) {
            throw new MathEvaluationException(e.getMessage(), e);
        }
    }

    public void resetVariables() {
        // no variables are kept between evaluations
    }

    public void resetConstants() {
        constants.clear();
    }

    public void tearDown() {
        constants.clear();
    }

    /**
     * A null map is ignored, and keys that are already set are overwritten.
     */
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
