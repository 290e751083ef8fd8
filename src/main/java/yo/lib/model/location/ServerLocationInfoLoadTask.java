/*
 * Loads one location's details from the Yo server as XML and stores them in the shared
 * LocationInfoCollection. doStart builds the request URL from the ServerLocationInfoRequest and
 * then hands off to the XmlLoadTask download. doDomComplete rejects responses that carry an error
 * element, lack an "l" element, or have no usable id. doFinish runs after the base class and, for
 * a successful fresh load, either adds a new LocationInfo or refreshes the existing one with the
 * same id; getInfo exposes the result.
 */
package yo.lib.model.location;

import android.net.Uri;

import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import rs.lib.KeyValueMap;
import rs.lib.Log2;
import rs.lib.locale.LocaleManager;
import rs.lib.task.TaskEvent;
import rs.lib.util.CacheBuster;
import rs.lib.xml.XmlLoadTask;
import rs.lib.xml.XmlUtil;

import yo.lib.model.server.YoServer;

public class ServerLocationInfoLoadTask extends XmlLoadTask {
    private ServerLocationInfoRequest myRequest;
    private LocationInfo myInfo;

    public ServerLocationInfoLoadTask(ServerLocationInfoRequest request) {
        super(null); // URL is set later
        myRequest = request;
        setLabel("Loading location details...");
    }

    @Override
    protected void doStart() {
        // The URL must be in myUrlString before super.doStart() performs the load; building it
        // here also takes a fresh cache-busting value and the server's current parameters.
        myUrlString = createUrlRequest(myRequest);
        if (Log2.debug) {
            Log2.log("ServerLocationInfoLoadTask.doStart(), url=" + myUrlString);
        }
        super.doStart();
    }

    @Override
    protected void doDomComplete(Document dom) {
        Exception error = findServerSideError(dom.getDocumentElement());
        if (error == null) {
            Element node = XmlUtil.getElement(getDom().getDocumentElement(), "l", false);
            String id = LocationUtil.normalizeId(XmlUtil.getAttribute(node, "id"));
            // doFinish repeats this id check and throws there; failing here sends a bad response
            // through errorFinish, so doFinish returns early on myError.
            if (id == null) {
                error = new Exception("id missing in location info response");
            }
        }

        if (error != null) {
            errorFinish(error);
        } else {
            done();
        }
    }

    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        // When myIsNeed is false the response is not used, and the info is looked up in the
        // collection by the requested id.
        if (!myIsNeed) {
            String id = myRequest.getId();
            myInfo = LocationInfoCollection.geti().get(id);
            return;
        }
        // A cancelled or failed load leaves myInfo as it was.
        if (myIsCancelled || myError != null) {
            return;
        }

        LocationInfoCollection coll = LocationInfoCollection.geti();
        Document dom = getDom();
        Element locationNode = XmlUtil.getElement(dom.getDocumentElement(), "l", false);

        String id = LocationUtil.normalizeId(XmlUtil.getAttribute(locationNode, "id"));
        if (id == null) {
            throw new RuntimeException("id is null, url=" + myUrlString + "\nlocationNode...\n" + XmlUtil.nodeToString(locationNode));
        }

        // An existing entry is re-read from the node, flagged as fully changed through
        // requestDelta().all and applied, so the same LocationInfo object stays in the collection.
        LocationInfo info = coll.get(id);
        if (info == null) {
            ServerLocationInfo locationInfo = new ServerLocationInfo(locationNode);
            info = new LocationInfo(locationInfo);
            coll.put(info);
        } else {
            ServerLocationInfo locationInfo = info.getServerInfo();
            locationInfo.readServerNode(locationNode);
            info.requestDelta().all = true;
            info.apply();
        }
        myInfo = info;
    }

    /**
     * Parameters are added in a fixed order: request, version, detail, location, no_cache, server
     * params, lang. For example, version 2 with an id gives
     * "...?request=world&version=2&id=<encoded id>" followed by server params and lang. Version 0
     * gives "...?request=world&detail=full&id=..." with no version or lang.
     */
    private static String createUrlRequest(ServerLocationInfoRequest request) {
        YoServer server = YoServer.geti();

        StringBuilder buf = new StringBuilder();

        buf.append(server.getServerScriptUrl()).append("?").append("request=world");

        int version = YoServer.geti().version;
        if (version != 0) {
            buf.append("&version=" + version);
        }
        if (version < 2) {
            buf.append("&detail=full");
        }
        // An id takes priority over coordinates and is URI-encoded, while coordinates are appended
        // as plain numbers. With neither, an error is logged and the request carries no location.
        if (request.getId() != null) {
            String id = Uri.encode(request.getId());
            buf.append("&id=").append(id);
        } else {
            if (request.haveCoordinates()) {
                buf.append("&lat=").append(request.getLatitude()).append("&lon=").append(request.getLongitude());
            } else {
                Log2.error("poor ServerLocationInfoRequest");
            }
        }
        if (request.isForceUpdate()) {
            String timestamp = CacheBuster.create();
            buf.append("&no_cache=").append(timestamp);
        }

        // Server parameters are appended as given, without encoding.
        KeyValueMap params = server.getParams();
        Iterator i = params.keys().iterator();

        while (i.hasNext()) {
            Object key = i.next();
            buf.append("&").append(key).append("=").append(params.get(key));
        }
        
        if (version>=2) {
	        String lang = LocaleManager.getLanguage(LocaleManager.getLocale());
	        if (lang != null) {
	            buf.append("&lang=" + lang);
	        }
        }

        return buf.toString();
    }

    /**
     * Returns null when the response looks usable. For an error element, its id attribute, when
     * present, is put before the first error element's text, giving "id=<id>, <text>".
     */
    private Exception findServerSideError(Element domRoot) {
    	Exception result = null;
        if (domRoot == null) {
            result = new Exception("domRoot is null");
        } else if (domRoot.getElementsByTagName("error").getLength() != 0) {
            String errorServerId = XmlUtil.getAttributeValue(domRoot, "error", "id");
            String s;
            if (errorServerId != null) {
                String errorText = domRoot.getElementsByTagName("error").item(0).getTextContent();
                s = "id=" + errorServerId + ", " + errorText;
            } else {
                s = domRoot.getElementsByTagName("error").item(0).getTextContent();
            }
            result = new Exception(s);
        } else {
	        Element locationNode = XmlUtil.getElement(domRoot, "l", false);
	        if (locationNode==null) {
	        	result = new Exception("l node missing");
	        }
        }

        return result;

    }

    public LocationInfo getInfo() {
        return myInfo;
    }

    public ServerLocationInfoRequest getRequest() {
        return myRequest;
    }

}
