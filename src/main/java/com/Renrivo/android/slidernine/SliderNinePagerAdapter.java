/*
 * Supplies one SliderNineFragment per SliderImage to a ViewPager and passes the image through the
 * fragment's argument bundle. Each fragment is recorded by position between instantiateItem and
 * destroyItem. getSavedFragment lets the host reach the live page there and returns null for
 * positions not currently held.
 */
package com.Renrivo.android.slidernine;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.Renrivo.android.slitte.data.model.SliderImage;

import java.util.ArrayList;

/**
 * Adapter which contains all {@link SliderNineFragment}.
 */
class SliderNinePagerAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private ArrayList<SliderImage> images;

    /**
     * Maps a position to its live fragment; entries exist only between instantiateItem and
     * destroyItem.
     */
    private SparseArray<Fragment> registeredFragments = new SparseArray<>();

    public SliderNinePagerAdapter(Context context, FragmentManager fm, ArrayList<SliderImage> images) {
        super(fm);
        this.context = context;
        this.images = images;
        ArrayList<String> videoUrls = new ArrayList<>();
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        args.putParcelable(SliderNineFragment.BUNDLE_IMAGE_DATA, images.get(position));
        // The fragment is created reflectively with the bundle set as its arguments, which
        // SliderNineFragment.onCreate reads back.
        Fragment fragment = Fragment.instantiate(context, SliderNineFragment.class.getName(), args);
        return fragment;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may return a fragment restored from saved state rather than a new one
        // from getItem; either way, it is the one recorded.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Fragments report POSITION_UNCHANGED, so notifyDataSetChanged keeps existing pages instead of
     * recreating them.
     */
    @Override
    public int getItemPosition(Object object) {
        if(object instanceof Fragment) {
            return PagerAdapter.POSITION_UNCHANGED;
        }
        return PagerAdapter.POSITION_NONE;
    }

    public Fragment getSavedFragment(int position) {
        return registeredFragments.get(position);
    }
}
