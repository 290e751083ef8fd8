/*
 * Keeps an ordered list of favorite landscape ids and a default id, and batches change notices.
 * Every mutation marks a pending delta, and apply() sends one "change" event carrying that delta
 * to onChange listeners. Callers make their changes first and then call apply() to notify.
 */
package yo.lib.stage.landscape;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.ChangeEvent;
import rs.lib.event.ChangeNotifier;

public class FavoriteLandscapes {
	private ArrayList<String> myIds = new ArrayList<String>();
	private String myDefaultId;
	/**
	 * Pending delta; it is null when nothing has changed since the last apply().
	 */
	private FavoriteLandscapesDelta myDelta;
	public ChangeNotifier onChange = new ChangeNotifier();

	public ArrayList<String> getIds () {
		return myIds;
	}
	
	public void clear () {
		myIds = new ArrayList<String>();
		invalidate();
	}
	
	public void add (String id) {
		// Duplicates are skipped, so each id appears at most once in the list.
		if (myIds.indexOf(id) != -1) {
	        Log2.log("FavoriteLandscapes.add(), landscape instanceof already added, id=" + id +", add skipped");
			return;
		}
		myIds.add(id);
		invalidate();
	}
	
	public void remove (String id) {
		int i = myIds.indexOf(id);
		if (i == -1) {
	        Log2.log("FavoriteLandscapes.remove(), landscape missing, id=" + id +", remove skipped");
			return;
		}
		myIds.remove(i);
		invalidate();
	}
	
	public void setDefaultId (String id) {
		myDefaultId = id;
		invalidate();
	}
	
	public String getDefaultId () {
		return myDefaultId;
	}
	
	public void apply () {
		if (myDelta != null) {
			ChangeEvent e = new ChangeEvent("change", myDelta);
			// The delta is cleared before dispatch, so a change made by a listener starts a new
			// delta instead of joining the one being sent.
			myDelta = null;
			this.onChange.dispatch(e);
		}
	}
	
	public FavoriteLandscapesDelta requestDelta () {
		if (myDelta == null) {
			myDelta = new FavoriteLandscapesDelta();
		}
		return myDelta;
	}
	
	public void invalidate() {
		// Each change sets the all flag, marking the whole state as changed rather than tracking
		// single ids.
		requestDelta().all = true;
	}
	
	public boolean have (String id) {
		return myIds.indexOf(id) != -1;
	}
}
