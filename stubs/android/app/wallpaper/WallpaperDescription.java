package android.app.wallpaper;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Test-only stand-in for an SDK 36 class that Robolectric 4.18.1's wallpaper shadow refers to and
 * the SDK 35 jar lacks; without it WallpaperManager.getInstance throws NoClassDefFoundError.
 */
public final class WallpaperDescription {
    /**
     * Always empty here, unlike the platform class, which returns its stored crop hints.
     */
    public SparseArray<Rect> getCropHints() {
        return new SparseArray<>();
    }
}
