/*
 * Shows a location name above a translated "Loading" label that carries a percentage from a
 * composite task's progress signal, both centred in one column. setTask moves the progress
 * listener from the old task to the new one and resets the percentage; the listener only stores
 * the percentage and invalidates, and doLayout builds the label text. Fonts come from the host
 * wait screen, or from the stage theme's font where the host has none. doLayout reads the stage,
 * so it needs the page to be on stage.
 */
package yo.lib.ui.screen.wait;

import rs.lib.controls.Control;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

/**
 * The wait screen's page: the name of the location being loaded and the progress of the tasks
 * waited for ("Loading 40%").
 */
public class ProgressWaitPage extends Control {
	private WaitScreen myHost;
	private TextField myLocationTxt;
	private TextField myProgressTxt;
	private CompositeTask myTask;
	/**
	 * -1 means no known percentage; doLayout then shows "Loading" without a number.
	 */
	private int myPercent = -1;

	private EventListener onProgress = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent) event;
			// The rounded share of done units: 2 of 3 units gives round(66.67) = 67; a total of
			// zero or less gives -1.
			myPercent = e.totalUnits <= 0 ? -1 : Math.round(100f * e.units / e.totalUnits);
			invalidate();
		}
	};

	public ProgressWaitPage(WaitScreen host) {
		myHost = host;
		name = "progressWaitPage";
		myLocationTxt = new TextField(null);
		myLocationTxt.name = "location";
		addChild(myLocationTxt);
		myProgressTxt = new TextField(null);
		myProgressTxt.name = "progress";
		addChild(myProgressTxt);
	}

	@Override
	protected void doDispose() {
		// Disposing detaches the progress listener from the current task.
		setTask(null);
	}

	void setTask(CompositeTask task) {
		// Unsubscribes from the old task first, so its progress can no longer change the shown
		// percentage.
		if (myTask != null) myTask.onProgressSignal.remove(onProgress);
		myTask = task;
		myPercent = -1;
		if (task != null) task.onProgressSignal.add(onProgress);
		invalidate();
	}

	/**
	 * Shows the name of the location; null shows none.
	 */
	public void setLocationId(String locationId) {
		String name = null;
		if (locationId != null) {
			LocationManager manager = myHost.getLocationManager();
			// Without a location manager the id is looked up as given; if resolving gives null, no
			// name is shown.
			String id = manager != null ? manager.resolveId(locationId) : locationId;
			LocationInfo info = id == null ? null : LocationInfoCollection.geti().get(id);
			if (info != null) name = info.getName();
		}
		myLocationTxt.setText(name);
		invalidate();
	}

	@Override
	protected void doLayout() {
		FontStyle medium = myHost.mediumFontStyle != null ? myHost.mediumFontStyle : stage.getThemeInfo().fonts.getFont();
		FontStyle small = myHost.smallFontStyle != null ? myHost.smallFontStyle : stage.getThemeInfo().fonts.getFont();
		myLocationTxt.setFontStyle(medium);
		myProgressTxt.setFontStyle(small);
		String progress = LocaleManager.translate("Loading");
		if (myPercent >= 0) progress += " " + myPercent + "%";
		myProgressTxt.setText(progress);
		float gap = 8 * stage.getUiManager().dpiScale;
		float width = Math.max(myLocationTxt.getWidth(), myProgressTxt.getWidth());
		float y = 0;
		// With no name the location field is hidden and the progress text moves to the top.
		boolean haveName = myLocationTxt.getText() != null;
		myLocationTxt.setVisible(haveName);
		if (haveName) {
			// Both fields are centred within the wider of the two, rounded down to whole pixels.
			myLocationTxt.setX((float) Math.floor((width - myLocationTxt.getWidth()) / 2));
			myLocationTxt.setY(y);
			y += myLocationTxt.getHeight() + gap;
		}
		myProgressTxt.setX((float) Math.floor((width - myProgressTxt.getWidth()) / 2));
		myProgressTxt.setY(y);
		y += myProgressTxt.getHeight();
		setSizeInternal(width, y, false);
	}
}
