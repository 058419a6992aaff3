package com.Renrivo.android.slidernine;

import android.app.Activity;
import android.content.Intent;

import com.Renrivo.android.slitte.data.model.SliderImage;

import java.util.ArrayList;

/**
 * Collects the images for the image slider and opens it.
 */
public class SliderNine {

    private final ArrayList<SliderImage> images = new ArrayList<>();
    private int startIndex = 0;

    /**
     * Instances come only from Builder.build().
     */
    private SliderNine() {
    }

    public SliderNine add(SliderImage image) {
        images.add(image);
        return this;
    }

    /**
     * The index is passed on unchecked; SliderNineActivity hands it to ViewPager.setCurrentItem.
     */
    public SliderNine startAt(int index) {
        startIndex = index;
        return this;
    }

    public void start(Activity activity) {
        Intent intent = new Intent(activity, SliderNineActivity.class);
        // SliderImage travels as a parcelable list extra under EXTRA_IMAGES.
        intent.putParcelableArrayListExtra(SliderNineActivity.EXTRA_IMAGES, images);
        intent.putExtra(SliderNineActivity.EXTRA_START_INDEX, startIndex);
        activity.startActivity(intent);
    }

    public static class Builder {
        public static SliderNine build() {
            return new SliderNine();
        }
    }
}
