/*
 * Robolectric test that places search bar widget 3 through WidgetHost and taps its search view. It
 * then delivers the intent the tap started to the service and checks that the service starts the
 * assist action with the default category.
 */
package syvavo.football.appwidget.searchbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import syvavo.dortmund.R;
import syvavo.football.appwidget.WidgetHost;

@RunWith(RobolectricTestRunner.class)
public class SearchbarAppWidgetTest {

	@Test
	public void aTapStartsTheAssistSearch() {
		ServiceController<SearchbarAppWidgetService> service = WidgetHost.place(SearchbarAppWidgetProvider.class, SearchbarAppWidgetService.class, 3);
		WidgetHost.widgets().getViewFor(3).findViewById(R.id.appwidget_searchbar_search).performClick();
		WidgetHost.deliver(service);

		Intent search = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("android.intent.action.ASSIST", search.getAction());
		assertTrue(search.hasCategory(Intent.CATEGORY_DEFAULT));
	}
}
