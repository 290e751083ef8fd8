package yo.lib.model.location.climate;

import java.util.Date;

/**
 * One season start: the date (month and day matter) and the season id. The date is null for a
 * season that holds all year.
 */
public class SeasonMapItem {
	public Date date;
	public String seasonId;

	public SeasonMapItem(Date date, String seasonId) {
		this.date = date;
		this.seasonId = seasonId;
	}

	public SeasonMapItem(SeasonMapItem item) {
		this(item.date == null ? null : (Date) item.date.clone(), item.seasonId);
	}

	@Override
	public String toString() {
		if (date == null) return seasonId;
		return (date.getMonth() + 1) + "." + date.getDate() + ":" + seasonId;
	}
}
