package yo.tv;

import rs.lib.controls.Button;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.AppController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;

/**
 * The TV screen's info button: the name of the shown location on a focusable, skinned button.
 */
public class TvButton extends Button {
    private MomentModel myMomentModel;

    private EventListener onMomentModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            MomentModelDelta d = (MomentModelDelta) ((DataEvent) event).data;
            if (d.all || d.location != null) update();
        }
    };

    public TvButton(AppController app) {
        myMomentModel = app.getModel().getMomentModel();
        setFocusable(true);
        init();
        myMomentModel.onChange.add(onMomentModelChange);
        update();
    }

    @Override
    protected void doDispose() {
        myMomentModel.onChange.remove(onMomentModelChange);
        super.doDispose();
    }

    /**
     * Places the button at the given y, on a whole pixel.
     */
    public void moveToY(float y) {
        setY((float) Math.floor(y));
    }

    private void update() {
        LocationInfo info = myMomentModel.location.getInfo();
        setText(info == null ? null : info.getName());
    }
}
