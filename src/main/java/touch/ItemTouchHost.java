package touch;

/**
 * Marks the screen that hosts a reorderable list and attaches its touch helper.
 */
public interface ItemTouchHost {
}
