package yo.lib.skyeraser.ui.tools;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.locale.LocaleManager;

import yo.lib.R;
import yo.lib.skyeraser.colorkill.ColorKiller;
import yo.lib.skyeraser.core.DrawingView;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.ui.crop.BaseEditFragment;
import yo.lib.skyeraser.ui.screens.EraserScreens;

/**
 * Erasing the sky: the brush marks sky, the eraser takes marks back, colour kill and flood fill
 * pick the sky by the colour tapped, and the brush then marks only inside that pick; undo steps
 * back. The marks become the photo's mask.
 */
public class EraseFragment extends BaseEditFragment implements View.OnClickListener,
        DrawingView.ColorKillerUiCallback {
    private DrawingView drawingView;
    private Button nextButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.erase_fragment, container, false);
        drawingView = (DrawingView) view.findViewById(R.id.drawing_view);
        drawingView.setContext(getActivity());
        drawingView.setColorKillerUiCallback(this);
        int[] buttons = {R.id.brush, R.id.eraser, R.id.color_kill, R.id.flood_fill, R.id.undo, R.id.button};
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(this);
        }
        ((Button) view.findViewById(R.id.brush)).setText(LocaleManager.translate("Brush"));
        ((Button) view.findViewById(R.id.eraser)).setText(LocaleManager.translate("Eraser"));
        ((Button) view.findViewById(R.id.color_kill)).setText(LocaleManager.translate("Color"));
        ((Button) view.findViewById(R.id.flood_fill)).setText(LocaleManager.translate("Fill"));
        ((Button) view.findViewById(R.id.undo)).setText(LocaleManager.translate("Undo"));
        nextButton = (Button) view.findViewById(R.id.button);
        return view;
    }

    @Override
    public void bindPhotoData(final PhotoData photoData) {
        super.bindPhotoData(photoData);
        nextButton.setText(photoData.hasSourceUri() ? LocaleManager.translate("Next") : LocaleManager.getFinishLabel());
        // The view places the photo by its own size, so this waits for the layout.
        drawingView.post(new Runnable() {
            @Override
            public void run() {
                if (drawingView == null || photoData.photoBitmap == null) return;
                drawingView.setPhoto(photoData.photoBitmap);
                if (photoData.maskBitmap != null) {
                    drawingView.setDefaultMask(photoData.maskBitmap.copy(Bitmap.Config.ARGB_8888, true));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.brush) {
            drawingView.discardColorKill();
        } else if (id == R.id.eraser) {
            drawingView.setBrushType(DrawingView.BrushType.ERASER);
        } else if (id == R.id.color_kill) {
            startColorKill(DrawingView.COLOR_KILL_MODE_GAIA);
        } else if (id == R.id.flood_fill) {
            startColorKill(DrawingView.COLOR_KILL_MODE_SIMPLE);
        } else if (id == R.id.undo) {
            drawingView.undo();
        } else if (id == R.id.button) {
            accept();
        }
    }

    private void startColorKill(int mode) {
        drawingView.setColorKillerCallback(new EraserController(new ColorKiller(mode), drawingView));
        drawingView.setColorKillerMode(mode);
        drawingView.startColorKillPixel();
    }

    /**
     * The marks become the mask; a new photo goes on to the horizon, an edited landscape is saved.
     */
    private void accept() {
        PhotoData photoData = getPhotoData();
        if (photoData == null || !drawingView.isReady()) return;
        // Marks made inside a colour pick join the history only when the pick is left.
        drawingView.discardColorKill();
        // The undo history holds every finished stroke; the view's own mask shows the last one
        // only after its next redraw.
        Bitmap mask = drawingView.history.getRedBitmap().copy(Bitmap.Config.ARGB_8888, true);
        if (photoData.maskBitmap != null) photoData.maskBitmap.recycle();
        photoData.maskBitmap = mask;
        if (photoData.hasSourceUri()) {
            EraserScreens.showHorizon(getFragmentManager(), true);
        } else {
            save(true);
        }
    }

    @Override
    public void onColorKillApplied() {
        drawingView.switchToColorKillArea();
    }

    @Override
    public void onColorKillPicked() {
    }

    @Override
    public void onColorKillFinished() {
    }

    @Override
    public void onColorKillReset() {
    }

    @Override
    public void onPathSaved() {
    }

    @Override
    public void onPathRejected() {
    }

    @Override
    protected void goBack() {
        getNavigator().back();
        super.goBack();
    }

    @Override
    public boolean hasChanges() {
        return drawingView != null && drawingView.hasUndoHistory();
    }

    @Override
    public void releaseBitmaps() {
        if (drawingView != null) {
            drawingView.recycle();
            drawingView = null;
        }
    }

    @Override
    protected String getTitle() {
        return LocaleManager.translate("Erase the sky");
    }
}
