/*
 * Lays out the moment model's weather as two pages of right-aligned rows placed side by side in
 * one content container, which a swipe controller scrolls sideways, with a crumb bar marking the
 * page below. Each row is a PhoneInspectorPart: addPage attaches it to this host and adds its view
 * to the content, and update, theme changes and dispose are passed to every part of every page. A
 * swipe scroll moves the content, and a release on another page stores the index, selects it in
 * the crumb bar and fires onPageChange. doLayout computes one width for all pages and hands it
 * back to the swipe controller.
 */
package yo.lib.ui.inspector.phone;

import java.util.ArrayList;

import rs.lib.controls.Control;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.StageThemeInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.crumbBar.CrumbBar;
import yo.lib.ui.inspector.Inspector;

/**
 * The phone's inspector: two pages of right-aligned rows, swiped sideways, with a crumb bar under
 * them. Page 1: time, temperature, description, wind, pressure, humidity. Page 2: feels like, dew
 * point, visibility, sunrise, sunset, update time, provider.
 */
public class PhoneInspector extends Inspector {
	/**
	 * Text colour used by getTextColor while the inspector is off stage.
	 */
	public int fontColor = 0xffffff;

	/**
	 * Pages in left-to-right order; the index into this list is the page index shared with the
	 * swipe controller and the crumb bar.
	 */
	private ArrayList<ArrayList<PhoneInspectorPart>> myPages = new ArrayList<ArrayList<PhoneInspectorPart>>();
	private DisplayObjectContainer myContent;
	private CrumbBar myCrumbBar;
	/**
	 * Kept separately so setCrumbBarVisible works before doInit has created the crumb bar; doInit
	 * applies the stored value.
	 */
	private boolean myIsCrumbBarVisible = true;
	private int myPageIndex = 0;

