/*
 * Resizes the activity's content root to the visible window frame while the soft keyboard is up.
 * assistActivity attaches a global-layout listener to the first child of the content view. On each
 * layout pass the listener measures the visible frame. When that frame's height has changed, it
 * sets the child's height either to the frame height or back to the height captured at attach
 * time. The call must come after setContentView, so that the child exists.
 */
package com.rensaria.micro.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * In full-screen mode adjustResize does nothing: fit the content to the visible frame
 * while the soft keyboard shows.
 */
public class AndroidBug5497Workaround {

    private final View contentChild;
    private final ViewGroup.LayoutParams layoutParams;
    /**
     * Layout-param height captured at attach time, which may be a constant such as MATCH_PARENT;
     * it is restored whenever the keyboard is judged hidden.
     */
    private final int originalHeight;
    /**
     * Starts at 0, so the first layout pass always resizes unless the visible height is 0.
     */
    private int previousVisibleHeight;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        contentChild = content.getChildAt(0);
        layoutParams = contentChild.getLayoutParams();
        originalHeight = layoutParams.height;
        contentChild.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        resizeContentChild();
                    }
                });
    }

    private void resizeContentChild() {
        Rect frame = new Rect();
        contentChild.getWindowVisibleDisplayFrame(frame);
        int visibleHeight = frame.height();
        // Skipping unchanged heights also stops the requestLayout below from triggering this
        // listener again in an endless loop.
        if (visibleHeight == previousVisibleHeight) {
            return;
        }
        int fullHeight = contentChild.getRootView().getHeight();
        //键盘占去四分之一以上才算弹出
        boolean keyboardShown = fullHeight - visibleHeight > fullHeight / 4;
        layoutParams.height = keyboardShown ? visibleHeight : originalHeight;
        contentChild.requestLayout();
        previousVisibleHeight = visibleHeight;
    }
}
