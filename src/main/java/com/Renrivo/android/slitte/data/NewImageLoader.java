/*
 * Loads remote images through one shared Picasso instance, either straight into an ImageView or
 * through a Target that sets the bitmap and then fires an optional callback. News images get a
 * width suffix chosen from the image's size and layout position. Generic images get an optional
 * size suffix. In both cases the suffix goes before the file extension. Every entry point first
 * clears the view's bitmap so a reused view shows nothing stale while the request runs. Targets
 * are kept in a set until Picasso reports success or failure, because Picasso holds targets only
 * weakly.
 */
package com.Renrivo.android.slitte.data;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.RssNews;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.renrivo.utilities.logger.Log;

import java.util.HashSet;
import java.util.Set;

public class NewImageLoader {

    private static final String TAG = NewImageLoader.class.getName();

    /**
     * Built once per loader from the application context, so all requests of the singleton go
     * through this one Picasso instance and its cache.
     */
    private Picasso m_picasso = new Picasso.Builder(SlitteApp.Companion.getAppContext()).build();

    /**
     * Strong references to pending targets; without them Picasso's weak reference could let a
     * target be collected before its callback runs.
     */
    private final Set<Target> m_targets = new HashSet<>();

    private static NewImageLoader INSTANCE = null;

    private NewImageLoader() {

    }

    /**
     * Lazily creates the single instance on the first call and returns the same object on every
     * later call.
     */
    public static NewImageLoader getINSTANCE() {
        if (INSTANCE == null)
            INSTANCE = new NewImageLoader();
        return INSTANCE;
    }

    /**
     * Uses only the first image of the news item. Nothing is loaded when the image list is missing
     * or empty or the URL is null or empty, and the view is left cleared.
     */
    public void loadNewsImage(RssNews _news, ImageView _imageView) {
        if (_imageView != null)
            _imageView.setImageBitmap(null);

        if (_news != null) {
            String imagePath = null;
            if (_news != null && _news.getImageUrls() != null && _news.getImageUrls().size() > 0) {
                imagePath = _news.getImageUrls().get(0).getURL();
            }

            if (imagePath != null && !imagePath.isEmpty()) {
                int targetSize = _news.getImageUrls().get(0).getWidth();

                // With both dimensions known, the target width comes from the layout position,
                // read as an enum ordinal: 200 for LEFT or RIGHT, 480 for TOP or BOTTOM, and any
                // other position keeps the image's own width. If either dimension is 0, 480 is
                // used.
                if (_news.getImageUrls().get(0).getWidth() != 0
                        && _news.getImageUrls().get(0).getHeight() != 0) {
                    switch (RssNews.eImagePosition.values()[_news.getImagePosition()]) {
                        case LEFT:
                            targetSize = 200;
                            break;
                        case RIGHT:
                            targetSize = 200;
                            break;
                        case TOP:
                            targetSize = 480;
                            break;
                        case BOTTOM:
                            targetSize = 480;
                            break;
                    }
                } else {
                    targetSize = 480;
                }
                String imageURL = null;
                if (imagePath != null) {
                    int index = imagePath.lastIndexOf(".");
                    if (index != -1) {
                        imageURL = imagePath.substring(0, index);
                        imageURL += "_w" + targetSize + imagePath.substring(index, imagePath.length());
                    } else {
                        imageURL = imagePath;
                    }

                    m_picasso.load(imageURL).into(_imageView);
                }
            }
        }
    }

    /**
     * Loads the album thumbnail after passing it through StaticMethods.convertURL. An album
     * without a thumbnail leaves the view cleared, and a null album does nothing beyond the
     * clearing.
     */
    public void loadNewsAlbum(Album _album, ImageView _imageView) {
        if (_imageView != null)
            _imageView.setImageBitmap(null);

        if (_album != null) {
            String imageUrl = _album.getThumbnail();
            if (imageUrl != null && !TextUtils.isEmpty(imageUrl)) {
                imageUrl = StaticMethods.convertURL(imageUrl);
                m_picasso.load(imageUrl).into(_imageView);
            } else {
                _imageView.setImageBitmap(null);
            }
        }
    }

    /**
     * Convenience overloads that fill in no callback, fading on and size 0, where size 0 means no
     * suffix.
     */
    public void loadImage(String _url, ImageView _imageView) {
        loadImage(_url, _imageView, null, false);
    }

    public void loadImage(String _url, ImageView _imageView, int _iSize) {
        loadImage(_url, _imageView, null, false, _iSize);
    }

    public void loadImage(String _url, ImageView _imageView, ICallback _callback) {
        loadImage(_url, _imageView, _callback, false);
    }

    public void loadImage(String _url, ImageView _imageView, ICallback _callback, boolean _bNoFade) {
        loadImage(_url, _imageView, _callback, _bNoFade, 0);
    }

    /**
     * Blank URLs return right after the view is cleared. The size suffix is added before
     * convertURL runs, so the conversion sees the suffixed URL.
     */
    public void loadImage(String _url, final ImageView _imageView, final ICallback _callback, boolean _bNoFade, int _iSize) {

        if (_imageView != null)
            _imageView.setImageBitmap(null);

        if (_url == null || _url.trim().length() <= 0)
            return;

        if (_iSize > 0) {
            int index = _url.lastIndexOf(".");
            if (index != -1) {
                // For size 100, "img/a.png" becomes "img/a_s100.png"; a URL without a dot keeps
                // its form.
                _url = _url.substring(0, index) + "_s" + _iSize + _url.substring(index, _url.length());
            }
        }

        Target target = new Target() {

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                Log.v(TAG, "loading...");
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On failure the target is only released; the view stays cleared and the callback
                // is not called.
                m_targets.remove(this);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The target is released first; the callback runs only after the bitmap is on the
                // view.
                m_targets.remove(this);
                _imageView.setImageBitmap(bitmap);

                if (_callback != null) {
                    _callback.callback();
                }
            }
        };

        _url = StaticMethods.convertURL(_url);

        // Registered before the request starts, so the target is strongly held even if Picasso
        // delivers the result at once.
        m_targets.add(target);

        if (_bNoFade) {
            m_picasso.load(_url).noFade().into(target);
        } else {
            m_picasso.load(_url).into(target);
        }
    }

    /**
     * Loads the raw URL with no conversion or suffix and does not keep the target in the set, so
     * the caller must hold a reference to it until it is called back.
     */
    public void loadIntoTarget(String _url, Target _target) {
        m_picasso.load(_url).into(_target);
    }


}
