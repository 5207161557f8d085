/*
 * Holds the five strings of one feed item as DataAccess_news parses them. They are set once in the
 * constructor and only read afterwards, and a missing JSON field arrives as an empty string.
 */
package com.xx.service.newspush;

/**
 * One item of the news feed.
 */
public class News {
	private String id;
	private String title;
	private String desc;
	private String content;
	private String type;

	public News(String id, String title, String desc, String content, String type) {
		this.id = id;
		this.title = title;
		this.desc = desc;
		this.content = content;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDesc() {
		return desc;
	}

	public String getContent() {
		return content;
	}

	public String getType() {
		return type;
	}
}
