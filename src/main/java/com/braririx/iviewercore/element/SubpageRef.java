/*
 * Defines an element that refers to a subpage by name and is registered under the "d" join type.
 * From its XML attributes it reads the name, a topmost flag and two Transitions, each built
 * through a static map from settings to attributes ending in 1 or 2. It also holds settable enter
 * and exit transitions, collects assets from the named subpage and adds the subpage name to its
 * join map.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.util.XmlAttributes;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Subpage reference to a subpage
 */
public class SubpageRef extends Element {

	/**
	 * Maps each transition setting to its XML attribute with suffix 1, e.g. "time" to "time1"; it
	 * is used for the primary Transition.
	 */
	private static final HashMap<String, String> primaryAttrMap = new HashMap<>(4);
	/**
	 * Same settings with suffix 2, used for the secondary Transition.
	 */
	private static final HashMap<String, String> secondaryAttrMap = new HashMap<>(4);

	static {
		primaryAttrMap.put("transition", "transition1");
		primaryAttrMap.put("subtype", "subtype1");
		primaryAttrMap.put("ease", "ease1");
		primaryAttrMap.put("time", "time1");
		primaryAttrMap.put("fade", "fade1");
		primaryAttrMap.put("direction", "direction1");

		secondaryAttrMap.put("transition", "transition2");
		secondaryAttrMap.put("subtype", "subtype2");
		secondaryAttrMap.put("ease", "ease2");
		secondaryAttrMap.put("time", "time2");
		secondaryAttrMap.put("fade", "fade2");
		secondaryAttrMap.put("direction", "direction2");
	}


	protected final String pageName;
	protected final com.braririx.iviewercore.display.Transition primaryAnim;
	protected final com.braririx.iviewercore.display.Transition secondaryAnim;
	protected final boolean topmost;

	/**
	 * Neither constructor sets these, so they stay null until their setters are called.
	 */
	protected com.braririx.iviewercore.display.Transition enterTransition;
	protected com.braririx.iviewercore.display.Transition exitTransition;

	public SubpageRef(Attributes attributes, final GuiViewer page, boolean register) {
		super(attributes, page, "d", register);

		// A missing name becomes the empty string, and topmost defaults to false.
		pageName = XmlAttributes.getString(attributes, "name", "");
		primaryAnim = new com.braririx.iviewercore.display.Transition(attributes, primaryAttrMap);
		secondaryAnim = new com.braririx.iviewercore.display.Transition(attributes, secondaryAttrMap);
		topmost = XmlAttributes.getBoolean(attributes, "topmost", false);
	}

	/**
	 * Shares the source's Transition objects and leaves enter and exit transitions null.
	 */
	public SubpageRef(SubpageRef subpageRef) {
		super(subpageRef);

		pageName = subpageRef.pageName;
		primaryAnim = subpageRef.primaryAnim;
		secondaryAnim = subpageRef.secondaryAnim;
		topmost = subpageRef.topmost;
	}

	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * @return the primaryAnim
	 */
	public com.braririx.iviewercore.display.Transition getPrimaryAnim() {
		return primaryAnim;
	}

	/**
	 * @return the secondaryAnim
	 */
	public com.braririx.iviewercore.display.Transition getSecondaryAnim() {
		return secondaryAnim;
	}

	/**
	 * @return the topmost
	 */
	public boolean isTopmost() {
		return topmost;
	}

	/**
	 * @return the pageName
	 */
	public String getPageName() {
		return pageName;
	}

	public com.braririx.iviewercore.display.Transition getEnterTransition() {
		return enterTransition;
	}

	public void setEnterTransition(com.braririx.iviewercore.display.Transition value) {
		enterTransition = value;
	}

	public com.braririx.iviewercore.display.Transition getExitTransition() {
		return exitTransition;
	}

	public void setExitTransition(com.braririx.iviewercore.display.Transition value) {
		exitTransition = value;
	}

	@Override
	public void collectAssets(Set<String> images, Set<String> videos, Set<String> others) {
		// If the page has no module with this name, no assets are added.
		Subpage subpage = page.getModule(pageName);
		if (subpage != null) {
			subpage.collectAssets(images, videos, others);
		}
	}

	@Override
	public Element copy() {
		// Built with the copy constructor, so the copy starts without enter or exit transitions.
		return new SubpageRef(this);
	}

	@Override
	public Map<String, Object> toJoinMap(Set<String> signals) {
		// Adds the subpage name under "subpage" to the map built by Element.
		Map<String, Object> map = super.toJoinMap(signals);
		map.put("subpage", pageName);
		return map;
	}

	@Override
	public String getTypeName() {
		return "SubpageRef";
	}
}
