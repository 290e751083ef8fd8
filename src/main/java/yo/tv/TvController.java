package yo.tv;

import yo.app.AdsConfig;
import yo.app.AppController;
import yo.app.hud.PanelHost;

/**
 * The AppController of TvFragment: the TV screen (TvScreenController) over the stage. TVs ask no
 * location permission; without a geo monitor the first location comes from the server lookup.
 */
public class TvController extends AppController {

	public TvController(TvFragment fragment) {
		super(fragment.getActivity());
		this.fragment = fragment;
		setLocationMode(3);
	}

	@Override
	public PanelHost createScreen() {
		return new TvScreenController(this);
	}

	@Override
	public void requestLocationPermission(AdsConfig callback) {
		callback.setDisabled(true);
	}

	/**
	 * Each request is answered at once, so there is nothing to withdraw.
	 */
	@Override
	public void cancelLocationPermissionRequest(AdsConfig callback) {
	}
}
