package yo.daydream;

import android.view.ViewGroup;
import android.widget.TextView;

import yo.app.AdsConfig;
import yo.app.AppController;
import yo.app.R;

/**
 * App controller for the dream. It draws its overlay views from the service's layout.
 */
public class DreamScreen extends AppController {
  private YoDreamService service;

  public DreamScreen(YoDreamService service) {
    super(service);
    this.service = service;
  }

  @Override
  public void addSurfaceCallback(AdsConfig sas) {
    // The ads config is disabled on both add and remove, so ads never show in the dream.
    sas.setDisabled(true);
  }

  @Override
  public void removeSurfaceCallback(AdsConfig callback) {
    callback.setDisabled(true);
  }

  @Override
  public ViewGroup getOverlayView() {
    return (ViewGroup)service.findViewById(R.id.ads_container);
  }

  @Override
  public TextView getTextView() {
    return (TextView)service.findViewById(R.id.ads_remove_text);
  }

}
