/*
 * Holds the metadata of one landscape (id, type, name, url, photo and mask paths, horizon level,
 * size, sky wish, publish flag and per-orientation pivot data) and converts it to and from JSON
 * for files, streams and strings. Setters that listeners care about call requestDelta, which
 * creates or reuses one pending LandscapeInfoDelta and invalidates myValidateAction. The delta is
 * sent as a "change" event on onChange only when that action runs the validate runnable, for
 * example through apply, so several changes collapse into one event. Most accessors and the
 * validate runnable synchronize on the instance.
 */
package yo.lib.stage.landscape;

import android.os.Environment;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.Range;
import rs.lib.action.ValidateAction;
import rs.lib.event.ChangeEvent;
import rs.lib.event.ChangeNotifier;
import rs.lib.geom.Point;
import rs.lib.geom.Size;
import rs.lib.json.JsonData;
import rs.lib.json.JsonUtil;
import rs.lib.util.PathUtils;
import rs.lib.util.StringUtils;
import rs.lib.util.UidUtils;

public class LandscapeInfo {
    private String myId = null;
    private String myType = null;
    private String myName = null;
    private String myUrl = null;
    private String myPhotoPath = null;
    private String myMaskPath = null;
    /**
     * A value of -1 marks an unset number; readJson falls back to -1 for absent keys, and
     * writeJson and isHorizonLevelSet test for it.
     */
    private int myHorizonLevel = -1;
    private int myHudConflictLevel = -1;
    private int myWidth = -1;
    private int myHeight = -1;
    private boolean myWantSky = true;
    private Range myPortraitXRange;
    private Range mySkyLevelRange;
    /**
     * Pending change set, created by requestDelta and taken and cleared by validate; null means
     * there is nothing to report.
     */
    private LandscapeInfoDelta myDelta = null;
    public ChangeNotifier onChange = new ChangeNotifier();

    /**
     * Landscape info allows to publish it
     */
    private boolean myAllowPublish;

    /**
     * Returned by getOptions only; neither writeJson nor readJson touches it.
     */
    private JsonData myOptions = new JsonData();
    private ValidateAction myValidateAction;

    private Class<Landscape> myClass;

    /**
     * Swaps the pending delta for null under the instance lock before dispatching, so a change
     * requested by a listener during dispatch starts a new delta instead of joining the one being
     * sent. With nothing pending it returns without an event.
     */
    private Runnable validate = new Runnable() {

        @Override
        public void run() {
            synchronized (LandscapeInfo.this) {
                if (myDelta == null) return;
                LandscapeInfoDelta delta = myDelta;
                myDelta = null;
                ChangeEvent e = new ChangeEvent("change", delta);
                onChange.dispatch(e);
            }
        }
    };
    /**
     * Null when the JSON has no block for that orientation or the block lacked an undisclosed
     * width.
     */
    private OrientationInfo myPortraitInfo;
    private OrientationInfo myLandscapeInfo;
    private String myDescription;
    private String myPhotoSource;

    public LandscapeInfo() {
        // Every invalidate and validate call goes through this action, which wraps the validate
        // runnable.
        myValidateAction = new ValidateAction(validate, "Landscape.validate()");
    }

    public void saveJson(File file) throws IOException{
        JSONObject obj = new JSONObject();
        writeJson(obj);
        JsonUtil.writeToFile(file, obj);		
    }

    public void saveJson(OutputStream os) {
        JSONObject obj = new JSONObject();
        writeJson(obj);
        JsonUtil.writeToStream(os, obj);
    }

    /**
     * The url argument wins over any "url" in the JSON, because setUrl runs after readJson; a
     * missing "id" or "type" surfaces as LandscapeFormatException.
     */
    static public LandscapeInfo loadJson(String url, InputStream is) throws IOException, JSONException {
        JSONObject jsonObject = JsonUtil.readFromStream(is);
        LandscapeInfo result = new LandscapeInfo();
        result.readJson(jsonObject);
        result.setUrl(url);
        return result;
    }

    static public LandscapeInfo loadJson(File file) throws IOException, JSONException {
        JSONObject jsonObject = JsonUtil.readFromFile(file);
        LandscapeInfo result = new LandscapeInfo();
        result.readJson(jsonObject);
        result.setUrl(file.toString());
        return result;

    }

