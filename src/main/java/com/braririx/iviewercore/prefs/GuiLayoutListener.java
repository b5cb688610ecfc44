/*
 * Applies the same keyboard check as the debug listener to the single URL field: its cursor shows
 * only while more than 15% of the root view's height lies below the visible window frame.
 */
package com.braririx.iviewercore.prefs;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

class GuiLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final ViewerPrefsActivity.GUIPrefsFragment fragment;
  final View rootView;
  final EditText urlEditText;

  GuiLayoutListener(ViewerPrefsActivity.GUIPrefsFragment fragment, View rootView, EditText urlEditText) {
    this.fragment = fragment;
    this.rootView = rootView;
    this.urlEditText = urlEditText;
  }

  @Override
  public void onGlobalLayout() {
    Rect r = new Rect();
    rootView.getWindowVisibleDisplayFrame(r);
    int heightDiff = rootView.getRootView().getHeight() - r.bottom;

    // The threshold scales with the root height, so it applies the same way on any screen size.
    if ((double)heightDiff > (double)rootView.getRootView().getHeight() * 0.15D) {
      urlEditText.setCursorVisible(true);
    } else {
      urlEditText.setCursorVisible(false);
    }
  }
}
