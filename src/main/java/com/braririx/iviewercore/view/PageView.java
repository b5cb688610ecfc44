/*
 * Shows a Subpage as a view group, creating one child view for each subpage child when it is
 * constructed. For list items, the model is swapped for a copy of originalModel, and each child
 * view is rebound to the copied child at the same index; showSubpage and resetPage drive this
 * through syncChildren. Display properties and listener registration come from the SubpageRef set
 * through setPageSubpageElement.
 */
package com.braririx.iviewercore.view;

import android.content.Context;
import android.view.View;

import com.nineoldandroids.animation.Animator;

import com.braririx.iviewercore.element.ControlState;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementState;
import com.braririx.iviewercore.element.ListElement;
import com.braririx.iviewercore.element.Subpage;
import com.braririx.iviewercore.element.SubpageRef;
import com.braririx.iviewercore.util.WeakPropertyNotifier;

import java.util.List;

/**
 * View for a subpage reference.  Note that this has a Subpage as its model, but animates using the display
 * properties of a {@link SubpageRef} instead.
 */
public final class PageView extends ModelViewGroup {

	/**
	 * The template subpage; model may later point to a copy made in syncChildren.
	 */
	protected final Subpage originalModel;
	protected SubpageRef pageSubpageElement;
	protected ControlState itemState;
	/**
	 * -1 after a reset, otherwise the list index passed to showSubpage.
	 */
	protected int pageIndex;
	protected Animator transitionAnimator;
	protected boolean hiding;

	public PageView(Context context, Subpage model) {
		super(context, model, model.getTheme());
		this.originalModel = model;
		this.setClipChildren(model.isClip());
		List<Element> children = model.getChildren();
		for (Element child : children) {
			addView(ModelView.createView(context, child));
		}
	}

	public PageView(Context context, Subpage model, SubpageRef pageSubpageElement) {
		super(context, model, model.getTheme());
		this.originalModel = model;
		this.setClipChildren(model.isClip());
		this.setPageSubpageElement(pageSubpageElement);
		List<Element> children = model.getChildren();
		for (Element child : children) {
			addView(ModelView.createView(context, child));
		}
	}

	@Override
	protected boolean isModelInteractive() {
		// With no SubpageRef the page is interactive; otherwise the ref's clickThrough flag
		// decides.
		return pageSubpageElement != null ? pageSubpageElement.isClickThrough() : true;
	}

	public void setHiding(boolean hiding) {
		this.hiding = hiding;
	}

	public Subpage getOriginalModel() {
		return originalModel;
	}

	public SubpageRef getPageSubpageElement() {
		return pageSubpageElement;
	}

	public Animator getTransitionAnimator() {
		return transitionAnimator;
	}

	public void setPageSubpageElement(SubpageRef pageSubpageElement) {
		// The old ref stops notifying this view, and the new ref's state, theme and transforms are
		// applied at once. Clearing the ref drops the display properties.
		if (pageSubpageElement != this.pageSubpageElement) {
			if (this.pageSubpageElement != null) {
				WeakPropertyNotifier listener = this.pageSubpageElement.getListener();
				if (listener != null) {
					listener.removeListener(this);
				}
			}
			this.pageSubpageElement = pageSubpageElement;
			if (this.pageSubpageElement != null) {
				displayProperties = new ElementState(pageSubpageElement);
				WeakPropertyNotifier listener = this.pageSubpageElement.getListener();
				if (listener != null) {
					listener.addListener(this);
				}
				setTheme(this.pageSubpageElement.getTheme());
				setAlpha(displayProperties.alpha);
				setScaleX(displayProperties.scale);
				setScaleY(displayProperties.scale);
				setRotation(displayProperties.zRotation);
				setRotationX(displayProperties.xRotation);
				setRotationY(displayProperties.yRotation);
				requestLayout();
				invalidate();
			} else {
				displayProperties = null;
				applyDisplayProperties();
			}
		}
	}

	public void setTransitionAnimator(Animator transitionAnimator) {
		// The previous animator is cancelled only when it is replaced by a non-null one; passing
		// null just drops the reference.
		if (transitionAnimator != null && this.transitionAnimator != null) {
			this.transitionAnimator.cancel();
		}
		this.transitionAnimator = transitionAnimator;
	}

	public void resetPage() {
		// First unregisters any copy and its children, then syncChildren(true) registers a fresh
		// or re-copied model.
		showSubpage(null, -1);
		syncChildren(true);
	}

	@Override
	public void applyModel() {
		if (displayProperties != null) {
			// The SubpageRef supplies the state only while it belongs to a page; otherwise the
			// inherited loading is used.
			if (pageSubpageElement != null && pageSubpageElement.getPage() != null) {
				displayProperties.loadFrom(pageSubpageElement);
			} else {
				super.applyModel();
			}
		}
	}

	private void syncChildren(boolean buildNewModel) {
		Subpage boundModel = (Subpage) model;
		Subpage origModel = originalModel;
		if (boundModel != null && origModel != null) {
			List<Element> origChildren = origModel.getChildren();
			// The first sync copies the original and rebinds the child views; later syncs reuse
			// the existing copy.
			if (origModel == model) {
				Subpage copyModel = (Subpage) origModel.copy();
				if (buildNewModel) {
					copyModel.register();
					List<Element> children = copyModel.getChildren();
					for (Element ele : children) {
						ele.register();
					}
				}
				setModel(copyModel);
				List<Element> copyChildren = copyModel.getChildren();
				final int childCount = getChildCount();
				for (int i = 0; i < childCount; ++i) {
					View child = getChildAt(i);
					if (child instanceof ModelBound) {
						ModelBound modelBound = (ModelBound) child;
						Element origChild = modelBound.getModel();
						// Each ModelBound child's model must be one of the original children,
						// otherwise indexOf returns -1 and get throws.
						int origIndex = origChildren.indexOf(origChild);
						Element clone = copyChildren.get(origIndex);
						modelBound.setModel(clone);
					}
				}
			} else {
				List<Element> children = boundModel.getChildren();
				int count = children.size();
				for (int i = 0; i < count; ++i) {
					// Copies index by index, so the bound model needs at least as many children as
					// the original.
					children.get(i).copyFrom(origChildren.get(i));
				}
				if (buildNewModel) {
					boundModel.register();
					for (Element ele : children) {
						ele.register();
					}
				}
			}
		}
	}

	public void showSubpage(ListElement list, int index) {
		if(this.model == null) {
			return;
		}

		// Index -1 unregisters the current copy and its children; the original is never
		// unregistered.
		if(index == -1) {
			// Reset page
			if(this.model != originalModel) {
			List<Element> elements = ((Subpage)this.model).getChildren();
				for(Element e: elements) {
					e.unregister();
				}
				this.model.unregister();
			}
		}

		itemState = null;
		pageIndex = index;
		// list must be non-null here; the copy is refreshed without registering and then attached
		// to the list item.
		if(index >= 0) {
			 syncChildren(false);
			 itemState = list.getItem(pageIndex);
			 this.model.attach(list, itemState, index);
		}
	}
}
