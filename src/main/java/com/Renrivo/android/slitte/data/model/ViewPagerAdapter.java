/*
 * Supplies one page per SliderImage to an image slider pager. Each page prefers the image's data
 * URL over its plain URL. GIFs go into a plain ImageView loaded by Glide; other images are decoded
 * to a bitmap and shown in a zoomable subsampling view. Tapping a page toggles the toolbar when
 * the host is an ImageSliderActivity. Pager state saving is switched off, so pages are rebuilt
 * from the list.
 */
package com.Renrivo.android.slitte.data.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.Renrivo.android.slitte.ImageSliderActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

    private Activity context;
    ArrayList<SliderImage> sliderImageArrayList;

    public ViewPagerAdapter(Activity context, ArrayList<SliderImage> sliderImageArrayList) {
        this.context = context;
        this.sliderImageArrayList= sliderImageArrayList;

    }

    @Override
    public int getCount() {
        return sliderImageArrayList.size();
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position){
        final SubsamplingScaleImageView imageViewHolder;

        String imagedata;
        // An empty or null data URL falls back to the plain URL.
        if(TextUtils.isEmpty(sliderImageArrayList.get(position).getDataUrl())){
            imagedata = sliderImageArrayList.get(position).getUrl();
        }else {
            imagedata = sliderImageArrayList.get(position).getDataUrl();
        }

        // Takes the text after the last dot; with no dot, lastIndexOf gives -1 and the whole
        // string is used; example: "photo.GIF" gives "GIF", which matches case-insensitively.
        String ext = imagedata.substring(imagedata.lastIndexOf(".") + 1);


        // If image is a gif
        if(ext.equalsIgnoreCase("gif")){
            ImageView holder = new ImageView(context);
            Glide.with(context)
                    .load(imagedata)
                    .into(holder);

            container.addView(holder);
            holder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (context instanceof ImageSliderActivity) {
                        ((ImageSliderActivity) context).toggleToolbar();
                    }
                }
            });
            return holder;
        }

        imageViewHolder = new SubsamplingScaleImageView(context);

        // The view stays blank until Glide delivers the bitmap; the empty onLoadCleared leaves the
        // last image in place.
        Glide.with(context)
                .asBitmap()
                .load(imagedata)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        imageViewHolder.setImage(ImageSource.bitmap(resource));

                    }
                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });



        imageViewHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (context instanceof ImageSliderActivity) {
                    ((ImageSliderActivity) context).toggleToolbar();
                }
            }
        });

        imageViewHolder.resetScaleAndCenter();
        // Allows zooming up to 15 times.
        imageViewHolder.setMaxScale(15);

        container.addView(imageViewHolder);

        return imageViewHolder;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast to ViewPager assumes this adapter is only attached to one.
        View view = (View) object;
        ((ViewPager) container).removeView(view);

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so an identity check is enough.
        return view == ((object));
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {}

    @Override
    public Parcelable saveState() {
        return null;
    }
}
