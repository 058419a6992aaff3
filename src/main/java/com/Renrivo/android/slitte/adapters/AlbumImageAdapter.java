package com.Renrivo.android.slitte.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.Renrivo.android.slidernine.SliderNine;
import com.Renrivo.android.slitte.data.model.Album;
import com.Renrivo.android.slitte.data.model.AlbumImage;
import com.Renrivo.android.slitte.data.model.SliderImage;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The images of a photo album as a grid of thumbnails; a tap opens the album in the image slider
 * at that image.
 */
public class AlbumImageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final Activity m_activity;
    private final ArrayList<AlbumImage> m_images;

    public AlbumImageAdapter(Activity activity, Album album) {
        m_activity = activity;
        // A null album or a null image list gives an empty grid, so getCount and getView never see
        // null.
        m_images = album != null && album.getImages() != null ? album.getImages() : new ArrayList<>();
    }

    @Override
    public int getCount() {
        return m_images.size();
    }

    @Override
    public AlbumImage getItem(int position) {
        return m_images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return m_images.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(m_activity);
        // Before layout the parent is 0 wide and cells fall back to wrap content; after it, each
        // cell is a square a third of the width, e.g. 1080 px gives 360 px cells.
        int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : AbsListView.LayoutParams.WRAP_CONTENT;
        imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        AlbumImage image = m_images.get(position);
        // The thumbnail is preferred and the full image is the fallback; with neither, no load
        // starts for the cell.
        String url = image.getThumbnail() != null ? image.getThumbnail() : image.getSource();
        if (url != null) {
            Picasso.get().load(url).into(imageView);
        }
        return imageView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SliderNine sliderNine = SliderNine.Builder.build();
        // The slider gets every image in grid order, so the tapped position is also the slider
        // index to start at.
        for (AlbumImage image : m_images) {
            sliderNine.add(new SliderImage(image.getSource(), null, image.getName()));
        }
        sliderNine.startAt(position).start(m_activity);
    }
}
