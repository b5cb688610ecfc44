package com.braririx.iviewercore.view;

import android.view.View;

import com.braririx.iviewercore.element.InputFieldWidget;

class ChildRefreshTask implements Runnable {
	final PageContainer view;
	final InputFieldWidget model;
	
	ChildRefreshTask(PageContainer view, InputFieldWidget model) {
		this.view = view; 
		this.model = model;
	}
	
	@Override
	public void run() {
		// Iterate over child views and check their model of the view on which the input field belongs
		int count = view.getChildCount();
		for (int i = 0; i < count; i++) {
			View w = view.getChildAt(i);
			if (w instanceof TextInputWidget) {
				TextInputWidget inputField = ((TextInputWidget) w);
				// Compares by identity, so only widgets bound to this exact model instance take
				// focus. Every match is focused.
				if (inputField.getModel() == model) 
					inputField.focusEditor();
			}
		}
	}
}
