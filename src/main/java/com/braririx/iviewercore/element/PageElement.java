package com.braririx.iviewercore.element;

import android.view.View;

import com.braririx.iviewercore.display.Transition;
import com.braririx.iviewercore.util.XmlAttributes;
import com.braririx.iviewercore.view.PageContainer;
import com.braririx.iviewercore.view.PageView;

import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Class representing a <b>d</b> (page) element as parsed from the gui.xml<br>
 * A page contains <code>Element</code>s as well as <code>ElementStyle</code>s
 * which determines the location and appearance of the corresponding element in
 * the view.
 */
public class PageElement extends Element {

	private final ArrayList<Element> portraitObjects = new ArrayList<>(16);
	private final ArrayList<Element> landscapeObjects = new ArrayList<>(16);

	private ElementStyle portraitMacro;
	private ElementStyle landscapeMacro;

	private final String pageName;

	/** The transition as specified by the gui.xml */
    private final Transition baseTransition;

	/** This holds any transition effects which may currently be underway */
	private Transition transition;

	/**
	 * The start attribute is read once at construction. Only there does it affect the viewer's
	 * start page.
	 */
	private final boolean start;

	/**
	 * Set by the most recent setStyle call and false before any call. It chooses which orientation
	 * list setProperty adds child elements to.
	 */
	private boolean landscape;

	/**
	 * Constructs a new PageElement based on the supplied attributes
	 *
	 * @param atts
	 *            the parameters for this element
	 */
	public PageElement(Attributes atts, GuiViewer gui, boolean register) {
		super(atts, gui, "d", register);

		pageName = XmlAttributes.getString(atts, "name", "");

		start = XmlAttributes.getBoolean(atts, "start", false);

		// Process the transition
		baseTransition = new Transition(atts, null);

		// The page is registered under its name as soon as it is constructed.
		gui.getPages().put(pageName, this);
		// A page marked start always becomes the start page. An unmarked page only does when none
		// is set yet, so the first page read is the fallback.
		if (start || gui.getStartPage()==null) {
			gui.setStartPage(pageName);
		}
	}

	/**
	 * Return the ArrayList of Elements which are part of this page in landscape
	 * mode.
	 *
	 * @return ArrayList of Elements which are part of this page in landscape
	 *         mode
	 */
	public ArrayList<Element> getLandscapeObjects() {
		return landscapeObjects;
	}

	/**
	 * Return the ElementStyle which applies to this page in landscape mode.
	 * Will be null if no ElementStyle exists for landscape mode.
	 *
	 * @return ElementStyle which apply to this page in landscape mode
	 */
	public ElementStyle getLandscapeMacro() {
		return landscapeMacro;
	}

	/**
	 * Return the name of the page.
	 *
	 * @return name of the page
	 */
	public String getName() {
		return pageName;
	}

	/**
	 * Return the transition which is currently underway. Return null if no
	 * transition is present.
	 *
	 * @return transition currently underway
	 */
	public Transition getTransition() {
		return transition;
	}

	/**
	 * Return the ArrayList of Elements which are part of this page in portrait
	 * mode.
	 *
	 * @return ArrayList of Elements which are part of this page in portrait
	 *         mode
	 */
	public ArrayList<Element> getPortraitObjects() {
		return portraitObjects;
	}

	/**
	 * Return the ElementStyle which applies to this page in portrait mode.
	 * Will be null if no ElementStyle exists for portrait mode.
	 *
	 * @return ElementStyle which applies to this page in portrait mode
	 */
	public ElementStyle getPortraitMacro() {
		return portraitMacro;
	}

	/**
	 * Return the transition as specified by the PageElement parameters.
	 *
	 * @return transition as specified by the PageElement parameters
	 */
	public Transition getBaseTransition() {
		return baseTransition;
	}
	
	/** 
	 * Return the string representation of the page element
	 */
	@Override
	public String toString() {
		return super.toString();
	}

