/*
 * Holds one photo's editing state: sample dimensions, orientation, landscape info, source Uri,
 * flags, and the decoded photo, mask and thumbnail bitmaps. writeToParcel and the Parcel
 * constructor carry only the flags, sizes, orientation, serialized landscape info and Uri. A
 * restored instance therefore has no bitmaps, which isBitmapMissing reports. merge overlays the
 * non-empty fields of another instance, while the copy constructor takes its fields as they are.
 */
package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;

public class PhotoData implements Parcelable {

    private boolean enabled = true;
    private boolean visible = true;
    private boolean modified;
    private boolean newPhoto = true;

    /**
     * A value of 0 counts as unset in merge, which then keeps its own value.
     */
    public int sampleSize;
    public int sampleWidth;
    public int sampleHeight;
    public int orientation;
    public LandscapeInfo landscapeInfo;
    public Uri sourcePhotoUri;
    /**
     * transient has no effect on Parcelable; these fields are left out because writeToParcel never
     * writes them.
     */
    public transient Bitmap thumbnailBitmap;
    public transient Bitmap photoBitmap;
    public transient Bitmap maskBitmap;

    public boolean keepOriginal;
    private boolean keepSource;

    /**
     * Shares the bitmap and LandscapeInfo references instead of duplicating them, so recycling
     * through one instance affects the other. The enabled, visible, keepSource and keepOriginal
     * flags keep their field defaults.
     */
    public PhotoData(PhotoData source) {
        if (source == null)
            throw new IllegalArgumentException("Can't call copy constructor on null reference!");
        sampleSize = source.sampleSize;
        sampleWidth = source.sampleWidth;
        sampleHeight = source.sampleHeight;
        maskBitmap = source.maskBitmap;
        photoBitmap = source.photoBitmap;

        landscapeInfo = source.landscapeInfo;
        orientation = source.orientation;
        thumbnailBitmap = source.thumbnailBitmap;
        sourcePhotoUri = source.sourcePhotoUri;
        modified = source.modified;
        newPhoto = source.getNewPhoto();
    }

    public PhotoData() {
    }

    public PhotoData(LandscapeInfo landscapeInfo, Uri photoUri) {
        this.landscapeInfo = landscapeInfo;
        sourcePhotoUri = photoUri;
    }

    /**
     * Flags and orientation are always taken from source. Sizes replace this instance's values
     * only when non-zero, and references only when non-null. For example, a source with sampleSize
     * 0 and sampleWidth 800 keeps this sampleSize and sets the width to 800.
     */
    public void merge(PhotoData source) {
        enabled = source.getEnabled();
        visible = source.getVisible();
        newPhoto = source.getNewPhoto();
        if (source.sampleSize != 0)
            sampleSize = source.sampleSize;
        if (source.sampleHeight != 0)
            sampleHeight = source.sampleHeight;
        if (source.sampleWidth != 0)
            sampleWidth = source.sampleWidth;
        
        orientation = source.orientation;
        if (source.landscapeInfo != null)
            landscapeInfo = source.landscapeInfo;
        if (source.photoBitmap != null)
            photoBitmap = source.photoBitmap;
        if (source.maskBitmap != null)
            maskBitmap = source.maskBitmap;
        if (source.thumbnailBitmap != null)
            thumbnailBitmap = source.thumbnailBitmap;
        if (source.sourcePhotoUri != null)
            sourcePhotoUri = source.sourcePhotoUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s: [sourcePhotoUri=%s, orientation=%d, landscapeInfo=%s, sampleSize=%d, isNew=%b]",
                super.toString(), sourcePhotoUri, orientation, landscapeInfo, sampleSize, hasSourceUri());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor's read order exactly. Booleans travel
        // as 1/0 ints and landscapeInfo as its serialized string or null.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt(newPhoto ? 1 : 0);
        dest.writeInt(sampleSize);
        dest.writeInt(sampleWidth);
        dest.writeInt(sampleHeight);
        dest.writeInt(orientation);
        dest.writeString(landscapeInfo != null ? landscapeInfo.serializeToString() : null);
        dest.writeParcelable(sourcePhotoUri, 0);
        dest.writeInt(keepSource ? 1 : 0);
        dest.writeInt(keepOriginal ? 1 : 0);
    }

    public static final Parcelable.Creator<PhotoData> CREATOR
            = new Parcelable.Creator<PhotoData>() {
        @Override
        public PhotoData createFromParcel(Parcel in) {
            return new PhotoData(in);
        }

        @Override
        public PhotoData[] newArray(int size) {
            return new PhotoData[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them.
     */
    public PhotoData(Parcel in) {
        enabled = in.readInt() == 1;
        visible = in.readInt() == 1;
        newPhoto = in.readInt() == 1;
        sampleSize = in.readInt();
        sampleWidth = in.readInt();
        sampleHeight = in.readInt();
        orientation = in.readInt();
        String parcel = in.readString();
        if (parcel != null) {
            landscapeInfo = new LandscapeInfo();
            landscapeInfo.deserialize(parcel);
            // The rebuilt info is also registered in the shared collection.
            LandscapeInfoCollection.geti().put(landscapeInfo);
        }
        // The class's own loader is passed so the Uri can be unmarshalled.
        sourcePhotoUri = in.readParcelable(getClass().getClassLoader());
        keepSource = in.readInt() == 1;
        keepOriginal = in.readInt() == 1;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public boolean getModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean hasSourceUri() {
        return sourcePhotoUri != null;
    }

    /**
     * True when neither bitmap is loaded, or when a loaded one has been recycled; a live photo
     * with no mask counts as present.
     */
    public boolean isBitmapMissing() {
        return (maskBitmap == null && photoBitmap == null)
                || (maskBitmap != null && maskBitmap.isRecycled())
                || (photoBitmap != null && photoBitmap.isRecycled());
    }

    /**
     * Any instance still holding these bitmaps through the copy constructor or merge is left with
     * recycled bitmaps.
     */
    public void recycleBitmaps() {
        recyclePhotoBitmap();
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    /**
     * The mask and thumbnail are left untouched.
     */
    public void recyclePhotoBitmap() {
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
    }

    public boolean getKeepSource() {
        return keepSource;
    }

    public void setKeepSource(boolean keepSource) {
        this.keepSource = keepSource;
    }

    public void setNewPhoto(boolean newPhoto) {
        this.newPhoto = newPhoto;
    }

    public boolean getNewPhoto() {
        return newPhoto;
    }
}
