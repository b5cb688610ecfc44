/*
 * Image element whose displayed URL follows its value. setValue trims the text and parses it as a
 * URL, adding a file scheme to plain paths and stripping it again for local files. When the value
 * is empty or unusable, it falls back to a default taken from the element's text. XML attributes
 * fix caching, clearing on change, the download indicator and the refresh interval.
 */
package com.braririx.iviewercore.element;

import java.net.URL;
import java.util.Set;

import com.braririx.iviewercore.util.NumberParser;
import com.braririx.iviewercore.util.XmlAttributes;

import org.xml.sax.Attributes;

public final class ImageWidget extends Element {
	protected String url;
	/**
	 * Set only by setText, and used whenever setValue cannot produce a URL.
	 */
	protected String defaultUrl;
	protected final boolean cacheable;
	protected final boolean clearOnUrlChange;
	protected final boolean showDownloadIndicator;
	protected final long refreshInterval;

	public ImageWidget(ImageWidget other) {
		super(other);
		this.url = other.url;
		this.defaultUrl = other.defaultUrl;
		this.cacheable = other.cacheable;
		this.clearOnUrlChange = other.clearOnUrlChange;
		this.showDownloadIndicator = other.showDownloadIndicator;
		this.refreshInterval = other.refreshInterval;
	}

	public long getRefreshInterval() {
		return this.refreshInterval;
	}

	public String getUrl() {
		return this.url;
	}

	public boolean isCacheable() {
		return this.cacheable;
	}

	public boolean clearsOnUrlChange() {
		return this.clearOnUrlChange;
	}

	public boolean showsDownloadIndicator() {
		return this.showDownloadIndicator;
	}

	@Override
	public void collectAssets(Set<String> images, Set<String> videos, Set<String> others) {
		super.collectAssets(images, videos, others);
		// Only cacheable images with a URL are reported as assets, so elements marked noCache are
		// left out.
		if(this.url != null && this.cacheable) {
			images.add(this.url);
		}

	}

	@Override
	public Element copy() {
		return new ImageWidget(this);
	}

	@Override
	public void setValue(String value) {
		URL parsed = null;
		if(value == null) {
			value = "";
		} else {
			value = value.trim();
		}

		if(!value.isEmpty()) {
			// Values without a known scheme are treated as local file paths
			if(!value.startsWith("http://") && !value.startsWith("https://") && !value.startsWith("file://")) {
				parsed = NumberParser.parseUrl("file://" + value);
			} else {
				parsed = NumberParser.parseUrl(value);
			}
		}

		// An empty value, or a null from parseUrl, falls back to the default URL.
		if(parsed == null) {
			this.url = this.defaultUrl;
		} else {
			this.url = parsed.toExternalForm();
			if(this.url == null) {
				this.url = this.defaultUrl;
			} else if(this.url.startsWith("file://")) {
				if(this.url.length() > 7) {
					this.url = this.url.substring(7);
				} else {
					this.url = this.defaultUrl;
				}
			}
		}

		// The base element receives the trimmed text, not the normalized URL.
		super.setValue(value);
	}

	@Override
	public String toString() {
		return super.toString();
	}

	@Override
	public void setText(String text) {
		// Null or empty text is ignored and the previous default stays. Any other text becomes
		// both the default and the current URL.
		if(text != null && !text.isEmpty()) {
			this.defaultUrl = text;
			this.setValue(text);
		}

	}

	public ImageWidget(Attributes attributes, GuiViewer page, boolean register) {
		super(attributes, page, "s", register);
		// Caching is on unless noCache is true. The download indicator defaults to shown and the
		// refresh interval to 0.
		this.cacheable = !XmlAttributes.getBoolean(attributes, "noCache", false);
		this.clearOnUrlChange = XmlAttributes.getBoolean(attributes, "clearOnURLChange", false);
		this.showDownloadIndicator = XmlAttributes.getBoolean(attributes, "downloadIndicator", true);
		this.refreshInterval = XmlAttributes.getLong(attributes, "refresh", 0);
	}

	@Override
	public String getTypeName() {
		return "Image";
	}
}
