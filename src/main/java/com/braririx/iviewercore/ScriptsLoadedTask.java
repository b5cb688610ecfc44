/*
 * Runs after a project's scripts load: it starts the script engine, shows a debugger dialog when a
 * server exists, then preloads assets. If the preload finishes later, it waits on
 * 'assetsEndPreload'; otherwise it finishes at once.
 */
package com.braririx.iviewercore;

import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;

class ScriptsLoadedTask extends EventRunnable {
    final ProjectService service;
    final GuiViewer project;

    ScriptsLoadedTask(final ProjectService service, final GuiViewer project) {
        this.service = service;
        this.project = project;
    }

    @Override
    public void run() {
        EventBus.unsubscribeBoth("scriptsLoadingComplete", this.service, this.getEvent().getData());
        // Debugging means the service has a server; the engine then gets port -1, otherwise the
        // service's configured port.
        final boolean debugging = this.service.server != null;
        int port;
        if (!debugging) {
            port = this.service.getServerPort();
        }
        else {
            port = -1;
        }
        this.project.startScriptEngine(debugging, port);
        if (debugging) {
            this.service.showDebuggerDialog(this.project);
        }
        // Preloading is off unless the project config sets 'preload'; a true result means work is
        // still pending and completion arrives by event.
        if (this.project.preloadAssets(this.project.getConfig().getBooleanOrDefault("preload", false))) {
            EventBus.subscribe("assetsEndPreload", this.project, this, new PreloadEndTask(this));
        }
        else {
            this.service.finishPreload(this.project);
        }
    }
}
