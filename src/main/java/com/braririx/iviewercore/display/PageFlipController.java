/*
 * Controls which page element of a GuiViewer is shown inside a TransitionContainer, and keeps the
 * device orientation, GUI scale and page history in step with it. Page requests arrive through
 * goToPage or the "flipToPage" event subscription and end in showPage. showPage picks an
 * orientation the page has content for, builds a PageContainer, runs any valid transition and
 * reports the page and orientation to the protocols and the script engine. setActivity attaches or
 * detaches the host activity, and most UI work is posted to that activity's UI thread.
 * currentOrientation, lastOrientation, currentPage, returnPage and pageHistory are shared state
 * read and written across these calls.
 */
package com.braririx.iviewercore.display;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.braririx.iviewercore.LicenseState;
import com.braririx.iviewercore.StringResources;
import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.actions.GestureAction;
import com.braririx.iviewercore.element.CommandBridge;
import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.EventTypes;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.InputFieldWidget;
import com.braririx.iviewercore.element.PageElement;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.gesture.GestureRecognizer;
import com.braririx.iviewercore.net.IViewerProtocol;
import com.braririx.iviewercore.net.ProtocolBase;
import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.ParamMap;
import com.braririx.iviewercore.util.Size;
import com.braririx.iviewercore.view.PageContainer;

