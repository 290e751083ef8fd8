/*
 * Builds a landscape texture from a zip archive named by a file URI, off the calling thread.
 * loadBitmaps reads the bounds of photo.jpg to pick a decode sample size, then decodes the photo
 * and mask.png, cuts the mask out over a blurred copy and converts the result to a pixel buffer.
 * When an attempt runs out of memory, the loop frees every bitmap and retries with the sample size
 * doubled until it passes MAX_SAMPLE_SIZE. Results are posted back to the thread controller, and
 * doFinish then gives the pixel buffer to the base texture. The bitmap fields are shared by the
 * loop and its helpers, and are nulled whenever they are recycled.
 */
package yo.lib.stage.landscape.photo;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Build;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.Config;
import rs.lib.Log2;
import rs.lib.Dispatcher;
import rs.lib.bitmap.BitmapUtils;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.gl.TextureUtil;
import rs.lib.display.Texture;
import rs.lib.texture.BaseTextureLoadTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.DisplayUtils;
import rs.lib.util.MemoryUtils;
import rs.lib.util.StringUtils;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class PhotoLandscapeTextureLoadTask extends BaseTextureLoadTask {
	public Context activityContext;
	/**
	 * Set by readPhoto to the inverse of the sample size used, e.g. 0.25 for a sample size of 4.
	 */
	public float scale = 1;
	private final LandscapeInfo myLandscapeInfo;
	private Bitmap myPictureBitmap;
	private Bitmap myMaskBitmap;
	private Bitmap myLandscapeBitmap;
	private PixelBuffer myLandscapePixelBuffer;
	/**
	 * Decode sample size read by readPhoto; it doubles after each out-of-memory attempt.
	 */
	private int mySampleSize;
	/**
	 * Used both as the blur downscale divisor and as the multiplier for the retry sample size.
	 */
	private static final int BLUR_FACTOR = 2;
	private static final int MAX_SAMPLE_SIZE = 16;

	protected PhotoLandscapeTextureLoadTask(Texture baseTexture, LandscapeInfo landscapeInfo) {
		super(baseTexture);
		myLandscapeInfo = landscapeInfo;
	}

	@Override
	protected void doStart() {
		// These counters are decremented only inside the runnables posted by onBitmapsThreadError
		// and onBitmapsThreadSuccess.
		Log2.totalThreadCount++;
		Log2.runningThreadCount++;
		new Thread(new Runnable() {
			public void run() {
				PhotoLandscapeTextureLoadTask.this.loadBitmaps();
			}
		}, "PhotoLandscapeTextureLoadTask thread").start();
	}

	private void loadBitmaps() {
		Dispatcher.getInstance().getContext();
		Uri uri = Uri.parse(myLandscapeInfo.getUrl());
		ZipFile zipFile;
		try {
			String scheme = uri.getScheme();
			// Only file URIs are accepted, because the archive is opened from a local path.
			if (!"file".equals(scheme)) throw new RuntimeException("Unexpected input");
			File file = new File(uri.getPath());
			if (!file.exists()) {
				onBitmapsThreadError(new IOException("file NOT found " + uri.toString()));
				return;
			}
			zipFile = new ZipFile(file.getAbsolutePath());
		}
		catch (FileNotFoundException e) {
			onBitmapsThreadError(e);
			return;
		}
		catch (IOException e) {
			onBitmapsThreadError(e);
			return;
		}
		mySampleSize = 1;
		ZipEntry photoEntry = zipFile.getEntry("photo.jpg");
		if (photoEntry == null) {
			closeZipFile(zipFile);
			onBitmapsThreadError(new IOException("photo.jpg file missing"));
			return;
		}
		InputStream inputStream = null;
		try {
			inputStream = zipFile.getInputStream(photoEntry);
			BitmapFactory.Options o = new BitmapFactory.Options();
			// A bounds-only decode fills outWidth and outHeight without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, o);
			int displayWidth = Config.getDisplayWidth();
			int displayHeight = Config.getDisplayHeight();
			int imageWidth = o.outWidth;
			int imageHeight = o.outHeight;
			// The image width is divided by the larger display side and floored before rounding,
			// e.g. 4000 / 1920 floors to 2.
			mySampleSize = StringUtils.nearestPower2((int)Math.floor((float)imageWidth / (float)Math.max(displayWidth, displayHeight)));
			Log2.log("NEW PHOTO OPTIONS, Display: " + displayWidth + " : " + displayHeight + " Image: " + imageWidth + " : " + imageHeight + " best sSize: " + mySampleSize);
		}
		catch (IOException e) {
			IoUtils.closeSilently(inputStream);
			closeZipFile(zipFile);
			onBitmapsThreadError(e);
			return;
		}
		finally {
			IoUtils.closeSilently(inputStream);
		}
		// Retry with a larger sample size while decoding runs out of memory
		while (mySampleSize <= MAX_SAMPLE_SIZE) {
			try {
				// The entry is looked up again on every attempt, and each attempt opens fresh
				// streams.
				photoEntry = zipFile.getEntry("photo.jpg");
				if (photoEntry == null) throw new IOException("photo.jpg entry can not be opened.");
				myPictureBitmap = readPhoto(zipFile, photoEntry);
				Log2.log("after photo loaded, available memory=" + MemoryUtils.getAvailableMemory());
				ZipEntry maskEntry = zipFile.getEntry("mask.png");
				if (maskEntry == null) throw new IOException("mask.png entry can not be opened.");
				// The mask is passed the decoded photo so it can be sized to match it; rotation 0
				// means no turn is applied.
				myMaskBitmap = readMask(zipFile, maskEntry, myPictureBitmap, 0);
				Log2.log("after mask loaded, available memory=" + MemoryUtils.getAvailableMemory());
				myLandscapeBitmap = renderLandscapeBitmap();
				// The finally block below recycles all three bitmaps even on success, so only this
				// pixel buffer outlives the loop.
				myLandscapePixelBuffer = TextureUtil.createPixelBuffer(myLandscapeBitmap);
				break;
			}
			catch (IOException e) {
				closeZipFile(zipFile);
				// Read errors end the task at once; only out-of-memory errors lead to a retry.
				onBitmapsThreadError(e);
				return;
			}
			catch (OutOfMemoryError e) {
			}
			finally {
				// Freeing the bitmaps after each attempt lets the next, smaller decode reuse that
				// memory.
				recycleBitmaps();
			}
			// Starting at 1, the attempts use 1, 2, 4, 8 and 16; the next doubling to 32 ends the
			// loop.
			mySampleSize *= BLUR_FACTOR;
		}
		closeZipFile(zipFile);
		// The break exits with the size still within the limit, so a larger value means no attempt
		// completed.
		if (mySampleSize > MAX_SAMPLE_SIZE) {
			onBitmapsThreadError(new Exception("Can't load landscape"));
			return;
		}
		onBitmapsThreadSuccess();
	}

	private static void closeZipFile(ZipFile zipFile) {
		try {
			zipFile.close();
		}
		catch (IOException e) {
		}
	}

	/**
	 * Fields are nulled after recycling so later calls skip them, and bitmaps already recycled by
	 * renderLandscapeBitmap are not recycled again.
	 */
	private void recycleBitmaps() {
		if (myPictureBitmap != null) {
			myPictureBitmap.recycle();
			myPictureBitmap = null;
		}
		if (myMaskBitmap != null) {
			myMaskBitmap.recycle();
			myMaskBitmap = null;
		}
		if (myLandscapeBitmap != null) {
			myLandscapeBitmap.recycle();
			myLandscapeBitmap = null;
		}
	}

	/**
	 * Cuts the mask out of the photo and draws the photo over a blurred copy of itself.
	 */
	private Bitmap renderLandscapeBitmap() {
		Bitmap bitmap = myPictureBitmap;
		if (!(bitmap.getWidth() > 0) || !(bitmap.getHeight() > 0))
			throw new RuntimeException("Unexpected bitmap dimensions, width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight() + ", url=" + myLandscapeInfo.getUrl());
		// Without a mask, the decoded photo is returned unchanged.
		if (myMaskBitmap != null) {
			// The photo needs an alpha channel so DST_OUT can make pixels transparent.
			bitmap.setHasAlpha(true);
			Canvas canvas = new Canvas();
			canvas.setBitmap(bitmap);
			Paint paint = new Paint();
			// DST_OUT multiplies the photo's alpha by one minus the mask's alpha, so opaque mask
			// pixels erase the photo.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawBitmap(myMaskBitmap, 0, 0, paint);
			myMaskBitmap.recycle();
			myMaskBitmap = null;
			Bitmap halfBitmap = null;
			try {
				// Shrinking by BLUR_FACTOR and scaling back with filtering blurs the image, e.g.
				// 1000x800 to 500x400 and back to 1000x800.
				halfBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / BLUR_FACTOR, bitmap.getHeight() / BLUR_FACTOR, true);
				// A null result is treated as out of memory so the load loop retries with a larger
				// sample size.
				if (halfBitmap == null) throw new OutOfMemoryError("blur1 is null");
				bitmap = Bitmap.createScaledBitmap(halfBitmap, bitmap.getWidth(), bitmap.getHeight(), true);
			}
			catch (OutOfMemoryError e) {
				if (halfBitmap != null) halfBitmap.recycle();
				throw e;
			}
			halfBitmap.recycle();
			Canvas newCanvas = new Canvas();
			Paint newPaint = new Paint();
			newCanvas.setBitmap(bitmap);
			// SRC_ATOP keeps the blurred copy's alpha and draws the sharp masked photo wherever it
			// is opaque, so only the mask edges show blurred pixels.
			newPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
			newCanvas.drawBitmap(myPictureBitmap, 0, 0, newPaint);
			// The field is cleared after recycling so recycleBitmaps does not touch this bitmap
			// again.
			myPictureBitmap.recycle();
			myPictureBitmap = null;
		}
		return bitmap;
	}

	private void onBitmapsThreadError(final Exception error) {
		// Results are posted so errorFinish and finish run on the controller's thread; each path
		// undoes the runningThreadCount increment from doStart.
		myThreadController.post(new Runnable() {
			public void run() {
				Log2.runningThreadCount--;
				PhotoLandscapeTextureLoadTask.this.errorFinish(error);
			}

		});
	}

	private void onBitmapsThreadSuccess() {
		// When the controller is disposed, nothing is posted and finish is not called.
		if (myThreadController.isDisposed()) return;
		myThreadController.post(new Runnable() {
			public void run() {
				Log2.runningThreadCount--;
				PhotoLandscapeTextureLoadTask.this.finish();
			}

		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	@Override
	public void doFinish(TaskEvent event) {
		super.doFinish(event);
		// The buffer goes to the texture only on a normal finish; the field is then cleared so the
		// task no longer refers to it.
		if (isCancelled() || myError != null) return;
		if (myLandscapePixelBuffer != null) {
			myBaseTexture.setPixelBuffer(myLandscapePixelBuffer);
			myLandscapePixelBuffer = null;
		}
	}

	/**
	 * Resets the stream, reopening the zip entry when the stream can not be reset.
	 */
	private static InputStream resetStream(InputStream inputStream, ZipFile file, ZipEntry entry) throws IOException {
		try {
			// Reset returns to the last mark; when there is no valid mark it throws, and the entry
			// is opened again instead.
			inputStream.reset();
		}
		catch (IOException e) {
			IoUtils.closeSilently(inputStream);
			inputStream = file.getInputStream(entry);
		}
		return inputStream;
	}

	private Bitmap readPhoto(ZipFile zipFile, ZipEntry entry) throws IOException {
		InputStream inputStream = null;
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = mySampleSize;
			// The bitmap must be mutable because renderLandscapeBitmap draws on it with a Canvas.
			options.inMutable = true;
			inputStream = zipFile.getInputStream(entry);
			if (!inputStream.markSupported()) {
				inputStream = new BufferedInputStream(inputStream);
			}
			// Reading the EXIF rotation consumes the stream, so it is rewound or reopened before
			// the full decode.
			int rot = ExifUtils.getRotation(inputStream);
			inputStream = resetStream(inputStream, zipFile, entry);
			Log2.log("photo, before decodeStream(), availableMb=" + MemoryUtils.getAvailableMemory());
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			Log2.log("photo, after decodeStream(), availableMb=" + MemoryUtils.getAvailableMemory());
			// A failed decode becomes an IOException, which ends the task without a retry.
			if (bitmap == null) throw new IOException("Can't load photo");
			Log2.log("NEW PHOTO loaded, Dimensions " + bitmap.getWidth() + " : " + bitmap.getHeight() + ", rotation " + rot);
			bitmap = BitmapUtils.rotateBitmap(bitmap, rot);
			Log2.log("photo, after rotateBitmap(), availableMb=" + MemoryUtils.getAvailableMemory());
			scale = 1 / (float)mySampleSize;
		}
		catch (OutOfMemoryError e) {
			// Any partly built bitmap is freed before the error goes back to the retry loop.
			if (bitmap != null) bitmap.recycle();
			throw e;
		}
		finally {
			IoUtils.closeSilently(inputStream);
		}
		return bitmap;
	}

	/**
	 * Decodes the mask and scales it up to the photo's width when it is smaller than the photo.
	 */
	public Bitmap readMask(ZipFile zipFile, ZipEntry entry, Bitmap photoBitmap, int rotation) throws IOException {
		Bitmap bitmap = null;
		InputStream inputStream = null;
		try {
			inputStream = zipFile.getInputStream(entry);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			if (!inputStream.markSupported()) {
				inputStream = new BufferedInputStream(inputStream);
			}
			// The mark limit is the number of bytes available, so reset can return to the start
			// after the bounds decode.
			inputStream.mark(inputStream.available());
			BitmapFactory.decodeStream(inputStream, null, options);
			int imageWidth = options.outWidth;
			int imageHeight = options.outHeight;
			inputStream = resetStream(inputStream, zipFile, entry);
			options = new BitmapFactory.Options();
			boolean decodeNoSampling = false;
			// A mask at least as large as the photo is sampled down, e.g. 3000 / 1000 rounds to 3,
			// and rounding down to a power of two gives 2, a 1500-wide mask.
			if (imageHeight >= photoBitmap.getHeight() && imageWidth >= photoBitmap.getWidth()) {
				int sampleSize = Math.round((float)imageWidth / (float)photoBitmap.getWidth());
				sampleSize = toNearestPower2(sampleSize, false);
				options.inSampleSize = sampleSize;
			}
			else {
				// A mask smaller in either dimension is decoded in full and scaled by the width
				// ratio, e.g. 500 to 1000 gives a scale of 2.
				options.inSampleSize = 1;
				decodeNoSampling = true;
			}
			inputStream = resetStream(inputStream, zipFile, entry);
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			if (bitmap == null)
				throw new IOException("BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + options);
			float scale = 1;
			if (decodeNoSampling) {
				scale = (float)photoBitmap.getWidth() / (float)imageWidth;
			}
			// A scale below 1 is not applied, so the mask keeps its decoded size.
			if (rotation != 0 || scale > 1) {
				try {
					Matrix matrix = new Matrix();
					matrix.setRotate(rotation);
					matrix.setScale(scale, scale);
					Bitmap oldBitmap = bitmap;
					// With filtering off, the mask is scaled without interpolation.
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
					oldBitmap.recycle();
				}
				catch (NullPointerException e) {
					String comment = "available memory: " + MemoryUtils.getAvailableMemory() + ";" + "\n";
					comment += "mask bitmap null: " + (bitmap == null) + ";" + "\n";
					int[] size = DisplayUtils.getDisplaySize(Dispatcher.getInstance().getContext());
					int displayWidth = size[0];
					int displayHeight = size[1];
					comment += "display: " + "w=" + displayWidth + "h=" + displayHeight + ";" + "\n";
					Tracker tracker = Dispatcher.getInstance().tracker;
					Map<String, String> map = new HitBuilders.EventBuilder().setCategory("debug").setAction("NPE in readMask").setLabel(comment).build();
					tracker.send(map);
					throw new OutOfMemoryError("NPE in read mask");
				}
			}
		}
		catch (OutOfMemoryError e) {
			if (bitmap != null) bitmap.recycle();
			throw e;
		}
		finally {
			IoUtils.closeSilently(inputStream);
		}
		return bitmap;
	}

	/**
	 * Rounds to a power of two through base-2 logarithms, e.g. 5 gives log2 of about 2.32, so 4
	 * when rounding down and 8 when rounding up; inputs of zero or less give 1.
	 */
	public static int toNearestPower2(int input, boolean up) {
		if (input <= 0) return 1;
		double ln = Math.log(input);
		double l2 = Math.log(2);
		double r = ln / l2;
		double v = up ? Math.ceil(r) : Math.floor(r);
		return (int)Math.pow(2, v);
	}

	/**
	 * Holds the texture and landscape info, and create builds the load task from them.
	 */
	public static class Builder extends BaseTextureLoadTask.Builder {
		private final Texture myTexture;
		private LandscapeInfo myLandscapeInfo;

		public Builder(Texture texture, LandscapeInfo landscapeInfo) {
			myTexture = texture;
			myLandscapeInfo = landscapeInfo;
		}

		public BaseTextureLoadTask create() {
			return new PhotoLandscapeTextureLoadTask(myTexture, myLandscapeInfo);
		}
	}
}
