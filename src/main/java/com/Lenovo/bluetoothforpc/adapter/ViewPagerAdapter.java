/*
 * Shows each view of the given list as one page of a ViewPager. A page's key object is the view
 * itself, so adding, removing and matching a page all use the same list entry.
 */
package com.Lenovo.bluetoothforpc.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

/**
 * Pages over a fixed list of views.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private final List<View> views;
    private final Activity activity;

    public ViewPagerAdapter(List<View> views, Activity activity) {
        this.views = views;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ((ViewPager) container).addView(views.get(position), 0);
        // Inserts at child index 0 and returns the view itself as the page key. position must lie
        // within the list.
        return views.get(position);
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity suffices because instantiateItem returned the very view.
        return view == object;
    }
}
