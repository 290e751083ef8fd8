package yo.daydream;

import android.view.ViewGroup;
import android.widget.TextView;

import rs.lib.controls.Button;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;

import yo.app.AdsConfig;
import yo.app.AppController;
import yo.app.R;
import yo.app.hud.PanelHost;

/**
 * App controller for the dream. It draws its overlay views from the service's layout.
 */
public class DreamScreen extends AppController {
  private YoDreamService service;
  private Button openAppButton;
  private EventListener hostResizeListener = new EventListener() {
    @Override
    public void onEvent(Event e) {
      placeOpenAppButton();
    }
  };

  public DreamScreen(YoDreamService service) {
    super(service);
    this.service = service;
  }

  @Override
  public void requestLocationPermission(AdsConfig callback) {
    // The request is disabled on both request and cancel, so the dream never asks for the permission.
    callback.setDisabled(true);
  }

  @Override
  public void cancelLocationPermissionRequest(AdsConfig callback) {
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

  /**
   * The button that opens the main app, made on first use at the top right of the stage view.
   * GL thread only, once the stage view exists (after onLocationLoaded).
   */
  public Button getOpenAppButton() {
    if (openAppButton == null) {
      PanelHost host = getRootController().stageView;
      openAppButton = new Button();
      openAppButton.name = "yo-open-app-button";
      openAppButton.init();
      openAppButton.getTextField().setText(LocaleManager.translate("Open"));
      host.addChild(openAppButton);
      host.onResize.add(hostResizeListener);
      placeOpenAppButton();
    }
    return openAppButton;
  }

  private void placeOpenAppButton() {
    PanelHost host = getRootController().stageView;
    float margin = 10 * host.stage.getUiManager().dpiScale;
    openAppButton.validate();
    openAppButton.setX((float)Math.floor(host.getWidth() - openAppButton.getWidth() - margin));
    openAppButton.setY((float)Math.floor(margin));
  }

}
