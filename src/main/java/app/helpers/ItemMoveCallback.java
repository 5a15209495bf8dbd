package app.helpers;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import touch.ItemMoveListener;

/**
 * Touch helper callback for reordering a list or grid by long-press drag. Rows can move in any
 * direction and cannot be swiped. Each step of the drag goes to onItemMove; when the row is let go,
 * onItemDropped gets the start and end positions of the whole drag.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemMoveListener listener;

    /**
     * Adapter position where the current drag started, or NO_POSITION when no drag is running.
     */
    private int dragFrom = RecyclerView.NO_POSITION;

    private int dragTo = RecyclerView.NO_POSITION;

    public ItemMoveCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                | ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        int from = viewHolder.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        if (dragFrom == RecyclerView.NO_POSITION) {
            dragFrom = from;
        }
        dragTo = to;
        return listener.onItemMove(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Reported once per drag, and only when the row was moved at least one step.
        if (dragFrom != RecyclerView.NO_POSITION && dragTo != RecyclerView.NO_POSITION) {
            listener.onItemDropped(dragFrom, dragTo);
        }
        dragFrom = RecyclerView.NO_POSITION;
        dragTo = RecyclerView.NO_POSITION;
    }
}
