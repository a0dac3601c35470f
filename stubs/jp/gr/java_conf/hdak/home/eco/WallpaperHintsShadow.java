package jp.gr.java_conf.hdak.home.eco;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The host's part of the wallpaper size: keeps the desired size that is suggested, as a device
 * does, where Robolectric always reports 0 x 0.
 */
@Implements(WallpaperManager.class)
public class WallpaperHintsShadow extends ShadowWallpaperManager {
    private static int width;
    private static int height;

    @Implementation
    protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
        width = minimumWidth;
        height = minimumHeight;
    }

    @Implementation
    protected int getDesiredMinimumWidth() {
        return width;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return height;
    }

    @Resetter
    public static void reset() {
        ShadowWallpaperManager.reset();
        width = 0;
        height = 0;
    }
}