	/**
	 * Show all elements on this page.
	 *
	 * @param pCurrentPageContainer
	 *            Container for current page and subpages.
	 * @param pPortraitMode
	 *            Is display in portrait mode?
	 */
	public void showElements(PageContainer pCurrentPageContainer,
			boolean pPortraitMode) {

		// The page is shown before its own elements, then before the visible page views in the
		// container.
		onShow();

		ArrayList<Element> objects = (pPortraitMode ? portraitObjects
				: landscapeObjects);
		for (Element s : objects) {
			// these elements are not shown together with the page
			if (!(s instanceof SubpageRef)) {
				s.onShow();
			}
		}

		final int childCount = pCurrentPageContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = pCurrentPageContainer.getChildAt(i);
			if (v.getVisibility() != View.VISIBLE) continue;
			if (v instanceof PageView) {
				PageView pageView = (PageView) v;
				Element e = pageView.getModel();
				if (e!=null)
				e.onShow();
				e = pageView.getPageSubpageElement();
				if (e!=null)
				e.onShow();
			}
		}
	}

	/**
	 * Hide all elements on this page.
	 *
	 * @param pCurrentPageContainer
	 *            Container for current page and subpages.
	 */
	public void hideElements(PageContainer pCurrentPageContainer) {
		onHide();

		// The orientation comes from the container, not from a parameter. It must match the
		// orientation given to showElements, or the other list's elements are hidden instead.
		ArrayList<Element> objects = (pCurrentPageContainer.isPortrait() ? portraitObjects
				: landscapeObjects);
		for (Element s : objects) {
			// these elements are not hidden together with the page
			if (!(s instanceof SubpageRef)) {
				s.onHide();
			}
		}

		final int childCount = pCurrentPageContainer.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = pCurrentPageContainer.getChildAt(i);
			if (v.getVisibility() != View.VISIBLE) continue;
			if (v instanceof PageView) {
				PageView pageView = (PageView) v;
				Element e = pageView.getModel();
				if (e!=null)
				e.onHide();
				e = pageView.getPageSubpageElement();
				if (e!=null)
				e.onHide();
			}
		}
	}

	/**
	 * Set the transition to use for this page.
	 *
	 * @param pTrans
	 *            transition to be used by this page
	 */
	public void setTransition(Transition pTrans) {
		transition = pTrans;
	}

	/**
	 * Set the style macro for this page.
	 *
	 * @param pMode
	 *            orientation ("portrait", anything else is landscape)
	 * @param pAtts
	 *            xml attributes
	 * @exception InvalidClassException
	 *                Thrown when the style could not be resolved.
	 */
	public void setStyle(String pMode, Attributes pAtts)
			throws InvalidClassException {

		// Read the reference for the style macro (null if not defined)
		if (pMode.equalsIgnoreCase("portrait")) {
			// The orientation set here also decides where setProperty stores the elements that
			// follow. setStyle must therefore run before the children of that orientation are
			// added.
			landscape = false;
			portraitMacro = page.getElementStyle(XmlAttributes.getString(pAtts, "t", null), -1);
		} else {
			landscape = true;
			landscapeMacro = page.getElementStyle(XmlAttributes.getString(pAtts, "t", null), -1);
		}
	}

	/**
	 * Set a property of this Elements (<code>String key</code>).
	 *
	 * @param key
	 *            property identifier
	 * @param value
	 *            property value as Object
	 */
	@Override
	public void setProperty(String key, Object value) {

		// An element is stored as a child in the current orientation's list. The page itself and
		// non-element values go to the base class instead.
		if (value != this && value instanceof Element) {
			if (landscape) {
				landscapeObjects.add((Element) value);
			} else {
				portraitObjects.add((Element) value);
			}
		} else {
			super.setProperty(key, value);
		}
	}

	@Override
	public void collectAssets(Set<String> images, Set<String> videos,
			Set<String> others) {
		super.collectAssets(images, videos, others);
		// Assets are gathered from both orientations, whichever one is currently shown.
		for (Element el: portraitObjects) {
			el.collectAssets(images, videos, others);
		}
		for (Element el: landscapeObjects) {
			el.collectAssets(images, videos, others);
		}
	}

	@Override
	public Map<String, Object> toJoinMap(Set<String> logicDeps) {
		Map<String, Object> map = super.toJoinMap(logicDeps);
		map.put("name", pageName);

		// portraitObjects
		List<Object> nl = new ArrayList<>(portraitObjects.size());
		for (Element el: portraitObjects) {
			nl.add(el.toJoinMap(logicDeps));
		}
		map.put("portraitObjects", nl);
		
		// landscapeObjects
		nl = new ArrayList<>(landscapeObjects.size());
		for (Element el: landscapeObjects) {
			nl.add(el.toJoinMap(logicDeps));
		}
		map.put("landscapeObjects", nl);
		
		return map;
	}

	@Override
	public String getTypeName() {
		return "Page";
	}
}
