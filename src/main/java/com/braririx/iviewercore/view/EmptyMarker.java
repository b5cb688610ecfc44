/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.braririx.iviewercore.view;

class EmptyMarker {

}
