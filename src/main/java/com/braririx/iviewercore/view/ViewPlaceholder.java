/*
 * Declares an empty package-private class with no members.
 */
package com.braririx.iviewercore.view;

class ViewPlaceholder
{
}
