// Stand-in for Cloud Functions for Firebase's HttpsCallableReference: a call runs the function
// in this process (see LocalFunctions). Request and result pass through the same JSON value
// rules as the real wire, so whole numbers come back as Integer, or as Long when too large.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpsCallableReference {

    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call() {
        return call(null);
    }

    /**
     * The result, or the function's FirebaseFunctionsException, arrives on the main looper.
     */
    public Task<HttpsCallableResult> call(Object data) {
        TaskCompletionSource<HttpsCallableResult> source = new TaskCompletionSource<>();
        LocalFunctions.run(name, wire(data)).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                source.setResult(new HttpsCallableResult(wire(task.getResult())));
            } else if (task.getException() instanceof FirebaseFunctionsException) {
                source.setException(task.getException());
            } else {
                source.setException(new FirebaseFunctionsException("INTERNAL",
                        FirebaseFunctionsException.Code.INTERNAL));
            }
        });
        return source.getTask();
    }

    /**
     * A value as JSON carries it: maps and lists copied, whole numbers as Integer (Long when out
     * of int range), other numbers as Double.
     */
    private static Object wire(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                if (d != Math.rint(d) || Double.isInfinite(d)) {
                    return d;
                }
            }
            long l = value instanceof Double || value instanceof Float ? (long) d : ((Number) value).longValue();
            return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
        }
        if (value instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                result.put(String.valueOf(e.getKey()), wire(e.getValue()));
            }
            return result;
        }
        if (value instanceof Collection) {
            List<Object> result = new ArrayList<>();
            for (Object item : (Collection<?>) value) {
                result.add(wire(item));
            }
            return result;
        }
        throw new IllegalArgumentException("Object cannot be encoded in JSON: " + value);
    }
}
