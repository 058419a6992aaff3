package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.base.validation.JSONRequired;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.ArrayList;

public class ShowPictureCall extends BaseChaynsCall {

    private int startIndex;
    private ArrayList<String> urls;
    private ArrayList<PictureItem> items;

    @Override
    public void call(BaseCallsInterface bci) {
        if (urls != null || items != null) {
            bci.getCallInterface().showImageViewer(startIndex, urls != null ? urls : new ArrayList<String>(), items != null ? items : new ArrayList<PictureItem>());
        }
    }

    public static class PictureItem {
        private String url;
        private String dataUrl;
        private String title;
        private String description;

        public String getUrl() {
            return url;
        }

        public String getDataUrl() {
            return dataUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }
}
