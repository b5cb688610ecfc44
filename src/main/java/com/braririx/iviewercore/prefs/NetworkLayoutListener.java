package com.braririx.iviewercore.prefs;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

class NetworkLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
  final ViewerPrefsActivity.NetworkPrefsFragment fragment;
  final View rootView;
  final EditText passwordEditText;

  NetworkLayoutListener(ViewerPrefsActivity.NetworkPrefsFragment fragment, View rootView, EditText passwordEditText) {
    this.fragment = fragment;
    this.rootView = rootView;
    this.passwordEditText = passwordEditText;
  }

  @Override
  public void onGlobalLayout() {
    Rect r = new Rect();
    // r will be populated with the coordinates of your view that area still visible.
    rootView.getRootView().getWindowVisibleDisplayFrame(r);

    // For example, a root height of 1000 with r.bottom at 600 gives 400. That is above the 150 px
    // threshold, so the cursor shows.
    int heightDiff = rootView.getRootView().getHeight() - r.bottom;
    if ((double)heightDiff > (double)rootView.getRootView().getHeight() * 0.15D)
    { // if more than 15% of the screen, its probably a keyboard
      passwordEditText.setCursorVisible(true);
    } else {
      passwordEditText.setCursorVisible(false);
    }
  }
}
