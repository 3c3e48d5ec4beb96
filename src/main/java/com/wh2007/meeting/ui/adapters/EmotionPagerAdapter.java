/*
 * Pages a fixed list of emoji GridViews. Each page is added to the container and returned as its
 * own key, which is why isViewFromObject compares by identity and destroyItem removes the same
 * view.
 */
package com.wh2007.meeting.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.List;

public class EmotionPagerAdapter extends PagerAdapter {
	private List<GridView> gridViews;
	public EmotionPagerAdapter(List<GridView> views) {
		gridViews = views;
	}
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView(gridViews.get(position));
	}

	@Override
	public int getCount() {
		return gridViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(gridViews.get(position));
		return gridViews.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
