package com.braririx.iviewercore.view;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.braririx.iviewercore.element.Element;
import com.braririx.iviewercore.element.ElementState;
import com.braririx.iviewercore.element.GuiViewer;
import com.braririx.iviewercore.element.WebviewElement;
import com.braririx.iviewercore.event.EventBus;
import com.braririx.iviewercore.event.EventRunnable;
import com.braririx.iviewercore.util.WeakPropertyNotifier;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The web element's view: a WebView showing the element's URL.
 */
public final class CanvasView extends WebView implements PropertyChangeListener, ModelBound {

	private static final EventRunnable reanimateTask = new SubpageReanimateTask();

	Element model;
	private ElementState displayProperties;

	public CanvasView(Context context, Element model) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		// follow links and redirects inside the view
		setWebViewClient(new WebViewClient());
		setModel(model);
	}

	private void refreshUrl() {
		WebviewElement web = (WebviewElement) model;
		if (web == null) return;

		GuiViewer page = web.getPage();
		if ((page != null) && !page.isRunning()) {
			EventBus.subscribe("reanimateGUI", null, this, reanimateTask);
			return;
		}

		String url = web.getUrl();
		if ((url == null) || url.isEmpty()) return;

		if (Looper.myLooper() == Looper.getMainLooper()) loadUrl(url);
		else post(new SubpageRefreshRunnable(this, url));
	}

	@Override
	public void applyModel() {
		if ((displayProperties != null) && (model != null)) displayProperties.loadFrom(model);
	}

	@Override
	public ElementState getDisplayProperties() {
		return displayProperties;
	}

	@Override
	public Element getModel() {
		return model;
	}

	@Override
	public void setModel(Element model) {
		Element old = this.model;
		if (old != null) {
			WeakPropertyNotifier notifier = old.getListener();
			if (notifier != null) notifier.removeListener(this);
		}

		this.model = model;

		if (model != null) {
			WeakPropertyNotifier notifier = model.getListener();
			if (notifier != null) notifier.addListener(this);

			displayProperties = new ElementState(model);
			refreshUrl();
		} else {
			displayProperties = null;
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		if (event.getPropertyName().equals("value")) refreshUrl();
	}
}
