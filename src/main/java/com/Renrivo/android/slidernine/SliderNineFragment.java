/*
 * Shows one slider image full screen inside a pager, with a title and description overlay,
 * tap-driven toggling of controls and a share menu action. onCreate reads the image model from the
 * arguments. onCreateView picks the bitmap source, which is a local file, a Picasso URL load or a
 * Base64 payload that is applied last. It also wires touch listeners on a dummy layer and on the
 * bottom caption. A confirmed single tap posts showHideDescriptionRunnable on the main-thread
 * handler, and a double tap or fling removes it. The host activity must implement
 * IVisibilityCallback, which holds the controls-shown state shared by all pages, toggles the
 * toolbar and requests storage permission for sharing.
 */
package com.Renrivo.android.slidernine;

import android.Manifest;
import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.slitte.data.model.SliderImage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

public class SliderNineFragment extends Fragment {

    /**
     * Argument key under which the pager adapter stores the SliderImage parcelable; onCreate reads
     * it back with the same key.
     */
    static String BUNDLE_IMAGE_DATA = "BUNDLE_IMAGE_DATA";
    private SliderImage image;

    private IVisibilityCallback visibilityCallback;
    private SliderNineImageView ivImage;
    private ImageView ivPlaceholder;
    /**
     * Kept in a field because Picasso holds targets only weakly, so a target referenced nowhere
     * else could be collected before the share bitmap arrives.
     */
    private Target shareTarget;
    private View rlContainerFullDescription;
    private View rlContainerBottom;
    private File imgFile;

