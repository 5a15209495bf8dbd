package app.dialogs;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Where a feature that the current plan locks leads: the plans, in the subscription dialog.
 */
public class ActivityUtils
{
    /**
     * A locked choice was picked: offer the plans that unlock it.
     */
    public static void showLockedFeature(AppCompatActivity activity)
    {
        openSubscription(activity);
    }

    public static void openSubscription(AppCompatActivity activity)
    {
        SubscriptionDialog.show(activity);
    }
}
