/*
 * Static guard helpers that throw an unchecked exception when a reference is null, a string
 * resource still holds the placeholder text, a bundle already contains a key, or a resource id is
 * not a style. Each helper either returns normally or throws. checkNotNull and
 * checkResourceIsStyle return their input, so they can be used inline in assignments.
 */
package app.preconditions;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.annotation.StyleRes;

public final class Preconditions {
    /**
     * Looks up each id in turn and throws at the first whose string equals the placeholder. With
     * no ids passed, the loop does nothing and the method returns.
     */
    public static void checkNotPlaceholder(final Context context,
                    final String errorMessage, final int... idResources) {
        for (int idResource : idResources) {
            final String resourceValue = context.getString(idResource);
            if (resourceValue.equals("CHANGE-ME"))
                throw new IllegalStateException(errorMessage);
        }
    }

    public static <T> T checkNotNull(final T reference,
                                     String errorMessage, Object... args) {
        if (reference == null) {
            // Only a null varargs array throws the message as given. A call with no extra
            // arguments passes an empty array, so the message still goes through String.format and
            // a literal percent sign in it must be escaped.
            if (args == null)
                throw new NullPointerException(errorMessage);
            else
                throw new NullPointerException(String.format(
                                                errorMessage, args));
        }

        return reference;
    }

    public static void checkKeysAbsent(final Bundle bundle,
                final String errorMessage, final String... keys){
        for (String key : keys) {
            if (bundle.containsKey(key))
                throw new IllegalStateException(errorMessage);
        }
    }

    @StyleRes
    public static int checkResourceIsStyle(
            Context context, @StyleRes int styleResId,
            String errorMessage, Object... args) {

        try {
            // An unknown id makes getResourceTypeName throw NotFoundException, which the catch
            // turns into the same IllegalArgumentException as a wrong type.
            String typeName = context.getResources().getResourceTypeName(styleResId);
            if ("style".equals(typeName))
                return styleResId; // we're good
            else
                throw new IllegalArgumentException(String.format(
                                                errorMessage, args));
        } catch (Resources.NotFoundException e) {
            throw new IllegalArgumentException(String.format(
                                                errorMessage, args));
        }
    }
}
