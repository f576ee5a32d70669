/*
 * Splits a flat list of face file names into swipeable grid pages. The page count is fixed at
 * construction from the list's size. Each page builds its own FacePageAdapter, which maps a cell
 * either to an index in the full list or to the trailing delete key, and the page's click handler
 * passes the result to the single listener. Face pictures are read from assets on every bind.
 */
package com.torvano.im.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.torvano.im.R;
import com.torvano.im.utils.FaceUtils;

import java.io.File;
import java.util.List;

/**
 * Pages of the face panel: each page is a grid of up to FACE_COUNT_PER_PAGE faces from
 * assets/face followed by the delete key (face_del). A face click reports the face's index in
 * the whole FaceUtils.getFaceNameList(), not its index on the page.
 */
public class FaceViewPageAdapter extends PagerAdapter {

	/**
	 * Faces per page, not counting the delete key, so a full page has 21 cells.
	 */
	private static final int FACE_COUNT_PER_PAGE = 20;

	private Context mContext;

	private LayoutInflater mInflater;

	private List<String> mFaceNameList;

	private final int mPageCount;

	/**
	 * Only setCurrentPageIndex changes this value; the adapter does not follow page swipes itself.
	 */
	private int mCurrentPageIndex = 0;

	private OnFaceItemClickedListener mOnFaceItemClickedListener;

	public interface OnFaceItemClickedListener {
		void onFaceItemSelectionPosition(int position, int currentFacePageIndex);

		void onDeleteItemClicked();
	}

	public FaceViewPageAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mFaceNameList = FaceUtils.getFaceNameList();
		// Ceiling division: 45 faces give (45 + 19) / 20 = 3 pages, and an empty list gives 0
		// pages.
		mPageCount = (mFaceNameList.size() + FACE_COUNT_PER_PAGE - 1) / FACE_COUNT_PER_PAGE;
	}

	public void setOnFaceItemClickListener(OnFaceItemClickedListener listener) {
		mOnFaceItemClickedListener = listener;
	}

	public void setCurrentPageIndex(int index) {
		mCurrentPageIndex = index;
	}

	@Override
	public int getCount() {
		return mPageCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the GridView itself as the page key, so an identity check is
		// enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		GridView gridView = (GridView) mInflater.inflate(R.layout.face_gridview, container, false);
		final FacePageAdapter pageAdapter = new FacePageAdapter(position);
		gridView.setAdapter(pageAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int cell, long id) {
				// Clicks that arrive before a listener is set are dropped.
				if (mOnFaceItemClickedListener == null) {
					return;
				}
				if (pageAdapter.isDeleteItem(cell)) {
					mOnFaceItemClickedListener.onDeleteItemClicked();
				} else {
					// The index comes from this page's own adapter, so it is absolute in the face
					// list. The page index passed along is mCurrentPageIndex, not this page's
					// position.
					mOnFaceItemClickedListener.onFaceItemSelectionPosition(
							pageAdapter.getFaceIndex(cell), mCurrentPageIndex);
				}
			}
		});
		container.addView(gridView);
		return gridView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the GridView that instantiateItem added.
		container.removeView((View) object);
	}

	/**
	 * The cells of one page: its faces, then the delete key.
	 */
	private class FacePageAdapter extends BaseAdapter {

		private int mFirstFaceIndex;

		private int mFaceCount;

		FacePageAdapter(int page) {
			// Example with 45 faces: page 2 starts at 40 and holds min(20, 45 - 40) = 5 faces, so
			// cells 0 to 4 are faces 40 to 44 and cell 5 is the delete key.
			mFirstFaceIndex = page * FACE_COUNT_PER_PAGE;
			mFaceCount = Math.min(FACE_COUNT_PER_PAGE, mFaceNameList.size() - mFirstFaceIndex);
		}

		boolean isDeleteItem(int position) {
			return position == mFaceCount;
		}

		int getFaceIndex(int position) {
			return mFirstFaceIndex + position;
		}

		@Override
		public int getCount() {
			// Adds one cell for the delete key after the faces.
			return mFaceCount + 1;
		}

		@Override
		public Object getItem(int position) {
			// The delete cell's item is FaceUtils.delFaceDrawableStr; every other cell's item is
			// its face file name.
			return isDeleteItem(position) ? FaceUtils.delFaceDrawableStr
					: mFaceNameList.get(getFaceIndex(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = (ImageView) mInflater.inflate(R.layout.chat_face_grid_item, parent, false);
			}
			if (isDeleteItem(position)) {
				imageView.setImageResource(R.drawable.face_del);
			} else {
				// Each bind reads and decodes the asset again, from a path made of
				// faceFilePathBase, a separator and the face's file name.
				imageView.setImageBitmap(FaceUtils.getImageFromAssetsFile(mContext,
						FaceUtils.faceFilePathBase + File.separator + mFaceNameList.get(getFaceIndex(position))));
			}
			return imageView;
		}
	}
}
