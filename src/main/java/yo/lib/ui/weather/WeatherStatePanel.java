/*
 * Keeps a small panel in sync with weather loading for a moment model's location, showing
 * "Updating weather...", an error, an expiry notice or the last update time, a reload button after
 * errors, and a station or provider details button. Moment model changes, new weather load tasks,
 * their start and finish, the notification Ticker and touch moves all end in update, which
 * recomputes texts, button visibility and the target alpha. When a load task finishes, the Ticker
 * is restarted with a 3000 ms delay for forced updates or 1000 ms otherwise; some messages show
 * only while it is active. Listeners are added in the constructor and doStageAdded and removed in
 * doDispose and doStageRemoved.
 */
package yo.lib.ui.weather;

import java.util.List;

import rs.lib.Dispatcher;
import rs.lib.LoadError;
import rs.lib.Log2;
import rs.lib.controls.Button;
import rs.lib.display.LayoutContainer;
import rs.lib.display.ContentWrapper;
import rs.lib.display.DisplayList;
import rs.lib.controls.PressableSkin;
import rs.lib.display.StageThemeInfo;
import rs.lib.display.layout.HorizontalLayout;
import rs.lib.display.layout.RootLayout;
import rs.lib.event.ChangeNotifier;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.net.InternetAccessLock;
import rs.lib.display.Image;
import rs.lib.display.TouchEvent;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskAdapter;
import rs.lib.task.TaskEvent;
import rs.lib.util.StringUtils;
import rs.lib.util.Ticker;

import yo.lib.AppContext;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

public class WeatherStatePanel extends ContentWrapper {

	/**
	 * Longer delay used when the finished load was forced, so its result message stays up longer.
	 */
	private static final long MANUAL_UPDATE_NOTIFICATION_DELAY = 3000; // 3 sec

	private static final long NOTIFICATION_DELAY = 1000; // 1 sec

	private Button myDetailsButton;

	private Image myPencilIcon;
	
