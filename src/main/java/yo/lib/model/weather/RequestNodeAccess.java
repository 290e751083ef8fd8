/*
 * Static helpers that read metadata from a cached weather request node: the download time, the
 * HTTP max-age header and whether the node holds data. The max-age is then turned into the delay
 * before the next update.
 */
package yo.lib.model.weather;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;

public class RequestNodeAccess {
    private static final String HTTP_HEADERS = "httpHeaders";
    private static final String MAX_AGE = "maxAge";
    private static final String DOWNLOAD_TIME = "downloadTime";
    /**
     * 30 × 60 = 1800 seconds, used when the cache age is unknown.
     */
    private static final int DEFAULT_UPDATE_DELAY_SEC = 30*60;
    private static final int HTTP_CACHE_CAP_SEC = 65;


    /**
     * -1 means unknown and gives 1800 s. Any other value gets 65 s added, so a max-age of 600
     * gives 665.
     */
    public static long getUpdateDelaySec(long httpCacheAgeSec) {
        if (httpCacheAgeSec == -1 || httpCacheAgeSec == -1) return DEFAULT_UPDATE_DELAY_SEC;
        return HTTP_CACHE_CAP_SEC + httpCacheAgeSec;
    }

    /**
     * Returns null when "downloadTime" is missing or unparseable. A time later than now is logged
     * and replaced by the current time.
     */
    public static Date parseDownloadTimeGmt(JSONObject jsonObject) {
        String string = JsonUtil.getString(jsonObject, DOWNLOAD_TIME);
        Date downloadTime = DateUtils.parseDate(string);
        if (downloadTime == null) return null;
        long nowTime = DateUtils.getNow().getTime();
        long weatherTime = downloadTime.getTime();
        if (weatherTime > nowTime) {
            long d = nowTime - weatherTime;
            Log2.error("RequestNodeAccess, downloadTime is in the future, delta = " + d/1000 + "s");
            return new Date();
        }
        return downloadTime;
    }

    /**
     * @return true if json has at most one node besides "error", false otherwise
     */
    public static boolean isEmpty(JSONObject json) {
        // Counting stops at the second key other than "error". So {} and {"error", "a"} are empty,
        // while {"a", "b"} is not.
        boolean isEmpty = true;
        Iterator iter = json.keys();
        int n = 0;
        while (iter.hasNext()) {
            String key = (String) iter.next();
            if ("error".equals(key)) continue;
            n++;
            if (n == 2) {
                isEmpty = false;
                break;
            }
        }
        return isEmpty;
    }

    /**
     * @return max age from the http headers node, in seconds. If was unable to determine
     * the value, returns -1.
     */
    public static int getHttpCacheAgeSec(JSONObject jsonObject) {
        // Returns -1 when the headers node is absent or not an object, or when "maxAge" is missing
        // or not an integer. Integer.parseInt(null) throws NumberFormatException, which lands in
        // the catch.
        if (jsonObject.has(HTTP_HEADERS)) {
            JSONObject headersJson;
            try {
                headersJson = jsonObject.getJSONObject(HTTP_HEADERS);
                if (headersJson == null) return -1;
            } catch (JSONException e) {
                return -1;
            }
            int maxAge;
            try {
                maxAge = Integer.parseInt(JsonUtil.getString(headersJson, MAX_AGE));
            } catch (NumberFormatException e) {
                Log2.error("RequestNodeAccess.getHttpCacheAgeSec(), maxAge missing");
                Log2.log("requestNode...\n" + jsonObject.toString());
                return -1;
            }
            return maxAge;
        } else {
            return -1;
        }
    }
}
