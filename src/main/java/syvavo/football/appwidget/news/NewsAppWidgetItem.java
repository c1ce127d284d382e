/*
 * Holds one text field set to a new random UUID string for each instance.
 */
package syvavo.football.appwidget.news;

import java.util.UUID;

public class NewsAppWidgetItem {
	public String text = UUID.randomUUID().toString();
}
