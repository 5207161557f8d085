package com.xx.service.newspush;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the news feed: a JSON array of objects with the string fields id, title, desc, content and
 * type.
 */
public class DataAccess_news {

	/**
	 * The feed's items in order; null when the request or the parse fails.
	 */
	public List<News> getNewsList(String url) {
		try {
			JSONArray items;
			try (InputStream is = InitValue.getStreamFromURL(url)) {
				items = new JSONArray(new String(is.readAllBytes(), "UTF-8"));
			}
			List<News> list = new ArrayList<News>();
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				list.add(new News(item.optString("id"), item.optString("title"), item.optString("desc"),
						item.optString("content"), item.optString("type")));
			}
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The one item that the swing feed answers; null when there is none.
	 */
	public News getSwingNews(String url) {
		List<News> list = getNewsList(url);
		return list == null || list.isEmpty() ? null : list.get(0);
	}
}
