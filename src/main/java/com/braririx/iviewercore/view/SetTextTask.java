package com.braririx.iviewercore.view;

/**
 * Sets the edit text contents on the UI thread.
 */
class SetTextTask implements Runnable {

    final TextInputWidget editText;

    final String text;

    SetTextTask(TextInputWidget editText, String text) {
        this.editText = editText;
        this.text = text;
    }

    @Override
    public void run() {
        // The flag is raised around setText so onTextChanged does not mark this field as the one
        // being edited. It is lowered even if setText throws an Exception.
        editText.suppressTextEvents = true;
        try {
            editText.editText.setText(text);
        } catch (Exception ignored) {
            // Something wrong with this text
        }
        editText.suppressTextEvents = false;
    }

}
