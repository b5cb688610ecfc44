package com.braririx.iviewercore.view;

/**
 * Dispatches a new touch event if a long press is detected.
 *
 */
class LongPressTask implements Runnable 
{   
	final GestureHandler owner;
	
	LongPressTask(GestureHandler owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		// Cleared first, otherwise dispatchTouch would find this task still pending and run it
		// again.
		owner.longPressRunnable = null;
		owner.longPressFired = true;
		owner.dispatchTouch(owner.downEvent);
	}
};
