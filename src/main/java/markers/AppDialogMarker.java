package markers;

/**
 * Marker for the app's own components; it declares nothing.
 */
public interface AppDialogMarker
{
}
