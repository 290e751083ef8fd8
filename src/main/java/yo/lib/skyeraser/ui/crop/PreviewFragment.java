/*
 * Shows a photo whose masked sky region is cut out over a rendered sky stage, in one of two modes
 * taken from the "preview_mode" argument. In view mode, horizontal swipes move the stage through a
 * 24 hour day and tint the photo with the stage's ambient light. In horizon mode, the user drags a
 * thumb, and its level is stored in the photo's landscape info, scaled by the sample size. Startup
 * runs one composite task: surfaceTask ends once the render surface exists and the stage is built,
 * and bitmapTask ends once a preview bitmap is set. When it finishes, the stage is attached on the
 * render view's thread and the layout splash is released.
 */
package yo.lib.skyeraser.ui.crop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

import rs.lib.Dispatcher;
import rs.lib.bitmap.BitmapSystem;
import rs.lib.display.DisplayList;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.LocaleManager;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task2;
import rs.lib.task.TaskAdapter;
import rs.lib.task.TaskEvent;

import yo.lib.R;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.skyeraser.SkyEraserView;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.loaders.HorizonLevelFromMaskLoader;
import yo.lib.skyeraser.ui.hint.SplashHelper;
import yo.lib.skyeraser.ui.view.PreviewPhotoView;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Displays a preview of the mask and is used to define the horizon level.
 *
 * This is a two mode view:
 * 1. Photo preview - here user sees the mask and is able to swipe left and right to see how the effect changes throughout a day
 * 2. Horizon level - on this screen user selects the horizon level
 */
public class PreviewFragment extends BaseEditFragment implements LoaderManager.LoaderCallbacks<Object>, View.OnClickListener, PreviewPhotoView.HorizonLevelListener, PreviewPhotoView.PhotoResizeListener {

    /**
     * Set by onBackPressed when leaving should save and go to screen 2. goBack reads it to choose
     * between going forward and going back.
     */
    private boolean forwardOnBack;

    private Button actionButton;
    /**
     * True while the horizon level loader runs. Every path that releases the splash in horizon
     * mode waits until this is false.
     */
    private boolean horizonLoading;
    private View splashView;
    private SkyEraserView eraserView;
    private LocationManager locationManager;
    private Location location;
    private MomentModel momentModel;
    private YoStage stage;
    private View container;
    private CallbackTask bitmapTask;
    private CallbackTask surfaceTask;
    private PreviewPhotoView previewView;
    private Bitmap previewBitmap;
    private CompositeTask tasks;
    private GestureDetector gestureDetector;
    private float pixelsPerHour;
    /**
     * Becomes true only at the end of attachStage. Until then, updateSkyHorizon only logs, because
     * the stage has no landscape to move.
     */
    private boolean stageReady;
    /**
     * Set first in onDestroy so that a preload finish arriving later does not touch disposed
     * objects.
     */
    private boolean destroyed;
    private int menuRes;
    private ViewGroup guideSection;

    /**
     * Runs when the eraser view's surface is created. It builds the location, moment model and
     * stage that the rest of the fragment uses, and it needs locationManager and tasks from init
     * to be set already.
     */
    private EventListener surfaceCreatedListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            Logger.log("PreviewFragment", "onEvent: onSurfaceCreated");
            location = new Location(locationManager, "skyEraserPreview");
            // A fixed location id feeds the preview's sky model, so the result does not depend on
            // the user's own location.
            location.setLocationId("498817");
            momentModel = new MomentModel(location, "Main moment model");

            // Horizon mode shows the scene at sunrise rather than at the current moment.
            if (mode == MODE_HORIZON) {
                Date time = momentModel.day.getSunRiseSetTime().getSunrise();
                momentModel.moment.setLocalTime(time);
                momentModel.moment.apply();
            }

            stage = new YoStage(momentModel, eraserView.renderer, null);

            // The texture load task joins the same composite, so the preload callback waits for
            // the textures as well.
            CompositeTask textureTask = stage.getTextures().requestLoadTask();
            tasks.add(new TaskAdapter(textureTask));

