package com.Renrivo.android.slidernine;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.Renrivo.android.slitte.data.model.SliderImage;

import java.util.ArrayList;

/**
 * The image slider: swipes through the images it was given ("images", from "startIndex"); a tap
 * shows or hides the toolbar and the descriptions.
 */
public class SliderNineActivity extends AppCompatActivity implements SliderNineFragment.IVisibilityCallback {

    public static final String EXTRA_IMAGES = "images";
    public static final String EXTRA_START_INDEX = "startIndex";
    private static final int REQUEST_STORAGE_PERMISSION = 4711;

    private boolean controlsShown = true;
    private ICallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<SliderImage> images = getIntent().getParcelableArrayListExtra(EXTRA_IMAGES);
        // A missing extra opens an empty slider instead of failing.
        if (images == null) images = new ArrayList<>();

        ViewPager viewPager = new ViewPager(this);
        // The fragment adapter needs a pager with an id, and there is no layout to supply one, so
        // an id is generated.
        viewPager.setId(View.generateViewId());
        viewPager.setBackgroundColor(Color.BLACK);
        setContentView(viewPager);
        viewPager.setAdapter(new SliderNinePagerAdapter(this, getSupportFragmentManager(), images));
        // This has to follow setAdapter, because ViewPager ignores setCurrentItem while it has no
        // adapter.
        viewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_START_INDEX, 0));
    }

    @Override
    public boolean areControlsShown() {
        return controlsShown;
    }

    /**
     * Flips controlsShown, which starts out true.
     */
    public void toggleToolbar() {
        toggleToolbar(!controlsShown);
    }

    @Override
    public void toggleToolbar(boolean show) {
        controlsShown = show;
        // Without an action bar only the flag changes.
        if (getSupportActionBar() != null) {
            if (show) getSupportActionBar().show();
            else getSupportActionBar().hide();
        }
    }

    @Override
    public void requestStoragePermission(ICallback callback) {
        // There is one slot: a second request before the answer replaces the first callback, which
        // is then never called.
        permissionCallback = callback;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE_PERMISSION && permissionCallback != null) {
            // An empty grantResults (a cancelled request) counts as denied. The callback is
            // dropped so it fires at most once.
            permissionCallback.callback(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            permissionCallback = null;
        }
    }
}
