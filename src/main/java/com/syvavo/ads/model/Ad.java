/*
 * Holds one image ad's fields and moves them between three forms: the object, an Android Bundle,
 * and JSON strings cached in SharedPreferences. isValidAd gates the Bundle export. The reverse
 * path rebuilds an Ad with a fresh CampaignInfo and ImageAsset. cacheAd writes each ad of a zone
 * under its own key, then an index of those keys and a save time under the zone id.
 * retreiveCachedAdIfWithinTimeRange reads that index back and rebuilds the ads only while the
 * saved time is recent enough.
 */
package com.syvavo.ads.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.syvavo.ads.tracking.model.CampaignInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Ad {
	public static final String type = "imageAd";
	/**
	 * The same key constants name both the Bundle extras and the cached JSON fields, so changing a
	 * value makes entries already in SharedPreferences unreadable under the new key.
	 */
	private static final String BUNDLE_KEY_ZONE_ID = "zoneId";
	private static final String BUNDLE_KEY_AD_NAME = "adName";
	private static final String BUNDLE_KEY_ZONE_NAME = "zoneName";
	private static final String BUNDLE_KEY_IMG_SIZE = "imgSize";
	private static final String BUNDLE_KEY_IMG_URL = "imgUrl";
	private ImageAsset image;
	private String adType;
	private int zoneId;
	private String name;
	private CampaignInfo campaignInfo;
	private String zone;
	private static final String BUNDLE_KEY_UTM_CAMPAIGN="utmCampaign";
	private static final String BUNDLE_KEY_UTM_CONTENT="utmContent";
	private static final String BUNDLE_KEY_UTM_MEDIUM="utmMedium";
	private static final String BUNDLE_KEY_UTM_CUSTOM="utmCustom";
	private static final String BUNDLE_KEY_UTM_SOURCE="utmSource";
	
	private static final String BUNDLE_KEY_AD_TYPE="adType";
	private static final String BUNDLE_KEY_AD_TYPE_ATTR="adTypeAttr";
	/**
	 * Although named "adTarget", this key carries the adTargetType field in both the Bundle and
	 * the cache.
	 */
	private static final String BUNDLE_KEY_AD_TARGET="adTarget";
	private static final String BUNDLE_KEY_TRACKING_TYPE="trackingType";
	private static final String BUNDLE_KEY_AD_TARGET_ATTR="adTargetAttr";
	
	private String adTargetType;
	private String adTypeAttr;
	private String trackingType;
	private String adTargetAttr;
	
	/**
	 * An ad counts as valid only when adType and adTargetAttr are both non-null and non-empty; a
	 * value of a single space still passes, and no other field is checked.
	 */
	public boolean isValidAd() {
		boolean valid = true;
		boolean isAdTypeNameNotBlank = false;
		if (adType != null && !adType.equalsIgnoreCase("")) {
			isAdTypeNameNotBlank = true;
		}
		boolean isAdTargetAttrNotBlank = false;
		if (adTargetAttr != null && !adTargetAttr.equalsIgnoreCase("")) {
			isAdTargetAttrNotBlank = true;
		}
		if (!(isAdTypeNameNotBlank && isAdTargetAttrNotBlank)) {
			valid = false;
		}
		return valid;
	}

	public ImageAsset getImage() {
		return image;
	}

	public void setImage(ImageAsset image) {
		this.image = image;
	}

	public String getAdType() {
		return adType;
	}

	public void setAdType(String adType) {
		this.adType = adType;
	}

	public int getZoneId() {
		return zoneId;
	}

	public void setZoneId(int id) {
		this.zoneId = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CampaignInfo getCampaignInfo() {
		return campaignInfo;
	}

	public void setCampaignInfo(CampaignInfo campaignInfo) {
		this.campaignInfo = campaignInfo;
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getAdTargetType() {
		return adTargetType;
	}

	public void setAdTargetType(String adTarget) {
		this.adTargetType = adTarget;
	}

	public String getAdTargetAttr() {
		return adTargetAttr;
	}

	public void setAdTargetAttr(String adTargetAttr) {
		this.adTargetAttr = adTargetAttr;
	}

	public String getAdTypeAttr() {
		return adTypeAttr;
	}

	public void setAdTypeAttr(String adTypeAttr) {
		this.adTypeAttr = adTypeAttr;
	}

	public String getTrackingType() {
		return trackingType;
	}

	public void setTrackingType(String trackingType) {
		this.trackingType = trackingType;
	}

	/**
	 * Returns null for a null ad or one failing isValidAd; otherwise every field goes into a new
	 * Bundle.
	 */
	public static Bundle getBundleFromAd(Ad ad) {
		Bundle adBundleToReturn = null;
		if (ad != null && ad.isValidAd()) {
			adBundleToReturn = new Bundle();
			adBundleToReturn.putInt(BUNDLE_KEY_ZONE_ID, ad.getZoneId());
			adBundleToReturn.putString(BUNDLE_KEY_AD_NAME, ad.getName());
			adBundleToReturn.putString(BUNDLE_KEY_ZONE_NAME, ad.getZone());
			adBundleToReturn.putString(BUNDLE_KEY_AD_TYPE, ad.getAdType());
			adBundleToReturn.putString(BUNDLE_KEY_AD_TYPE_ATTR, ad.getAdTypeAttr());
			adBundleToReturn.putString(BUNDLE_KEY_AD_TARGET, ad.getAdTargetType());
			adBundleToReturn.putString(BUNDLE_KEY_AD_TARGET_ATTR, ad.getAdTargetAttr());
			adBundleToReturn.putString(BUNDLE_KEY_TRACKING_TYPE, ad.getTrackingType());
			// The UTM and image values are read through getCampaignInfo() and getImage() without a
			// null check, so both must be set before a valid ad reaches this point.
			adBundleToReturn.putString(BUNDLE_KEY_UTM_CAMPAIGN, ad.getCampaignInfo().getCampaign());
			adBundleToReturn.putString(BUNDLE_KEY_UTM_CUSTOM, ad.getCampaignInfo().getCustom());
			adBundleToReturn.putString(BUNDLE_KEY_UTM_CONTENT, ad.getCampaignInfo().getContent());
			adBundleToReturn.putString(BUNDLE_KEY_UTM_MEDIUM, ad.getCampaignInfo().getMedium());
			adBundleToReturn.putString(BUNDLE_KEY_UTM_SOURCE, ad.getCampaignInfo().getSource());
			adBundleToReturn.putString(BUNDLE_KEY_IMG_URL, ad.getImage().getUrl());
			adBundleToReturn.putString(BUNDLE_KEY_IMG_SIZE, ad.getImage().getSize());
		}
		return adBundleToReturn;
	}

	/**
	 * Any non-null Bundle yields an Ad, even an empty one, and the result is not checked with
	 * isValidAd.
	 */
	public static Ad getAdFromBunble(Bundle adBundle) {
		Ad adToReturn = null;
		if (adBundle != null) {
			adToReturn = new Ad();
			// A missing zone id key reads as 0 and each missing string key as null, the Bundle
			// defaults.
			adToReturn.setZoneId(adBundle.getInt(BUNDLE_KEY_ZONE_ID));
			adToReturn.setName(adBundle.getString(BUNDLE_KEY_AD_NAME));
			adToReturn.setZone(adBundle.getString(BUNDLE_KEY_ZONE_NAME));
			adToReturn.setAdType(adBundle.getString(BUNDLE_KEY_AD_TYPE));
			adToReturn.setAdTypeAttr(adBundle.getString(BUNDLE_KEY_AD_TYPE_ATTR));
			adToReturn.setAdTargetType(adBundle.getString(BUNDLE_KEY_AD_TARGET));
			adToReturn.setAdTargetAttr(adBundle.getString(BUNDLE_KEY_AD_TARGET_ATTR));
			adToReturn.setTrackingType(adBundle.getString(BUNDLE_KEY_TRACKING_TYPE));
			
			CampaignInfo bundledCampaignInfo = new CampaignInfo();
			bundledCampaignInfo.setCampaign(adBundle.getString(BUNDLE_KEY_UTM_CAMPAIGN));
			bundledCampaignInfo.setContent(adBundle.getString(BUNDLE_KEY_UTM_CONTENT));
			bundledCampaignInfo.setSource(adBundle.getString(BUNDLE_KEY_UTM_SOURCE));
			bundledCampaignInfo.setCustom(adBundle.getString(BUNDLE_KEY_UTM_CUSTOM));
			bundledCampaignInfo.setMedium(adBundle.getString(BUNDLE_KEY_UTM_MEDIUM));
			adToReturn.setCampaignInfo(bundledCampaignInfo);
			
			// A new CampaignInfo and ImageAsset are always attached here, so getCampaignInfo() and
			// getImage() on the result are never null.
			ImageAsset bunbledImageAssetModel = new ImageAsset();
			bunbledImageAssetModel.setSize(adBundle.getString(BUNDLE_KEY_IMG_SIZE));
			bunbledImageAssetModel.setUrl(adBundle.getString(BUNDLE_KEY_IMG_URL));
			adToReturn.setImage(bunbledImageAssetModel);
		}
		return adToReturn;
	}
	
	/**
	 * Writes nothing for a null or empty list, which leaves any earlier index and save time for
	 * the zone in place.
	 */
	public static void cacheAd(Context context, List<Ad> ads, int zoneId, String cachePrefName) {
		if (ads != null && ads.size() > 0) {
			String adListsPrefName = "";
			SharedPreferences prefs = context.getSharedPreferences(cachePrefName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
		  
			for (int i = 0; i < ads.size(); i++) {
				Ad ad = ads.get(i);
				// Each ad is stored as {"ad": {...}}, the shape retreiveCachedAdIfWithinTimeRange
				// expects when it calls getJSONObject("ad").
				JSONObject root = new JSONObject();
				JSONObject adJson = new JSONObject();
				try {
					// With org.json, putting a null value removes the key instead of storing it,
					// which is why the reader checks has() before most fields.
					adJson.put(BUNDLE_KEY_ZONE_ID, ad.getZoneId());
					adJson.put(BUNDLE_KEY_AD_NAME, ad.getName());
					adJson.put(BUNDLE_KEY_ZONE_NAME, ad.getZone());
					
					adJson.put(BUNDLE_KEY_IMG_SIZE, ad.getImage().getSize());
					adJson.put(BUNDLE_KEY_IMG_URL, ad.getImage().getUrl());
					
					adJson.put(BUNDLE_KEY_AD_TYPE, ad.getAdType());
					adJson.put(BUNDLE_KEY_AD_TYPE_ATTR, ad.getAdTypeAttr());
					adJson.put(BUNDLE_KEY_AD_TARGET, ad.getAdTargetType());
					adJson.put(BUNDLE_KEY_AD_TARGET_ATTR, ad.getAdTargetAttr());
					adJson.put(BUNDLE_KEY_TRACKING_TYPE, ad.getTrackingType());
					
					
					
					adJson.put(BUNDLE_KEY_UTM_CAMPAIGN, ad.getCampaignInfo().getCampaign());
					adJson.put(BUNDLE_KEY_UTM_SOURCE, ad.getCampaignInfo().getSource());
					adJson.put(BUNDLE_KEY_UTM_CONTENT, ad.getCampaignInfo().getContent());
					adJson.put(BUNDLE_KEY_UTM_MEDIUM, ad.getCampaignInfo().getMedium());
					adJson.put(BUNDLE_KEY_UTM_CUSTOM, ad.getCampaignInfo().getCustom());
					// "ad" is added only after every field is written, so a JSONException partway
					// leaves root empty and the length check below skips that ad.
					root.put("ad", adJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (root.length() > 0) {
					// The entry key uses the ad's own zone id and name, while the index below uses
					// the zoneId argument; for zone 7 and names "a" and "b" the keys are "7_a" and
					// "7_b". A repeated name overwrites the same key but is listed twice in the
					// index.
					String cacheAdPrefName = ad.getZoneId() + "_" + ad.getName();
					editor.putString(cacheAdPrefName, root.toString()).commit();
					// Each key ends with a colon, giving "7_a:7_b:" in the example; the reader's
					// split drops the trailing empty piece.
					adListsPrefName += cacheAdPrefName + ":";
				}
			}
			String cachedPrefName = "" + zoneId;
			// The index is written under the bare zone id, for example "7", and the save time
			// under "7_time", both committed in one step after all ad entries.
			editor.putString(cachedPrefName, adListsPrefName).putLong(cachedPrefName + "_time", System.currentTimeMillis()).commit();
		}
	}

	/**
	 * Returns null, never an empty list, when the cache is stale or nothing could be read.
	 * timeRangeForCacheExpiry is in milliseconds, matching currentTimeMillis, which goes on across
	 * a restart.
	 */
	public static List<Ad> retreiveCachedAdIfWithinTimeRange(Context context, int zoneId, String cachePrefName, long timeRangeForCacheExpiry) {
		List<Ad> adsToReturn = null;
		SharedPreferences prefs = context.getSharedPreferences(cachePrefName, Context.MODE_PRIVATE);
		// Produces the same key text as "" + zoneId in cacheAd, so both methods address the same
		// index.
		String cachedPrefName = new StringBuilder().append(zoneId).toString();
		// With no timestamp, elapsedTime is the current time + 1, above any usual expiry, and null
		// is returned.
		long timeSaved = prefs.getLong(cachedPrefName + "_time", -1);
		
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - timeSaved;
		// The comparison is strict: saved at 1000 and read at 4000 with an expiry of 5000 gives
		// 3000 and loads, while a read at 6000 gives 5000 and returns null.
		if (elapsedTime < timeRangeForCacheExpiry) {
			String retreivedCachedAdList = prefs.getString(cachedPrefName, "");
			if (retreivedCachedAdList != null && !retreivedCachedAdList.equalsIgnoreCase("")) {
				// Each piece is an entry key such as "7_a"; a key whose entry is absent or empty
				// is skipped without ending the loop.
				String[] adList = retreivedCachedAdList.split(":");
				for (int i = 0; i < adList.length; i++) {
					String currentAdPrefName = adList[i];
					String retreivedCachedJsonAd = prefs.getString(currentAdPrefName, "");
					if (retreivedCachedJsonAd != null && !retreivedCachedJsonAd.equalsIgnoreCase("")) {
						try {
							JSONObject root = new JSONObject(retreivedCachedJsonAd);
							JSONObject cachedAd = root.getJSONObject("ad");
							Ad curAd = new Ad();
							
							// Zone id, name and ad type are read without has(), so an entry
							// missing any of them throws and that ad alone is skipped by the catch
							// below.
							curAd.setZoneId(cachedAd.getInt(BUNDLE_KEY_ZONE_ID));
							curAd.setName(cachedAd.getString(BUNDLE_KEY_AD_NAME));
							if (cachedAd.has(BUNDLE_KEY_ZONE_NAME)) {
								curAd.setZone(cachedAd.getString(BUNDLE_KEY_ZONE_NAME));
							}
							
							curAd.setAdType(cachedAd.getString(BUNDLE_KEY_AD_TYPE));
							if (cachedAd.has(BUNDLE_KEY_AD_TYPE_ATTR)) {
								curAd.setAdTypeAttr(cachedAd.getString(BUNDLE_KEY_AD_TYPE_ATTR));
							}
							if (cachedAd.has(BUNDLE_KEY_AD_TARGET)) {
								curAd.setAdTargetType(cachedAd.getString(BUNDLE_KEY_AD_TARGET));
							}
							if (cachedAd.has(BUNDLE_KEY_AD_TARGET_ATTR)) {
								curAd.setAdTargetAttr(cachedAd.getString(BUNDLE_KEY_AD_TARGET_ATTR));
							}
							if (cachedAd.has(BUNDLE_KEY_TRACKING_TYPE)) {
								curAd.setTrackingType(cachedAd.getString(BUNDLE_KEY_TRACKING_TYPE));
							}
							
							CampaignInfo bundledCampaignInfo = new CampaignInfo();
							if (cachedAd.has(BUNDLE_KEY_UTM_CAMPAIGN)) {
								bundledCampaignInfo.setCampaign(cachedAd.getString(BUNDLE_KEY_UTM_CAMPAIGN));
							}
							if (cachedAd.has(BUNDLE_KEY_UTM_CONTENT)) {
								bundledCampaignInfo.setContent(cachedAd.getString(BUNDLE_KEY_UTM_CONTENT));
							}
							if (cachedAd.has(BUNDLE_KEY_UTM_SOURCE)) {
								bundledCampaignInfo.setSource(cachedAd.getString(BUNDLE_KEY_UTM_SOURCE));
							}
							if (cachedAd.has(BUNDLE_KEY_UTM_MEDIUM)) {
								bundledCampaignInfo.setMedium(cachedAd.getString(BUNDLE_KEY_UTM_MEDIUM));
							}
							if (cachedAd.has(BUNDLE_KEY_UTM_CUSTOM)) {
								bundledCampaignInfo.setCustom(cachedAd.getString(BUNDLE_KEY_UTM_CUSTOM));
							}
							curAd.setCampaignInfo(bundledCampaignInfo);
							
							ImageAsset bunbledImageAssetModel = new ImageAsset();
							if (cachedAd.has(BUNDLE_KEY_IMG_SIZE)) {
								bunbledImageAssetModel.setSize(cachedAd.getString(BUNDLE_KEY_IMG_SIZE));
							}
							if (cachedAd.has(BUNDLE_KEY_IMG_URL)) {
								bunbledImageAssetModel.setUrl(cachedAd.getString(BUNDLE_KEY_IMG_URL));
							}
							curAd.setImage(bunbledImageAssetModel);
							
							// The list is created only when the first ad parses, so an index that
							// yields no readable ads still returns null.
							if (adsToReturn == null) {
								adsToReturn = new ArrayList<Ad>();
							}
							adsToReturn.add(curAd);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return adsToReturn;
	}
}
