package attributes;

/**
 * Attribute sets for obtainStyledAttributes, like R.styleable arrays: each holds attribute ids in
 * ascending order, as the framework requires, and a read uses the index of the attribute.
 */
public final class Styleables {

    /**
     * Attributes of SubscriptionButton, given in XML on the android namespace:
     * 0 android:title, 1 android:titleCondensed (caption), 2 android:key (the sku of the tier),
     * 3 android:summary (details).
     */
    public static final int[] subscriptionButton = {
            android.R.attr.title,
            android.R.attr.titleCondensed,
            android.R.attr.key,
            android.R.attr.summary
    };

    private Styleables() {
    }
}
