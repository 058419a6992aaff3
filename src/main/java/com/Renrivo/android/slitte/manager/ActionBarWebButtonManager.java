/*
 * Process-wide registry of action-bar web buttons, held in a static SparseArray behind an enum
 * singleton. Callers put, remove and look up holders by an int key, or walk all of them using
 * getCount together with getKeyAtIndex. A holder, when triggered, runs its Java callback if one is
 * set and otherwise evaluates its script string in its WebView. Each access writes a verbose log
 * entry.
 */
package com.Renrivo.android.slitte.manager;

import android.util.SparseArray;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.renrivo.utilities.logger.Log;
import com.renrivo.utilities.logger.LogData;

public enum ActionBarWebButtonManager {
    INSTANCE;

    private static final String TAG = ActionBarWebButtonManager.class.getName();

    private static final SparseArray<WebButtonDataHolder> m_spaWebButtonData = new SparseArray<>();

    public static ActionBarWebButtonManager getInstance() {
        return INSTANCE;
    }

    public void putItem(final int iKey, final WebButtonDataHolder webButtonData) {
        Log.v(TAG, "putItem", new LogData().add("iKey", iKey));

        // A put under an existing key replaces the holder stored there.
        m_spaWebButtonData.put(iKey, webButtonData);
    }

    public void removeItem(final int iKey) {
        Log.v(TAG, "removeItem", new LogData().add("iKey", iKey));

        m_spaWebButtonData.remove(iKey);
    }

    public WebButtonDataHolder getItem(final int iKey) {
        Log.v(TAG, "getItem", new LogData().add("iKey", iKey));

        // Returns null when nothing is stored under the key.
        return m_spaWebButtonData.get(iKey);
    }

    public int getCount() {
        Log.v(TAG, "getCount");

        return m_spaWebButtonData.size();
    }

    public int getKeyAtIndex(final int iIndex) {
        Log.v(TAG, "getKeyAtIndex", new LogData().add("iIndex", iIndex));

        // The index must lie in 0 to getCount() - 1; SparseArray keeps its keys in ascending
        // order, so walking the indexes visits keys from smallest to largest.
        return m_spaWebButtonData.keyAt(iIndex);
    }

    /**
     * A non-static inner class, so instances are created through the enum, e.g. INSTANCE.new
     * WebButtonDataHolder().
     */
    public class WebButtonDataHolder {
        public String strButtonText;
        public String strMethodeName;
        public WebView webView;
        public Callback<Void> callback;

        public void loadJSMethod() {
            if (callback != null) {
                callback.callback(null);
            } else {
                // Reached only when callback is null, so webView must be set in that case; the
                // script result is discarded because no ValueCallback is passed.
                webView.evaluateJavascript(strMethodeName, null);
            }
        }
    }
}
