/*
 * When run, passes the stored response to GuiViewer.handleResponse with the session and path held
 * by the callback that received it.
 */
package com.braririx.iviewercore.element;

class ResponseDispatchTask implements Runnable {
    final DownloadCallback owner;
    final okhttp3.Response response;

    ResponseDispatchTask (DownloadCallback owner, okhttp3.Response response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public void run () {
        GuiViewer.handleResponse (owner.session, response, owner.path);
    }
}
