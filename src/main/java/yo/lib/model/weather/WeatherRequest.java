/*
 * Describes one weather fetch for a location and request kind, with optional provider, station,
 * cache flags and extra params. The constructor normalizes the location id. When the location's
 * resolved ICAO differs from the server's, it adds that ICAO as an "icao" param. toString builds a
 * slash-separated key followed by a param dump for logging.
 */
package yo.lib.model.weather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.util.StringUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;

public class WeatherRequest {
	public static final String PROVIDER_DEFAULT = "default";
	public static final String PROVIDER_METAR = "metar";
	public static final String PROVIDER_NWS = "nws";
	public static final String PROVIDER_METNO = "yrno";
	public static final String PROVIDER_OWM = "owm";
	public static final String PROVIDER_WUNDERGROUND = "wunderground";
	public static final String PROVIDER_FORECA = "foreca";
	
	public static final String ALL = "*";
	public static final String CURRENT = "current";
	public static final String FORECAST = "forecast";
	/**
	 * Lists only the two concrete request kinds; ALL is not among them.
	 */
	public static final List<String> WEATHER_REQUESTS = new ArrayList<String>(Arrays.asList(
			WeatherRequest.CURRENT, WeatherRequest.FORECAST
	));
	
	public String locationId;
	public String requestId;
	public String providerId;
	public String stationId;
	public boolean background;
	public Map<String, String> params;
	
	private boolean myIsIgnoreLocalCache = false;
	private boolean myIsForceUpdate = false;
	
	private boolean myIsNoCache = false;
	
	public WeatherRequest(String locationId, String requestId) {
		// The normalized id is used both for the field and for the collection lookup below, so the
		// lookup and the stored id agree.
		locationId = LocationUtil.normalizeId(locationId);
		this.locationId = locationId;
		this.requestId = requestId;
		providerId = null;
		this.stationId = null;
		params = new HashMap<String, String>();
		
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info != null)
		{
			// A missing resolved ICAO is only logged with a stack trace; params then stay without
			// an "icao" entry.
			if (info.getResolvedIcao() == null)
			{
				String traceString = StringUtils.getStackTraceString();
				Log2.log("icao is null for id=" + locationId + ", trace...\n" + traceString);
			}
			else
			{
				// Pass the ICAO code only when it differs from the server's one
				ServerLocationInfo serverLocation = info.getServerInfo();
				if (!info.getResolvedIcao().equals(serverLocation.getIcao()))
				{
					params.put("icao", info.getResolvedIcao());
				}
			}
		}
	}

	@Override
	public String toString() {
		// Example: location "L1", request "current", provider "owm" and force update set give
		// "L1/current/owm/forceUpdate"; a station id is appended as ", stationId=" before the
		// force-update suffix.
		String output = locationId+"/"+requestId;
		if (providerId != null)
		{
			output += "/" + providerId;
		}
		if (stationId != null)
		{
			output += ", stationId=" + stationId;
		}
		if(myIsForceUpdate) output += "/forceUpdate";
		
		String paramsDump = Log2.dumpMap(params);
		// The params section is appended only when the dump is non-null.
		if (paramsDump != null)
		{
			output += "\nparams...\n" + paramsDump; 
		}
		
		return output;
	}
	public void setForceUpdate(boolean value) { myIsForceUpdate = value; }
	public boolean getForceUpdate() { return myIsForceUpdate; }
	public void setIgnoreLocalCache(boolean value) { myIsIgnoreLocalCache = value; }
	public boolean isIgnoreLocalCache() {
		return myIsIgnoreLocalCache;
	}
	public void setNoCache(boolean value) { myIsNoCache = value; }
	public boolean getNoCache() { return myIsNoCache; }
}
