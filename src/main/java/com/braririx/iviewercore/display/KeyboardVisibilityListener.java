/*
 * Detects the soft keyboard on each global layout by comparing the window's visible frame with the
 * screen height for the controller's orientation. A change is stored in controller.keyboardVisible
 * and published once as keyboardVisibilityChanged. Only while the keyboard is hidden is the frame
 * passed to applyScale, and the current page is shown again when that call returns true.
 */
package com.braririx.iviewercore.display;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import com.braririx.iviewercore.ViewerActivityBase;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.util.ParamMap;

class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final PageFlipController controller;


    KeyboardVisibilityListener(PageFlipController controller) {
        this.controller = controller;
    }


    public void onGlobalLayout() {
        Activity activity = controller.getActivity();
        if (activity == null) {
            return;
        }

        View rootView = ((ViewerActivityBase) activity).getDisplayContainer();
        if (rootView == null) {
            return;
        }

        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        DisplayMetrics metrics = activity.getResources()
            .getDisplayMetrics();
        // Portrait takes the larger display dimension and landscape the smaller, however the
        // metrics order them.
        int screenHeight = controller.isPortrait() ?
            Math.max(metrics.widthPixels, metrics.heightPixels) :
            Math.min(metrics.widthPixels, metrics.heightPixels);
        int keypadHeight = screenHeight - r.height();

        // Visible means more than 128 pixels are hidden: a screen 1920 high with a frame 1100 high
        // leaves 820.
        boolean visible = keypadHeight > 128;
        if (visible != controller.keyboardVisible) {
            controller.keyboardVisible = visible;
            EventBus.publish("keyboardVisibilityChanged", this, ParamMap.of(visible, "visible"));
        }

        // With the keyboard hidden and the scale changed, show the current page again
        if (!controller.keyboardVisible
            && controller.applyScale(activity, r.width(), r.height())
            && controller.pageRenderer != null
            && activity.getResources() != null) {
            controller.showPage(controller.currentPage, true);
        }
    }
}
