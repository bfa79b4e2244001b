/*
 * Shows food groups in a ListView, reusing row views and loading each group's picture
 * asynchronously. getView sets the placeholder and starts an ImageTask when the shared cache has
 * no live bitmap for the address. The task downloads and decodes on a worker thread, then on the
 * UI thread caches the bitmap and shows it only if the ImageView's tag still holds that address.
 * The cache map belongs to the caller, so screen rebuilds can reuse pictures.
 */
package com.selvarel.chaoke.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvarel.chaoke.entity.KindOfDietEntity;
import com.selvarel.chaoke.utils.HttpService;
import com.selvarel.chaoke.utils.TypefaceUtil;
import com.selvarel.trainingbox.ui.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the food groups: picture, name and number of foods. Pictures are fetched once and kept
 * in the caller's soft cache, keyed by address.
 */
public class KindOfDietAdapter extends BaseAdapter {
	private TypefaceUtil util;
	private ArrayList<KindOfDietEntity> lists;
	private Context context;
	private Map<String, SoftReference<Bitmap>> caches;

	public KindOfDietAdapter(ArrayList<KindOfDietEntity> lists, Context context,
			Map<String, SoftReference<Bitmap>> caches) {
		this.lists = lists;
		this.context = context;
		this.caches = caches;
		util = new TypefaceUtil(context);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.kinds_of_diet_fragment_item, null);
		}
		ImageView diet_avatar = (ImageView) convertView.findViewById(R.id.diet_avatar);
		TextView diet_name = (TextView) convertView.findViewById(R.id.diet_name);
		KindOfDietEntity entity = lists.get(position);
		// Name "Fruit" with totals "12" shows "Fruit (12)".
		diet_name.setText(entity.getName() + " (" + entity.getTotals() + ")");
		diet_name.setTypeface(util.getmFaceKunlun());
		String avatar = entity.getAvatar();
		// 行被复用时，tag 记住该行当前要显示的图片地址
		diet_avatar.setTag(avatar);
		// The garbage collector may clear a soft reference under memory pressure, so both the
		// entry and its referent are checked; a cleared entry is fetched again.
		SoftReference<Bitmap> cached = caches.get(avatar);
		if (cached != null && cached.get() != null) {
			diet_avatar.setImageBitmap(cached.get());
		} else {
			// Resetting to the placeholder matters on a recycled row, which would otherwise keep
			// the previous group's picture until the fetch ends.
			diet_avatar.setImageResource(R.drawable.ic_launcher);
			new ImageTask(diet_avatar).execute(avatar);
		}
		return convertView;
	}

	/** Fetches one picture; shows it only if the row still stands for that address. */
	private class ImageTask extends AsyncTask<String, Integer, Bitmap> {
		private ImageView view;
		private String url;

		ImageTask(ImageView view) {
			this.view = view;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// Kept for onPostExecute, which uses it as the cache key and to compare with the
			// view's tag.
			url = params[0];
			try {
				InputStream in = HttpService.getStream(HttpService.getEntity(url, null, HttpService.GET));
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				in.close();
				return bitmap;
			} catch (IOException e) {
				// A failed download yields null, so nothing is cached and the placeholder stays;
				// the next getView for that row tries again.
				return null;
			}
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap != null) {
				caches.put(url, new SoftReference<Bitmap>(bitmap));
				if (url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}
	}
}
