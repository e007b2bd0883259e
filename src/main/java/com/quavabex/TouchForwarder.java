/*
 * Wraps a view's existing TouchDelegate. Each event routed through the delegate slot goes first to
 * an extra touch listener and then on to the wrapped delegate, whose result decides whether the
 * event counts as handled.
 */
package com.quavabex;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

final class TouchForwarder extends TouchDelegate {
    private View touchListenerView;
    private View.OnTouchListener touchListener;
    TouchDelegate delegate;

    TouchForwarder(View view, TouchDelegate delegate, View.OnTouchListener touchListener) {
        // The empty bounds given to the superclass play no part, because onTouchEvent is
        // overridden and never calls super.
        super(new Rect(), view);
        touchListenerView = view;
        this.delegate = delegate;
        this.touchListener = touchListener;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Report the touch to the listener before passing it on
        if (touchListener != null) {
            // The listener's return value is ignored, so it sees the event but cannot consume it.
            touchListener.onTouch(touchListenerView, event);
        }

        if (delegate != null) {
            return delegate.onTouchEvent(event);
        }

        // With no wrapped delegate, the event is reported as unhandled.
        return false;
    }
}
