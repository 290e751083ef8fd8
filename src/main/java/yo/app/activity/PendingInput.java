package yo.app.activity;

import android.content.Intent;

import java.util.Date;

import rs.lib.time.DateUtils;

/**
 * What an "open" intent asks the app to show: a location, a landscape, a day or a time. Widgets
 * and the notification send the extras "locationId", "date" (a simple date) and "time" (an ISO
 * date-time); other intents leave every field null.
 */
public class PendingInput {
	public String locationId;
	public String landscapeId;
	public Date day;
	public Date time;

	public void parseIntent(Intent intent) {
		if (intent == null || !"open".equals(intent.getAction())) {
			return;
		}
		locationId = intent.getStringExtra("locationId");
		landscapeId = intent.getStringExtra("landscapeId");
		day = DateUtils.parseSimpleDate(intent.getStringExtra("date"));
		time = DateUtils.parseDate(intent.getStringExtra("time"));
	}
}
