package touch;

/**
 * Implemented by adapters whose rows can be reordered by dragging.
 */
public interface ItemMoveListener {

    /**
     * The dragged row passed over the row at toPosition. Returns true when the row moved.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * The row at position was swiped away.
     */
    void onItemDismiss(int position);

    /**
     * The drag ended; fromPosition is where it started and toPosition where the row was let go.
     */
    void onItemDropped(int fromPosition, int toPosition);
}
