/*
 * Builds and shows the main screen's overflow popup. showMenu rebuilds the item list from build
 * flags, remote config, location, wallpaper state and rating history. It then inflates a layout
 * whose list is sized to its widest row and shows a PopupWindow near the top corner of the main
 * content. Row taps go through itemClickListener, which acts by item id through the owning
 * MainFragment, its controller or local helpers; the refresh and alarm buttons go through onClick.
 * popupWindow is the shared open-state flag, set by showMenu, cleared by dismissMenu and checked
 * by the orientation listener. The constructor subscribes to the activity's configuration changes,
 * so detach must be called to unsubscribe.
 */
package yo.app.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.Dispatcher;
import rs.lib.Log2;
import rs.lib.display.DisplayDump;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.ui.UiUtils;
import rs.lib.util.MemoryUtils;
import rs.lib.util.StringUtils;

import yo.app.R;
import yo.app.debug.DebugAction;
import yo.host.Host;
import yo.host.model.AppSettings;
import yo.host.config.StoreInfo;
import yo.host.storage.DebugPrefs;
import yo.host.storage.HostSettings;
import yo.host.storage.Options;
import yo.host.ui.RateDialog;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.server.YoServer;

@SuppressLint("RtlHardcoded")
public class OverflowMenu implements View.OnClickListener {
	private final MainFragment fragment;
	private ListView menuList;
	/**
	 * Rebuilt on each showMenu; MenuAdapter and itemClickListener both index it by list position,
	 * so row n of the ListView is menuItems.get(n).
	 */
	private ArrayList<MenuItem2> menuItems;
	/**
	 * Non-null while the popup is open; showMenu refuses to open a second popup while it is set.
	 */
	private PopupWindow popupWindow;
	/**
	 * Created on the first Debug tap and reused on later ones.
	 */
	private Dialog debugDialog;
	private final Tracker tracker;

	/**
	 * Every tap first logs an App screen view, then acts on the tapped item's id. The ids are the
	 * ones assigned in buildMenuItems, e.g. 7 is Location Properties and 12 is Radar.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Tracker tracker = OverflowMenu.this.tracker;
			tracker.setScreenName("App");
			tracker.send(new HitBuilders.AppViewBuilder().build());

			MenuItem2 item = menuItems.get(position);
			// Rows of view type 1 are not actions; returning here also skips dismissMenu, so the
			// popup stays open.
			if (item.viewType == 1) {
				return;
			}
			int itemId = item.id;
			if (itemId == 12) {
				fragment.openRadar();
			}
			if (itemId == 14) {
				fragment.getController().getStoreShotsController().start();
			}
			if (itemId == 15) {
				// Video capture is started on the controller's thread through its event queue, not
				// on the UI thread.
				fragment.getController().threadController.queueEvent(new Runnable() {
					@Override
					public void run() {
						fragment.getController().getVideoCapture().start();
					}
				});
			}
			if (itemId == 1) {
				fragment.openSettings();
			}
			if (itemId == 2) {
				share();
			} else if (itemId == 3) {
				fragment.togglePhotoTutorial();
			} else if (itemId == 4) {
				updateWeather();
			} else if (itemId == 17) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("landscape_july_2017").setLabel("overflow").build());
				fragment.openLandscapeOrganizer();
			} else if (itemId == 7) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("locationProperties").setLabel("overflow").build());
				fragment.openLocationProperties();
			} else if (itemId == 5) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("openWallpaper").build());
				setLiveWallpaper();
			} else if (itemId == 10) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("rateOverflow").build());
				HostSettings.onRateClicked();
				// The rating-bar path shows the fragment's rate dialog; otherwise the store page
				// opens and the method returns before reaching dismissMenu.
				if (RateDialog.useRatingBar) {
					fragment.getRateDialog().show(true);
				} else {
					fragment.openStorePageUrl();
					return;
				}
			}
			else if (itemId == 11) {
				tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("reportIssue").build());
				fragment.sendSupportReport();
			}
			else if (itemId == 16) {
				String url = Host.getInstance().getRemoteConfig().getString("overflow_notification_url");
				// The item's label and its URL come from two separate remote config keys; when the
				// URL key yields null, the tap opens nothing.
				if(url!=null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getActivity().startActivity(intent);
				}
			}
			if (itemId == 101) {
				fragment.openLandscapeOrganizer();
			}
			if (itemId == 102) {
				showDebugMenu();
			}

			// Reached for every id except separators and the store-page branch, so most actions
			// close the popup right after they start.
			dismissMenu();
		}
	};

	public OverflowMenu(MainFragment fragment) {
		this.fragment = fragment;
		fragment.getMainActivity().onConfigurationChange.add(orientationListener);
		tracker = Host.getInstance().getTracker();
	}

	/**
	 * Counterpart of the constructor's subscription; until it runs, the activity's
	 * onConfigurationChange list keeps a reference to this menu and its fragment.
	 */
	public void detach() {
		fragment.getMainActivity().onConfigurationChange.remove(orientationListener);
	}