    /**
     * Created in onCreate on the main looper; used to post and cancel the show/hide runnable from
     * gesture callbacks.
     */
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Without arguments, image stays null.
            image = bundle.getParcelable(BUNDLE_IMAGE_DATA);
        }
        handler = new Handler(Looper.getMainLooper());
        // Needed so onCreateOptionsMenu is called and the share item is added.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_slider_nine, container, false);
        // The cast throws ClassCastException if the host activity does not implement
        // IVisibilityCallback.
        visibilityCallback = (IVisibilityCallback) getActivity();

        ivImage = (SliderNineImageView) view.findViewById(R.id.ivImage);
        ivPlaceholder = (ImageView) view.findViewById(R.id.ivPlaceholder);
        // The placeholder starts hidden, and rlDummy forwards touches to ivImage only while it is
        // GONE.
        ivPlaceholder.setVisibility(View.GONE);

        // An existing local file is decoded synchronously; any other case falls back to an
        // asynchronous Picasso load of getUrl.
        if (image != null && image.getImageLocalPath() != null) {
            File dataFile = new File(image.getImageLocalPath());
            if (dataFile.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(dataFile.getAbsolutePath());
                ivImage.setImageBitmap(bmp);
            } else {
                Picasso.get().load(image.getUrl()).into(ivImage);
            }
        } else {
            Picasso.get().load(image.getUrl()).into(ivImage);
        }

        // Applied after the file or URL branch, so a non-empty Base64 payload replaces the bitmap
        // set above.
        if (!TextUtils.isEmpty(image.getDataUrl())) {
            byte[] decodedString = Base64.decode(image.getDataUrl(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            ivImage.setImageBitmap(decodedByte);
            ivPlaceholder.setVisibility(View.GONE);
        }

        final TextView tvImageDescription = (TextView) view.findViewById(R.id.tvImageDescription);
        final TextView tvImageTitle = (TextView) view.findViewById(R.id.tvImageTitle);
        final TextView tvImageFullDescription = (TextView) view.findViewById(R.id.tvImageFullDescription);
        final TextView tvImageFullTitle = (TextView) view.findViewById(R.id.tvImageFullTitle);
        final View rlDummy = view.findViewById(R.id.rlDummy);

        rlContainerFullDescription = view.findViewById(R.id.rlContainerFullDescription);
        rlContainerBottom = view.findViewById(R.id.rlContainerBottom);

        // A zero duration applies the hidden state at once, so a newly created page matches the
        // shared controls state with no visible fade.
        if (!visibilityCallback.areControlsShown()) {
            rlContainerBottom.animate().alpha(0f).setDuration(0);
        }

        // Each touch on this layer goes to ivImage for its own zoom handling and also to the
        // gesture detector, which toggles the controls on a confirmed single tap.
        rlDummy.setOnTouchListener(new OnControlsTouchListener(getContext()) {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (ivPlaceholder.getVisibility() == View.GONE) {
                    ivImage.onTouch(v, event);
                }
                // The detector's onDown returns true, so the down event is consumed and later
                // events of the gesture keep arriving here.
                return super.onTouch(v, event);
            }

            @Override
            public void onDownTouch() {
                // Posted rather than run inline, so cancelTouch can still remove it if it is
                // pending when a double tap or fling is detected.
                handler.post(showHideDescriptionRunnable);
            }

            @Override
            public void cancelTouch() {
                handler.removeCallbacks(showHideDescriptionRunnable);
            }
        });

        // The caption listeners are attached only when there is a title or a description;
        // otherwise the bottom bar is hidden and nothing is wired.
        if (!TextUtils.isEmpty(image.getDescription()) || !TextUtils.isEmpty(image.getTitle())) {
            if (!TextUtils.isEmpty(image.getDescription())) {
                tvImageDescription.setText(image.getDescription());
                tvImageFullDescription.setText(image.getDescription());
            }

            if (!TextUtils.isEmpty(image.getTitle())) {
                tvImageTitle.setText(image.getTitle());
                tvImageFullTitle.setText(image.getTitle());
            } else {
                tvImageTitle.setVisibility(View.GONE);
                tvImageFullTitle.setVisibility(View.GONE);
            }

            // Tapping the caption opens the full-description overlay only when the short
            // description or title is truncated.
            rlContainerBottom.setOnTouchListener(new OnControlsTouchListener(getContext()) {
                @Override
                public void onDownTouch() {
                    Layout l1 = tvImageDescription.getLayout();
                    Layout l2 = tvImageTitle.getLayout();
                    // Layouts are null before the first layout pass, so a tap that early does
                    // nothing.
                    if (l1 != null || l2 != null) {
                        int lines1 = 0;
                        if (l1 != null) {
                            lines1 = l1.getLineCount();
                        }
                        int lines2 = 0;
                        if (l2 != null) {
                            lines2 = l2.getLineCount();
                        }
                        // Checks the last laid-out line for ellipsized characters. Example: a
                        // description laid out on 2 lines whose second line is cut gives lineCount
                        // 2 and getEllipsisCount(1) > 0, so the overlay opens. A fully shown title
                        // returns 0 and is ignored.
                        if (lines1 > 0 && l1.getEllipsisCount(lines1 - 1) > 0) {
                            toggleFullDescription(true);
                        } else if (lines2 > 0 && l2.getEllipsisCount(lines2 - 1) > 0) {
                            toggleFullDescription(true);
                        }
                    }
                }
            });
            // Any touch on the open overlay closes it through onBackPressed and consumes the
            // event.
            rlContainerFullDescription.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (onBackPressed()) {
                        return true;
                    }
                    // Reached only when onBackPressed found the overlay not VISIBLE, so this
                    // returns false and the touch is not consumed.
                    return rlContainerFullDescription.getVisibility() == View.VISIBLE;
                }
            });
        } else {
            rlContainerBottom.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Reads the current shared state from the callback and flips it. If controls are shown, the
     * caption fades to 0 and the toolbar is told to hide, and the reverse when hidden. Nothing
     * happens while the full-description overlay is open.
     */
    private Runnable showHideDescriptionRunnable = new Runnable() {
        public void run() {
            if (rlContainerFullDescription.getVisibility() == View.GONE) {
                rlContainerBottom.animate().alpha((visibilityCallback.areControlsShown()) ? 0f : 1f);
                if (visibilityCallback != null) {
                    visibilityCallback.toggleToolbar(!visibilityCallback.areControlsShown());
                }
            }
        }
    };

    /**
     * Returns true only when it consumed the press by closing the full-description overlay;
     * callers fall back to default back handling on false.
     */
    public boolean onBackPressed() {
        if (rlContainerFullDescription.getVisibility() == View.VISIBLE) {
            toggleFullDescription(false);
            return true;
        }
        return false;
    }

    /**
     * Reloads the URL image through an explicit Target, hiding the placeholder and setting the
     * bitmap on success. Images carried as a Base64 payload are left untouched.
     */
    public void reloadImage() {
        if (TextUtils.isEmpty(image.getDataUrl())) {
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The view updates are posted with runOnUiThread so they run on the UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivPlaceholder.setVisibility(View.GONE);
                            ivImage.setImageBitmap(bitmap);
                        }
                    });
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                    Log.e("SliderNine", "Error loading image: " + e.getMessage());
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    Log.d("SliderNine", "loading...");
                }
            };
            // The view's tag holds a strong reference to the target while Picasso loads it.
            ivImage.setTag(target);
            Picasso.get().load(image.getUrl()).into(target);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (ivImage != null) {
            // Zoom is reset on every visibility change, so a page swiped back into view shows
            // unzoomed.
            ivImage.resetZoom();
        }

        if (isVisibleToUser && ivImage != null) {
            if (TextUtils.isEmpty(image.getDataUrl())) {
                // The current placeholder drawable is shown until the URL load completes.
                Picasso.get().load(image.getUrl()).placeholder(ivPlaceholder.getDrawable()).into(ivImage);
            } else {
                byte[] decodedString = Base64.decode(image.getDataUrl(), Base64.DEFAULT);
                Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                ivImage.setImageBitmap(decodedByte);
                ivPlaceholder.setVisibility(View.GONE);
            }

            if (visibilityCallback != null) {
                // The shared controls state may have changed on another page, so the caption alpha
                // is synced instantly. The full-description overlay is faded out and set GONE when
                // its animation ends.
                rlContainerBottom.animate().alpha((visibilityCallback.areControlsShown()) ? 1f : 0f).setDuration(0);
                rlContainerFullDescription.animate().alpha(0f).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        rlContainerFullDescription.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // On API 23 and up, sharing needs the runtime storage permission. If it is missing, the
        // activity asks for it and sharing runs only if the callback reports a grant. Below that
        // level, sharing runs directly.
        if (item.getItemId() == R.id.item_share) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    fireShareIntent();
                } else {
                    if (visibilityCallback != null) {
                        visibilityCallback.requestStoragePermission(new ICallback() {
                            @Override
                            public void callback(boolean result) {
                                if (result) {
                                    fireShareIntent();
                                }
                            }
                        });
                    }
                }
            } else {
                fireShareIntent();
            }
            // The share item counts as handled even when no share happens.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Inserts the bitmap into MediaStore and shares the returned URI through a chooser. A URL
     * image is fetched asynchronously via shareTarget, while a Base64 image is decoded inline.
     * Both branches name the image after its title when one is present.
     */
    private void fireShareIntent() {
        if (TextUtils.isEmpty(image.getDataUrl())) {
            shareTarget = new Target() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                    // On versions below KitKat, the DCIM/CAMERA directory is created before the
                    // MediaStore insert.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        File file = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/CAMERA");
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                    }

                    // The default name appends the current millisecond time, so shares made at
                    // different moments get different names.
                    String imgName = "chayns®img_" + System.currentTimeMillis();
                    if (!TextUtils.isEmpty(image.getTitle())) {
                        imgName = image.getTitle();
                    }
                    String path = android.provider.MediaStore.Images.Media.insertImage(getContext().getContentResolver(), bitmap, imgName, null);
                    // insertImage returns null when the insert fails; in that case no chooser is
                    // shown.
                    if (path != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        if (image.getDescription() != null) {
                            intent.putExtra(Intent.EXTRA_TEXT, image.getDescription());
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                        intent.setType("image/*");
        /* Fire that intent */
                        startActivity(Intent.createChooser(intent, getContext().getString(R.string.menu_item_share)));
                    }
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            Picasso.get().load(image.getUrl()).into(shareTarget);
        } else {
            byte[] decodedString = Base64.decode(image.getDataUrl(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                File file = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/CAMERA");
                if (!file.exists()) {
                    file.mkdirs();
                }
            }

            String imgName = "chayns®img_" + System.currentTimeMillis();
            if (!TextUtils.isEmpty(image.getTitle())) {
                imgName = image.getTitle();
            }

            String path = android.provider.MediaStore.Images.Media.insertImage(getContext().getContentResolver(), decodedByte, imgName, null);
            if (path != null) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                if (image.getDescription() != null) {
                    intent.putExtra(Intent.EXTRA_TEXT, image.getDescription());
                }
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                intent.setType("image/*");
        /* Fire that intent */
                startActivity(Intent.createChooser(intent, getContext().getString(R.string.menu_item_share)));
            }
        }
    }

    /**
     * Cross-fades the bottom caption and the full-description overlay in opposite directions, and
     * shows the toolbar again only when closing.
     */
    private void toggleFullDescription(final boolean show) {
        rlContainerBottom.animate().alpha((show) ? 0f : 1f);

        // The overlay becomes VISIBLE at animation start but GONE only at animation end, so it
        // stays on screen while fading out.
        rlContainerFullDescription.animate().alpha((show) ? 1f : 0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    rlContainerFullDescription.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    rlContainerFullDescription.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        if (visibilityCallback != null) {
            visibilityCallback.toggleToolbar(!show);
        }
    }

    /**
     * Implemented by the host activity. areControlsShown is the single source of controls
     * visibility that every page reads.
     */
    interface IVisibilityCallback {
        boolean areControlsShown();

        void toggleToolbar(boolean show);

        void requestStoragePermission(ICallback callback);
    }

    /**
     * Touch listener that reports single taps and cancels on double taps and flings
     */
    class OnControlsTouchListener implements View.OnTouchListener {

        /**
         * Routes raw touch events to GestureListener, which turns them into the onDownTouch and
         * cancelTouch hooks.
         */
        private final GestureDetector gestureDetector;

        public OnControlsTouchListener(Context context) {
            gestureDetector = new GestureDetector(context, new GestureListener());
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return gestureDetector.onTouchEvent(event);
        }

        /**
         * No-op hooks for anonymous subclasses to override.
         */
        public void onDownTouch() {

        }

        public void cancelTouch() {

        }

        private class GestureListener extends GestureDetector.SimpleOnGestureListener {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here makes onTouch report the down event as handled, which keeps
                // the rest of the gesture flowing to the detector; tap and fling detection depend
                // on it.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the double-tap timeout passes with no second tap, so a double
                // tap never toggles the controls.
                onDownTouch();
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                cancelTouch();
                return super.onDoubleTap(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                cancelTouch();
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        }
    }
}
