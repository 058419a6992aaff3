package com.Renrivo.android.slitte.network;

import com.Renrivo.android.slitte.data.model.NewsImage;
import com.Renrivo.android.slitte.data.model.RssNews;

public class ImageDataConnector {

    /**
     * Where the news shows its (first) image: a landscape image on top, a portrait image at the left side,
     * NONE without an image.
     */
    public static void setImagePosition(RssNews news) {
        if (news.getImageUrls() == null || news.getImageUrls().isEmpty()) {
            news.setImagePosition(RssNews.eImagePosition.NONE.ordinal());
            return;
        }
        NewsImage image = news.getImageUrls().get(0);
        // Square images count as landscape, so 300x300 goes TOP. The enum ordinal is stored, so
        // the enum order must stay.
        news.setImagePosition(image.getWidth() >= image.getHeight() ? RssNews.eImagePosition.TOP.ordinal() : RssNews.eImagePosition.LEFT.ordinal());
    }
}
