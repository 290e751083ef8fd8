/*
 * Backs the gallery grid of saved landscapes: each row shows a name, a lazily loaded thumbnail and
 * a tint overlay that marks selection. getView binds a view holder and hands each LazyImageView
 * the adapter's single shared LruCache, the thumbnail cache directory and the activity. It then
 * shows a blank placeholder and starts the lazy load. Selection lives in a SparseBooleanArray
 * keyed by row position, which getView, getSelectedItems and getSelectedCount all read. After
 * recycle the shared cache is empty and every thumbnail must be rebuilt by new loads.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import yo.lib.R;
import yo.lib.skyeraser.core.PhotoIO;
import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Landscape gallery adapter.
 * Displays list of landscape items
 */
class LandscapeGalleryAdapter extends BaseAdapter {

    private Activity myContext;

    private LayoutInflater myInflater;
    private LandscapeGalleryItem[] myItems;
    /**
     * Side length in pixels of the square placeholder and of the thumbnail requested from each
     * load.
     */
    private int myImageDim;
    /**
     * One blank bitmap shared by every row; Bitmap.createBitmap fills it with transparent pixels,
     * so a row shows nothing until its thumbnail arrives.
     */
    private Bitmap myPreviewBitmap;
    private final PhotoIO myPhotoIO;
    /**
     * Keyed by position, not by item, so after setItems the same positions stay selected for the
     * new array.
     */
    private SparseBooleanArray mySelectedItems = new SparseBooleanArray();

    public LandscapeGalleryAdapter(Activity context, LandscapeGalleryItem[] items, int imageDim){
        this.myContext = context;
        this.myPhotoIO = new PhotoIO(context);
        myInflater = LayoutInflater.from(context);
        myItems = items;
        myImageDim = imageDim;

        myPreviewBitmap = Bitmap.createBitmap(imageDim, imageDim, Bitmap.Config.ARGB_8888);
        // The directory is created up front so load tasks can write their .thumbnail files
        // straight into it.
        makeThumbDirs();
    }

    private void makeThumbDirs(){
        File file = new File(getThumDirCacheDir());
        if(!file.exists()){
            file.mkdirs();
        }
    }

    public int getSelectedCount() {
        int c = 0;
        // Only positions below the current item count are counted, so entries left over from a
        // longer earlier array are ignored.
        for (int i = 0; i < myItems.length; i++) {
            if (mySelectedItems.get(i)) {
                c++;
            }
        }
        return c;
    }

    @Override
    public int getCount() {
        return myItems.length;
    }

    @Override
    public LandscapeGalleryItem getItem(int position) {
        return myItems[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LandscapeGalleryItem landscapeGalleryItem = getItem(position);
        LandscapeViewHolder landscapeViewHolder;
        if(convertView == null){
            convertView = myInflater.inflate(R.layout.gallery_item, parent, false);
            landscapeViewHolder = new LandscapeViewHolder(convertView);
            // The holder is stored in the tag so a recycled row skips the findViewById lookups.
            convertView.setTag(landscapeViewHolder);
        } else {
            landscapeViewHolder = (LandscapeViewHolder)convertView.getTag();
        }

        landscapeViewHolder.setThumbDir(getThumDirCacheDir());
        landscapeViewHolder.imageView.setCache(cache);
        landscapeViewHolder.imageView.setActivity(myContext);

        LandscapeInfo info = getItem(position).getLandscapeInfo();
        // A recycled row still shows the previous row's thumbnail, so the placeholder replaces it
        // until a cache hit or a finished load sets the real one.
        landscapeViewHolder.imageView.setTempImage(myPreviewBitmap);
        // Visibility is set in both branches because a recycled row may still carry the tint of
        // another position.
        if (mySelectedItems.get(position, false)) {
            landscapeViewHolder.tint.setVisibility(View.VISIBLE);
        } else {
            landscapeViewHolder.tint.setVisibility(View.INVISIBLE);
        }

        // The URL is both the cache key and the archive path that LandscapeThumbLoadTask opens.
        landscapeViewHolder.imageView.lazyImageLoad(info.getUrl(), myImageDim);
        landscapeViewHolder.textView.setText(info.getName());

        return convertView;
    }

    private String getThumDirCacheDir() {
        return myPhotoIO.getCacheDirPath(3);
    }

    public List<LandscapeGalleryItem> getSelectedItems() {
        List<LandscapeGalleryItem> items = new ArrayList<LandscapeGalleryItem>();
        for (int i = 0; i < myItems.length; i++) {
            if(mySelectedItems.get(i, false)){
                items.add(myItems[i]);
            }
        }
        return items;
    }

    private class LandscapeViewHolder{
        final LazyImageView imageView;
        final TextView textView;
        final View tint;

        private LandscapeViewHolder(View convertView) {
            this.imageView = ((LazyImageView)convertView.findViewById(R.id.gallery_picture));
            this.textView = ((TextView)convertView.findViewById(R.id.gallery_picture_text));
            this.tint = convertView.findViewById(R.id.tint);
        }

        private void setThumbDir(String thumDirCacheDir) {
            imageView.setLandscapeThumbDir(thumDirCacheDir);
        }
    }

    /**
     * Iterates over a snapshot so removing entries does not disturb the loop. Each bitmap leaves
     * the cache before it is recycled, so no later lookup can return a recycled bitmap.
     */
    public void recycle(){
        Map<String, Bitmap> map = cache.snapshot();

        Set<String> keys = map.keySet();
        for(String key: keys){
            Bitmap value = cache.get(key);
            cache.remove(key);

            if(value != null && !value.isRecycled()){
                value.recycle();
            }
        }
    }

    /**
     * The budget is 75% of the maximum heap in bytes, and sizeOf charges 4 bytes per pixel as in
     * ARGB_8888. For example, a 256×256 thumbnail uses 262,144 of that budget.
     */
    private LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() * 0.75)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getWidth() * value.getHeight() * 4;
        }
    };

    public void clearSelection() {
        mySelectedItems.clear();
        notifyDataSetChanged();
    }

    public boolean isSelected(int pos) {
        return mySelectedItems.get(pos, false);
    }

    /**
     * Does not call notifyDataSetChanged, so the tint changes only once the caller notifies or the
     * row is bound again.
     */
    public void setSelectedPosition(int position, boolean value) {
        mySelectedItems.put(position, value);
    }

    public void setItems(LandscapeGalleryItem[] itemsAdded) {
        myItems = itemsAdded;
        notifyDataSetChanged();
    }
}
