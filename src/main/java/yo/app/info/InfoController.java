package yo.app.info;

import yo.app.AppController;

/**
 * The app's info screens, made on first request by AppController.getInfoController().
 */
public class InfoController {
	private AppController myApp;

	public InfoController(AppController app) {
		myApp = app;
	}
}
