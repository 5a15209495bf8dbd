package markers;

import app.activities.ResultActivity;

/**
 * Marks an activity that hosts dialogs reporting through ResultActivity; it declares nothing of
 * its own.
 */
public interface ActivityMarker extends ResultActivity {
}
