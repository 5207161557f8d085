package com.xx.service.newspush;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches a URL over HTTP.
 */
public class InitValue {

	/**
	 * The body of a GET; null when the request fails.
	 */
	public static InputStream getStreamFromURL(String url) {
		try {
			return new URL(url).openStream();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Drawable getDrawableFromUrl(String url) throws IOException {
		try (InputStream is = new URL(url).openStream()) {
			return Drawable.createFromStream(is, url);
		}
	}
}