import java.lang.reflect.Field;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PageFlipController {

	boolean keyboardVisible;
	boolean viewAttached;

	/**
	 * Renderer for currentPage; null until a page is shown while an activity with resources is
	 * attached.
	 */
	PageContainer pageRenderer;
	/** Used to get a reference to the currently active page */
	PageElement currentPage;

	private final GuiViewer controller;

	final TransitionContainer pageLayout;

	private Activity activity;
	/**
	 * Recent pages used by the "return" target of goToPage; showPage trims it to at most three
	 * entries, dropping the oldest first.
	 */
	private ArrayList<PageElement> pageHistory;

	/**
	 * Page that was current before the last page change, skipping pages whose name starts with the
	 * SKIP_RETURN_PREFIXED build value.
	 */
	private PageElement returnPage;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * One static handler is shared by every instance; the subscription passes this as owner, and
     * detach unregisters it.
     */
    private static final EventRunnable flipHandler = new FlipToPageTask();
    /**
     * Both fields hold ActivityInfo.SCREEN_ORIENTATION_* values, with -1 meaning not yet resolved;
     * lastOrientation is the orientation the last showPage rendered with.
     */
    private int lastOrientation = -1;
	private int currentOrientation = -1;

	public PageFlipController(Activity activity, GuiViewer ctrl) {
		controller = ctrl;
		pageLayout = new TransitionContainer(activity, controller.getScaleMode());
		pageHistory = new ArrayList<PageElement>();
		controller.setPageFlipController(this);

		// Runs after pageLayout exists, because setActivity registers a layout listener on it and
		// calls applyScale.
		setActivity(activity);

		// Listen for page flip requests
		EventBus.subscribe("flipToPage", null, this, flipHandler);
	}

	private void hideController() {
		// Posts the hide step only when a view is attached and the activity is a
		// ViewerActivityBase; otherwise it just clears viewAttached.
		if (viewAttached && activity instanceof ViewerActivityBase)
		{
			((ViewerActivityBase)activity).runOnUiThread(new HideControllerRunnable(this, ((ViewerActivityBase)activity)));
		} else
			viewAttached = false;
	}

	/**
	 * Returns lastOrientation or the display-derived value when no activity is attached, otherwise
	 * the activity's requested orientation; an unspecified request is replaced by PORTRAIT or
	 * LANDSCAPE from the current Configuration.
	 */
	private int resolveOrientation()
	{
		if (activity == null) {
			if (lastOrientation != -1) {
				return lastOrientation;
			} else {
				return getDefaultOrientation();
			}
		} else {
			int orientation = activity.getRequestedOrientation();
			if (orientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
				Configuration config = activity.getResources()
					.getConfiguration();
				if (config != null) {
					if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
						return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					else
						return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				} else {
					orientation = getDefaultOrientation();
				}
			}
			return orientation;
		}
	}

	/**
	 * Maps display rotation to an ActivityInfo orientation, relative to whether the device is
	 * naturally portrait; any exception leaves PORTRAIT.
	 */
	private int getDefaultOrientation() {

		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

		try {
			WindowManager manager = (WindowManager) controller.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = manager.getDefaultDisplay();
			int rotation = display.getRotation();
			DisplayMetrics displayMetrics = new DisplayMetrics();
			display.getMetrics(displayMetrics);
			int width = displayMetrics.widthPixels;
			int height = displayMetrics.heightPixels;

			// if the device's natural orientation is portrait
			if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				&& height > width || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				&& width > height) {
				switch (rotation) {
					case Surface.ROTATION_0:
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case Surface.ROTATION_90:
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Surface.ROTATION_180:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
					case Surface.ROTATION_270:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					default:
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
				}
			}
			// if the device's natural orientation is landscape or if the device
			// is square:
			else {
				switch (rotation) {
					case Surface.ROTATION_0:
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Surface.ROTATION_90:
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case Surface.ROTATION_180:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					case Surface.ROTATION_270:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
					default:
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
				}
			}
		} catch (Exception ex) {
		}

		return orientation;
	}

	public boolean isPortrait() {
		return isPortraitOrientation(currentOrientation);
	}

	public boolean isKeyboardVisible() {
		return keyboardVisible;
	}

	public enum ScaleType {
		SCALE,
		SCALECROP,
		TOP_LEFT,
		TOP_CENTER,
		TOP_RIGHT,
		CENTER,
		BOTTOM_LEFT,
		BOTTOM_CENTER,
		BOTTOM_RIGHT
	}

	/**
	 * Show the start page of the project
	 *
	 * @return true if page loaded
	 */
	public boolean showInitialPage() {
		// Falls back to the first entry of getPages when the named start page does not exist; an
		// empty map returns false.
		PageElement page = controller.getPageByName(controller.getStartPage());

		try {

			if (page == null) {
				// Select first page in the list
				Map<String, PageElement> pages = controller.getPages();
				if (pages.isEmpty()) {
					return false;
				} else {
					page = pages.entrySet().iterator().next().getValue();
				}
			}

		} catch (Exception e) {
		}

		if (page == null) {
			return false;
		}

		currentOrientation = resolveOrientation();

		// On a repeated call, for example after a new activity is attached, the current page is
		// re-shown instead of the start page.
		if (currentPage == null) {
			showPage(page, false);
		} else
			showPage(currentPage, false);

		return true;
	}

	public void detach() {
		setActivity(null);
		EventBus.unregister(this);
	}

	public boolean refreshLayout() {
		Activity activity = this.activity;
		if (activity == null) {
			return false;
		}

		boolean showNavigationBar = true;
		boolean showStatusBar = true;
        // With a view attached, status bar visibility follows the debug flag and navigation bar
        // visibility follows the locked flag; otherwise both stay true.
        if (controller != null && viewAttached)
        {
            showStatusBar = controller.getDebugEnabled();
            showNavigationBar = controller.getLocked();
        }

        activity.runOnUiThread(new ActivityStateRunnable(this, activity, showStatusBar, showNavigationBar));

		return true;
	}

	public View getView() {
		return pageLayout;
	}

	public List<Element> getJoins() {

		if (currentPage == null) {
			return null;
		}

		// Returns the join elements for the current orientation, or null before any page is shown.
		if (isPortraitOrientation(currentOrientation)) {
			return currentPage.getPortraitObjects();
		}
		return currentPage.getLandscapeObjects();

	}

	public String getPageName() {
		if (currentPage == null) {
			return null;
		} else {
			return currentPage.getName();
		}
	}

	/**
	 * Reads a public static field of the app's BuildConfig by reflection; returns null when the
	 * class or field is absent or inaccessible.
	 */
	public static Object getBuildConfigField(String k) {
		try {
			Class<?> c = Class.forName("com.braririx.droidviewer.BuildConfig");
			Field f = c.getField(k);
			return f.get(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	public void setActivity(Activity act) {
		if (act != null) {
			// Passing the same activity again skips re-attachment, but the edition check below
			// still runs.
			if (activity != act) {
				hideController();

				this.activity = act;

				// Scales from pageLayout's current size; before the first layout that size is
				// zero, so no scale is set and false is returned.
				applyScale(activity, 0, 0);

				// The listener is created once and reused, so the same instance can be removed
				// when the activity is cleared.
				if (layoutListener == null) {
					layoutListener = new KeyboardVisibilityListener(this);
				}

				pageLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

				onActivityAttached();
			}

			// An unregistered trial edition past a fixed date publishes a PUSH_ALERT whose
			// positive button runs an ExitRunnable.
			if (LicenseState.edition.isTrial() && !LicenseState.edition.isRegistered())
			{
				Date currentDate = new Date(System.currentTimeMillis());
				Date expiryDate = Date.valueOf("2014-11-01");
				if (currentDate.compareTo(expiryDate) > 0)
				{
					ExitRunnable pushAlertListener = new ExitRunnable(this);
					EventBus.publish("PUSH_ALERT", this, ParamMap.of(0, "type", StringResources.expired_title, "title", activity.getString(StringResources.expired), "msg", android.R.string.ok, "positiveButton", pushAlertListener, "positiveButtonRunnable"));
				}
			}
		} else if (this.activity != null) {
			hideController();

            if (layoutListener != null)
                pageLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            this.activity = null;
		}
	}

	public Activity getActivity() {
		return activity;
	}

	private boolean isLandscapeOrientation(int orientation) {
		return !isPortraitOrientation(orientation);
	}

	/**
	 * A page supports an orientation when it has a macro or at least one object for it.
	 */
	private boolean hasPageContent(PageElement page, final int orientation) {
		if (page == null) {
			return false;
		}

		if (isLandscapeOrientation(orientation)) {
			return page.getLandscapeMacro() != null || !page.getLandscapeObjects().isEmpty();
		} else {
			return page.getPortraitMacro() != null || !page.getPortraitObjects().isEmpty();
		}
	}

    private boolean isPortraitOrientation(int orientation)
    {

        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                return false;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                return true;

            // Unlisted values such as FULL_SENSOR or -1 count as portrait with no activity;
            // otherwise the real display size decides, with taller than wide meaning portrait.
            default:
                if (activity == null) {
                    return true;
                } else {

                    WindowManager w = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    Display d = w.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    // includes window decorations (status bar/navigation bar)
                    d.getRealMetrics(metrics);

                    return metrics.heightPixels > metrics.widthPixels;
                }
        }
    }

	/**
	 * Work out the scaling required to display the gui at the correct size
	 * within the Android device
	 *
	 * @param act activity
	 */
	final boolean applyScale(Activity act, int width, int height) {

		try {
			if (pageLayout == null) {
				return false;
			}

			// Determine scale; android coords vs iviewer coords
			double scaleX, scaleY;
			scaleX = pageLayout.getWidth();
			scaleY = pageLayout.getHeight();

			Size size = null;
			if (scaleX > scaleY) {
				size = controller.getLandscapeSize();
			} else {
				size = controller.getPortraitSize();
			}

			scaleX = scaleX / size.width;
			scaleY = scaleY / size.height;
			float scale = 0;
			if (controller.getScaleMode() == ScaleType.SCALECROP) {
				scale = (float) Math.max(scaleY, scaleX);
			} else {
				scale = (float) Math.min(scaleY, scaleX);
			}
			if (scale > 0) {
				return controller.setScale(scale);
			} else {
				return false;
			}
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * Called when a new activity is attached
	 */
	public void onActivityAttached() {

		// Shows the controller view only once; viewAttached guards against posting it again.
		if (!viewAttached && activity instanceof ViewerActivityBase)
		{
			((ViewerActivityBase) activity).runOnUiThread(new ShowControllerRunnable(this, ((ViewerActivityBase)activity)));
		}
	}

	/**
	 * Change the currently displayed page
	 */
	public void goToPage(final String pageName) {

		if (pageName == null || controller == null) {
			return;
		}
		// Unregistered devices may not switch away from the current page
		if (controller.getActive() && currentPage != null)
		{
			EventBus.publish("PUSH_ALERT", controller, ParamMap.of(1, "type", StringResources.unregistered_device_title, "title", StringResources.unregistered_device, "msg"));
			return;
		}

		// Clears the editing field for both flag values before any page change.
		controller.setEditingField(null, true);
		controller.setEditingField(null, false);

        PageElement targetPage = null;

        // "return" is matched case-insensitively. If returnPage differs from the current page, it
        // becomes the target and the newest history entry is dropped. If it is the current page,
        // trailing history entries equal to it are removed, keeping index 0, and the entry left at
        // the end is the target. For example, history [A,B,C] with returnPage C and current C
        // gives target B.
        if (pageName.equalsIgnoreCase("return"))
        {
            targetPage = returnPage;
            if (targetPage != currentPage) {
                if (pageHistory.size() > 0) {
                    pageHistory.remove(pageHistory.size() - 1);
                }
            } else {
                if (pageHistory.size() > 0) {
                    int history = pageHistory.size() - 1;

                    while (history > 0 && returnPage == pageHistory.get(history)) {
                        pageHistory.remove(history);
                        --history;
                    }

                    targetPage = pageHistory.get(history);
                }
            }
        } else {

            targetPage = controller.getPageByName(pageName);
        }

        if (targetPage == null) {
            return;
        }

        // With an activity the page change is posted to the UI thread; without one, showPage runs
        // directly and no renderer is built.
        if (activity != null) {
            activity.runOnUiThread(new ElementRefreshRunnable(this, targetPage));
        } else {
            showPage(targetPage, false);
        }

	}

	/**
	 * Make a user interface page visible
	 */
	void showPage(PageElement page, boolean force) {

		if (page == null) {
			return;
		}

        // Orientation choice: if the page lacks content for the current orientation, a SENSOR
        // variant of the supported one is requested. If it has both, full sensor rotation is
        // enabled and the display orientation is used. If it has only the current one, the
        // activity is locked to that orientation's SENSOR variant.
        int requestedOrientation = currentOrientation;
        boolean orientationChanged = false;
		boolean pageChanged = false;
        boolean landscapeSupported = hasPageContent(page, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		boolean portaitSupported = hasPageContent(page, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        boolean isPortrait = isPortraitOrientation(requestedOrientation);

		boolean hasPageOrientation = isPortrait ? portaitSupported : landscapeSupported;

		if (!hasPageOrientation) {
			// Doesnt support current orientation, switch to one that does
			if (portaitSupported) {
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}

		} else if (landscapeSupported && portaitSupported) {

            // Enable rotation if page supports both orientations
            if (activity != null)
            {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                requestedOrientation = getDefaultOrientation();
            }

        } else {
            if (activity != null)
            {
                activity.setRequestedOrientation(isPortrait ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
		}

        // Also true when the last render used a different orientation, such as the first call,
        // where lastOrientation is still -1.
        orientationChanged = (requestedOrientation != currentOrientation || lastOrientation != currentOrientation);
        pageChanged = page != currentPage;

		// Guard against rendering same page repeatedly
		if (page == currentPage && pageChanged == false && orientationChanged == false && force == false && pageRenderer != null) {
			return;
		}

		if (orientationChanged)
        {
            // Set here only when the page lacked the current orientation; the other branches above
            // already set the activity's orientation.
            if (hasPageOrientation == false && activity != null)
            {
                activity.setRequestedOrientation(requestedOrientation);
            }
            currentOrientation = requestedOrientation;
			//Need to manually trigger layout for orientation events
            pageLayout.requestLayout();
        }

        EventBus.publish("lowerDigitalJoins", this, null);

		int pageJoin = 0;

		// History and return bookkeeping only runs once a page has been shown, so the first page
		// shown is never added to history.
		if (currentPage != null) {

			if (pageChanged) {
				controller.clearBitmapCache();
                final Object prefix = getBuildConfigField("SKIP_RETURN_PREFIXED");
                // Pages whose name starts with a non-empty SKIP_RETURN_PREFIXED value are kept out
                // of history and never become returnPage; a page equal to the last entry is not
                // added twice.
                if (prefix == null || prefix.equals("") || page.getName().startsWith((String)prefix) == false)
				{
					if (pageHistory.size() != 0) {
						if (pageHistory.get(pageHistory.size() - 1) != page) {
							pageHistory.add(page);
						}
					} else {
						pageHistory.add(page);
					}
				}
                if (currentPage != null && (prefix == null || prefix.equals("") || currentPage.getName().startsWith((String)prefix) == false))
                {
                    returnPage = currentPage;
                }
			}

			while (pageHistory.size() > 3) {
				pageHistory.remove(0);
			}

			// The old page's digital join is remembered only when that page belongs to this
			// controller, so it can be reported as released below.
			if (currentPage.getPage() == controller) {
				pageJoin = currentPage.getDigitalJoin();
			}
		}

		// Must run before currentPage is replaced, so the old page's elements are detached from
		// the old renderer.
		if (pageRenderer != null) {
            // detach any renderer attached to the pages
			currentPage.hideElements(pageRenderer);
		}

        isPortrait = isPortraitOrientation(requestedOrientation);

        // The design size for the chosen orientation is copied and then scaled, so the
        // controller's stored size is left unchanged.
        Size contentSize = new Size(isPortrait ? controller.getPortraitSize() : controller.getLandscapeSize());
        // Apply the current GUI scale to the content size
        contentSize.width = controller.scaleInt(contentSize.width);
        contentSize.height = controller.scaleInt(contentSize.height);
        pageLayout.setContentSize(contentSize, controller.getScale());

		currentPage = page;

		if (activity != null && activity.getResources() != null)
		{
			pageRenderer = new PageContainer(this.activity, page, page.getTheme(), isPortrait);
		} else
		{
			// Without a usable activity nothing is rendered, and clearing pageChanged also
			// suppresses the transition and the PageFlip event.
			pageRenderer = null;
            pageChanged = false;
        }

        lastOrientation = requestedOrientation;

        Transition transition = null;
        // A page's one-shot transition is used and then cleared; the base transition is the
        // fallback, and an invalid transition is dropped.
        if (pageChanged)
        {
            transition = page.getTransition();
            if (transition == null)
            {
                transition = page.getBaseTransition();
            }
            page.setTransition(null);
            if (transition != null && transition.isValid() == false)
            {
                transition = null;
            }
        }

        if (pageRenderer != null) {

            page.showElements(pageRenderer, isPortrait);

            pageLayout.showView(pageRenderer, transition);
        }


		String pageName = page.getName();

		List<ProtocolBase> protocols = controller.findCommandSystems(IViewerProtocol.PROTOCOL_NAME);
		CommandBridge sEngine = controller.getScriptEngine();

        // When the orientation changed, only the orientation reports below are sent, even if the
        // page changed as well.
        if (!orientationChanged)
        {
            if (!protocols.isEmpty())
            {
                String pageJoinName = null, oldPageJoinName = null;

                // Joins are sent as "d<n>": the old page's join gets "0", the new one gets "1",
                // and "n" gets the page name. For example, flipping from join 5 to join 7 sends
                // d5=0, d7=1.
                if (pageJoin != 0)
                    oldPageJoinName = String.format((Locale) null, "d%d", pageJoin);
                if (page.getDigitalJoin() != 0)
                    pageJoinName = String.format((Locale) null, "d%d", page.getDigitalJoin());

                for (ProtocolBase p : protocols)
                {
                    if (oldPageJoinName != null)
                        p.onValue(oldPageJoinName, "0");
                    if (pageJoinName != null)
                        p.onValue(pageJoinName, "1");

                    p.onValue("n", pageName);
                }
            }


            if (sEngine != null)
            {
                String orientation = isPortrait ? "Portrait" : "Landscape";
                // Page name is JSON-encoded before being placed in the script, so quotes in the
                // name become a valid string literal.
                sEngine.executeScript(String.format((Locale) null, "CF.currentPage=%s;CF.currentOrientation=\"%s\";",
                        NumberParser.toJson(page.getName(), controller.getJsonMapper()), orientation));
                if (pageChanged) {
                    // PageFlip arguments are the return page name (or null), the new page name and
                    // "Portrait" or "Landscape".
                    sEngine.fireEvent(EventTypes.EventType.PageFlip, null, new Object[]{(returnPage == null ? null : returnPage.getName()), page.getName(), orientation});
                }
            }

            // a transition syncs the views itself
            if (transition == null && pageRenderer != null) {
                pageRenderer.syncViews();
            }
        } else {
			for (ProtocolBase p : protocols) {
                p.onValue("m", isPortrait ? "portrait" : "landscape");

                // when set to orientation only, shift join events should flip
                // from t->b l->r, or b->t r->l
                p.onValue("n", isReverseOrientation(currentOrientation) ? "1" : "0");
			}


            if (sEngine != null)
            {
                String orientation = (isPortrait) ? "Portrait" : "Landscape";
                sEngine.fireEvent(EventTypes.EventType.OrientationChanged, null, new Object[]{page.getName(), orientation});
            }

           if (pageRenderer != null) {
                pageRenderer.syncViews();
            }
        }

        System.gc();
	}

	public void setInteractive(boolean b) {
		controller.getTouchDispatcher().setEnabled(b);
	}

	/**
	 * Builds one recognizer per action, skips actions that give null, and adds them to the touch
	 * dispatcher in one batch.
	 */
	public void attachListeners(View v, List<GestureAction> events) {
		if (events != null && !events.isEmpty()) {
			List<GestureRecognizer> gestures = new ArrayList<GestureRecognizer>(events.size());
			for (GestureAction action : events) {
				GestureRecognizer gesture = action.createGesture(v);
				if (gesture != null) {
					gestures.add(gesture);
				}
			}
			controller.getTouchDispatcher().addGestures(gestures);
		}
	}

	public void detachListeners(View view) {
		controller.getTouchDispatcher().removeGestures(view);
	}


    /**
     * Hides the soft keyboard for pageLayout's window and posts "resignInputField" with the
     * widget, or null parameters when no widget is given.
     */
    public void resignInput(InputFieldWidget w) {
        if (controller != null && activity != null) {

            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(pageLayout.getWindowToken(), 0);
                EventBus.post("resignInputField", this, w == null ? null : ParamMap.of(w, "inputField"));
            }
        }
    }


	private boolean isReverseOrientation(int orientation) {

		return (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	}
}
