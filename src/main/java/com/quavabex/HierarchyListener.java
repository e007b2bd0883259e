/*
 * Walks an activity's view tree from the window's decor view and reports each reachable view to a
 * callback. While walking, it installs itself as the hierarchy-change listener on every ViewGroup,
 * so views added later are walked and reported as well. When a subtree is removed, the listener is
 * cleared from its groups. Adapter views, and containers whose class name ends in one of the grid
 * or pager suffixes, are skipped together with their whole subtrees. The first walk happens in the
 * constructor.
 */
package com.quavabex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

public final class HierarchyListener implements ViewGroup.OnHierarchyChangeListener {
    /**
     * Called once for each view a walk reaches. A view added again later is reported again.
     */
    public interface ViewCallback {
        public void onViewVisited(View view);
    }

    private final ViewCallback viewCallback;

    public HierarchyListener(final Activity activity, final ViewCallback viewCallback) {
        this.viewCallback = viewCallback;

        View activityRootView = activity.getWindow().getDecorView();
        attachRecursively(activityRootView, this);
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        attachRecursively(child, this);
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        detachRecursively(child);
    }

    private void attachRecursively(View view, ViewGroup.OnHierarchyChangeListener listener) {
        if (isExcludedView(view)) {
            return;
        }

        viewCallback.onViewVisited(view);

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // A ViewGroup holds one hierarchy-change listener, so this replaces whatever listener
            // the group had before.
            group.setOnHierarchyChangeListener(listener);

            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                attachRecursively(child, listener);
            }
        }
    }

    /**
     * Matching by class-name suffix catches these widget classes from any package without
     * compiling against them. Excluded views are neither reported nor descended into.
     */
    private static boolean isExcludedView(View view) {
        if (view instanceof AdapterView) {
            return true;
        }

        if (view.getClass().getName().endsWith(".widget.HorizontalGridView")) {
            return true;
        }

        if (view.getClass().getName().endsWith(".widget.VerticalGridView")) {
            return true;
        }

        if (view.getClass().getName().endsWith(".view.ViewPager")) {
            return true;
        }

        return false;
    }

    /**
     * Mirrors attachRecursively but skips the callback. It clears the listener from every group it
     * reaches so the removed subtree no longer reports additions.
     */
    private static void detachRecursively(View view) {
        if (isExcludedView(view)) {
            return;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.setOnHierarchyChangeListener(null);

            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = group.getChildAt(i);
                detachRecursively(child);
            }
        }
    }
}
