/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.braririx.iviewercore.actions;

class ActionPlaceholder {
}
