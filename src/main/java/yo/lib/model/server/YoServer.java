/*
 * Holds server settings as a process-wide singleton: the base URL, a parameter map, a location
 * server URL and a version number. instantiate creates the instance once, and geti returns it, or
 * null before that. The script URL and the short server name are derived from the base URL, and
 * findServerSideError turns an "error" node of a response into an exception.
 */
package yo.lib.model.server;

import org.json.JSONObject;

import rs.lib.KeyValueMap;
import rs.lib.json.JsonUtil;

/**
 * Singleton with server params.
 */
public class YoServer {

    /** Server url used when none is given. */
    private static final String TEST_SERVER_URL = "http://he2.weatherservice.example";
    /** Path of the server script. */
    private static String SCRIPT_PATH = "/cgi-bin/wimo/server/index.pl";
    public int version = 0;
    public String locationServerUrl;
    /** Base server url. */
    private String myServerUrl;
    /** Parameters for YoServer */
    private KeyValueMap myParams;
    private static YoServer ourInstance;

    /**
     * A second call throws an Error. The constructor stays public, so instances made directly are
     * not the one that geti returns.
     */
    public static YoServer instantiate (String serverUrl) {
        if (ourInstance != null) throw new Error("Singleton can only be accessed through Singleton.getInstance()");
        ourInstance = new YoServer(serverUrl);
        return ourInstance;
    }

    public YoServer(String serverUrl) {
        // A null URL falls back to the default server URL.
        myServerUrl = serverUrl != null ? serverUrl : TEST_SERVER_URL;
        myParams = new KeyValueMap();
    }

    /**
     * Returns null when the root has no "error" key. Otherwise the message is "id=<id>, <text>",
     * built from the "id" and "$t" values of the error node.
     */
    public static Exception findServerSideError(JSONObject rootJson) {
        Exception exception = null;
        if (rootJson.has("error")) {
            JSONObject errorJson = JsonUtil.getJsonObject(rootJson, "error");
            String message = JsonUtil.getString(errorJson, "$t");
            message = "id=" + JsonUtil.getString(errorJson, "id") + ", " + message;
            exception = new Exception(message);
        }
        return exception;
    }

    public String getServerUrl() {
        return myServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        myServerUrl = serverUrl;
    }

    public String getServerName() {
        String result = myServerUrl;
        String suffix = ".weatherservice.example";
        int index = result.indexOf(suffix);
        if (index != -1) {
            result = result.substring(0, index);
        }
        String prefix = "http://";
        index = result.indexOf(prefix);
        if (index != -1) result = result.substring(prefix.length());
        return result;
    }

    public String getServerScriptUrl() {
        String result = myServerUrl;
        // The script path is appended as it is, with no separator checks, so the base URL is
        // expected to have no trailing slash.
        result += SCRIPT_PATH;
        return result;
    }

    public KeyValueMap getParams() {
        return myParams;
    }

    public static YoServer geti() {
        return ourInstance;
    }
}
