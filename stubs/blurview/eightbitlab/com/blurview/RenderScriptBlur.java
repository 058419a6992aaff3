// Stand-in for BlurView (com.eightbitlab:blurview), which no registry serves: only the members the app calls.
// It is a plain container: the content behind it is not blurred.
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur implements BlurAlgorithm {
    /**
     * Ignores the context, where the library's RenderScriptBlur creates a RenderScript from it.
     */
    public RenderScriptBlur(Context context) {
    }
}
