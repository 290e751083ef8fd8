/*
 * Holds a JSONObject and runs validation through a deferred action. The invalidate, apply and
 * cancel methods may only be called on the main thread, and each forwards to that action. The
 * action's runnable calls the subclass hook doValidate and then dispatches onChange with a null
 * argument.
 */
package rs.lib.json;

import org.json.JSONObject;

import rs.lib.AppContext;
import rs.lib.event.ChangeNotifier;
import rs.lib.thread.DeferredAction;

/**
 * Wrapper for JSONObject data
 * 
 */
public class JsonData {
	
	/**
	 * Body of the deferred action. Validation runs before the dispatch, so onChange listeners see
	 * the state doValidate produced.
	 */
	private Runnable validate = new Runnable() {
		
		@Override
		public void run() {
			doValidate();
			onChange.dispatch(null);
		}
	};
	public ChangeNotifier onChange = new ChangeNotifier();
	protected JSONObject myJson = new JSONObject();
	private DeferredAction myValidateAction = new DeferredAction(this.validate, "JsonData.validate()");
	
	public void dispose()
	{
		myValidateAction.dispose();
		// After this the action field is null, so apply, cancel and invalidate must not be called
		// once dispose has run.
		myValidateAction = null;
	}

	public void setJson(JSONObject data) {
		// Compares the caller with the thread of the app's thread controller. Any other thread
		// gets a RuntimeException.
		if (Thread.currentThread() != AppContext.getInstance().threadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		// Only swaps the reference and does not invalidate, so validation runs only when
		// invalidate is called separately.
		myJson = data;
	}

	public JSONObject getJson() {
		return myJson;
	}

	/**
	 * Override it in subclasses
	 */
	protected void doValidate() {

	}

	public void apply() {
		if (Thread.currentThread() != AppContext.getInstance().threadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		myValidateAction.apply();
	}

	public void cancel() {
		if (Thread.currentThread() != AppContext.getInstance().threadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		myValidateAction.cancel();
	}

	public void invalidate() {
		if (Thread.currentThread() != AppContext.getInstance().threadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		myValidateAction.invalidate();
	}

	@Override
	public String toString() {
		// setJson accepts null, which is why null is handled here.
		return myJson == null ? null : JsonUtil.toText(myJson);
	}
}
