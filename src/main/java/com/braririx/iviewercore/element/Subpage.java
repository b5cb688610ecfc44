/*
 * Defines a named container element whose children are adopted through setProperty and become
 * owned by it. It passes onShow, onHide and attach on to every child, and serializes them as
 * nested join maps under "objects". Each subpage built from XML registers itself in the viewer's
 * subpage map under its name and takes the next number of a static counter as its index. A copy
 * deep-copies the children and keeps the source's name and index.
 */
package com.braririx.iviewercore.element;

import com.braririx.iviewercore.util.XmlAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;

public final class Subpage extends Element {

	/**
	 * Shared by every subpage and increased once for each one built from XML, while copies reuse
	 * the source's index.
	 */
	private static int instanceCounter = 0;

	protected final ArrayList<Element> children;
	protected final String subpageName;
	protected final int index;
	protected final boolean clip;
	protected boolean visited;

	@Override
	public void setProperty(String name, Object value) {
		// The slider's completion signal, where the value is the element itself, is excluded here
		// so it reaches the base handling instead of adding the subpage as its own child.
		if (value != this && value instanceof Element) {
			Element child = (Element)value;
			child.owner = this;
			children.add(child);
		} else {
			super.setProperty(name, value);
		}
	}

	@Override
	public Element copy() {
		return new Subpage(this);
	}

	@Override
	public void onShow() {
		super.onShow();
		for (Element child : children) {
			child.onShow();
		}
	}

	@Override
	public void onHide() {
		super.onHide();
		for (Element child : children) {
			child.onHide();
		}
	}

	@Override
	public void attach(final ListElement owner, final ControlState state, final int index) {
		for (Element child : children) {
			child.attach(owner, state, index);
		}
	}

	@Override
	public String toString() {
		return super.toString();
	}

	public String getName() {
		return subpageName;
	}

	public int getIndex() {
		return index;
	}

	public boolean isClip() {
		return clip;
	}

	public List<Element> getChildren() {
		return children;
	}

	public Subpage(Subpage subpage) {
		super(subpage);
		subpageName = subpage.subpageName;
		children = new ArrayList<Element>(subpage.children.size());
		for (Element child : subpage.children) {
			// Each child is copied and re-owned, so the copy and the source never share child
			// elements.
			Element ce = child.copy();
			ce.owner = this;
			children.add(ce);
		}
		clip = subpage.clip;
		index = subpage.index;
	}

	public boolean containsChild(Element child) {
		return children.contains(child);
	}

	public Subpage(Attributes a, GuiViewer gui, boolean register) {
		super(a, gui, "d", register);
		children = new ArrayList<>(8);
		subpageName = XmlAttributes.getString(a, "name", "");
		clip = XmlAttributes.getBoolean(a, "clip", true);
		index = instanceCounter++;
		// A second subpage with the same name replaces the earlier entry in the map.
		gui.getSubpages().put(subpageName, this);
	}

	@Override
	public void collectAssets(Set<String> images, Set<String> videos, Set<String> others) {
		// The subpage is marked visited before its own assets and its children's assets are
		// collected.
		visited = true;
		super.collectAssets(images, videos, others);
		for (Element child : children) {
			child.collectAssets(images, videos, others);
		}
	}

	@Override
	public String getTypeName() {
		return "Subpage";
	}

	@Override
	public Map<String, Object> toJoinMap(Set<String> joins) {
		Map<String, Object> subpageMap = super.toJoinMap(joins);
		subpageMap.put("name", subpageName);
		// Child maps keep the order of the children and add their joins to the same shared set.
		List<Object> childMaps = new ArrayList<Object>(children.size());
		for (Element element : children) {
			childMaps.add(element.toJoinMap(joins));
		}
		subpageMap.put("objects", childMaps);
		return subpageMap;
	}
}
