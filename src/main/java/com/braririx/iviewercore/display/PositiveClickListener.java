/*
 * Turns a dialog button click into an optional callback: clicking runs the given Runnable if one
 * was supplied and ignores which dialog or button fired.
 */
package com.braririx.iviewercore.display;

import android.content.DialogInterface;

class PositiveClickListener implements DialogInterface.OnClickListener {
    final AlertQueue owner;
    final Runnable onPositive;

    PositiveClickListener(AlertQueue owner, Runnable onPositive) {
        this.owner = owner;
        this.onPositive = onPositive;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (onPositive != null) {
            onPositive.run();
        }
    }
}
