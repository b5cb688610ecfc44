package com.braririx.iviewercore.element;

class ResponseDispatchTask implements Runnable {
    final DownloadCallback owner;
    final c.N response;

    ResponseDispatchTask (DownloadCallback owner, c.N response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public void run () {
        GuiViewer.handleResponse (owner.session, response, owner.path);
    }
}
