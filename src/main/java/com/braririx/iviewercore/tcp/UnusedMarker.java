/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.braririx.iviewercore.tcp;

class UnusedMarker {
}
