/*
 * Shows a holiday image with a day count around 24 December, or 31 December for CIS locations. The
 * constructor builds and scales the sprite and label and subscribes to moment and day changes.
 * Each of those changes calls refresh(), which recomputes visibility and the count and invalidates
 * layout. doLayout() then places the label over the image, and doDispose() removes both
 * subscriptions.
 */
package yo.app.badge;

import java.util.Date;

import rs.lib.font.FontManager;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.Sprite;
import rs.lib.text.TextField;
import rs.lib.texture.TextureManager;
import rs.lib.time.DateUtils;
import rs.lib.ui.TextShadow;

import yo.app.AppController;
import yo.lib.AppContext;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

public class ChristmasBadge extends Badge {
	public static boolean debugDates = false;
	
	private Sprite holyImage;
	private TextField countdownText;
	private float labelMaxWidth;

	private EventListener onMomentChanged = new EventListener() {

		@Override
		public void onEvent(Event event) {
			MomentModelDelta d = (MomentModelDelta)((DataEvent)event).data;
			// Only full moment updates trigger a refresh.
			if (d.all) {
				refresh();
			}
		}
	};

	private EventListener onDayChanged = new EventListener() {

		@Override
		public void onEvent(Event event) {
			refresh();
		}
	};


	private AppController app;

	private boolean visible = false;

	public ChristmasBadge(AppController app) {
		this.app = app;
		TextureManager rm = AppContext.getInstance().textureManager;
		
		holyImage = new Sprite(rm.getTexture("holy"));
		addChild(holyImage);

        FontManager tf = app.getRootController().getStage().getUiManager().fontManager;
		
		TextField label = new TextField(tf.getFont());
		
		label.setText("?");
		label.align = 0;
		TextShadow s = new TextShadow(0x888888, 0.8f);
		s.offsetY = 2;
		s.offsetX = 2;
		label.setShadow(s);
		
		addChild(label);
		countdownText = label;
		labelMaxWidth = countdownText.getTextHeight() * 0.89f;
		
		// Scales the image so that 80% of its height equals labelMaxWidth: a 40 px text height
		// gives 35.6, and a 100 px image then gets scale 35.6 / 80 = 0.445.
		float labelScale = labelMaxWidth / (0.8f * holyImage.getHeight());
		holyImage.setScaleX(labelScale);
		holyImage.setScaleY(labelScale);
		
		MomentModel momentModel = app.getModel().getMomentModel();
		momentModel.onChange.add(onMomentChanged);
		momentModel.day.onChange.add(onDayChanged);
		
		refresh();
	}
	
	@Override
	protected void doDispose() {
		MomentModel momentModel = app.getModel().getMomentModel();
		momentModel.day.onChange.remove(onDayChanged);
		momentModel.onChange.remove(onMomentChanged);
	}
	
	@Override
	protected void doLayout() {
		
		holyImage.setX(0);
		holyImage.setY(0);
		
		// The label is centred at 45% of the image width and raised by 20% of its height.
		countdownText.setX(0.45f*holyImage.getWidth() - countdownText.getTextWidth() / 2);
		countdownText.setY(-0.2f*holyImage.getHeight());
		
		setSize(holyImage.getWidth(), holyImage.getHeight());
	}
	
	
	private void refresh() {
		MomentModel momentModel = app.getModel().getMomentModel();
		Date moment = DateUtils.getNowOffset(momentModel.moment.getTimeZone());

		if(debugDates)moment = momentModel.moment.getDate();
		
		// Month 11 is December in java.util.Date; the year and time of day come from the device
		// clock.
		Date holyDate = new Date();
		holyDate.setMonth(11);
		holyDate.setDate(24);
		
		if (momentModel.location.getInfo().isCis()) {
			holyDate.setMonth(11);
			holyDate.setDate(31);
		}
		
		if (debugDates) {
		}

		long days = DateUtils.daysBetween(holyDate, moment);

		// The image shows for a difference from -1 to 7 days, and the number only for 1 to 7. For
		// example, 3 shows both, 0 or -1 show only the image, and 8 shows neither. debugDates
		// shows both regardless.
		visible = days >= -1 && days <= 7 || debugDates;
		holyImage.setVisible(visible);
		
		boolean daysVisible = days > 0 && days <= 7 || debugDates;
		countdownText.setVisible(daysVisible);
		if (daysVisible) {
			countdownText.setText("" + (days));
		}
		
		invalidate();
	}

	@Override
	public boolean isActive() {
		return visible;
	}

}
