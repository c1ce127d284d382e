/*
 * Plain holder for five campaign strings, each with a setter and getter that store and return it
 * as given. Nothing is validated, and every field is null until set.
 */
package com.syvavo.ads.tracking.model;

/**
 * The campaign (utm) values an ad was served with.
 */
public class CampaignInfo {
	/**
	 * Each field is independent: setting one never touches another, so a partly filled object is
	 * still usable.
	 */
	private String campaign;
	private String content;
	private String source;
	private String custom;
	private String medium;

	public String getCampaign() {
		return campaign;
	}

	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}

	public String getMedium() {
		return medium;
	}

	public void setMedium(String medium) {
		this.medium = medium;
	}
}
