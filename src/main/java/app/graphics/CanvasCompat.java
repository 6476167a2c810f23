/*
 * Opens an alpha-blended offscreen layer on a Canvas, choosing the saveLayerAlpha overload by API
 * level, and returns the save count to pass to restoreToCount.
 */
package app.graphics;

import android.graphics.Canvas;
import android.os.Build;

public class CanvasCompat {

    @SuppressWarnings("deprecation")
    public static int saveLayer(Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
        } else {
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
        }
    }
}
