package com.braririx.iviewercore.element;

import java.io.IOException;

/**
 * Request callback that ignores both outcomes.
 */
class RequestCallback implements c.g {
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
    public void a (c.f call, c.N response)
            throws IOException {
        // Ignored.
    }

    @Override
    public void a (c.f call, IOException e) {
        // Ignored.
    }
}
