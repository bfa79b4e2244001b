/*
 * Binds a list of diet entries to list rows: each row shows an entry's name and calories in two
 * custom typefaces and loads its avatar image asynchronously through Universal Image Loader.
 * Wherever the caller passes null, the constructor fills in an empty list, a default image loader
 * or default display options. setChanged swaps in a new list and triggers a redraw.
 */
package com.selvarel.chaoke.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.selvarel.chaoke.entity.DetailOfDietEntity;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.util.ArrayList;

public class DetailOfDietAdapter extends BaseAdapter {
	private TypefaceUtil util ;
	private DisplayImageOptions options;
	private ArrayList<DetailOfDietEntity> lists ;
	private Context context ;
	private ImageLoader mImageLoader;
	/**
	 * Null arguments are replaced rather than rejected, so getCount and getView can rely on lists,
	 * mImageLoader and options being non-null afterwards.
	 */
	public DetailOfDietAdapter(ArrayList<DetailOfDietEntity> lists, Context context, ImageLoader mImageLoader,DisplayImageOptions options){
		this.context = context ;
		util = new TypefaceUtil(context);
		if (mImageLoader != null) {
			this.mImageLoader = mImageLoader;
		} else {
			// Passing a null loader reconfigures the process-wide ImageLoader singleton, which any
			// other code calling ImageLoader.getInstance() shares.
			initImageLoader(context);
		}
		if (lists != null) {
			this.lists = lists;
		} else {
			this.lists = new ArrayList<DetailOfDietEntity>();
		}
		if (options != null) {
			this.options = options;
		} else {
			// The default options show the launcher icon while loading, for an empty URI and on
			// failure, and cache images both in memory and on disc.
			this.options = new DisplayImageOptions.Builder()
					.showStubImage(
							R.drawable.ic_launcher)
					.showImageForEmptyUri(
							R.drawable.ic_launcher)
					.showImageOnFail(
							R.drawable.ic_launcher)
					.cacheInMemory().cacheOnDisc().build();
		}
	}

	private void initImageLoader(Context context) {
		mImageLoader = ImageLoader.getInstance();
		// An already initialised singleton is destroyed first, so that init accepts the new
		// configuration below instead of keeping the old one.
		if (mImageLoader.isInited()) {
			mImageLoader.destroy();
		}
		mImageLoader.init(initImageLoaderConfig(context));
	}

	private ImageLoaderConfiguration initImageLoaderConfig(Context context) {
		// Loader threads run at priority NORM_PRIORITY - 2, that is 5 - 2 = 3, with at most three
		// at once. Disc cache files are named by an MD5 hash of the image URI, and LIFO order
		// serves the most recently requested rows first.
		return new ImageLoaderConfiguration.Builder(
				context)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.threadPoolSize(3)
				.denyCacheImageMultipleSizesInMemory()
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
	}

	public void setChanged(ArrayList<DetailOfDietEntity> lists) {
		// A null argument is ignored and the current list stays. Otherwise the given list itself
		// is kept, not copied, so later edits to it show after the next notify.
		if (lists != null) {
			this.lists = lists;// lists为其内变量，用于存放数据
			notifyDataSetChanged();
		}
	}
	@Override
	public int getCount() {
		return lists.size();
	}
	@Override
	public Object getItem(int position) {
		return lists.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The row id comes from the entity's own id, not from the position.
		return lists.get(position).getId();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not used, so each row's views are
		// looked up fresh.
		View view = LayoutInflater.from(context).inflate(R.layout.popular_detail_of_diet_item, null);
		ImageView popular_diet_avatar = (ImageView)view.findViewById(R.id.popular_diet_avatar);
		TextView popular_diet_name = (TextView)view.findViewById(R.id.popular_diet_name);
		TextView popular_diet_calories = (TextView)view.findViewById(R.id.popular_diet_calories);
		popular_diet_name.setText(lists.get(position).getName());
		popular_diet_calories.setText(lists.get(position).getCalories());
		popular_diet_name.setTypeface(util.getmFaceKunlun());
		popular_diet_calories.setTypeface(util.getFaceZhang());
		
		popular_diet_avatar.setTag(lists.get(position).getAvatar());
		// displayImage returns at once; the stub image from options is shown until the bitmap
		// arrives.
		mImageLoader.displayImage(lists.get(position).getAvatar(),
				popular_diet_avatar, options);
		return view;
	}
	
	
	
}
