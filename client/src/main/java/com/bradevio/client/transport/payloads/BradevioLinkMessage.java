/*
 * Payload registered as link, describing a linked item by name, url, icon and thumbnail strings
 * plus a size. Because size is a primitive long, it reads 0 when absent rather than null, while
 * the string fields stay null.
 */
package com.bradevio.client.transport.payloads;

public class BradevioLinkMessage extends MessagePayload {
	private String name;
	private long size;
	private String url;
	private String icon;
	private String thumbnail;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
}
