/*
 * Downloads a URL with a UrlLoader and parses the returned bytes into a DOM Document, reporting
 * loader progress, I/O errors and parse errors through the Task2 lifecycle. doStart attaches three
 * listeners to the loader. The complete listener parses the data and hands the Document to
 * doDomComplete. doFinish detaches the listeners and drops the loader. A loader injected through
 * setLoader before start is reused without a new load call, and doRetry reloads the same URL on
 * the current loader.
 */
package rs.lib.xml;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.LoaderEvent;
import rs.lib.net.UrlLoader;
import rs.lib.task.Task2;
import rs.lib.task.TaskEvent;

public class XmlLoadTask extends Task2 {
	public static final String SERVER_SIDE_ERROR_NAME = "ServerSideError";
	public static final String DOWNLOAD_ERROR_NAME = "DownloadError";
	protected String myUrlString;
	protected UrlLoader myLoader;
	protected Document myDom;
	
	public XmlLoadTask(String urlString) {
		super();
		myUrlString = urlString;
	}
	
	@Override
	protected void doStart() {
		// A loader set through setLoader counts as already running: listeners are attached to it
		// but load is not called again.
		boolean reusingLoader = myLoader != null;
		if (!reusingLoader) {
			if (myUrlString == null) Log2.warning("XmlLoadTask.doStart(), myUrlRequest missing");
			myLoader = new UrlLoader();
		}
		addListeners();
		if (!reusingLoader) load();
	}
	
	@Override
	protected void doFinish(TaskEvent e) {
		// Listeners are detached and the loader dropped only when the inherited myIsNeed flag is
		// set; otherwise the loader keeps its listeners.
		if (myIsNeed) {
			removeListeners();
			myLoader = null;
		}
	}
	
	@Override
	protected void doCancel() {
		myLoader.cancel();
	}
	
	private void load() {
		myLoader.load(myUrlString);
	}
	
	private void addListeners() {
		myLoader.addEventListener("onLoaderProgress", onProgressEventListener);
		myLoader.addEventListener("onLoaderIOError", onIOEventListener);
		myLoader.addEventListener("onLoaderComplete", onCompleteEventListener);
	}
	
	private void removeListeners() {
		myLoader.removeEventListener("onLoaderProgress", onProgressEventListener);
		myLoader.removeEventListener("onLoaderIOError", onIOEventListener);
		myLoader.removeEventListener("onLoaderComplete", onCompleteEventListener);
	}
	
	/**
	 * Hook called with the parsed Document once it is stored in myDom; the base version just calls
	 * done, so an override that skips that call leaves the task unfinished by this path.
	 */
	protected void doDomComplete (Document dom) {
		done();
	}

    private EventListener onProgressEventListener = new EventListener() {
    		@Override
    		public void onEvent (Event event) {
    			LoaderEvent le = (LoaderEvent)event;
    			progress(le.getLoaded(), le.getTotal());
        	}
    };
    
    private EventListener onIOEventListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			LoaderEvent le = (LoaderEvent)event;
			errorFinish(le.getError());
        	}
    };
    
    private EventListener onCompleteEventListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// A completion event arriving after doFinish has cleared the loader is ignored.
			if (myLoader == null) return;
			long t = System.currentTimeMillis();
			byte[] bytes = myLoader.getData();
			Document dom = null;
			Exception exception = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setIgnoringComments(true);
			dbf.setIgnoringElementContentWhitespace(true);
			try {
				// downloaded documents must not pull in external entities
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			DocumentBuilder builder = null;
			try {
				// Any failure here, from building the parser or from parsing malformed bytes, is
				// kept and reported after timing instead of being thrown out of the listener.
				builder = dbf.newDocumentBuilder();
				dom = builder.parse (new ByteArrayInputStream(bytes));
			}
			catch (Exception e) {
				exception = e; 
			}
			t = System.currentTimeMillis() - t;
			if (Log2.verbose) Log2.log("xml parsed, ms="+t+", path: "+myUrlString);
			
			if (exception != null) errorFinish(exception);
			else {
				myDom = dom;
				doDomComplete(myDom);
			}
		}
    };

// accessors
    public void setLoader(UrlLoader v) {myLoader = v;}    
    public Document getDom() {return myDom;}
    public String getUrlString() {return myUrlString;}

// overrides
	@Override
	protected void doRetry() {
		// Without a URL there is nothing to reload, so the retry turns into a cancel; otherwise
		// the previous error is cleared before loading again.
		if (myUrlString == null) {
			Log2.warning("XmlLoadTask.retry(), URLRequest missing, the task will be cancelled");
			cancel();
		}
		else {
			myError = null;
			load();
		}
	}
}