            // Marks the surface step of the composite as complete.
            surfaceTask.done();
        }
    };
    private Task2.FinishCallback preloadFinishCallback = new Task2.FinishCallback() {
        @Override
        public void onFinish(TaskEvent e) {
            if (destroyed) return;

            // The stage work is posted to the eraser view's thread controller and does not run on
            // the thread that finished the tasks.
            eraserView.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    glOnPreloadFinish();
                    updateSkyHorizon();
                }
            });
        }
    };
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }
    };
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        // Returning true on down lets the detector go on to deliver scroll events for this
        // gesture.
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            hideHint();

            // pixelsPerHour is the bitmap width divided by 24, so one photo width of swipe spans a
            // full day. With a 1200 px bitmap that is 50 px per hour, and a drag right of 100 px
            // (distanceX -100) adds 2 hours.
            float hourDelta = -distanceX / pixelsPerHour;
            horizonHour += hourDelta;
            int h = 24;
            // Java's float % keeps the sign of the dividend, so 24 is added before the second
            // modulo to keep the hour in [0, 24). For example, -1.5 becomes 22.5. This also means
            // horizonHour is never -1 after any scroll.
            horizonHour = (horizonHour % h + h) % h;

            // The moment and stage models are changed on the stage thread. Only the resulting
            // colour is passed back to the UI thread.
            stage.getThreadController().post(new Runnable() {
                @Override
                public void run() {

                    MomentModel adjustedModel = stage.getStageModel().momentModel;
                    stage.getStageModel().moment.setLocalRealHour(horizonHour);
                    adjustedModel.apply();
                    stage.getStageModel().apply();
                    final int ambientColor = stage.getStageModel().light.getAmbientLightColor();

                    // The activity may be null if the fragment was detached while the stage thread
                    // was working. In that case the tint is skipped.
                    Activity a = getActivity();
                    if (a != null) {
                        a.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A multiply of the ambient colour with no added term darkens or
                                // tints the photo pixels in step with the sky light.
                                LightingColorFilter f = new LightingColorFilter(ambientColor, 0);
                                previewView.setColorFilter(f);
                            }
                        });
                    }
                }
            });
            return true;
        }

    };
    private int mode = MODE_VIEW;
    /**
     * Set by attachStage once the stage is in the render root and the resize listener is
     * registered. onDestroy removes that listener only when this is set, and the splash is
     * released through this flag.
     */
    private boolean layoutHooked = false;
    private EventListener stageSizeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateStageBounds();
        }
    };
    private static final int MODE_VIEW = 1;
    private static final int MODE_HORIZON = 2;
    /**
     * -1 marks "never scrolled". onDestroy reports it, and the scroll handler's first delta starts
     * from it.
     */
    private float horizonHour = -1;
    /**
     * Created with the fragment on the main thread. Render thread code posts UI work through it.
     */
    private Handler handler = new Handler();
    /**
     * A reused two-value buffer for mapping one point through the photo matrix.
     */
    private float[] mapPoints = new float[2];

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // init must run before the mode checks below, because it reads the mode from the
        // arguments.
        View view = inflater.inflate(R.layout.preview_layout, container, false);

        init(view);

        if (mode == MODE_HORIZON) {
            if (getSettings().analyticsEnabled) {
                Dispatcher.get().firebaseAnalytics.logEvent("dse_horizon_level", new Bundle());
            }

            Tracker t = Dispatcher.get().tracker;
            t.setScreenName("SeHorizonLevel");
            t.send(new HitBuilders.AppViewBuilder().build());
            // Each mode uses a different guide section. Hints and guide layout use the field
            // chosen here.
            guideSection = (ViewGroup) view.findViewById(R.id.guide_section);
        } else {
            // log the view
            if (getSettings().analyticsEnabled) {
                Dispatcher.get().firebaseAnalytics.logEvent("dse_preview", new Bundle());
            }

            Tracker t = Dispatcher.get().tracker;
            t.setScreenName("SePreview");
            t.send(new HitBuilders.AppViewBuilder().build());
            guideSection = (ViewGroup) view.findViewById(R.id.preview_guide_section);
        }

        // The splash stays held until the stage is attached and, in horizon mode, the horizon
        // loader has finished.
        holdLayoutSplash();
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called. That menu's content depends on menuRes from
        // bindPhotoData.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // The render thread is disposed before the stage, moment model and location it works on.
        eraserView.getThreadController().dispose(true);
        if (layoutHooked) eraserView.renderer.root.onResize.remove(stageSizeListener);
        if (stage != null) {
            stage.dispose();
            stage = null;
        }
        if (momentModel != null) {
            momentModel.dispose();
            momentModel = null;
        }
        if (location != null) {
            location.dispose();
            location = null;
        }
        if (eraserView != null) {
            ((ViewGroup) eraserView.getParent()).removeView(eraserView);
            eraserView.release();
            eraserView = null;
        }

        // log whether the preview was scrolled
        boolean moved = horizonHour != -1;
        Dispatcher.get().tracker.send(new HitBuilders.EventBuilder().setCategory("sky_eraser").setAction("preview_scrolled").setLabel(moved ? "yes" : "no").build());

        super.onDestroy();
    }

    @Override
    protected String getTitle() {
        if (mode == MODE_HORIZON) {
            return LocaleManager.translate("Horizon Level");
        }
        return LocaleManager.translate("Preview");
    }

    @Override
    protected boolean hasToolbar() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt whenever bindPhotoData invalidates it. menuRes is 0 until photo data
        // arrives, so until then the empty menu is used.
        menu.clear();
        if (mode == MODE_HORIZON && menuRes > 0) {
            inflater.inflate(menuRes, menu);
        } else {
            inflater.inflate(R.menu.sky_eraser_empty_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the forward item reports the event as handled.
        boolean done = false;

        if (item.getItemId() == R.id.forward) {
            forward();
            done = true;
        } else if (item.getItemId() == R.id.accept) {
            accept();
        }

        return done;
    }

    private void accept() {
        save(true);
    }

    private void init(View view) {
        // Defaults to view mode when the argument is missing.
        mode = getArguments().getInt("preview_mode", MODE_VIEW);
        stageReady = false;

        splashView = view.findViewById(R.id.splash);
        Logger.log("PreviewFragment", "init: mode=%d", mode);

        Context applicationContext = getContext().getApplicationContext();
        // The shared singletons are created on demand, so the fragment works even if nothing set
        // them up earlier.
        if (Dispatcher.get() == null) {
            Dispatcher.init(applicationContext);
        }
        if (BitmapSystem.get() == null) {
            BitmapSystem.init(applicationContext);
        }

        CompositeTask compositeTask = new CompositeTask();

        locationManager = new LocationManager(applicationContext);
        eraserView = new SkyEraserView(applicationContext);
        // The listener is registered before the view is added to the layout, so the surface
        // creation event is not missed.
        eraserView.events.add(surfaceCreatedListener);

        ViewGroup mainContentView = (ViewGroup) view.findViewById(R.id.main_content);
        if (mainContentView != null) {
            mainContentView.addView(eraserView);
        }

        surfaceTask = new CallbackTask();
        compositeTask.add(surfaceTask);

        container = view.findViewById(R.id.container);
        previewView = (PreviewPhotoView) view.findViewById(R.id.preview_view);
        bitmapTask = new CallbackTask();
        bitmapTask.setName("bitmapLoadTask");
        compositeTask.add(bitmapTask);

        // bitmapTask is started on its own so that setPreviewBitmap can call done on it, possibly
        // before the composite starts.
        bitmapTask.start();

        // A bitmap passed through presetPreviewBitmap before the view existed is applied here. The
        // identity check in setPreviewBitmap keeps it from being recycled.
        if (mode == MODE_VIEW && previewBitmap != null) {
            setPreviewBitmap(previewBitmap);
        }

        if (mode == MODE_VIEW) {
            // init gestures for changing time of the day
            gestureDetector = new GestureDetector(applicationContext, gestureListener);
            container.setOnTouchListener(touchListener);

            // get rid of the bottom margin on the card view which wraps whole view content
            ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.card_view);
            ViewGroup.LayoutParams viewGroupLayoutParams = viewGroup.getLayoutParams();
            if (viewGroupLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) viewGroupLayoutParams;
                marginParams.setMargins(marginParams.leftMargin, marginParams.topMargin, marginParams.rightMargin, 0);
                viewGroup.setLayoutParams(marginParams);
            }
        }

        // The finish callback is set before start so that it cannot miss completion.
        tasks = compositeTask;
        tasks.onFinishCallback = preloadFinishCallback;
        tasks.start();

        actionButton = (Button) view.findViewById(R.id.button);
        // The button exists only for horizon mode. View mode has no action.
        actionButton.setVisibility(mode == MODE_HORIZON ? View.VISIBLE : View.GONE);
        actionButton.setOnClickListener(this);
    }

    @Override
    public void updateLayout() {
        updateSkyHorizon();
        layoutGuideSection();
        updateHorizonThreshold();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button) {
            PhotoData photoData = getPhotoData();
            if (photoData == null) return;

            // Photos with a source URI continue to screen 2. Otherwise the data is saved with
            // save(true).
            if (photoData.hasSourceUri()) {
                forward();
            } else {
                accept();
            }
        }
    }

    private void forward() {
        getNavigator().goTo(2);
    }

    @Override
    public void releaseBitmaps() {
        if (previewBitmap != null) {
            previewBitmap.recycle();
            previewBitmap = null;
        }
        if (previewView != null) {
            previewView.releasePhoto();
        }
    }

    /**
     * Returns the horizon as a vertical position in view coordinates, or -1 when the mode matches
     * neither case, and layoutSkyHorizon then skips the update. View mode maps the "horizonLevel"
     * argument through the photo matrix, defaulting to the bitmap's bottom edge. Horizon mode uses
     * the thumb position directly.
     */
    private int computeHorizonPosition() {
        int result = -1;

        if (mode == MODE_VIEW) {
            mapPoints[0] = 0;
            // This needs previewBitmap to be set, because its height is the default level.
            mapPoints[1] = getArguments().getInt("horizonLevel", previewBitmap.getHeight());
            previewView.getPhotoMatrix().mapPoints(mapPoints);
            result = (int) mapPoints[1];
        } else if (mode == MODE_HORIZON) {
            result = (int) previewView.getThumbVerticalPosition();
        }

        return result;
    }


    @Override
    public void bindPhotoData(PhotoData photoData) {
        Logger.log("PreviewFragment", "onPhotoDataLoaded");

        // Horizon mode rebuilds the preview from every photo data binding. View mode builds it
        // only once, when both photo and mask bitmaps are present.
        if (mode == MODE_HORIZON && photoData != null) {
            setPreviewBitmap(createPreviewBitmap(photoData));
            showHint(guideSection, LocaleManager.translate("Set horizon level"));
            layoutGuideSection();
            updateHorizonThreshold();

            // The label and menu are chosen from the same source URI check that onClick uses, so
            // the button and the menu item lead to the same action.
            if (getPhotoData().hasSourceUri()) {
                // set "next" as a button text
                actionButton.setText(LocaleManager.translate("Next"));
                menuRes = R.menu.sky_eraser_forward;
            } else {
                // otherwise "done" button or in other words "accept"
                actionButton.setText(LocaleManager.getFinishLabel());
                menuRes = R.menu.sky_eraser_accept;
            }
        } else if (mode == MODE_VIEW && hasPhoto() && previewBitmap == null && photoData.photoBitmap != null && photoData.maskBitmap != null) {
            setPreviewBitmap(createPreviewBitmap(photoData));
        }

        // Rebuilds the menu with the menuRes chosen above.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Places the guide section over the photo at image top if the space is enough,
     * otherwise resets its translation
     */
    private void layoutGuideSection() {
        RectF photoRect = previewView.getPhotoRect();
        guideSection.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int height = guideSection.getMeasuredHeight();

        // For example, with the photo top at 300 px, a guide height of 100 and a margin of 16, the
        // guide moves down to 300 - 100 - 32 = 168.
        if (height < photoRect.top) {
            int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
            float yValue = photoRect.top - height - margin * 2;
            ViewCompat.setTranslationY(guideSection, yValue);
        } else {
            ViewCompat.setTranslationY(guideSection, 0);
        }
    }

    /**
     * Sets the max allowed position of the top thumb of horizon level selector
     */
    private void updateHorizonThreshold() {
        // This uses the measured height and translation from layoutGuideSection, so it must run
        // after it. In the example above the limit is 100 + 16 + 168 = 284, which keeps the thumb
        // below the guide.
        int height = guideSection.getMeasuredHeight();
        int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        float translationY = ViewCompat.getTranslationY(guideSection);
        int minAllowedPosition = (int) (height + (margin + translationY));
        previewView.setMaxHorizonThreshold(minAllowedPosition);
    }

    private Bitmap createPreviewBitmap(PhotoData photoData) {
        Logger.log("PreviewFragment", "createPreviewBitmap");

        // The result has the photo's size, and both the photo and the mask are drawn at the origin
        // without scaling.
        Bitmap bitmap = Bitmap.createBitmap(photoData.photoBitmap.getWidth(), photoData.photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(photoData.photoBitmap, 0, 0, null);

        Paint paint = new Paint();
        // DST_OUT clears the photo wherever the mask is opaque. The masked sky becomes transparent
        // and the rendered stage behind shows through.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(photoData.maskBitmap, 0, 0, paint);
        return bitmap;
    }

    @Override
    protected boolean hasContent() {
        return mode == MODE_HORIZON ? super.hasContent() : hasPhoto();
    }

    @Override
    public void onHorizonLevelChanged(float relativeHorizonLevel) {
        // The argument is not used. The level is read again from previewView when it is saved.
        saveHorizonLevel();
        updateSkyHorizon();
    }

    private void updateSkyHorizon() {
        if (stageReady) {
            layoutSkyHorizon();
        } else {
            Logger.log("PreviewFragment", "updateSkyHorizon: stage NOT loaded yet");
        }
    }

    private void saveHorizonLevel() {
        if (getPhotoData() != null) {
            PhotoData photoData = getPhotoData();
            LandscapeInfo landscapeInfo = photoData.landscapeInfo;
            float relativePos = previewView.getHorizonLevel();
            // The preview holds a downsampled bitmap, so the thumb level is multiplied by
            // sampleSize to get full image pixels. For example, 250 with a sample size of 4 is
            // stored as 1000. setPreviewBitmap and onLoadFinished divide by sampleSize for the
            // reverse direction.
            int absolutePos = (int) (photoData.sampleSize * relativePos);
            landscapeInfo.setHorizonLevel(absolutePos);
        }
    }

    @Override
    public void onStop() {
        // The chosen level is saved when the screen stops, even if the user never pressed the
        // action button.
        if (mode == MODE_HORIZON && getPhotoData() != null) {
            saveHorizonLevel();
            Logger.log("PreviewFragment", "onStop: level=%d", getPhotoData().landscapeInfo.getHorizonLevel());
        }
        super.onStop();
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The loader gets the photo data from getLoaderArgs after prepareLoader.
        prepareLoader();
        HorizonLevelFromMaskLoader horizonLevelFromMaskLoader = new HorizonLevelFromMaskLoader(getActivity());
        horizonLevelFromMaskLoader.setPhotoData(getLoaderArgs().getPhotoData());
        return horizonLevelFromMaskLoader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        Logger.log("PreviewFragment", "onLoadFinished: ");
        // The loader's result object is not used. The level is read back from the photo's
        // landscape info and converted to preview pixels.
        PhotoData photoData = getPhotoData();
        float levelRelative = ((float) photoData.landscapeInfo.getHorizonLevel()) / photoData.sampleSize;
        previewView.setHorizonLevel(levelRelative);
        updateSkyHorizon();
        // The loader is destroyed so that its result is not delivered again.
        getLoaderManager().destroyLoader(loader.getId());
        horizonLoading = false;
        // If the stage is not attached yet, glOnPreloadFinish releases the splash instead, once
        // horizonLoading is false.
        if (layoutHooked) {
            releaseLayoutSplash();
            SplashHelper.hide(splashView);
        }
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {

    }

    public void setPreviewBitmap(Bitmap bitmap) {
        Logger.log("PreviewFragment", "onPreviewReady");
        Bitmap toRecycle = null;
        // The old bitmap is recycled only after the view has the new one, and never when the same
        // bitmap is passed again.
        if (previewBitmap != null && previewBitmap != bitmap) toRecycle = previewBitmap;
        previewBitmap = bitmap;
        previewView.setPhoto(previewBitmap);
        // This sets the swipe scale used by onScroll: the full width equals 24 hours.
        pixelsPerHour = previewBitmap.getWidth() / 24f;
        if (toRecycle != null) toRecycle.recycle();

        if (mode == MODE_HORIZON) { // activate thumb.
            previewView.setHorizonLevelListener(this);

            // restore thumb position.
            PhotoData photoData = getPhotoData();
            int horizonLevel = photoData.landscapeInfo.getHorizonLevel();
            float relativeLevel = ((float) horizonLevel) / photoData.sampleSize;
            previewView.setHorizonLevel(relativeLevel);
            previewView.setResizeListener(this);

            // Without a stored level, loader 10 runs, and the splash stays until onLoadFinished.
            if (!getPhotoData().landscapeInfo.isHorizonLevelSet()) {
                horizonLoading = true;
                getLoaderManager().restartLoader(10, null, this);
            }

            if (layoutHooked && !horizonLoading) {
                releaseLayoutSplash();
                SplashHelper.hide(splashView);
            }
        }
        // Marks the bitmap step of the composite as complete.
        bitmapTask.done();
    }

    private void glOnPreloadFinish() {
        Logger.log("PreviewFragment", "glOnPreloadFinish");
        attachStage();

        // In horizon mode the splash is released here only if the bitmap exists and no loader is
        // pending. Otherwise setPreviewBitmap or onLoadFinished releases it later.
        if ((mode == MODE_VIEW) || (previewBitmap != null && !horizonLoading)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    releaseLayoutSplash();
                    // If no preview was ever produced, the screen has nothing to show, so it
                    // navigates back.
                    if (previewBitmap == null) {
                        getNavigator().back();
                    } else {
                        SplashHelper.hide(splashView);
                    }
                }
            });
        }
    }

    /**
     * Runs on the render view's thread. It positions the landscape horizon before adding the stage
     * to the root, then fits the stage to the root and follows later resizes.
     */
    private void attachStage() {
        layoutHooked = true;
        DisplayList root = eraserView.renderer.root;

        stage.init();
        stage.selectStubLandscape();
        layoutSkyHorizon();

        root.addChild(stage);

        updateStageBounds();
        root.onResize.add(stageSizeListener);

        // From here on, updateSkyHorizon actually moves the horizon.
        stageReady = true;

        if (mode == MODE_VIEW) {
            showSwipeHint();
        }
    }

    private void showSwipeHint() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                showHint(guideSection, LocaleManager.translate("Swipe the screen to see weather changes over time"));
            }
        });
    }

    private void updateStageBounds() {
        DisplayList root = eraserView.renderer.root;
        // A zero width means the root is not laid out yet. onResize calls this again later.
        if (root.getWidth() == 0) return;
        stage.setBounds(0, 0, root.getWidth(), root.getHeight());
    }

    private void layoutSkyHorizon() {
        Logger.log("PreviewFragment", "layoutSkyHorizon");
        int position = computeHorizonPosition();
        if (position != -1) {
            final Landscape landscape = stage.getLandscape();
            landscape.info.setHorizonLevel(position);
            // Applying landscape info has to happen on the stage thread, so calls from any other
            // thread are posted there.
            if (Thread.currentThread() != stage.getThreadController().getThread()) {
                stage.getThreadController().post(new Runnable() {
                    @Override
                    public void run() {
                        landscape.info.apply();
                    }
                });
            } else {
                landscape.info.apply();
            }
        }
    }

    /**
     * Stores the bitmap only. init shows it in view mode once the view exists.
     */
    public void presetPreviewBitmap(Bitmap bitmap) {
        previewBitmap = bitmap;
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = super.onBackPressed();

        if (!handled) {
            // Back turns into save and forward only for a photo without a source URI whose horizon
            // was edited, and only when canEditHorizon allows it. Every other unhandled back stays
            // unhandled.
            if (getPhotoData() != null && !getPhotoData().hasSourceUri() && previewView.hasChanges()) {
                if (canEditHorizon()) {
                    // instead of just going back save data and forward to the next screen
                    forwardOnBack = true;
                    save(true);
                } else {
                    return handled;
                }
            } else {
                return handled;
            }
        }

        return true;
    }

    @Override
    protected void goBack() {
        if (forwardOnBack) {
            // Screen 2 is the same target that forward uses.
            getNavigator().goTo(2);
        } else {
            getNavigator().back();
        }
        super.goBack();
    }
}
