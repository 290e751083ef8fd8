/*
 * Keeps the edits of one color-kill session as two command chains over a shared blank base. The
 * mask chain is built from added mask bitmaps and strokes, and the path chain holds the strokes
 * alone. addMask must run first because it creates both bases; until then the stroke savers log an
 * error and do nothing. The commands list records pushes in order, so undo can step back whichever
 * chain its newest entry heads.
 */
package yo.lib.skyeraser.core.command;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import yo.lib.skyeraser.core.SaveResult;
import yo.lib.skyeraser.util.Logger;

public class ColorKillSession {
    /**
     * Holds added masks and path commands in order; the mask-chain entries pushed by savePath and
     * savePathErase are not listed and are stepped back together with their path command.
     */
    private LinkedList<Command> commands;
    private Command lastPathCommand = null;
    private Command lastMaskCommand = null;
    private Bitmap bitmap;

    private final Paint maskPaint = new Paint();
    private Canvas canvas;

    public ColorKillSession() {
        commands = new LinkedList<>();

        // DST_IN keeps destination pixels only where the drawn source is opaque, scaled by the
        // source's alpha.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas = new Canvas();
    }

    /**
     * Draws source with DST_IN onto the bitmap the path chain returns, so strokes survive only
     * where source has pixels. That same bitmap is changed in place and returned. Needs addMask
     * first, because lastPathCommand is null before it.
     */
    public Bitmap maskBitmap(Bitmap source) {
        Bitmap result = lastPathCommand.getBitmap();
        canvas.setBitmap(result);
        canvas.drawBitmap(source, 0, 0, maskPaint);
        return result;
    }

    public Bitmap getResultBitmap() {
        return lastMaskCommand.getBitmap();
    }

    public void reset() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        ColorKiller2.releaseChain(lastMaskCommand);
        ColorKiller2.releaseChain(lastPathCommand);
        lastPathCommand = null;
        lastMaskCommand = null;
        commands.clear();

        canvas.setBitmap(null);
    }

    public void addMask(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        boolean maskInitialized = lastMaskCommand != null;
        if (!maskInitialized) {
            // The first mask creates a blank bitmap of the source's size, which serves uncopied as
            // the base of both chains.
            Bitmap maskSample = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            lastMaskCommand = new BitmapCommand(maskSample, null, false, false);
            lastPathCommand = new BitmapCommand(maskSample, null, false, true);
        }
        lastMaskCommand = new BitmapCommand(source, lastMaskCommand);
        commands.add(lastMaskCommand);
        ((BitmapCommand) lastMaskCommand).setStatus(SaveResult.OK);
    }

    public void savePath(Path path, Paint paint, int xOffset, int yOffset) {
        if (!canSavePath()) {
            return;
        }

        // Each stroke adds one entry to both chains, but only the path command is listed, so
        // undoCommand steps both heads back together.
        lastPathCommand = new PathCommand(path, paint, xOffset, yOffset, lastPathCommand);
        commands.add(lastPathCommand);
        lastMaskCommand = new SrcPathCommand(path, paint, xOffset, yOffset, lastMaskCommand);
    }

    public void savePathErase(Path path, Paint srcPaint, Paint dstPaint, int xOffset, int yOffset) {
        if (!canSavePath()) {
            return;
        }

        lastPathCommand = new PathCommand(path, srcPaint, xOffset, yOffset, lastPathCommand);
        commands.add(lastPathCommand);
        lastMaskCommand = new FallbackCommand(lastMaskCommand);
    }

    private boolean canSavePath() {
        if (lastPathCommand == null) {
            Logger.error("ColorKillerHolder::ColorKillSession", "savePath: path stack is null");
            return false;
        }

        if (lastMaskCommand == null) {
            Logger.error("ColorKillerHolder::ColorKillSession", "savePath: myLastMaskCommand null");
            return false;
        } else {
            return true;
        }
    }

    public boolean isInitial() {
        return isBase(lastMaskCommand) && isBase(lastPathCommand);
    }

    public static boolean isBase(Command command) {
        return command == null || command.getPrevious() == null;
    }

    public int getStepCount() {
        if (isInitial()) {
            return 0;
        }
        // Each chain's depth counts its base, hence minus two. For example, one mask and then one
        // saved path give mask depth 3 and path depth 2, so 3 steps.
        return lastMaskCommand.getDepth() + lastPathCommand.getDepth() - 2;
    }

    public Command undo() {
        Logger.debug("ColorKillerHolder::ColorKillSession", "undo: queue=%d", commands.size());
        Command command = commands.pollLast();
        if (command == null) {
            return null;
        }

        undoCommand(command);

        return command;
    }

    private SaveResult undoCommand(Command command) {
        // A base entry is never undone, so NOTHING comes back and neither head moves.
        if (command == null || command.getPrevious() == null) {
            return SaveResult.NOTHING;
        }

        SaveResult status = command.getStatus();

        // A path entry also extended the mask chain when it was saved, so both heads step back; a
        // mask entry moves only the mask head.
        if (command == lastPathCommand) {
            lastPathCommand = lastPathCommand.getPrevious();
            lastMaskCommand = lastMaskCommand.getPrevious();
        } else if (command == lastMaskCommand) {
            lastMaskCommand = lastMaskCommand.getPrevious();
        }

        return status;
    }

    public Command getLastCommand() {
        if (commands.size() > 0) {
            return commands.getLast();
        }

        return null;
    }

    public int getRedPathLength() {
        int result = 0;
        List<PathCommand> paths = collectPathCommands();
        Logger.debug("ColorKillerHolder::ColorKillSession", "calculateRedPathLength: stack size=%d", paths.size());

        if (paths.size() > 0) {
            PathCommand c = paths.get(0);
            Path path = c.getPath();
            Paint paint = c.getPaint();
            // Only the newest stroke is measured, since the list is ordered newest first, and it
            // counts only when its color equals this constant.
            boolean red = paint.getColor() == 0xFFDC0000;

            if (red) {
                float measure = new PathMeasure(path, false).getLength();

                // A path shorter than one pixel, such as a tap, counts as just the stroke width;
                // otherwise the width is added to the length, e.g. length 40.6 and width 12 give
                // (int) 52.6 = 52.
                if (measure < 1) {
                    result += (int) (paint.getStrokeWidth());
                } else {
                    result += (int) (measure + paint.getStrokeWidth());
                }
            }
        }

        Logger.debug("ColorKillerHolder::ColorKillSession", "calculateRedPathLength: result=%d", result);
        return result;
    }

    private List<PathCommand> collectPathCommands() {
        ArrayList<PathCommand> result = new ArrayList<>();
        // Walks from the path head back to the base, so results are newest first and non-path
        // commands such as the base are skipped.
        Command command = lastPathCommand;
        while (command != null) {
            if (command instanceof PathCommand) {
                result.add((PathCommand) command);
            }

            command = command.getPrevious();
        }

        return result;
    }

}
