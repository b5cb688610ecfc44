/*
 * Declares an empty interface with no methods that types can implement as a tag.
 */
package com.braririx.iviewercore.element;

public interface Marker {

}
