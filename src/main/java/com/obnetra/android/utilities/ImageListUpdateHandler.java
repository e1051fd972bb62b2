/*
 * Caches bitmaps for list rows, keyed by item id. An adapter binds a row with updateImage, which
 * records the id's position and ImageView and shows the cached or default bitmap. It marks ids
 * already asked of a loader with addRequested, and the loader posts a Message through getHandler()
 * with what set to the id and obj to the bitmap. The handler stores the bitmap, sets it on the row
 * if visible, and evicts off-screen entries when the cache fills. setListView must run first,
 * since both paths can read the list.
 */
package com.obnetra.android.utilities;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class ImageListUpdateHandler {
	private static final String TAG = "ImageListUpdateHandler";

	private static final int DEFAULT_CACHE_SIZE = 256;

	private HashMap<Integer, Integer> positionById = new HashMap<Integer, Integer>();
	private HashMap<Integer, Bitmap> mCachedBitmaps = new HashMap<Integer, Bitmap>();
	private final HashMap<Integer, ImageView> mCachedViews = new HashMap<Integer, ImageView>();
	private HashSet<Integer> requestedItems = new HashSet<Integer>();
	private int defaultImageResourceId;
	private Bitmap defaultBitmap;
	private ListView list;
	private int cacheSize;

	/**
	 * The Handler is created with no Looper argument, so messages run on the thread that built
	 * this object, and that thread must have a Looper.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap = (Bitmap)msg.obj;
			int id = msg.what;
			Integer position = positionById.get(id);
			// Kept even while a requery has cleared the positions, so the row shows it once laid
			// out again: it is not requested twice.
			mCachedBitmaps.put(id, bitmap);
			if (position != null) {
				int firstPosition = list.getFirstVisiblePosition();
				int lastPosition = list.getLastVisiblePosition();
				boolean ready = bitmap != null;
				if (position >= firstPosition && position <= lastPosition
						&& mCachedViews.containsKey(id)) {
					/* requested item is visible; and its
					 * ImageView was not removed from list yet */
					ImageView view = mCachedViews.get(id);
					if (ready && view != null) {
						view.setImageBitmap(bitmap);
					} else {
						view.setImageResource(defaultImageResourceId);
					}
				}
				// With the default size of 256, the bitmap that brings the cache to 256 triggers
				// shrinking.
				if (mCachedBitmaps.size() >= cacheSize) {
					shrinkCache(firstPosition, lastPosition);
				}
			}
		}
	};

	public ImageListUpdateHandler(int defaultImageResId) {
		this(DEFAULT_CACHE_SIZE, defaultImageResId);
	}

	public ImageListUpdateHandler(int cacheSize, int defaultImageResId) {
		this.cacheSize = cacheSize;
		this.defaultImageResourceId = defaultImageResId;
	}

	public void setListView(ListView v){
		list = v;
	}

	public void updateImage(int id, int position, ImageView imageView) {
		positionById.put(id, position);
		mCachedViews.put(id, imageView);
		imageView.setImageBitmap(getBitmap(id));
	}

	protected Bitmap getBitmap(int id) {
		Bitmap bitmap = mCachedBitmaps.get(id);
		if (bitmap == null) {
			bitmap = getDefaultBitmap();
		}
		return bitmap;
	}

	private Bitmap getDefaultBitmap() {
		if (defaultBitmap == null) {
			BitmapDrawable stubDrawable = (BitmapDrawable) list.getContext().getResources().getDrawable(defaultImageResourceId);
			defaultBitmap = stubDrawable.getBitmap();
		}
		return defaultBitmap;
	}

	public void addRequested(int id) {
		requestedItems.add(id);
	}

	public boolean isRequested(int id) {
		return requestedItems.contains(id);
	}

	public Handler getHandler() {

		return handler;
	}

	public void clear() {
		positionById.clear();
		mCachedBitmaps.clear();
		mCachedViews.clear();
		requestedItems.clear();
	}

	/**
	 * Keeps bitmaps and requested marks, so rows bound again through updateImage show cached
	 * images without a new request.
	 */
	public void onListViewUpdate() {
		mCachedViews.clear();
		positionById.clear();
	}

	private void shrinkCache(int firstVisiblePosition, int lastVisiblePosition) {
		QLog.v(TAG, "Shrinking bitmap cache. Size: " + mCachedBitmaps.size());
		// Only ids with a recorded position are candidates, so bitmaps kept after onListViewUpdate
		// are not evicted here.
		Iterator<Integer> idsIter = this.positionById.keySet().iterator();
		while (idsIter.hasNext()) {
			Integer id = idsIter.next();
			int position = positionById.get(id);
			boolean visible = position >= firstVisiblePosition && position <= lastVisiblePosition;
			if (!visible) {
				mCachedBitmaps.remove(id);
				// Dropping the requested mark lets the id be loaded again when it scrolls back.
				requestedItems.remove(id);
				mCachedViews.remove(id);
				idsIter.remove();
			}
			// Stops once fewer than cacheSize / 2 remain, which means below 128 for 256. Visible
			// entries are kept, so the cache can stay larger.
			if (mCachedBitmaps.size() < cacheSize / 2) {
				/* Bitmap cache is shrinked down */
				break;
			}
		}
		QLog.v(TAG, "Bitmap cache is shrinked down. Size: " + mCachedBitmaps.size());
	}
}