	private EventListener onSchemeChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			for (ArrayList<PhoneInspectorPart> page : myPages) {
				for (PhoneInspectorPart part : page) part.onSchemeChange();
			}
		}
	};

	private EventListener onSwipeScroll = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// While dragging, the position is rounded down to whole pixels; doLayout sets it
			// without rounding.
			myContent.setX((float) Math.floor(mySwipeController.getPosition()));
		}
	};

	private EventListener onSwipeRelease = new EventListener() {
		@Override
		public void onEvent(Event e) {
			int index = mySwipeController.getPageIndex();
			// A release that lands back on the same page changes nothing and fires no
			// onPageChange.
			if (index == myPageIndex) return;
			myPageIndex = index;
			myCrumbBar.setSelectedIndex(index);
			onPageChange.dispatch(null);
		}
	};

	public PhoneInspector(MomentModel momentModel) {
		super(momentModel);
	}

	@Override
	protected void doInit() {
		myContent = new DisplayObjectContainer();
		// The content container must exist before addPage runs, because addPage puts each part's
		// view into it.
		addChild(myContent);
		addPage(new PhoneInspectorPart[] {new TimePart(), new TemperaturePart(), new TextPart(TextPart.DESCRIPTION),
				new WindPart(), new TextPart(TextPart.PRESSURE), new TextPart(TextPart.HUMIDITY)});
		addPage(new PhoneInspectorPart[] {new TextPart(TextPart.FEELS_LIKE), new TextPart(TextPart.DEW_POINT),
				new VisibilityPart(), new SunrisePart(), new SunsetPart(), new UpdateTimePart(), new ProviderPart()});
		myCrumbBar = new CrumbBar();
		myCrumbBar.setCount(myPages.size());
		myCrumbBar.setVisible(myIsCrumbBarVisible);
		addChild(myCrumbBar);
		super.doInit();
		// The swipe controller is configured after super.doInit, with one page per entry in
		// myPages.
		mySwipeController.setPageCount(myPages.size());
		mySwipeController.onScroll.add(onSwipeScroll);
		mySwipeController.onRelease.add(onSwipeRelease);
		// Only an interactive inspector makes itself the swipe target; setInteractive switches
		// this later.
		if (isInteractive()) mySwipeController.setTarget(this);
	}

	private void addPage(PhoneInspectorPart[] parts) {
		ArrayList<PhoneInspectorPart> page = new ArrayList<PhoneInspectorPart>();
		for (PhoneInspectorPart part : parts) {
			part.attach(this);
			// A part's view must exist once attach returns, since it is added to the content right
			// away; TextPart builds its field in doAttach.
			myContent.addChild(part.getView());
			page.add(part);
		}
		myPages.add(page);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Theme changes recolour every part only while on stage; doStageRemoved removes this
		// listener before the base handler runs.
		stage.getThemeInfo().onChange.add(onSchemeChange);
	}

	@Override
	protected void doStageRemoved() {
		stage.getThemeInfo().onChange.remove(onSchemeChange);
		super.doStageRemoved();
	}

	@Override
	protected void doDispose() {
		for (ArrayList<PhoneInspectorPart> page : myPages) {
			// Parts are detached before the base dispose; detach clears each part's host
			// reference.
			for (PhoneInspectorPart part : page) part.detach();
		}
		super.doDispose();
	}

	@Override
	public void setInteractive(boolean value) {
		super.setInteractive(value);
		// Before doInit the controller can be null; doInit then applies isInteractive itself.
		if (mySwipeController != null) mySwipeController.setTarget(value ? this : null);
	}

	public void setCrumbBarVisible(boolean value) {
		myIsCrumbBarVisible = value;
		if (myCrumbBar != null) myCrumbBar.setVisible(value);
		invalidate();
	}

	@Override
	public void update() {
		for (ArrayList<PhoneInspectorPart> page : myPages) {
			for (PhoneInspectorPart part : page) part.update();
		}
		invalidate();
	}

	public TextField createSimpleTextField(String name) {
		TextField txt = new TextField(fontStyle);
		txt.name = name;
		return txt;
	}

	/**
	 * The text colour: the stage theme's "color", else fontColor.
	 */
	public int getTextColor() {
		if (stage == null) return fontColor;
		return stage.getThemeInfo().getColor("color");
	}

	public float getTextAlpha() {
		if (stage == null) return 1;
		return stage.getThemeInfo().getAlpha("alpha");
	}

	/**
	 * Every page is as wide as the widest row (at least 160 dp); a page's rows are right-aligned
	 * and stacked, and the inspector is as high as the highest page.
	 */
	@Override
	protected void doLayout() {
		float density = stage == null ? 1 : stage.getUiManager().dpiScale;
		float gap = 4 * density;
		float pageWidth = 160 * density;
		for (ArrayList<PhoneInspectorPart> page : myPages) {
			for (PhoneInspectorPart part : page) {
				DisplayObject view = part.getView();
				// Controls are left out of the width measure because they are stretched to the
				// page width below; hidden rows are ignored.
				if (!(view instanceof Control) && view.isVisible()) pageWidth = Math.max(pageWidth, view.getWidth());
			}
		}
		// Rounded up to a whole number, so the page offsets i * pageWidth stay on whole pixels.
		pageWidth = (float) Math.ceil(pageWidth);
		float height = 0;
		for (int i = 0; i < myPages.size(); i++) {
			float y = 0;
			for (PhoneInspectorPart part : myPages.get(i)) {
				DisplayObject view = part.getView();
				if (!view.isVisible()) continue;
				if (view instanceof Control) {
					view.setWidth(pageWidth);
					((Control) view).validate();
				}
				// Right-aligns the row within page i: with pageWidth 200, a row 150 wide on page 1
				// gets x = 200 + 200 - 150 = 250.
				view.setX((float) Math.floor(i * pageWidth + pageWidth - view.getWidth()));
				view.setY((float) Math.floor(y));
				// Each visible row adds its height plus a 4 dp gap, so y ends one gap below the
				// last row; hidden rows take no space.
				y += view.getHeight() + gap;
			}
			// The inspector is as high as the tallest page, so both pages share one height.
			height = Math.max(height, y);
		}
		mySwipeController.setPageSize(pageWidth);
		// Re-applies the current page after the page size changes, so the content stays on that
		// page at the new width.
		mySwipeController.setPageIndex(myPageIndex);
		myContent.setX(mySwipeController.getPosition());
		if (myCrumbBar.isVisible()) {
			myCrumbBar.setWidth(pageWidth);
			myCrumbBar.validate();
			// The crumb bar sits below the tallest page and adds its own height to the
			// inspector's.
			myCrumbBar.setY(height);
			height += myCrumbBar.getHeight();
		}
		setSizeInternal(pageWidth, height, false);
	}

	/**
	 * A row of one value of the weather, in the small font.
	 */
	private static class TextPart extends PhoneInspectorPart {
		/**
		 * The kind selects the WeatherUtil formatter in update; any value not matching one of the
		 * first four kinds falls through to the dew point.
		 */
		static final int DESCRIPTION = 0;
		static final int PRESSURE = 1;
		static final int HUMIDITY = 2;
		static final int FEELS_LIKE = 3;
		static final int DEW_POINT = 4;

		private int myKind;
		private TextField myTxt;

		TextPart(int kind) {
			myKind = kind;
		}

		@Override
		public void doAttach() {
			if (myTxt == null) {
				// The field is built only once, so a repeated attach keeps it; its name is the
				// kind in brackets, e.g. "[2]" for humidity.
				myTxt = myHost.createSimpleTextField("[" + myKind + "]");
			}
		}

		@Override
		public void doDetach() {
		}

		@Override
		public void update() {
			Weather w = myHost.getMomentModel().weather;
			String s;
			if (myKind == DESCRIPTION) s = WeatherUtil.formatDescription(w);
			else if (myKind == PRESSURE) s = WeatherUtil.formatPressureValue(w);
			else if (myKind == HUMIDITY) s = WeatherUtil.formatHumidity(w);
			else if (myKind == FEELS_LIKE) s = WeatherUtil.formatFeelsLike(w);
			else s = WeatherUtil.formatDewPoint(w);
			myTxt.setText(s);
			// Colour and alpha are reapplied on every update as well as on theme changes.
			onSchemeChange();
		}

		@Override
		public DisplayObject getView() {
			// null until doAttach has run.
			return myTxt;
		}

		@Override
		public void onSchemeChange() {
			myTxt.setColor(myHost.getTextColor());
			myTxt.setAlpha(myHost.getTextAlpha());
		}
	}
}
