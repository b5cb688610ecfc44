/*
 * Contract for views bound to an Element: they expose the model, its display state, and re-apply
 * it.
 */
package com.braririx.iviewercore.view;

import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementState;

public interface ModelBound {
    public void applyModel();

    public ElementState getDisplayProperties();

    public Element getModel();

    public void setModel(Element model);
}
