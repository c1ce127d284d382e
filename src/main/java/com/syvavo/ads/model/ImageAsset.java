/*
 * Plain holder of an ad image's url and size strings; both stay null until set, and neither is
 * checked.
 */
package com.syvavo.ads.model;

/**
 * The image of an ad: where it is and its size.
 */
public class ImageAsset {
	private String url;
	private String size;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}
}
