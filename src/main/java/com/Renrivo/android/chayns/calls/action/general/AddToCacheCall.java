/*
 * Queues resources for the app's cache and can stream download progress to the page. When a
 * callback name is given, a progress listener is set before any jobs are added. Each progress
 * update arrives as a list of per-resource entries and is wrapped in a response object with an
 * items list before injection. Jobs are handed over only when the list is non-null and non-empty.
 */
package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.All;
import com.Renrivo.android.chayns.calls.data.Callback;

import java.util.List;
import java.util.Map;

public class AddToCacheCall extends BaseChaynsCall {

    public List<CacheJobItem> items;
    /**
     * Name of the page function that receives progress updates; while it is null, no progress
     * listener is set by this call.
     */
    public String callback = null;

    @Override
    public void call(final BaseCallsInterface _requestHandler) {
        All appCallInterface = _requestHandler.getCallInterface();

        if (this.callback != null) {
            appCallInterface.setCacheProgressCallback(new Callback<List<CacheJobProgress>>() {
                @Override
                public void callback(List<CacheJobProgress> _data) {
                    injectJavascript(_requestHandler, callback, new Response(_data));
                }
            });
        }

        // An absent or empty list skips the cache call entirely, even if a progress listener was
        // just set.
        if (this.items != null && !this.items.isEmpty()) {
            appCallInterface.addToCache(this.items);
        }
    }

    /**
     * Progress of one cached resource: its URI, its size and its size on disc, both sizes held as
     * longs.
     */
    public static class CacheJobProgress {
        private String uri = null;
        private long size;
        private long sizeOnDisc;


        public CacheJobProgress() {}
        public CacheJobProgress(String _uri, long _size, long _sizeOnDisc) {
            uri = _uri;
            size = _size;
            sizeOnDisc = _sizeOnDisc;
        }

        public void setUri(String _uri) {
            uri = _uri;
        }

        public String getUri() {
            return uri;
        }

        public void setSize(long _size) {
            size = _size;
        }

        public long getSize() {
            return size;
        }

        public void setSizeOnDisc(long _sizeOnDisc) {
            sizeOnDisc = _sizeOnDisc;
        }

        public long getSizeOnDisc() {
            return sizeOnDisc;
        }
    }

    /**
     * One resource to cache. The HTTP method defaults to GET, while the headers and priority stay
     * null unless they are set.
     */
    public static class CacheJobItem {
        private String uri = null;
        private String httpMethod = "GET";
        private Map<String, String> requestHeaders;
        private Short priority;

        public void setUri(String _uri) {
            uri = _uri;
        }

        public String getUri() {
            return uri;
        }

        public void setHttpMethod(String _httpMethod) {
            httpMethod = _httpMethod;
        }

        public String getHttpMethod() {
            return httpMethod;
        }

        public void setRequestHeaders(Map<String, String> _requestHeaders) {
            requestHeaders = _requestHeaders;
        }

        public Map<String, String> getRequestHeaders() {
            return requestHeaders;
        }

        public void setPriority(Short _priority) {
            priority = _priority;
        }

        public Short getPriority() {
            return priority;
        }
    }

    /**
     * Wrapper so the callback receives an object with an items field rather than a bare list.
     */
    private class Response {
        public List<CacheJobProgress> items;

        Response(List<CacheJobProgress> _items) {
            items = _items;
        }
    }

}
