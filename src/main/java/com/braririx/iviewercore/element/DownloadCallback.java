package com.braririx.iviewercore.element;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Handles responses to resource download requests.
 */
class DownloadCallback implements okhttp3.Callback {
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
    public void onFailure (okhttp3.Call call, IOException e) {
        GuiViewer.reportLoadError (session, e);
    }

    @Override
    public void onResponse (okhttp3.Call call, okhttp3.Response response)
            throws IOException {
        // A non-2xx reply writes nothing to the file and is reported as "code message", for
        // example "404 Not Found".
        if (!response.isSuccessful()) {
            String message = response.message();
            if (message == null)
                message = "";

            // A null Locale means no localization is applied to the formatted code.
            GuiViewer.reportLoadError (session, new Exception (String.format ((Locale) null,
                    "%d %s", response.code(), message)));
            return;
        }

        // The whole body is written to the file on the calling network thread before the main
        // thread is asked to handle the response.
        okio.BufferedSink output = okio.Okio.buffer (okio.Okio.sink (file));
        output.writeAll (response.body().source());
        output.close();

        // Handle the response on the main thread.
        try {
            session.getMainHandler().post (new ResponseDispatchTask (this, response));
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