	public void showMenu() {
		// The list is rebuilt before the open check, so a newly created popup always reflects
		// current settings and location.
		buildMenuItems();

		if (popupWindow != null) {
			Log2.warn("Popup menu is already open");
			return;
		}

		// Views and the PopupWindow are touched below, so a call from any thread other than the
		// dispatcher's main thread fails fast with an exception.
		Thread cur = Thread.currentThread();
		if (cur != Dispatcher.getInstance().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		LayoutInflater inflater = (LayoutInflater)fragment.getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.overflow_menu_layout, null);
		View refresh = layout.findViewById(R.id.refresh);
		refresh.setOnClickListener(this);
		layout.findViewById(R.id.alarm).setOnClickListener(this);

		menuList = (ListView)layout.findViewById(R.id.overflow_menu_list);
		MenuAdapter adapter = new MenuAdapter();
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(itemClickListener);

		// Rows are measured without constraints, and the widest one plus 5% sets the list width;
		// e.g. a widest row of 200 px gives 210 px.
		int MEASURED_WIDTH = (int)(1.05f * measureMaxWidth(fragment.getActivity(), adapter));
		menuList.getLayoutParams().width = MEASURED_WIDTH;

		popupWindow = new PopupWindow(fragment.getActivity());
		popupWindow.setContentView(layout);
		// These fixed sizes are overridden by the wrap-content window layout mode set below, so
		// the popup sizes to its content.
		popupWindow.setWidth(500);
		popupWindow.setHeight(500);
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.overflow_rect));
		popupWindow.setOutsideTouchable(true);

		UiUtils.setElevation(popupWindow, 8.0f);

		popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// Clears popupWindow when the system dismisses the popup, for example on an outside touch,
		// so that showMenu can open it again.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				dismissMenu();
			}
		});

		View parentView = fragment.getActivity().findViewById(R.id.main_content);
		float d = fragment.getController().getRenderer().getStage().getUiManager().dpiScale;

		// The 8 dp margins are converted with the stage's scale; e.g. a dpiScale of 2.0 gives a 16
		// px offset from the corner.
		int x = (int)(8 * d);
		int y = (int)(8 * d);

		popupWindow.setAnimationStyle(R.style.PopupAnimation);

		// Right-to-left locales mirror the anchor to the top-left corner.
		int gravity = LocaleManager.rightToLeft ? Gravity.LEFT : Gravity.RIGHT;
		gravity |= Gravity.TOP;

		// A failure to show the window is logged rather than passed to the caller.
		try {
			popupWindow.showAtLocation(parentView, gravity, x, y);
		}
		catch (Exception e) {
			Log2.logException(e);
		}
	}

	/**
	 * The order of the add calls is the display order: debug entries, then landscape, location,
	 * settings, radar, share, wallpaper, rate, report and the remote notification entry.
	 */
	private void buildMenuItems() {
		menuItems = new ArrayList<MenuItem2>();

		if (Log2.isDebug) {
			menuItems.add(new MenuItem2(101, -1, "Test Photo Landscapes"));
		}

		if (DebugPrefs.isDebugMenuVisible()) {
			menuItems.add(new MenuItem2(102, -1, "Debug"));
		}

		if (Log2.isDeveloper) {
			if(Log2.storeShotsEnabled) {
				menuItems.add(new MenuItem2(14, -1, LocaleManager.translate("Store shots")));
			}
			if(Log2.videoCaptureEnabled) {
				menuItems.add(new MenuItem2(15, -1, LocaleManager.translate("Video capture")));
			}
		}

		if(Host.getInstance().getRemoteConfig().getBoolean("show_landscape_menu_item")) {
			MenuItem2 item = new MenuItem2(17, R.drawable.ic_landscape_gray600_24dp, LocaleManager.translate("Landscape"));
			menuItems.add(item);
		}

		MenuItem2 item = new MenuItem2(7, R.drawable.ic_map_marker_grey600_24dp, LocaleManager.translate("Location Properties"));
		menuItems.add(item);

		// When no translation exists, the string comes back unchanged and is shown as Settings;
		// real translations are kept.
		String optionsText = LocaleManager.translate("Options");
		if(optionsText.equals("Options")) {
			optionsText = "Settings";
		}
		item = new MenuItem2(1, R.drawable.ic_settings_vector_grey600_24dp, optionsText);
		menuItems.add(item);

		// Radar is offered when the current or the home location is in the country with id 6252001
		boolean showRadarButton = false;
		// Without a current location no radar check is made, even when the home location would
		// match. Otherwise a match on either the current or the home location's country id enables
		// the item.
		LocationInfo liMy = fragment.getLocationInfo();
		if(liMy != null) {
			showRadarButton = StringUtils.equals(liMy.getCountryId(), "6252001");
            String homeId = Host.getInstance().getAppSettings().getLocationManager().getHomeId();
			LocationInfo liHome = LocationInfoCollection.geti().get(homeId);
            if (liHome != null && StringUtils.equals(liHome.getCountryId(), "6252001")) {
                showRadarButton = true;
            }
		}

		if(showRadarButton) {
			item = new MenuItem2(12, R.drawable.ic_radar_grey600_24dp, LocaleManager.translate("Radar"));
			menuItems.add(item);
		}

		item = new MenuItem2(2, R.drawable.ic_share_grey600_24dp, LocaleManager.translate("Share"));
		menuItems.add(item);

		// The wallpaper entry needs Jelly Bean or later and a non-Amazon store build. The app's
		// wallpaper service must not already be the live wallpaper, and some activity must handle
		// the change-live-wallpaper intent that setLiveWallpaper later sends.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && StoreInfo.store!= AppSettings.Store.AMAZON) {
			WallpaperManager wpm = WallpaperManager.getInstance(fragment.getActivity());
			if (wpm != null) {
				WallpaperInfo wpi = wpm.getWallpaperInfo();
				boolean isLiveWallpaper = false;
				if (wpi != null) {
					isLiveWallpaper = "yo.wallpaper.Wallpaper".equals(wpi.getServiceName());
				}
				ComponentName comp = new ComponentName(fragment.getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
				Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
				intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, comp);
				boolean canSet = false;
				if (MemoryUtils.isIntentAvailable(fragment.getActivity(), intent)) {
					canSet = true;
				}

				if (!isLiveWallpaper && canSet) {
					item = new MenuItem2(5, R.drawable.ic_now_wallpaper_grey600_24dp, LocaleManager.translate("Set As Wallpaper"));
					menuItems.add(item);
				}
			}
		}
        // Rate appears only when rating is not disabled, has never been clicked, and at least 30
        // days have passed since install.
        if(!AppSettings.disableRate && !HostSettings.isRateClicked() && HostSettings.getDaysSinceInstall() >= 30L) {
            String text = LocaleManager.translate("Rate YoWindow");
            item = new MenuItem2(10, R.drawable.ic_heart_outline_grey600_24dp, text);
            menuItems.add(item);
        }
        item = new MenuItem2(11, R.drawable.ic_send_grey600_24dp, LocaleManager.translate("Report issue"));
        menuItems.add(item);

		String notification_text = Host.getInstance().getRemoteConfig().getString("overflow_notification_text");
		// An empty remote text hides the entry; any other text is passed through translation and
		// shown with id 16.
		if(!"".equals(notification_text)) {
			item = new MenuItem2(16, R.drawable.ic_round_launcher, LocaleManager.translate(notification_text));
			menuItems.add(item);
		}
	}

	/**
	 * Handles the refresh and alarm buttons wired in showMenu; each closes the popup before
	 * acting.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
			dismissMenu();
			updateWeather();
			break;
		case R.id.alarm:
			dismissMenu();
			AlarmListActivity.start(getActivity());
			break;
		}
	}

	private void share() {
		tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("share").build());
		fragment.requestStorageThenShare();
	}

	private void updateWeather() {
		tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("updateWeather").setLabel("overflow").build());
		fragment.getController().reloadWeather();
	}
	
	/**
	 * Asks the system to preview the app's own wallpaper service; the result comes back to the
	 * fragment under request code 7.
	 */
	@TargetApi (Build.VERSION_CODES.JELLY_BEAN)
	private void setLiveWallpaper()
	{
		ComponentName comp = new ComponentName(getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
		Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, comp);
		fragment.startActivityForResult(intent, 7);
		
	}
	
	/**
	 * Dismisses an open popup when the orientation differs from the last one seen. orientation
	 * starts at 0, so the first event with a real orientation counts as a change. The cast assumes
	 * only OrientationEvent objects arrive on this channel.
	 */
	private EventListener orientationListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			OrientationEvent event = (OrientationEvent)e;
			if (orientation != event.configuration.orientation) {
				orientation = event.configuration.orientation;
				if (popupWindow != null) {
					dismissMenu();
				}
			}
		}
	};
	private int orientation = 0;

	/**
	 * Reads menuItems on every call rather than holding its own copy.
	 */
	private class MenuAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		public MenuAdapter() {
			inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			MenuItem2 item = menuItems.get(position);
			return item.id;
		}

		@Override
		public int getItemViewType(int position) {
			MenuItem2 item = menuItems.get(position);
			return item.viewType;
		}

		/**
		 * Two view types let the ListView recycle item rows and separator rows separately, so
		 * every viewType must be 0 or 1.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuItem2 item = menuItems.get(position);
			if (convertView == null) {
				// New rows are inflated by view type; recycled convertViews are reused as they are
				// and only rebound below.
				if (item.viewType == 0) convertView = inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
				else if (item.viewType == 1) convertView = inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
			}
			if (item.viewType == 0) {
				TextView titleView = (TextView)convertView.findViewById(R.id.title);
				ImageView iconView = (ImageView)convertView.findViewById(R.id.icon);
				titleView.setText(item.title);
				// An iconRes of -1 means no icon; clearing the drawable keeps a recycled row from
				// showing the previous item's icon.
				if (item.iconRes != -1) iconView.setImageResource(item.iconRes);
				else iconView.setImageDrawable(null);
			}
			return convertView;
		}
	}

	/**
	 * A viewType of 0 is a normal row and 1 a separator; id is the value itemClickListener acts
	 * on.
	 */
	private static class MenuItem2 {
		public int viewType = 0;
		public int iconRes = -1;
		public int id;
		public String title;
		public MenuItem2(int id, int iconRes, String title) {
			this.id = id;
			this.iconRes = iconRes;
			this.title = title;
		}
	}

	/**
	 * Does nothing when no popup is open, so the dismiss listener, the orientation listener and
	 * the click handlers can all call it.
	 */
	private void dismissMenu() {
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
	}

	/**
	 * Measures each adapter row in a throwaway FrameLayout under unspecified specs and returns the
	 * largest natural width in pixels; an empty adapter yields 0. Each returned view is passed
	 * back as convertView, so one view is rebound for every position.
	 */
	public static int measureMaxWidth(Context context, Adapter adapter) {
		FrameLayout mMeasureParent = new FrameLayout(context);
		int maxWidth = 0;
		View view = null;
		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0, count = adapter.getCount(); i < count; i++) {
			view = adapter.getView(i, view, mMeasureParent);
			view.measure(widthMeasureSpec, heightMeasureSpec);
			final int itemWidth = view.getMeasuredWidth();
			if (itemWidth > maxWidth) {
				maxWidth = itemWidth;
			}
		}
		return maxWidth;
	}

	/**
	 * The dialog and its list are built once and cached in debugDialog; later calls only show it
	 * again.
	 */
	private void showDebugMenu() {
		if (debugDialog == null) {
			final Context context = getActivity();
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.debug_list_layout, null);
			ArrayList<DebugAction.DebugItem> items = new ArrayList<DebugAction.DebugItem>(Arrays.asList(
					new DebugAction.DebugItem("Dump Sprite Tree", "dumpSpriteTree"),
					new DebugAction.DebugItem("Dump memory", "dumpMemory"),
					new DebugAction.DebugItem("Dump Options", "dumpOptions"),
					new DebugAction.DebugItem("Call garbage collector", "gc")
			));
			if (Log2.isDebug) {
				// Debug builds put the Server entry at the top of the list.
				items.add(0, new DebugAction.DebugItem("Server", "server"));
			}
			final ListView debugList = (ListView)layout.findViewById(R.id.debug_list);
			debugList.setAdapter(new DebugAction(context, R.layout.dummy_list_item, R.id.dummy_list_item,items.toArray(new DebugAction.DebugItem[0])));
			debugList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					DebugAction.DebugItem item = (DebugAction.DebugItem)debugList.getAdapter().getItem(position);
					String command = item.command;
					// Server opens the URL prompt and closes the debug dialog; the other commands
					// leave it open.
					if (command.equals("server")) {
						showServerDialog();
						debugDialog.cancel();
					}
					if (command.equals("dumpSpriteTree")) dumpSpriteTree();
					else if (command.equals("dumpMemory")) dumpMemory();
					else if (command.equals("dumpOptions")) dumpOptions();
					else if (command.equals("gc")) Runtime.getRuntime().gc();
				}

				private void dumpSpriteTree() {
					// The sprite dump and the options dump are queued onto the controller's
					// thread, while gc and the memory dump run on the UI thread.
					fragment.getController().threadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							Log2.log(DisplayDump.dump(fragment.getController().getRenderer().getStage()));
						}
					});
				}

				private void dumpMemory() {
					// Values are whole megabytes, truncated by integer division; e.g. a max of 256
					// MB and a total of 100 MB print Free: 156MB.
					System.gc();
					Log2.log("Available: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB" + '\n' +
							"\tConsumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB" + '\n' +
							"\tFree: " + (Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()) / 1048576L + "MB");
				}

				private void dumpOptions() {
					fragment.getController().threadController.queueEvent(new Runnable() {
						@Override
						public void run() {
							Log2.log(Options.getInstance().toString());
						}
					});
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(layout);
			debugDialog = builder.create();
		}

		debugDialog.show();
	}

	private void showServerDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Server URL");
		final EditText input = new EditText(getActivity());
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		// A saved override wins; otherwise the server's current URL is shown.
		String serverUrl = DebugPrefs.getServerUrl();
        if (serverUrl == null) serverUrl = YoServer.geti().getServerUrl();
		input.setText(serverUrl);
		int length = serverUrl.length();
		// The caret goes where the domain suffix starts, so the part before it can be edited
		// directly; without the suffix it goes to the end.
		int pos = serverUrl.indexOf(".skyview.example");
		if (pos == -1) pos = length;
		input.setSelection(pos);
		builder.setView(input);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String url = input.getText().toString();
				saveServerUrl(url);
			}
		});
		builder.setNegativeButton(LocaleManager.translate("Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		// Requests the soft keyboard as soon as the dialog shows.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	private void saveServerUrl(String url) {
		// Empty input clears the stored override, and the server falls back to the built-in
		// default host.
		if ("".equals(url)) url = null;
        DebugPrefs.setServerUrl(url);
        if (url == null) url = "http://android1.skyview.example";
		YoServer.geti().setServerUrl(url);
	}

	private MainActivity getActivity() {
		return fragment.getMainActivity();
	}
}