	/**
	 * Posts the reload to the Dispatcher queue, so reload(true) runs later rather than inside the
	 * click handler.
	 */
	private EventListener onReloadAction = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Dispatcher.getInstance().queue.post(new Runnable(){
				@Override
				public void run() {
					myMomentModel.location.weather.reload(true);
				}});
		}
	};

	private EventListener onMomentModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only refreshes when the delta flags everything or the weather part as changed.
			MomentModelDelta d = (MomentModelDelta)(((DataEvent)event).data);
			if(d.all || d.weather) update();
		}
	};
	
	/**
	 * Each new load task gets start, finish and progress listeners, so loads started after
	 * construction also refresh the panel.
	 */
	private EventListener onLocationWeatherTaskLaunch = new EventListener() {
		public void onEvent(Event event) {
			Task2 t = ((TaskEvent)event).getTask();
			t.onStartSignal.addListener(onWeatherTaskStart);
			t.onFinishSignal.addListener(onWeatherTaskFinish);
			t.onProgressSignal.addListener(onWeatherTaskProgress);
			update();
		}
	};

	private EventListener onWeatherTaskStart = new EventListener() {
		public void onEvent(Event event) {
			update();
		}
	};
	
	
	private EventListener onWeatherTaskFinish = new EventListener() {
		public void onEvent(Event event) {
			// After doDispose nulls the timer, late finish events are ignored.
			if(myNotificationTimer == null) return;
			// The cast assumes every finished weather task is a CompositeTask.
			CompositeTask task = (CompositeTask)((TaskEvent)event).getTask();
			boolean m = isForcedWeatherUpdate(task);
			myWasManualUpdate = m;
			// E.g. a forced load sets 3000 ms, any other 1000 ms; reset then start restarts the
			// countdown even if it was running.
			myNotificationTimer.setDelay(m ? MANUAL_UPDATE_NOTIFICATION_DELAY : NOTIFICATION_DELAY);
			myNotificationTimer.reset();
			myNotificationTimer.start();
			update();
		}
	};
	
	private EventListener onWeatherTaskProgress = new EventListener() {
		public void onEvent(Event event) {
		}
	};

	private EventListener tickNotification= new EventListener() {
		public void onEvent(Event e) {
			update();
		}
	};

	private EventListener handleMotion = new EventListener() {
		public void onEvent(Event e_) {
			TouchEvent e = (TouchEvent)e_;
			// Every touch reaching the panel is marked handled, whatever phase it is.
			e.handled = true;
			if(e.isBegan()) onTouchBegan(e);
			else if(e.isMove()) onTouchMove(e);
			else if(e.isEnd()) onTouchEnd(e);
		}
	};

	public ChangeNotifier onAction = new ChangeNotifier();

	public boolean showWeatherErrorFeedback = true;

	private boolean myIsEditable = false;
	
	private boolean myWasManualUpdate = false;
	
	private MomentModel myMomentModel;

	private LayoutContainer myHorizontalContainer;

	private Button myLabelButton;

	private Button myReloadButton;

	private Ticker myNotificationTimer;

	public WeatherStatePanel(MomentModel momentModel) {
		// Content sits in a root layout with padding 5.
		super(new LayoutContainer(createRootLayout()));
		myMomentModel = momentModel;
		name = "weatherStatePanel";
		HorizontalLayout l = new HorizontalLayout();
		l.setOrientation(2);
		LayoutContainer hc = new LayoutContainer(l);
		hc.setAutoLayout(true);
		myHorizontalContainer = hc;
		getContent().addChild(hc);
		Button b = new Button();
		b.autoSize = true;
		b.name = "yo-transparent-button";
		b.bindAlpha("alpha");
		b.bindColor("color");
		b.init();
		b.getLabel().setText("Test...");
		// The label button takes no input; only the reload button has a click listener.
		b.setInteractive(false);
		myLabelButton = b;
		hc.addChild(b);
		b.validate();
		b = new Button();
		b.autoSize = true;
		b.bindAlpha("alpha");
		b.bindColor("color");
		myReloadButton = b;
		b.name = "yo-transparent-button";
		b.onClickSignal.addListener(onReloadAction);
		hc.addChild(b);
		
		myMomentModel.onChange.addListener(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.addListener(onLocationWeatherTaskLaunch);
		// A task already running at construction gets finish and progress listeners here, since
		// onNewTask only fires for later tasks.
		Task2 wt = myMomentModel.location.weather.getWeatherLoadTask();
		if(wt != null) {
			wt.onFinishSignal.addListener(onWeatherTaskFinish);
			wt.onProgressSignal.addListener(onWeatherTaskProgress);
		}
		// The tick listener is attached only while on stage, so ticks off stage do not call
		// update.
		myNotificationTimer = new Ticker(NOTIFICATION_DELAY, 1);

		// Starts hidden and fully transparent; update makes it visible and fades it in.
		setVisible(false);
		setAlpha(0);
	}

	private static RootLayout createRootLayout() {
		RootLayout r = new RootLayout();
		r.setPadding(5);
		return r;
	}
	
	@Override
	public void doDispose() {
		myMomentModel.onChange.removeListener(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.removeListener(onLocationWeatherTaskLaunch);
		myNotificationTimer.dispose();
		myNotificationTimer = null;
		super.doDispose();
	}

	@Override
	protected void doInit() {
		// Also run before the panel is on stage (HudPanelManager updates it first).
		DisplayList dl = stage != null ? stage : DisplayList.getInstance();
		StageThemeInfo si = dl.getInfo();
		Button b = new Button();
		b.name = "yo-transparent-button";
		b.autoSize = true;
		b.bindAlpha("alpha");
		b.bindColor("color");
		b.init();
		b.setDefaultAlpha(0);
		b.setMinHeight(0);
		b.getLabel().setFontStyle(si.fonts.getFont());
		b.setInteractive(false);
		// The pencil icon is attached only while editable; setEditable swaps it in or out later.
		myPencilIcon = AppContext.getInstance().uiAtlas.createBitmap("pencil");
		myPencilIcon.setScaleX(0.8f);
		myPencilIcon.setScaleY(0.8f);
		b.setIconPosition(Button.ICON_END);
		myDetailsButton = b;
		// Hidden until update finds a known station for current weather.
		b.setVisible(false);
		b.setIcon(myIsEditable ? myPencilIcon : null);
		b.validate();
		getContent().addChild(b);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		float s = stage.getInfo().scale;
		((HorizontalLayout)myHorizontalContainer.getLayout()).setGap(20 * s);
		myNotificationTimer.onTick.addListener(tickNotification);
		onMotion.addListener(handleMotion);
	}

	@Override
	protected void doStageRemoved() {
		myNotificationTimer.onTick.removeListener(tickNotification);
		super.doStageRemoved();
		onMotion.removeListener(handleMotion);
	}

	/**
	 * Walks all children, unwrapping TaskAdapter, recursing into nested composites and casting any
	 * other child to WeatherLoadTask; returns true if any leaf request asks for a forced update.
	 */
	private boolean isForcedWeatherUpdate(CompositeTask task) {
		boolean r = false;
		List<Task2> children = task.getChildren();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			Task2 t = children.get(i);
			if(t instanceof TaskAdapter) {
				TaskAdapter a = (TaskAdapter)t;
				t = a.getTask();
			}
			if(t instanceof CompositeTask) {
				CompositeTask ct = (CompositeTask)t;
				if(isForcedWeatherUpdate(ct)) r = true;
			}
			else {
				WeatherLoadTask wlt = (WeatherLoadTask)t;
				if(wlt.getRequest().getForceUpdate()) r = true;
			}
		}
		return r;
	}

	public void update() {
		
		Task2 wt = myMomentModel.location.weather.getWeatherLoadTask();
		Weather w = myMomentModel.weather;
		LoadError e = w.getError();

		// Reload is offered only when no task exists, an error is stored, feedback is on and the
		// error code is not "internetAccessLocked".
		myReloadButton.setVisible(wt == null && e != null && showWeatherErrorFeedback && 
				!StringUtils.equals(e.getCode(), "internetAccessLocked"));
		
		myHorizontalContainer.invalidateAll();
		
		boolean isUpdating = wt != null && !wt.isFinished();
		
		String errMsg;
		// Uses the translated error message, falling back to "Update error" when translation
		// yields null.
		if(e != null) {
			errMsg = LocaleManager.translate(e.getMessage());
			if(errMsg == null) errMsg = LocaleManager.translate("Update error");
		}
		else {
			errMsg = null;
		}
		
		// Priority: updating, then an error while the timer runs, then expired weather, then
		// update time while the timer runs; otherwise show is set only in debug, from the pressed
		// state.
		boolean show = false;
		if(isUpdating) {
			myLabelButton.getSubLabel().setText(LocaleManager.translate("Updating weather") + "...");
			myLabelButton.setIcon((Image) null);
			show = true;
		}
		else if(e != null && showWeatherErrorFeedback && 
				!StringUtils.equals(e.getCode(), "internetAccessLocked") && 
				myNotificationTimer.isActive()) {
			myLabelButton.getSubLabel().setText(LocaleManager.translate(errMsg));
			show = true;
		}
		else if(w.isExpired() && showWeatherErrorFeedback && !InternetAccessLock.isLocked()) {
			myLabelButton.getSubLabel().setText(LocaleManager.translate("Weather expired") + "\n" + WeatherUtil.formatUpdateTime(w));
			show = true;
		}
		else if(myNotificationTimer.isActive()) {
			myLabelButton.getSubLabel().setText(WeatherUtil.formatUpdateTime(w));
			show = true;
		}
		else if(Log2.debug) show = myIsPressed;
		myLabelButton.setVisible(true);

		// When the panel is hidden and nothing should show, layout work is skipped; when visible
		// with nothing to show, the target alpha drops to 0 without hiding it here.
		if(show || isVisible()) {
			Button b = myDetailsButton;
			// Null until doInit has run.
			if(b != null) {
				LocationInfo li = myMomentModel.location.getInfo();
				// Falls back to the server info's station when the location has none.
				StationInfo si = li.getStationInfo();
				if(si == null)
					si = li.getServerInfo().getStationInfo();
				// Details appear only for current weather with a known station and no load in
				// progress.
				boolean visible = !isUpdating && StringUtils.equals(w.getSource(), "current") && si != null;
				// Layout is invalidated only when visibility actually flips.
				if(b.isVisible() != visible) {
					b.setVisible(visible);
					getContent().invalidate();
					invalidate();
				}
				if(visible) {
					// E.g. station name "X" with clean id "ABC" that is not a PWS gives "Airport
					// ABC - X"; with no station name the weather provider's name is used.
					String name = si.getName();
					if(name == null) 
						name = WeatherManager.getProviderName(w.providerId);
					else {
						String s = si.getCleanId();
						if(s != null) name = s + " - " + name;
						if(!si.isPws())
							name = LocaleManager.translate("Airport") + " " + name;
					}
					b.getLabel().setText(name);
					b.invalidate();
					invalidate();
				}
			}
			// Alpha is set to 0 before showing, so the fade toward target alpha 1 starts from
			// transparent.
			if(show && !isVisible()) {
				setAlpha(0);
				setVisible(true);
			}
			setTargetAlpha(show ? 1 : 0);
			invalidate();
			myLabelButton.invalidate();
			myHorizontalContainer.invalidate();
			validate();
		}
	}

	public Button getReloadButton() {
		return myReloadButton;
	}

	private void onTouchBegan(TouchEvent e) {
		Log2.print("/////WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed);
		// A touch already consumed elsewhere does not press the panel.
		if(!e.consumed) setPressed(true);
	}

	private void onTouchMove(TouchEvent e) {
		reflectPress();
	}

	private void onTouchEnd(TouchEvent e) {
		Log2.print("/////WeatherStatePanel.onTouchEnd()");
		// Fires onAction only for a press released while still over the panel and not consumed;
		// the press is cleared either way.
		if(myIsPressed && isHit() && !e.consumed) {
			onAction.dispatch(null);
		}
		setPressed(false);
	}

	@Override
	public void setPressed(boolean pressed) {
		if(myIsPressed != pressed) {
			myIsPressed = pressed;
			reflectPress();
		}
	}

	public void cancelPress() {
		setPressed(false);
	}

	private void reflectPress() {
		// The skin shows pressed only while the pointer stays over the panel; update follows
		// because debug mode shows the panel while pressed.
		boolean s = myIsPressed && isHit();
		if(mySkin instanceof PressableSkin) {
			PressableSkin s2 = (PressableSkin)mySkin;
			s2.setPressed(s);
		}
		update();
	}

	public void setEditable(boolean b) {
		if(myIsEditable == b) return;
		myIsEditable = b;
		// Interactivity follows editability, so touch only reaches the panel while editable.
		setInteractive(b);
		if(myDetailsButton != null) myDetailsButton.setIcon(b ? myPencilIcon : null);
	}
}
