/*
 * Turns a dialog button click into an optional callback: clicking runs the given Runnable if one
 * was supplied and ignores which dialog or button fired.
 */
package com.braririx.iviewercore.display;

import android.content.DialogInterface;

class NegativeClickListener implements DialogInterface.OnClickListener {
    final AlertQueue owner;
    final Runnable onNegative;

    NegativeClickListener(AlertQueue owner, Runnable onNegative) {
        this.owner = owner;
        this.onNegative = onNegative;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (onNegative != null) {
            onNegative.run();
        }
    }
}
