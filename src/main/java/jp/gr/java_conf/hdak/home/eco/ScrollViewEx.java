/*
 * A ScrollView that keeps its own clamped copy of the scroll position in mScroll and scrolls
 * smoothly or instantly, depending on App.smoothScroll. On each scroll computation it sends a
 * vertical wallpaper offset to App.wallpaperManager, paired with HorizontalScrollViewEx.r for the
 * horizontal one. It never intercepts touches, and it drops all touch events while
 * App.touchBlocked is set.
 */
package jp.gr.java_conf.hdak.home.eco;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewEx extends ScrollView {
    public int mScroll;
    public float scrollRange;
    public ScrollViewEx(Context ctx, AttributeSet attrs){
        super(ctx, attrs);
    }
    /**
     * Clamps to the range [0, totalHeight - viewHeight]. For example, with 2000 and 800, 1500
     * becomes 1200 and -5 becomes 0. If the content is shorter than the view, the result is 0.
     */
    public final int correctOutOfRange(int scroll){
        if(scroll >= App.totalHeight - App.viewHeight) scroll = App.totalHeight - App.viewHeight;
        if(scroll < 0) scroll = 0;
        return scroll;
    }
    public void scrollByAmount(int offset){
        mScroll = correctOutOfRange(mScroll + offset);
        // Only mScroll is clamped; the view itself is given the raw offset.
        if(App.smoothScroll)super.smoothScrollBy(0, offset);else super.scrollBy(0, offset);
    }
    public void scrollToPosition(int scroll){
        mScroll = correctOutOfRange(scroll);
        if(App.smoothScroll)super.smoothScrollTo(0, scroll);else super.scrollTo(0, scroll);
    }

    /**
     * Latest vertical ratio, held in a static field like HorizontalScrollViewEx.r.
     */
    public static float r;
    @Override public void computeScroll(){
        super.computeScroll();
        if(isInEditMode())return;
        if(App.isWallpaperScrollDisabled() && !App.forceWallpaperScroll)return;
        // vertical wallpaper offset as a ratio of the scroll range, clamped to [0, 1]
        r = scrollRange == 0 ? 0 : (float)this.getScrollY() / this.scrollRange;
        r = r < 0 ? 0 : r > 1 ? 1 : r;
        App.wallpaperManager.setWallpaperOffsets(getWindowToken(), HorizontalScrollViewEx.r,r);
    }

    @Override public boolean onInterceptTouchEvent(MotionEvent event){
        if(event.getAction() == MotionEvent.ACTION_DOWN) App.touchBlocked = false;
        // A copy of the event is replayed on this view after the current dispatch, which recycles
        // the event itself; returning false still lets children receive it.
        if(App.forwardTouch){
            MotionEvent copy = MotionEvent.obtain(event);
            new Handler().post(() -> { onTouchEvent(copy); copy.recycle(); });
        }
        return false;
    }

    /**
     * Children's requests to block interception are dropped.
     */
    @Override public void requestDisallowInterceptTouchEvent(boolean disallow){}

    @Override @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event){
        // App.touchBlocked is cleared on each ACTION_DOWN in onInterceptTouchEvent.
        if(App.touchBlocked)return true;
        try{return super.onTouchEvent(event);}catch(IllegalArgumentException ex){return false;}
    }

    /**
     * Unlike scrollToPosition, this neither clamps the value nor animates the scroll.
     */
    public void setScroll(int scroll){
        mScroll = scroll;
        super.scrollTo(0, scroll);
    }
}
