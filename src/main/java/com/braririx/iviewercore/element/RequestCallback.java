package com.braririx.iviewercore.element;

import java.io.IOException;

/**
 * Request callback that ignores both outcomes.
 */
class RequestCallback implements okhttp3.Callback {
    final GuiViewer session;
    final String path;

    /**
     * Constructs a RequestCallback instance.
     *
     * @param session the viewer session.
     * @param path the path associated with the request.
     */
    RequestCallback (GuiViewer session, String path) {
        this.session = session;
        this.path = path;
    }

    @Override
    public void onResponse (okhttp3.Call call, okhttp3.Response response)
            throws IOException {
        // Closing the unread response releases its connection. Neither the body nor the status
        // code is examined, so success and failure end alike.
        response.close ();
    }

    @Override
    public void onFailure (okhttp3.Call call, IOException e) {
        // Ignored.
    }
}
