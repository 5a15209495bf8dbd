// Stand-in for Firebase Realtime Database's DatabaseReference: a location in the in-process tree
// (see Repo). Writes take effect at once; their events and completion callbacks follow on the
// main looper. There is no server, so a write never fails.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Path segments and update keys are not checked here, whereas Firebase rejects with an exception
 * any key holding '.', '#', '$', '[' or ']'.
 */
public class DatabaseReference extends Query {

    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandomChars = new int[12];

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(Repo repo, List<String> path) {
        super(repo, Collections.unmodifiableList(path));
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(repo, new ArrayList<>());
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(Repo.split(pathString));
        return new DatabaseReference(repo, childPath);
    }

    /**
     * A child with a new 20-character key: 8 characters of the current time, then 12 random
     * ones, raised by one when the time repeats, so keys sort in creation order.
     */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandomChars[i] = random.nextInt(64);
            }
        } else {
            int i = 11;
            while (i >= 0 && lastRandomChars[i] == 63) {
                lastRandomChars[i] = 0;
                i--;
            }
            if (i >= 0) {
                lastRandomChars[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandomChars[i]);
        }
        return new String(id);
    }

    public Task<Void> setValue(Object value) {
        return write(Collections.singletonList(path), Collections.singletonList(value), null);
    }

    public void setValue(Object value, CompletionListener listener) {
        write(Collections.singletonList(path), Collections.singletonList(value), listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        return update(update, null);
    }

    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        update(update, listener);
    }

    /**
     * Overlapping paths in one update, such as "a" and "a/b", are applied one after another in the
     * map's order, whereas Firebase rejects such an update with an exception.
     */
    private Task<Void> update(Map<String, Object> update, CompletionListener listener) {
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            List<String> p = new ArrayList<>(path);
            p.addAll(Repo.split(e.getKey()));
            paths.add(p);
            values.add(e.getValue());
        }
        return write(paths, values, listener);
    }

    private Task<Void> write(List<List<String>> paths, List<Object> values, CompletionListener listener) {
        long now = System.currentTimeMillis();
        List<Object> nodes = new ArrayList<>();
        for (Object value : values) {
            nodes.add(Repo.toNode(ClassMapper.serialize(value), now));
        }
        repo.write(paths, nodes);
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        repo.post(() -> {
            if (listener != null) {
                listener.onComplete(null, this);
            }
            source.setResult(null);
        });
        return source.getTask();
    }

    public void runTransaction(Transaction.Handler handler) {
        runTransaction(handler, true);
    }

    /**
     * The handler runs once on the current value, since no other client can change it meanwhile.
     */
    public void runTransaction(Transaction.Handler handler, boolean fireLocalEvents) {
        // fireLocalEvents is ignored here; in Firebase, false limits events to the transaction's
        // final state.
        repo.runTransaction(this, handler);
    }

    @Override
    public String toString() {
        // Firebase returns the full URL of the location; this returns only its path, with "/" for
        // the root.
        return "/" + String.join("/", path);
    }
}
