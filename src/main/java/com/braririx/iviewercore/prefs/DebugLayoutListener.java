/*
 * Shows or hides the text cursors of the port and email fields according to whether the visible
 * window frame has shrunk, which is taken as the soft keyboard being open. It runs after every
 * layout pass of the view tree it is attached to.
 */
package com.braririx.iviewercore.prefs;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

class DebugLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {


final ViewerPrefsActivity.DebugPrefsFragment fragment;
final View rootView;
final EditText emailEditText;
final EditText portEditText;

DebugLayoutListener(ViewerPrefsActivity.DebugPrefsFragment fragment, View rootView, EditText emailEditText, EditText portEditText) {
        this.fragment = fragment;
        this.rootView = rootView;
        this.emailEditText = emailEditText;
        this.portEditText = portEditText;
        }

@Override
public void onGlobalLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);
        // This is the height hidden below the visible frame: the root height minus the frame's
        // bottom edge.
        int heightDiff = rootView.getRootView().getHeight() - r.bottom;

        // With a 1920 px root and a visible bottom of 1100, the gap is 820, above the 288 px
        // threshold, so both cursors show.
        if ((double)heightDiff > (double)rootView.getRootView().getHeight() * 0.15D) {
        portEditText.setCursorVisible(true);
        emailEditText.setCursorVisible(true);
        } else {
        portEditText.setCursorVisible(false);
            emailEditText.setCursorVisible(false);
        }
        }

}
