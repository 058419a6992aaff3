/*
 * Sizes a video view to the video's aspect ratio and then adds the navigation bar height, if the
 * device has one, to the measured height.
 */
package com.Renrivo.android.slitte.data.model;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.Renrivo.android.slitte.SlitteApp;

public class CustomVideoView extends VideoView {
    private int mVideoWidth;
    private int mVideoHeight;

    private Context mContext;

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CustomVideoView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        mContext = context;
    }

    public CustomVideoView(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * Until both values are set above 0, onMeasure keeps the default size with no aspect fitting.
     */
    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // The side that would overflow is shrunk. For example, a 1920x1080 video in a
            // 1080x1920 space gives 1920*1920 > 1080*1080, so the height becomes 1080*1080/1920 =
            // 607 (integer division).
            if ( mVideoWidth * height  > width * mVideoHeight ) {
                height = width * mVideoHeight / mVideoWidth;
            } else if (mVideoWidth * height < width * mVideoHeight) {
                width = height * mVideoWidth / mVideoHeight;
            }
        }

        if (SlitteApp.Companion.hasNavigationBar(mContext)) {
            // The extra height lets the view reach under the navigation bar.
            setMeasuredDimension(width, height + SlitteApp.Companion.getNavigationBarHeight());
        } else {
            setMeasuredDimension(width, height);
        }
    }
}
