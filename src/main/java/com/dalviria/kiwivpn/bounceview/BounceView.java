package com.dalviria.kiwivpn.bounceview;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shrinks a view a little while it is pressed and lets it spring back on release; the view's
 * click still works.
 */
public class BounceView {
    private static final float PRESSED_SCALE = 0.9f;
    private static final long DURATION = 100;

    public static void addAnimTo(View view) {
        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
                    break;
            }
            return false;
        });
    }
}