    public String serializeToString() {
        JSONObject jsonObject = new JSONObject();
        writeJson(jsonObject);
        return JsonUtil.toText(jsonObject);
    }

    /**
     * Malformed text is logged and ignored, leaving every field as it was, but valid JSON without
     * "id" or "type" still throws from readJson.
     */
    public void deserialize(String data) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);
        }
        catch (JSONException e) {
            Log2.logException(e);
            return;
        }
        readJson(jsonObject);
    }
    
    public String getDescription() {
        return myDescription;
    }

    public String getPhotoSource() {
        return myPhotoSource;
    }

    /**
     * Width, height, hudConflictLevel and skyLevelRange are read by readJson but not written here,
     * so after a round trip they come back as -1 or null.
     */
    public synchronized void writeJson(JSONObject json) {
        JsonUtil.putString(json, "id", myId);
        JsonUtil.putString(json, "type", myType);
        JsonUtil.putString(json, "name", myName);
        JsonUtil.putString(json, "url", myUrl);
        JsonUtil.putString(json, "photo", myPhotoPath);
        JsonUtil.putString(json, "mask", myMaskPath);
        JsonUtil.putString(json, "photoSource", myPhotoSource);
        JsonUtil.putString(json, "description", myDescription);
        JsonUtil.putBoolean(json, "wantSky", myWantSky);
        
        // Written as a nested object that replaces any existing "portraitXRange" entry in the
        // target.
        if (myPortraitXRange != null) {
            JSONObject o = JsonUtil.replaceJsonObject(json, "portraitXRange");
            JsonUtil.putDouble(o, "min", myPortraitXRange.getMin());
            JsonUtil.putDouble(o, "max", myPortraitXRange.getMax());
        }

        // The unset marker -1 is left out, and readJson turns an absent key back into -1.
        if (myHorizonLevel != -1) JsonUtil.putInt(json, "horizonLevel", myHorizonLevel);

        JsonUtil.putBoolean(json, "allowPublish", myAllowPublish);

        writePortraitAndLandscapeJson(json);

    }

    /**
     * A null object is a no-op with no change event. Both "id" and "type" are checked before any
     * field is assigned, so a LandscapeFormatException leaves the instance unchanged.
     */
    public synchronized void readJson(JSONObject json) {
        if (json == null) {
            return;
        }

        String id = JsonUtil.getString(json, "id");
        if (id == null) throw new LandscapeFormatException("no_id");
        String type = JsonUtil.getString(json, "type");
        if (type == null) throw new LandscapeFormatException("no_type");
        String name = JsonUtil.getString(json, "name");
        String description = JsonUtil.getString(json, "description");
        myDescription = description == null ? "" : description;

        String photoSource = JsonUtil.getString(json, "photoSource");
        myPhotoSource = photoSource == null ? "" : photoSource;

        myName = name;
        myId = id;
        myType = type;
        
        // The "wantSky" key takes precedence; without it the "hasSky" key is used, and either
        // defaults to true.
        myWantSky = true;
        if (json.has("wantSky")) myWantSky = JsonUtil.getBoolean(json, "wantSky", true);
        else myWantSky = JsonUtil.getBoolean(json, "hasSky", true);

        myUrl = JsonUtil.getString(json, "url");
        myPhotoPath = JsonUtil.getString(json, "photo");
        myMaskPath = JsonUtil.getString(json, "mask");

        myHorizonLevel = JsonUtil.getInt(json, "horizonLevel", -1);
        myHudConflictLevel = JsonUtil.getInt(json, "hudConflictLevel", -1);
        myWidth = JsonUtil.getInt(json, "width", -1);
        myHeight = JsonUtil.getInt(json, "height", -1);
        // A range comes back null when the object is absent or either bound is NaN.
        mySkyLevelRange = parseRange(JsonUtil.getJsonObject(json, "skyLevelRange"));
        myPortraitXRange = parseRange(JsonUtil.getJsonObject(json, "portraitXRange"));

        myAllowPublish = JsonUtil.getBoolean(json, "allowPublish", false);
        
        // Orientation blocks are parsed last; a block without an undisclosed width becomes null.
        parseLandscapeAndPortrait(json);

        // Every successful read queues a change event, even when values are unchanged; it is
        // delivered on the next validation.
        requestDelta();
    }

    public synchronized String getId() {
        return myId;
    }

    public synchronized void setId(String value) {
        if(!StringUtils.equal(myId, value)) {
            myId = value;
            requestDelta();
        }
    }

    /**
     * For type "picture" the url identifies the landscape, otherwise the id does;
     * LandscapeLoadTaskFactory turns a url or path into a file load and anything else into a class
     * load.
     */
    public synchronized String getLandscapeString() {
        return "picture".equals(myType) ? myUrl : myId;
    }

    public synchronized String getType() {
        return myType;
    }

    public synchronized void setType(String value) {
        if(!StringUtils.equal(myType, value)) {
            myType = value;
            requestDelta();
        }
    }

    public synchronized String getName() {
        return myName;
    }

    public synchronized void setName(String value) {
        if(!StringUtils.equal(myName, value)) {
            myName = value;
            requestDelta();
        }
    }

    public synchronized Class<Landscape> getLandscapeClass() {
        return myClass;
    }

    public synchronized void setLandscapeClass(Class<Landscape> clazz) {
        myClass = clazz;
        requestDelta();
    }

    /**
     * Unlike setWidth, this stores the value without requesting a delta, so onChange listeners are
     * not told.
     */
    public synchronized void setWantSky(boolean value) {
        myWantSky = value;
    }

    public synchronized boolean wantSky() {
        return myWantSky;
    }
    
    public synchronized int getWidth() {
        return myWidth;
    }

    public synchronized void setWidth(int width) {
        if(myWidth != width) {
            myWidth = width;
            requestDelta();
        }
    }

    public synchronized int getHeight() {
        return myHeight;
    }

    public synchronized void setHeight(int height) {
        if(myHeight != height) {
            myHeight = height;
            requestDelta();
        }
    }

    public synchronized Range getSkyLevelRange() {
        return mySkyLevelRange;
    }

    public synchronized void setPortraitXRange(Range range) {
        myPortraitXRange = range;
    }

    public synchronized Range getPortraitXRange() {
        return myPortraitXRange;
    }

    public synchronized JsonData getOptions() {
        return myOptions;
    }

    /**
     * The path, url, range, description and orientation setters likewise store without requesting
     * a delta.
     */
    public synchronized void setPhotoPath(String photoPath) {
        myPhotoPath = photoPath;
    }

    public synchronized void setMaskPath(String maskPath) {
        myMaskPath = maskPath;
    }

    public synchronized void setUrl(String url) {
        myUrl = url;
    }

    public synchronized String getUrl() {
        return myUrl;
    }

    /**
     * Requests a delta even when the value is unchanged and flags horizonLevel on it, so listeners
     * can tell this change from others in the same batch.
     */
    public synchronized void setHorizonLevel(int horizonLevel) {
        myHorizonLevel = horizonLevel;
        LandscapeInfoDelta delta = requestDelta();
        delta.horizonLevel = true;
    }

    public synchronized int getHorizonLevel() {
        return myHorizonLevel;
    }

    public synchronized int getHudConflictLevel() {
        return myHudConflictLevel;
    }

    /**
     * Returns null rather than a half-defined range when either bound is NaN.
     */
    private synchronized Range parseRange(JSONObject json) {
        if(json == null) return null;

        float min = JsonUtil.getFloat(json, "min");
        float max = JsonUtil.getFloat(json, "max");

        if(Float.isNaN(min) || Float.isNaN(max)) return null;

        return new Range(min, max);
    }

    /**
     * Flushes pending changes through myValidateAction, whose runnable is validate.
     */
    public synchronized void apply() {
        myValidateAction.validate();
    }

    public synchronized boolean isHorizonLevelSet() {
        return myHorizonLevel != -1;
    }

    /**
     * After this, writeJson emits neither orientation block; no change event is requested.
     */
    public synchronized void resetDisplayModeParams() {
        myLandscapeInfo = null;
        myPortraitInfo = null;
    }

    public synchronized void setDescription(String description) {
        myDescription = description;
    }

    public synchronized void setPhotoSource(String photoSource) {
        myPhotoSource = photoSource;
    }

    /**
     * Returns the shared pending delta so callers can set flags on it; repeated calls before
     * validation reuse the same object.
     */
    public synchronized LandscapeInfoDelta requestDelta() {
        if (myDelta == null) myDelta = new LandscapeInfoDelta();
        myValidateAction.invalidate();
        return myDelta;
    }

    /**
     * Produces {orientation: {pivot: {x, y}, undisclosedSize: {width, height}}}. A NaN width
     * throws RuntimeException, so no block is written that parseOrientationInfo would reject for
     * lacking a width.
     */
    private void writeDisplayModeParamsJson(OrientationInfo ospi, JSONObject toObj, String orientation) {
        JSONObject obj = JsonUtil.replaceJsonObject(toObj, orientation);
    
        double pivotX, pivotY;
        JSONObject pivotObj = JsonUtil.replaceJsonObject(obj, "pivot");
        pivotX = ospi.getPivot().x;
        pivotY = ospi.getPivot().y;
        JsonUtil.putDouble(pivotObj, "x", pivotX);
        JsonUtil.putDouble(pivotObj, "y", pivotY);
        
        if (Float.isNaN(ospi.getUndisclosedSize().width)) throw new RuntimeException("width missing");
        JSONObject sizeObj = JsonUtil.replaceJsonObject(obj, KEY_UNDISCLOSED_SIZE);
        JsonUtil.putDouble(sizeObj, "width", ospi.getUndisclosedSize().width);
        JsonUtil.putDouble(sizeObj, "height", ospi.getUndisclosedSize().height);

    }

    /**
     * The landscape block is written before the portrait block; null infos are skipped.
     */
    private void writePortraitAndLandscapeJson(JSONObject json) {
        OrientationInfo ospi = this.getLandscapeInfo();
        if (ospi != null) writeDisplayModeParamsJson(ospi, json, "landscape"); 
        ospi = this.getPortraitInfo();
        if (ospi != null) writeDisplayModeParamsJson(ospi, json, "portrait");
    }

    /**
     * Returns null when the orientation key is absent. When undisclosedSize or its width is
     * missing, it logs a warning, sends an analytics "debug" event labelled with the pivot x, and
     * returns null, discarding the pivot it already read.
     */
    private OrientationInfo parseOrientationInfo(JSONObject json, String orientation) {
        OrientationInfo out = null;

        JSONObject o1 = JsonUtil.getJsonObject(json, orientation);
        if(o1 != null) {
            JSONObject pivot = JsonUtil.getJsonObject(o1, "pivot");
            out = new OrientationInfo();
            out.setPivot(new Point(JsonUtil.getNumber(pivot, "x"), JsonUtil.getNumber(pivot, "y")));
            JSONObject undisclosedSize = JsonUtil.getJsonObject(o1, KEY_UNDISCLOSED_SIZE);
            Size size = new Size();
            if (undisclosedSize == null || !undisclosedSize.has("width")) {
                String message = "width missing";
                Log2.warn(message);
                
                HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder();
                Dispatcher.getInstance().tracker.send(eb.setCategory("debug")
                    .setAction("LandscapeInfo, read undisclosed-width")
                    .setLabel("pivot.x="+out.getPivot().x)
                    .build());
                return null;
            }
            size.width = JsonUtil.getFloat(undisclosedSize, "width");
            size.height = JsonUtil.getFloat(undisclosedSize, "height");
            out.setUndisclosedSize(size);
        }

        return out;
    }

    private void parseLandscapeAndPortrait(JSONObject json) {
        myPortraitInfo = parseOrientationInfo(json, "portrait");
        myLandscapeInfo = parseOrientationInfo(json, "landscape");
    }

    public synchronized OrientationInfo getPortraitInfo() {
        return myPortraitInfo;
    }

    public synchronized OrientationInfo getLandscapeInfo() {
        return myLandscapeInfo;
    }

    public synchronized void setPortraitInfo(OrientationInfo portraitInfo) {
        myPortraitInfo = portraitInfo;
    }

    public synchronized void setLandscapeInfo(OrientationInfo landscapeInfo) {
        myLandscapeInfo = landscapeInfo;
    }

    /**
     * Builds an id from the current time in milliseconds through UidUtils.
     */
    public static String generateUid() {
        return UidUtils.fromTime(new Date().getTime());
    }

    public boolean isEditable() {
        String value = myUrl;
        boolean editable = false;
        if(value == null) return editable;
        if(!value.endsWith(FILE_EXTENTION)) return editable;
        if(value.indexOf("file://") == 0) {
            value = value.substring("file://".length());
        }
        value = PathUtils.getDirectory(value);
        editable = StringUtils.equal(value, Environment.getExternalStorageDirectory() + File.separator + yo.lib.AppContext.landscapesDir);
        return editable;
    }

    public static String normalizeUrl(String url) {
        if(url == null) return null;
        if(url.indexOf("file://") == 0) {
            url = url.substring("file://".length());
        }

        return url;
    }

    @Override
    public synchronized String toString() {
        return "id: " + myId + "\nname: " + myName + "\ntype: " + myType;
    }

    /**
     * Pivot point and undisclosed size for one screen orientation; toString uses Locale.US so
     * decimals always use a dot.
     */
    public static class OrientationInfo implements Cloneable {
        private Point myPivot;
        private Size myUndisclosedSize;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        /**
         * Because the class implements Cloneable, the catch cannot trigger; the copy is shallow
         * and shares the same Point and Size objects.
         */
        public OrientationInfo copy() {
            try {
                return (OrientationInfo)clone();
            }
            catch(CloneNotSupportedException e) {
                // won't happen
                return null;
            }
        }

        public Point getPivot() {
            return myPivot;
        }

        public void setPivot(Point pivot) {
            myPivot = pivot;
        }

        @Override
        public String toString() {
            return  String.format(Locale.US, "pivotX=%f, pivotY=%f", myPivot.x, myPivot.y);
        }


        public Size getUndisclosedSize() {
            return myUndisclosedSize;
        }

        public void setUndisclosedSize(Size undisclosedSize) {
            myUndisclosedSize = undisclosedSize;
        }

        /**
         * Compares pivot x and y and size width and height by value, so both objects need a
         * non-null pivot and size.
         */
        @Override
        public boolean equals(Object another) {
            if (another instanceof OrientationInfo) {
                OrientationInfo anotherInfo = (OrientationInfo)another;
                if (this == another) return true;
                else {
                    return (myPivot.x == anotherInfo.myPivot.x) &&
                            (myPivot.y == anotherInfo.myPivot.y) &&
                            (myUndisclosedSize.height == anotherInfo.myUndisclosedSize.height) &&
                            (myUndisclosedSize.width == anotherInfo.myUndisclosedSize.width);

                }
            }
            else return false;
        }
    }

    /**
     * Persisted under "allowPublish" and read back as false when the key is absent.
     */
    public boolean isAllowPublish() {
        return myAllowPublish;
    }

    public void setAllowPublish(boolean allowPublish) {
        myAllowPublish = allowPublish;
    }

    /**
     * Unchecked error whose message is an id such as "no_id" or "no_type" from readJson.
     */
    static public class LandscapeFormatException extends RuntimeException {

        public LandscapeFormatException(String errorId) {
            super(errorId);
        }
        
    }
    
    public static final String MIME_TYPE = "application/yowindow";
    public static final String TYPE_PLUGIN = "plugin";
    public static final String TYPE_PICTURE = "picture";

    public final static String NATIVE_ID_PREFIX = "com.yowindow.";
    public final static String PICTURE_ID_PREFIX = "picture.";

    public final static String PHOTO_FILE_NAME = "photo.jpg";
    public final static String MASK_FILE_NAME = "mask.png";
    public final static String THUMBNAIL_FILE_SUFFIX = ".thumbnail";
    /**
     * The name uses JSON_FILE_EXTENTION, the suffix LandscapeInfoLoadTask looks for among archive
     * entries.
     */
    public final static String LANDSCAPE_INFO_FILE_NAME = "landscape.ywlj";
    
    public static final String JSON_FILE_EXTENTION = "ywlj";
    /**
     * The archive extension that isEditable requires at the end of the url.
     */
    public static final String FILE_EXTENTION = "yla";

    public static final String KEY_HEIGHT = "height";
    public static final String KEY_WIDTH = "width";
    /**
     * Shared by writeDisplayModeParamsJson and parseOrientationInfo so both use the same key.
     */
    public static final String KEY_UNDISCLOSED_SIZE = "undisclosedSize";

}
