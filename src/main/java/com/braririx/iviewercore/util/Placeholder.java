/*
 * Declares an empty package-private class with no members.
 */
package com.braririx.iviewercore.util;

class Placeholder {
}
