/*
 * RecyclerView that installs its own vertical linear layout manager whose vertical scrolling can
 * be switched off, and ties that switch to setEnabled. Disabling the view disables the direct
 * children of each visible ConstraintLayout item and stops vertical scrolling; enabling it
 * reverses both.
 */
package ar.com.soltator.ezturnscast.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {
    /**
     * Kept as a field so setEnabled can both find the visible positions and toggle scrolling on
     * the same manager that was installed.
     */
    private LockableLayoutManager layoutManager;

    public CustomRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayoutManager();
    }

    private void initLayoutManager() {
        // Created in the constructor so setEnabled can rely on the manager always being a
        // LockableLayoutManager.
        layoutManager = new LockableLayoutManager(getContext());
        setLayoutManager(layoutManager);
    }

    /**
     * Updates the enable state of this RecyclerView and all of its children.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Update enabled state of all children
        int index = layoutManager.findFirstVisibleItemPosition();
        int lastIndex = layoutManager.findLastVisibleItemPosition();
        while (index <= lastIndex)
        {
            RecyclerView.ViewHolder viewHolder = findViewHolderForAdapterPosition(index);
            if (viewHolder != null)
            {
                View view = viewHolder.itemView;
                // Only direct children of a ConstraintLayout item view are changed; other item
                // view types and deeper descendants keep their state.
                if (view instanceof ConstraintLayout)
                {
                    ConstraintLayout layout = (ConstraintLayout) view;
                    for (int child = 0; child < layout.getChildCount(); ++child)
                    {
                        layout.getChildAt(child).setEnabled(enabled);
                    }
                }
            }
            ++index;
        }
        layoutManager.setScrollEnabled(enabled);
    }

    private static class LockableLayoutManager extends LinearLayoutManager {
        /**
         * Starts true, so the list scrolls until setEnabled(false) is called.
         */
        private boolean scrollEnabled = true;

        public LockableLayoutManager(Context context) {
            super(context);
        }

        public void setScrollEnabled(boolean flag) {
            this.scrollEnabled = flag;
        }

        @Override
        public boolean canScrollVertically() {
            // Similarly you can customize "canScrollHorizontally()" for managing horizontal scroll
            return scrollEnabled;
        }
    }
}
