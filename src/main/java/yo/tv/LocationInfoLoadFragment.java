package yo.tv;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;

import rs.lib.event.ChangeNotifier;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.task.TaskEvent;

import yo.app.R;
import yo.lib.model.server.YoServer;

/**
 * Loads the server's info of locationId as JSON ("l" of request=world) while it shows the name
 * being loaded. finishSignal fires once: with locationJson set after a load, with locationJson
 * null when the screen is left first. A failed load shows the error and a retry button.
 */
public class LocationInfoLoadFragment extends Fragment {
	public String locationId;
	public String locationName;
	public JSONObject locationJson;
	public ChangeNotifier finishSignal = new ChangeNotifier();

	private JsonLoadTask myTask;
	private TextView myTextView;
	private Button myRetryButton;

	private EventListener myLoadListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final TaskEvent taskEvent = (TaskEvent)event;
			if (myTask.isCancelled()) return;
			JSONObject json = null;
			Exception error = myTask.getError();
			if (error == null) {
				json = myTask.getJsonObject();
				error = YoServer.findServerSideError(json);
			}
			// The task stays subscribed; a retry loads again and comes back here.
			if (error != null) {
				taskEvent.markHandled();
				myTextView.setText(LocaleManager.translate("Network error") + ". " + error.getMessage());
				myRetryButton.setVisibility(View.VISIBLE);
				final Exception retryError = error;
				myRetryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showLoading();
						taskEvent.errorCallback.handle(retryError, true);
					}
				});
				return;
			}
			myTask.onFinishSignal.remove(this);
			myTask = null;
			locationJson = JsonUtil.getJsonObject(json, "l");
			finishSignal.dispatch(null);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.tv_location_info_load, container, false);
		myTextView = (TextView)view.findViewById(R.id.location_load_text);
		myRetryButton = (Button)view.findViewById(R.id.location_load_retry);
		myRetryButton.setText(LocaleManager.translate("Retry"));
		showLoading();
		if (myTask == null && locationJson == null) {
			String url = getActivity().getIntent().getStringExtra("extraLocationServerUrl") + "/cgi-bin/wimo/server/index.pl?request=world&id=" + locationId + "&version=2";
			String language = getActivity().getIntent().getStringExtra("extraLanguage");
			if (language != null) {
				url += "&lang=" + language;
			}
			myTask = new JsonLoadTask(url);
			myTask.onFinishSignal.add(myLoadListener);
			myTask.start();
		}
		return view;
	}

	/**
	 * Leaving before the load ends cancels it and reports no location.
	 */
	@Override
	public void onDestroy() {
		if (myTask != null) {
			myTask.onFinishSignal.remove(myLoadListener);
			myTask.cancel();
			myTask = null;
			finishSignal.dispatch(null);
		}
		super.onDestroy();
	}

	private void showLoading() {
		myTextView.setText(LocaleManager.translate("Loading") + " " + (locationName != null ? locationName : locationId) + "...");
		myRetryButton.setVisibility(View.GONE);
	}
}
