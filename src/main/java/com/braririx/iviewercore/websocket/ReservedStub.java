/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.braririx.iviewercore.websocket;

class ReservedStub {
}
