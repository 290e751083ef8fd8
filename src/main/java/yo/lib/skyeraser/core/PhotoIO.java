/*
 * Turns activity results and view intents into pick results. It loads photos and masks into
 * memory, scaled to the display or a set target size, and prepares photo bytes as zip entries
 * whose sizes and CRC are computed before writing. A pick comes from one of three places: the
 * camera file set up by createCaptureIntent, a gallery image (which gets a fresh picture-type
 * LandscapeInfo in the shared collection), or a landscape archive whose ywlj entry is parsed.
 * loadPhoto then reads either the source image URI or the mask.png and photo.jpg entries of the
 * landscape zip. readPhoto picks a power-of-two sample size by probing memory, and cache folders
 * are chosen by integer location codes in getCacheDirPath.
 */
package yo.lib.skyeraser.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import rs.lib.Log2;
import rs.lib.locale.LocaleManager;
import rs.lib.geom.Size;
import rs.lib.util.DisplayUtils;
import rs.lib.util.MemoryUtils;

import yo.lib.AppContext;
import yo.lib.skyeraser.core.source.InputSource;
import yo.lib.skyeraser.core.source.InputStreamHelper;
import yo.lib.skyeraser.core.source.UriInputSource;
import yo.lib.skyeraser.core.source.ZipEntrySource;
import yo.lib.skyeraser.util.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class PhotoIO {
	/**
	 * When set through setTargetSize, readPhoto scales against this size instead of the display,
	 * and fails rather than sampling further when memory runs short.
	 */
	private Size targetSize;
	
	/**
	 * Outcome of a pick, filled in by the handle methods. success starts false, is set true once
	 * an OK result or a non-null data URI is seen, and is cleared again on any later failure.
	 */
	public class PickResult
	{
		public Uri uri;
		private boolean success = false;
		private boolean fromCamera = false;
		private boolean newLandscape = false;
		private LandscapeInfo landscapeInfo = null;
		
		public boolean isSuccess()
		{
			return success;
		}
		
		public boolean isNewLandscape()
		{
			return newLandscape;
		}
		
		public LandscapeInfo getLandscapeInfo()
		{
			return landscapeInfo;
		}
	} 
	
	private final Context context;
	/**
	 * Set by createCaptureIntent and read back by setCaptureResult, so the capture intent must be
	 * created on this same instance before its result is handled.
	 */
	private Uri captureUri;
	/**
	 * Multiplier used by estimateBitmapMb; 14 by default, changeable with setMemoryFactor.
	 */
	private int memoryFactor;
	
	public interface Callback
	{
		void onComplete();	
	}
	
	public PhotoIO(Context context)
	{
		this.memoryFactor = 14;
		this.context = context;
	}
	
	/**
	 * Only request code 100 with RESULT_OK counts. A null intent or an image-capture action is
	 * treated as a camera result; otherwise a data path ending in yla is read as a landscape
	 * archive, and anything else as a picked picture.
	 */
	public PickResult handleActivityResult(int requestCode, int resultCode, Intent intent)
	{
		PickResult result = new PickResult();

		if (resultCode == Activity.RESULT_OK && requestCode == 100)
		{
			result.success = true;
			
			if (isCaptureRequest(intent))
				setCaptureResult(result);
			else
			{
				Uri uri = intent.getData();
				if (uri == null) result.success = false; 
				else 
				{
					String path = uri.getPath();
					// The check is on the raw path suffix, so /x/name.yla loads as a landscape
					// while /x/img.jpg becomes a new picture landscape.
					if (path.endsWith("yla")) loadLandscapeInfo(result, uri);
					else setPickedResult(uri, result);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Used for intents that open a file directly. Unlike handleActivityResult, any URI whose MIME
	 * type is not JPEG or PNG image and whose last segment lacks an image extension is taken as a
	 * landscape archive.
	 */
	public PickResult handleIntent(Intent intent)
	{
		PickResult result = new PickResult();
		
		Uri uri = intent.getData();
		if (uri == null) result.success = false;
		else
		{
			result.success = true;
			
			if (isImageIntent(intent) || hasImageExtension(intent))
				setPickedResult(uri, result);
			else loadLandscapeInfo(result, uri);
		}
		
		return result;
	}
	
	private boolean hasImageExtension(Intent intent)
	{
		boolean r = false;

		Uri uri = intent.getData();
		if (uri != null)
		{
			// Lowercased, so IMG.JPG and photo.Jpeg both count.
			String path = uri.getLastPathSegment().toLowerCase();
			r = path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".jpeg");
		}
		
		return r;
	}
	
	public boolean isImageIntent(Intent intent)
	{
		String mime = intent.getType();
		// Needs both an image prefix and jpeg or png in the type, so image/jpeg and image/png pass
		// while image/gif or a null type do not.
		return mime != null && mime.startsWith("image") && (mime.contains("jpeg") || mime.contains("png"));
	}
	
	/**
	 * Camera results carry no data URI, so the file URI prepared in createCaptureIntent is used
	 * instead, and no LandscapeInfo is created here.
	 */
	private void setCaptureResult(PickResult result)
	{
		result.uri = captureUri;
		result.fromCamera = true;
		result.newLandscape = true;
	}
	
	/**
	 * Registers a new picture-type LandscapeInfo with a random UUID id in the shared collection
	 * right away, so each successful pick adds one entry even before anything is saved.
	 */
	private void setPickedResult(Uri uri, PickResult result)
	{
		LandscapeInfo info = new LandscapeInfo();
		info.setType("picture");
		String id = UUID.randomUUID().toString();
		info.setId(id);
		
		LandscapeInfoCollection.geti().put(info);
		result.newLandscape = true;
		result.landscapeInfo = info;
		result.uri = uri;
	}
	
	/**
	 * Reads the title column of the first row returned for the URI. Falls back to def when the
	 * query yields no cursor, no rows or no such column.
	 */
	public static String getDisplayName(Context context, Uri uri, String def)
	{
		String name = def;
		Cursor cursor = queryUri(context, uri);
		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				if (cursor.getColumnIndex("title") >= 0) name = cursor.getString(cursor.getColumnIndex("title"));
			}
			
			cursor.close();
		}
		
		return name;
		
	}
	
	/**
	 * Streams the archive as a zip and parses only the first entry whose name ends in ywlj,
	 * registering the result in the shared collection. Success is cleared when the stream cannot
	 * be opened, no such entry exists or any exception is thrown. The zip stream is closed in
	 * every case.
	 */
	public void loadLandscapeInfo(PickResult result, Uri uri)  {
		String path = uri.getPath();
		ZipInputStream zis = null;
		
		try
		{
			InputStream stream = InputStreamHelper.openInputStream(context, uri);
			if (stream == null)
			{
				result.success = false;
				return;
			}
			
			zis = new ZipInputStream(stream);
			ZipEntry ze = null;
			
			while ((ze = zis.getNextEntry()) != null)
			{
				if (ze.getName().endsWith("ywlj"))
				{
					// Parsing reads straight from the zip stream positioned at this entry,
					// together with the URI path, and the loop then breaks without closeEntry.
					result.landscapeInfo = LandscapeInfo.loadJson(path, zis);
					LandscapeInfoCollection.geti().put(result.landscapeInfo);
					break;
				}
				
				// Moves past the rest of a non-matching entry before the next header is read.
				zis.closeEntry();
			}
			
			if (result.landscapeInfo == null)
			{
				result.success = false;
				return;
			}
			
			// Marks the result as an existing landscape rather than a new one.
			result.newLandscape = false;
		} catch (Exception e) {
			Log2.logException(e);
			result.success = false;
		} finally {
			IoUtils.closeSilently(zis);
		}
	}

	/**
	 * A null intent also counts as a capture: a camera writing to EXTRA_OUTPUT may return no data.
	 */
	private boolean isCaptureRequest(Intent data) {
		return data == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction()); 
	}
	
	/**
	 * With a source URI, the photo is decoded from it, and PNG sources also get a mask derived
	 * from transparency. Otherwise the archive at landscapeInfo's URL must hold mask.png and
	 * photo.jpg. The mask is decoded only when photoData has none, and the photo goes through
	 * readPhoto. Any failure recycles and drops the mask before rethrowing.
	 */
	public PhotoData loadPhoto(PhotoData photoData) throws IOException
	{
		InputSource inputSource = null;
		// Orientation held in photoData; readPhoto later adds the media-store orientation to it.
		int rotation = photoData.orientation;
		Logger.debug("PhotoIO", "loadPhotoOrLandscape: photoData=%s", photoData);
		
		if (photoData.sourcePhotoUri != null)
		{
			loadDataFromSource(photoData);
		}
		else
		{
			ZipFile zip = null;
			InputStream stream = null;
			
			try
			{
				zip = new ZipFile(photoData.landscapeInfo.getUrl());
				ZipEntry ze = null;
				
				if (photoData.maskBitmap == null)
				{
					Logger.debug("PhotoIO", "loadPhotoOrLandscape: reading mask ...");
					// read mask
					String maskName = "mask.png";
					ze = zip.getEntry(maskName);
					
					if (ze == null)
						throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", maskName));
					
					// decodeZipBitmap throws rather than returning null, so the size log below can
					// read the mask safely.
					photoData.maskBitmap = decodeZipBitmap(ze, zip);
					Logger.debug("PhotoIO", "loadPhotoOrLandscape: loaded mask %d x %d", photoData.maskBitmap.getWidth(), photoData.maskBitmap.getHeight());
				}
				
				// read photo
				String photoName = "photo.jpg";
				ze = zip.getEntry(photoName);
				if (ze == null)
					throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry %s", photoName));
				
				stream = zip.getInputStream(ze);
				inputSource = new ZipEntrySource(ze, zip);
				photoData.photoBitmap = readPhoto(photoData, inputSource, rotation);
			} catch (Throwable e) {
				// Recycles the mask whether it was just decoded or already present, so no
				// half-loaded state is left behind.
				if (photoData.maskBitmap != null) 
				{
					photoData.maskBitmap.recycle();
					photoData.maskBitmap = null;
				}
				throw e;
			} finally
			{
				IoUtils.closeSilently(stream);
				if (zip != null)
				{
					try
					{
						zip.close();
					} catch (IOException ignored) { }
				}
			}
			
			// Modified is set when the archive's folder is the external landscape cache (location
			// 2), compared by absolute path ignoring case.
			photoData.setModified(isInCacheDir(new File(photoData.landscapeInfo.getUrl()).getParentFile().getAbsolutePath()));			
		}
		
		
		return photoData;
	}
	
	
	/**
	 * Throws IOException instead of returning null when BitmapFactory cannot decode the entry; the
	 * entry stream is always closed.
	 */
	@NonNull private Bitmap decodeZipBitmap(@NonNull ZipEntry ze, @NonNull ZipFile zip) throws IOException
	{
		Bitmap b = null;
		InputStream stream = null;
		
		try
		{
			stream = zip.getInputStream(ze);
			b = BitmapFactory.decodeStream(stream);
			if (b == null) throw new IOException("Problem decoding stream for " + ze.getName());
		}
		finally
		{
			if (stream != null) IoUtils.closeSilently(stream);
		}

		return b;
	}
	
	/**
	 * Reads the whole source once to fill in size, compressed size and CRC-32, the values a STORED
	 * zip entry needs before putNextEntry. Compressed size equals size because the bytes go in
	 * unchanged, as writePhotoBlob copies them in a second pass.
	 */
	public void configureBlobEntry(InputSource inputSource, ZipEntry zipEntry) throws IOException
	{
		Logger.debug("PhotoIO", "configurePhotoBlobZipEntry");
		InputStream stream = null;
		long size = 0;
		
		// Reads in 8 KB chunks; a 20,000-byte file is read as 8192 + 8192 + 3616, and size ends at
		// 20000.
		byte[] buffer = new byte[8192];
		CRC32 crc = new CRC32();
		
		try
		{
			stream = inputSource.openStream();
			if (stream == null) throw new IOException("configurePhotoBlobZipEntry: problem opennig stream");
			
			while (true)
			{
				int len = stream.read(buffer);
				if (len == -1) break;
				
				size += len;
				crc.update(buffer, 0, len);
			}
		}
		finally
		{
			IoUtils.closeSilently(stream);
		}
		
		zipEntry.setSize(size);
		zipEntry.setCompressedSize(size);
		zipEntry.setCrc(crc.getValue());
	}

	/**
	 * Copies the source bytes into the stream unchanged, so they match the size and CRC set by
	 * configureBlobEntry on the same source. The output stream is left open.
	 */
	public void writePhotoBlob(OutputStream stream, InputSource inputSource) throws IOException
	{
		Logger.debug("PhotoIO", "writePhotoBlob");
		int len;
		byte[] buffer = new byte[8192];
		InputStream input = null;
		try
		{
			input = inputSource.openStream();
			if (input == null) throw new IOException("writePhotoBlob: problem openning stream");
			
			while (true)
			{
				len = input.read(buffer);
				if (len == -1) break;
				stream.write(buffer, 0 , len);
			}
			Logger.debug("PhotoIO", "writePhotoBlob: %d bytes written", len);
		}
		finally
		{
			IoUtils.closeSilently(input);
		}
	}
	
	/**
	 * Re-encodes the source as a rotated JPEG at quality 100 and writes it as the next zip entry.
	 * The angle is photoData's orientation plus the media-store orientation, modulo 360; 270 plus
	 * 180 gives 90. The whole image is decoded without sampling, which is what
	 * isEnoughMemoryForRotation estimates for. The entry is left open after writing.
	 */
	public void writeRotatedPhoto(PhotoData photoData, ZipEntry zipEntry, ZipOutputStream output) throws IOException
	{
		Bitmap bitmap;
		int orientation = photoData.orientation;
		Logger.debug("PhotoIO", "writePhotoBlob: orienation changed to %d. Recompressing ...", orientation);
		orientation = (orientation + getExifOrientation(photoData.sourcePhotoUri)) % 360;
		Logger.debug("PhotoIO", "writePhotoBlob: orientation=%d", orientation);
				
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;

		byte[] data;
		// PNG sources first go through a JPEG encode and decode, so the alpha channel is dropped
		// before rotation.
		if (isPngSource(photoData))
		{
			Logger.debug("PhotoIO", "writePhotoBlob: converting to JPEG ...");
			InputStream inputStream = new UriInputSource(context, photoData.sourcePhotoUri).openStream();
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			data = convertToJpeg(bitmap);
			bitmap.recycle();
			IoUtils.closeSilently(inputStream);
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		else
		{
			InputStream inputStream = new UriInputSource(context, photoData.sourcePhotoUri).openStream();
			bitmap = BitmapFactory.decodeStream(inputStream, null, options);
			IoUtils.closeSilently(inputStream);
		}
		
		Logger.debug("PhotoIO", "writePhotoBlob: rotating ...");
		
		Matrix matrix = new Matrix();
		matrix.setRotate(orientation);
		Bitmap nb = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
		bitmap.recycle();
		bitmap = nb;
		
		Logger.debug("PhotoIO", "writePhotoBlob: compressing ...");
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outBytes);
		data = outBytes.toByteArray(); 
		bitmap.recycle();
		bitmap = null;

		Logger.debug("PhotoIO", "writePhotoBlob: writing photo blob ...");

		// Size, compressed size and CRC come from the final bytes, and all are set before
		// putNextEntry.
		zipEntry.setSize(data.length);
		zipEntry.setCompressedSize(data.length);
		CRC32 crc32 = new CRC32();
		crc32.update(data);
		zipEntry.setCrc(crc32.getValue());
		
		output.putNextEntry(zipEntry);
		output.write(data, 0, data.length);		
	}

	/**
	 * Compares an estimate plus 10 percent with the available megabytes rounded up. The estimate
	 * is in whole megabytes: 4000 by 3000 gives 48,000,000 / 1024 / 1024 = 45, times 2 is 90, plus
	 * 9 is 99.
	 */
	public static boolean isEnoughMemoryForRotation(PhotoData photoData)
	{
		long memory = estimateMemoryBytes(photoData.sampleWidth, photoData.sampleHeight, 0);
		memory += memory / 10;
		long availableMemory = Math.round(Math.ceil(MemoryUtils.getAvailableMemoryMb()));
		boolean r = memory <= availableMemory;
		Logger.debug("PhotoIO", "isEnoughMemoryForRotation: required=%d, availableMemory=%d, enough=%b", memory, availableMemory, r);
		return r; 
	}
	
	/**
	 * Four bytes per ARGB pixel, doubled. Integer division cuts each term to whole megabytes, and
	 * margin is given in bytes.
	 */
	private static long estimateMemoryBytes(int sampleWidth, int sampleHeight, int margin)
	{
		int memoryFactor = 4; // argb
		return sampleWidth * sampleHeight * memoryFactor / 1024 / 1024 * 2 + margin / 1024 /1024;
	}

	/**
	 * PNG sources go through loadPngSource, which also builds a mask. Other types are read
	 * directly with readPhoto, and no mask is made here.
	 */
	private void loadDataFromSource(PhotoData photoData) throws IOException {
		int orientation = photoData.orientation;
		
		String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
		Logger.debug("PhotoIO", "loadDataFromSource: dataType=%s", type);
		
		boolean isPng = isPngSource(photoData);
		
		if (isPng)
		{
			loadPngSource(photoData);
		}
		else
		{
			InputStream stream = null;
			try
			{
				InputSource inputSource = new UriInputSource(context, photoData.sourcePhotoUri);
				photoData.photoBitmap = readPhoto(photoData, inputSource, orientation);
			} finally {
				IoUtils.closeSilently(stream);
			}
		}
		
			
	}

	/**
	 * PNG if the resolver's MIME type contains png, otherwise if the last path segment ends in
	 * .png. A content URI typed image/png or a file URI ending in .PNG both count.
	 */
	private boolean isPngSource(PhotoData photoData) {
		boolean r = false;
		String type = context.getContentResolver().getType(photoData.sourcePhotoUri);
		if (type != null && type.toLowerCase().contains("png")) r = true;
		else if (photoData.sourcePhotoUri != null)
		{
			String path = photoData.sourcePhotoUri.getLastPathSegment();
			if (path != null) r = path.toLowerCase().endsWith(".png");
		}
		
		return r;
	}

	/**
	 * After reading the photo, the mask gets opaque red 0xffff0000 for every pixel that is not
	 * fully opaque, and 0 for all others. The horizon level becomes the lowest row holding such a
	 * pixel; in a 100-pixel-wide image whose last transparent pixel is at index 4250, that row is
	 * 4250 / 100 = 42.
	 */
	private void loadPngSource(PhotoData photoData) throws IOException {
		int orientation = photoData.orientation;
		InputStream stream = null;
		try
		{
			Logger.debug("PhotoIO", "loadDataFromPngSource: reading image ...");
			InputSource inputSource = new UriInputSource(context, photoData.sourcePhotoUri);
			Bitmap image = readPhoto(photoData, inputSource, orientation);
			photoData.photoBitmap = image;
			
			Logger.debug("PhotoIO", "loadDataFromPngSource: generating mask and horizon level detection");
			
			// A mutable ARGB copy of the same size, so setPixels below can overwrite it with the
			// mask.
			Bitmap mask = image.copy(Bitmap.Config.ARGB_8888, true);
			
			int pixels = image.getHeight() * image.getWidth();
			int[] imagePixels = new int[pixels];
			int[] maskPixels = new int[pixels];
			image.getPixels(imagePixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
			
			int maxRow = -1;
			
			for (int i = 0; i < pixels; i++)
			{
				if (Color.alpha(imagePixels[i]) < 255)
				{
					maskPixels[i] = 0xffff0000;
					int row = i / image.getWidth();
					maxRow = Math.max(maxRow, row);
				}
				else maskPixels[i] = 0;
			}
			
			// An image with no transparent pixel keeps its existing horizon level.
			if (maxRow >= 0)
			{
				photoData.landscapeInfo.setHorizonLevel(maxRow);
			}
			
			mask.setPixels(maskPixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
			photoData.maskBitmap = mask;
		} finally {
			IoUtils.closeSilently(stream);
		}
		
		Logger.debug("PhotoIO", "loadDataFromPngSource: finished");
	}
	
	/**
	 * Returns quality-100 JPEG bytes; the bitmap is not recycled here.
	 */
	private byte[] convertToJpeg(Bitmap bitmap) 
	{
		Logger.debug("PhotoIO", "convertToJpeg: compressing jpeg ...");
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	
	/**
	 * Adds the media-store orientation (0 when there is no URI or column) and wraps at 360.
	 */
	private int computeRotation(PhotoData photoData, int rotation) {
		rotation = (getExifOrientation(photoData.sourcePhotoUri) + rotation) % 360;
		return rotation;
	}

	/**
	 * Decodes bounds first, then picks a power-of-two sample size that brings the longer side near
	 * the shorter destination side. The destination is the display, the set target size, or the
	 * loaded mask when there is no source URI. Memory is probed with an estimated buffer, doubling
	 * the sample size up to 16 on failure. Sample dimensions and size are stored in photoData, and
	 * the result is rotated when needed.
	 */
	private Bitmap readPhoto(PhotoData photoData, InputSource inputSource, int rotation) throws IOException
	{
		boolean justMaskEdit = !photoData.hasSourceUri();
		boolean hasStrictSize = targetSize != null;
		Logger.debug("PhotoIO", "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s", 
				rotation, justMaskEdit, hasStrictSize, inputSource, photoData);
		
		Bitmap bitmap = null;
		rotation = computeRotation(photoData, rotation);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = inputSource.openStream();
		// Mark and reset let one stream serve the bounds pass, the EXIF read and the pixel decode.
		// A buffered wrapper adds mark support, and resetStream reopens the source if reset fails.
		if (!is.markSupported()) is = new BufferedInputStream(is);
		is.mark(is.available());
		
		BitmapFactory.decodeStream(is, null, options);
		
		int[] displayMetrics = DisplayUtils.getDisplaySize(context);
		
		int displayWidth = displayMetrics[0];
		int displayHeight = displayMetrics[1];
		
		// count destination size
		if (justMaskEdit)
		{
			// With no source URI, the photo must match the mask already loaded.
			displayWidth = photoData.maskBitmap.getWidth();
			displayHeight = photoData.maskBitmap.getHeight();
		}
		else if (hasStrictSize)
		{
			displayWidth = (int)targetSize.width;
			displayHeight = (int)targetSize.height;
		}
		
		Logger.debug("PhotoIO", "readPhoto: destination width=%d, height=%d", displayWidth, displayHeight);
		
		int rawWidth = options.outWidth;
		int rawHeight = options.outHeight;
		Logger.debug("PhotoIO", "readPhoto: raw image width=%d, height=%d ", rawWidth, rawHeight);
		
		// Raw dimensions before sampling; they are swapped below for 90 or 270 degree rotations.
		photoData.sampleWidth = options.outWidth;
		photoData.sampleHeight = options.outHeight;

		is = resetStream(is, inputSource);
		
		// read EXIF rotate if not set
		if (rotation == 0 && (photoData.sourcePhotoUri == null || !photoData.sourcePhotoUri.getScheme().equalsIgnoreCase("http") || !photoData.sourcePhotoUri.getScheme().equalsIgnoreCase("https")))
			rotation = ExifUtils.getRotation(is);
		
		// For 90 or 270 degrees, width and height trade places, so the scale and stored sample
		// size describe the upright image.
		if (rotation % 180 != 0)
		{
			int t = photoData.sampleWidth;
			photoData.sampleWidth = photoData.sampleHeight;
			photoData.sampleHeight = t;   
		}
		
		// Longer raw side over shorter destination side, floored. 4000 by 3000 against a 1920 by
		// 1080 display gives floor(4000 / 1080) = 3, which calculateSampleSize rounds down to 2.
		int scaleX = (int)Math.round(Math.floor((float)Math.max(photoData.sampleWidth, photoData.sampleHeight) / Math.min(displayWidth, displayHeight)));
		int sampleSize = calculateSampleSize(scaleX, false);
		final int MAX_SAMPLE_SIZE = 16;
		
		// estimate required memory for options (+ 20%)
		while (sampleSize <= MAX_SAMPLE_SIZE)
		{
			Logger.debug("PhotoIO", "readPhoto: sample size %d", sampleSize);
			// Width times height times 4 times memoryFactor in whole MB, plus 20 percent rounded
			// up. At sample size 2, 4000 by 3000 becomes 2000 by 1500, and factor 14 gives
			// 168,000,000 / 1048576 = 160, plus 32 = 192 MB.
			long requestedMb = estimateBitmapMb(photoData.sampleWidth / sampleSize, photoData.sampleHeight / sampleSize);
			requestedMb += (int)Math.round(Math.ceil(requestedMb * 0.2f));
			long availableMb = Math.round(MemoryUtils.getAvailableMemoryMb());
			
			Logger.debug("PhotoIO", "readPhoto: testing memory capability. Required %d Mb, available %d Mb", requestedMb, availableMb);
			
			try
			{
				// Allocating the whole estimate as one byte array is the probe; an
				// OutOfMemoryError here means the decode is judged unaffordable.
				testMemoryAllocation(requestedMb * 1024L * 1024L);
			} catch (OutOfMemoryError e)
			{
				Logger.debug("PhotoIO", "testMemoryAllocation: testing FAILED");
				// Photos with a source URI retry at double the sample size. When a strict target
				// size is set, the read fails with SaveException instead.
				if (!justMaskEdit)
				{
					if (hasStrictSize)
					{
						Logger.warn("PhotoIO", "readPhoto: not enough memory for strict size photo and all needed buffers");
						IoUtils.closeSilently(is);
						throw new SaveException("Not enough memory");
					}
					
					sampleSize *= 2;
					continue;
				}

				// With no source URI, the sample size is kept so it still matches the mask, and
				// editing flags are lowered instead. Enabled needs room for three mask-sized
				// buffers plus 20 percent; visible needs two plus 4 MB.
				photoData.setNewPhoto(false);
				
				long maskMb = photoData.sampleWidth / sampleSize * (photoData.sampleHeight / sampleSize) * 4 / 1024 / 1024; // argb
				
				photoData.setEnabled(hasMemoryFor(maskMb * 3));
				photoData.setVisible(hasMemoryFor(maskMb * 2 + 4));
				
				Logger.warn("PhotoIO", "readPhoto: disabling mask edit, cropEdit=%b, horizonEdit=%b", photoData.getVisible(), photoData.getEnabled());
			}
			
			// Reached after a successful probe or after the no-source fallback, so the loop ends
			// with the current sample size.
			break;
		}
		
		// Only reachable after doubling past 16, as in 2, 4, 8, 16, 32.
		if (sampleSize > MAX_SAMPLE_SIZE)
		{
			Logger.warn("PhotoIO", "readPhoto: max sample size reached!!!");
			IoUtils.closeSilently(is);
			throw new SaveException("Not enough memory");
		}
		
		// Fresh options, so inJustDecodeBounds from the bounds pass does not apply.
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = sampleSize;
		
		photoData.sampleSize = decodeOptions.inSampleSize;
		try 
		{
			is = resetStream(is, inputSource);
			bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
			if (bitmap == null) throw new IOException("Can't load photo");
			// rotate bitmap if needed
			if (rotation != 0)
			{
				Matrix matrix = new Matrix();
				matrix.setRotate(rotation);
				Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
				bitmap.recycle();
				bitmap = rotated;
			}
			
		} catch (OutOfMemoryError e)
		{
			// bitmap is non-null here only when the rotation copy ran out of memory; the decoded
			// bitmap is then recycled before the error propagates.
			if (bitmap != null)
			{
				bitmap.recycle();
			}
			throw e;
		}
		finally
		{
			IoUtils.closeSilently(is);
		}
		
		Logger.debug("PhotoIO", "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d", bitmap.getWidth(), bitmap.getHeight(), rotation, photoData.sampleSize);
		
		return bitmap;
	}
	
	/**
	 * Adds 20 percent rounded up and compares with the rounded available megabytes; 10 MB needs 12
	 * MB free.
	 */
	private boolean hasMemoryFor(long requiredMb)
	{
		requiredMb = requiredMb + Math.round(Math.ceil(requiredMb * 0.2f));
		long availableMb = Math.round(MemoryUtils.getAvailableMemoryMb());
		return availableMb >= requiredMb;
	}
	
	@SuppressWarnings("unused")
	private void testMemoryAllocation(long memorySize)
	{
		// The array is dropped at once and a collection is requested, so the probe does not hold
		// on to the memory.
		byte[] buffer = new byte[(int)memorySize];
		Logger.debug("PhotoIO", "testMemoryAllocation: testing OK.");
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Rewinds to the mark when possible; otherwise closes the stream and returns a fresh one from
	 * the source, so callers must use the returned stream.
	 */
	public static InputStream resetStream(InputStream is, InputSource inputSource) throws IOException
	{
		try
		{
			is.reset();
		} catch (IOException e) {
			Logger.debug("PhotoIO", "resetStream: reset error %s. Reopening stream.", e);
			IoUtils.closeSilently(is);
			is = inputSource.openStream();
		}
		
		return is;
	}

	private int estimateBitmapMb(int sampleWidth, int sampleHeight)
	{
		return sampleWidth * sampleHeight * 4 * memoryFactor / 1024 / 1024;	
	}
	
	/**
	 * Reads the media-store orientation column of the first row for the URI. Returns 0 when the
	 * URI is null, the query gives no cursor or rows, or the column is absent.
	 */
	public int getExifOrientation(@Nullable Uri uri)
	{
		int orientation = 0;
		if (uri != null)
		{
			Cursor cursor = queryUri(context, uri);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					int column = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
					if (column != -1) orientation = cursor.getInt(column);
				}
			
				cursor.close();
			}		
		}
		
		return orientation;
	}
	
	/**
	 * Returns null instead of throwing when the provider denies access with SecurityException;
	 * callers close the cursor.
	 */
	public static Cursor queryUri(@NonNull Context context, @NonNull Uri uri)
	{
		Cursor cursor = null;
		try
		{
			cursor = context.getContentResolver().query(uri, null, null, null, null);
		} catch (SecurityException ignored) { }
		
		return cursor;
	}

	/**
	 * Rounds x to a power of two, down unless up is set. 5 gives 4 rounding down and 8 rounding
	 * up; 1, 0 or less give 1.
	 */
	public static int calculateSampleSize(int x, boolean up) {
        if (x <= 0) return 1;

        double logK = Math.log(x) / Math.log(2);
        return (int)Math.pow(2, up ? Math.ceil(logK) : Math.floor(logK));
    }




	/**
	 * Builds a chooser over the gallery pick intent. It adds one capture intent per camera
	 * activity found, each writing to a new random .jpg under the app's camera folder on external
	 * storage. The landscape gallery is added when .yla files exist, and the file URI is kept in
	 * captureUri for setCaptureResult.
	 */
	public Intent createCaptureIntent() throws Exception
	{
		Intent captureIntent;

		File outDir = new File(Environment.getExternalStorageDirectory() + File.separator + AppContext.appDirName + "/camera" + File.separator);
		// The mkdirs result is not checked; an existing folder is fine.
		outDir.mkdirs();

		String fileName = UUID.randomUUID().toString() + ".jpg";
        captureUri = Uri.fromFile(new File(outDir, fileName));
		
		Intent galleryIntent=null;
		List<Intent> cameraIntents = new ArrayList<Intent>();
		captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		PackageManager packageManager = context.getPackageManager();
		
		if (packageManager == null) throw new Exception("Can't find package manager");
		
		List<ResolveInfo> list = packageManager.queryIntentActivities(captureIntent, 0);
		for (ResolveInfo resolveInfo : list)
		{
			if (resolveInfo.activityInfo == null) continue;
			
			String packString = resolveInfo.activityInfo.packageName;
			// Each copy targets one activity explicitly, so it shows as its own chooser entry, and
			// carries EXTRA_OUTPUT so the camera saves to captureUri.
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
			intent.setPackage(packString);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
			cameraIntents.add(intent);
		}
        
		galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		
		String title = LocaleManager.translate("Select source");
		Intent chooserIntent = Intent.createChooser(galleryIntent, title);
		
		if (hasLandscapeFiles())
		{
			Intent landscapeIntent = new Intent(context, LandscapeGallery.class); 
			cameraIntents.add(landscapeIntent);
		}
		
		// The extra intents appear as further choices in the chooser alongside the gallery pick.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
		return chooserIntent;
	}

	/**
	 * True when the public landscapes folder exists and lists at least one name ending in .yla.
	 */
	public boolean hasLandscapeFiles()
	{
		boolean r = false;
		File outDir = new File(Environment.getExternalStorageDirectory() + File.separator + AppContext.landscapesDir);
		if (outDir.exists())
		{
			String[] list = outDir.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					if (filename.endsWith(".yla")) return true;
					return false;
				}
			});
			
			if (list != null && list.length > 0) r = true;
		}
		return r;
	}

	/**
	 * Uses the landscape's name, not its id, to locate the cached .yla file.
	 */
	public boolean hasCachedFile(PhotoData photoData, int cacheLocation)
	{
		File file = getCacheFile(photoData.landscapeInfo, cacheLocation);
		return file != null && file.exists(); 
	}
	

	public @NonNull File getCacheFile(LandscapeInfo landscapeInfo, int cacheLocation)
	{
		return getCacheFileByName(landscapeInfo.getName(), cacheLocation);
	}

	/**
	 * Appends .yla to the name and places the file in the folder for the location code.
	 */
	public @NonNull File getCacheFileByName(String name, int cacheLocation)
	{
		name += ".yla";
		return new File(getCacheDirPath(cacheLocation) + File.separator + name);
	}

	/**
	 * True only when path is the external landscape cache folder itself, not a file or subfolder
	 * inside it; the comparison ignores case.
	 */
	public boolean isInCacheDir(String path)
	{
		String cache = getCacheDirPath(2);
		File f1 = new File(cache);
		File f2 = new File(path);
		
		return f1.getAbsolutePath().equalsIgnoreCase(f2.getAbsolutePath());
	}
	
	/**
	 * Location codes are: 2, landscapes in the external cache; 5, a temporary folder in the
	 * external cache; 4, internal files; 3, internal cache thumbnails. Any other value maps to the
	 * public landscapes folder on external storage.
	 */
	@NonNull public String getCacheDirPath(int cacheLocation) {
		String path;

		switch (cacheLocation)
		{
		case 2: // external cache
			path = new File(context.getExternalCacheDir().getAbsolutePath(), AppContext.cacheLandscapesDir).getAbsolutePath();
			break;
		case 5: // temporary
			path = new File(context.getExternalCacheDir(), ".landscapes_temp").getAbsolutePath();
			break;
		case 4: // internal
			path = new File(context.getFilesDir(), AppContext.cacheLandscapesDir).getAbsolutePath();
			break;
		case 3: // internal thumbnails
			path = new File(context.getCacheDir().getAbsolutePath(), ".thumbnails").getAbsolutePath();
			break;
		default:
			path = Environment.getExternalStorageDirectory() + File.separator + AppContext.landscapesDir;
			break;
		}
		return path;
	}

	/**
	 * Tries tailName.yla, then tailName_1.yla, tailName_2.yla and so on until a name is free; the
	 * file itself is not created.
	 */
	public File createUniqueFile(String tailName, int cacheLocation)
	{
		File file = new File(getCacheDirPath(cacheLocation), tailName + ".yla");
		int index = 0;
		while (file.exists())
		{
			index++;
			file = new File(getCacheDirPath(cacheLocation), tailName + "_" + index + ".yla");
		}
		
		return file;
	}

	/**
	 * Numbering starts at 2 here (name, then name_2, name_3), and the name is returned without its
	 * extension.
	 */
	public String createUniqueName(String baseName, int cacheLocation) {
		String name = baseName;
		int version = 1;

		File file = new File(getCacheDirPath(cacheLocation), name + ".yla");
		while (file.exists())
		{
			version++;
			name = baseName + "_" + version;
			file = new File(getCacheDirPath(cacheLocation), name + ".yla");
		}
	
		return name;
	}

	/**
	 * Returns a new rotated bitmap and leaves the input for the caller to recycle.
	 */
	public Bitmap rotateBitmap(Bitmap bitmap, int rotation)
	{
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation % 360);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
	}

	/**
	 * Passing null returns readPhoto to display-based sizing.
	 */
	public void setTargetSize(Size size)
	{
		targetSize = size;
	}

	/**
	 * Larger values make readPhoto's memory probe ask for more, pushing it to bigger sample sizes
	 * sooner.
	 */
	public void setMemoryFactor(int memoryFactor) {
		this.memoryFactor = memoryFactor;
	}
}
