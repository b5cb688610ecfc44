package com.braririx.iviewercore.element;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Handles responses to resource download requests.
 */
class DownloadCallback implements c.g {
    final GuiViewer session;
    final File file;
    final String path;

    /**
     * Constructs a DownloadCallback instance.
     *
     * @param session the viewer session.
     * @param file the file that will receive download data.
     * @param path the path passed on with the response.
     */
    DownloadCallback (GuiViewer session, File file, String path) {
        this.session = session;
        this.file = file;
        this.path = path;
    }

    @Override
    public void a (c.f call, IOException e) {
        GuiViewer.reportLoadError (session, e);
    }

    @Override
    public void a (c.f call, c.N response)
            throws IOException {
        if (!response.p()) {
            String message = response.q();
            if (message == null)
                message = "";

            GuiViewer.reportLoadError (session, new Exception (String.format ((Locale) null,
                    "%d %s", response.m(), message)));
            return;
        }

        d.f output = d.q.a (d.q.a (file));
        output.a (response.j().l());
        output.close();

        // Handle the response on the main thread.
        try {
            session.mainHandler.post (new ResponseDispatchTask (this, response));
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
