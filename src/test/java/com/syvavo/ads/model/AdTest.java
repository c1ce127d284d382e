package com.syvavo.ads.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.syvavo.ads.tracking.model.CampaignInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	private static Ad ad(String name, String targetAttr) {
		Ad ad = new Ad();
		ad.setZoneId(12);
		ad.setName(name);
		ad.setZone("home");
		ad.setAdType("imageAd");
		ad.setAdTargetAttr(targetAttr);
		CampaignInfo campaign = new CampaignInfo();
		campaign.setCampaign("spring");
		campaign.setSource("app");
		ad.setCampaignInfo(campaign);
		ImageAsset image = new ImageAsset();
		image.setUrl("https://feeds.example/ad.png");
		image.setSize("320x50");
		ad.setImage(image);
		return ad;
	}

	@Test
	// instrumented, the cache reads the host's clock, which the test moves
	@Config(instrumentedPackages = "com.syvavo.ads.model")
	public void adGoesThroughBundleAndCache() {
		Bundle bundle = Ad.getBundleFromAd(ad("banner", "https://shop.example"));
		Ad back = Ad.getAdFromBunble(bundle);
		assertEquals("banner", back.getName());
		assertEquals(12, back.getZoneId());
		assertEquals("https://shop.example", back.getAdTargetAttr());
		assertEquals("spring", back.getCampaignInfo().getCampaign());
		assertEquals("320x50", back.getImage().getSize());
		assertNull(Ad.getBundleFromAd(ad("broken", "")));

		Context context = RuntimeEnvironment.getApplication();
		List<Ad> ads = Arrays.asList(ad("banner", "a"), ad("promo", "b"));
		Ad.cacheAd(context, ads, 12, "adcache");
		List<Ad> cached = Ad.retreiveCachedAdIfWithinTimeRange(context, 12, "adcache", 60000);
		assertEquals(2, cached.size());
		assertEquals("promo", cached.get(1).getName());
		assertEquals("https://feeds.example/ad.png", cached.get(1).getImage().getUrl());
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		assertNull(Ad.retreiveCachedAdIfWithinTimeRange(context, 12, "adcache", 60000));
	}

	@Test
	public void aCacheWrittenBeforeARestartAgesByTheWallClock() {
		Context context = RuntimeEnvironment.getApplication();
		Ad.cacheAd(context, Arrays.asList(ad("banner", "a")), 12, "adcache");
		// written an hour ago; the phone has restarted since, and its uptime is short
		context.getSharedPreferences("adcache", Context.MODE_PRIVATE).edit().putLong("12_time", System.currentTimeMillis() - 3600000).commit();
		assertNull(Ad.retreiveCachedAdIfWithinTimeRange(context, 12, "adcache", 60000));
	}
}
