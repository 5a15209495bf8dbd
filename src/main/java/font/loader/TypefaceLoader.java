/*
 * Loads downloadable fonts through FontsContractCompat and keeps the built Typeface objects in an
 * LRU cache keyed by request identifier and style. fetchTypeface is the shared path: it checks the
 * cache, otherwise fetches the font family, reduces the query result to one status code with
 * statusCodeOf, builds the typeface and caches it. getTypefaceAsync runs that fetch on an executor
 * and merges concurrent calls for one key through pendingRequests, guarded by LOCK, so a single
 * fetch notifies every waiting callback on the main thread. getTypefaceSync runs it either on the
 * caller's thread or on the shared executor with a timeout.
 */
package font.loader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;

import androidx.collection.LruCache;
import androidx.collection.SimpleArrayMap;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.core.util.Consumer;

/**
 * Loader to retrieve the downloadable fonts, synchronously or asynchronously
 */
class TypefaceLoader {
    /**
     * A structure with a typeface and a status.
     */
    final static class LoadResult {
        /**
         * Null whenever statusCode is not 0; only the Typeface constructor sets it.
         */
        final Typeface typeface;
        // 0 on success, otherwise an error code
        final int statusCode;
        /**
         * Codes produced in this class are -1, -2, -3, 1, or a positive per-font result code
         * passed through from statusCodeOf.
         */
        LoadResult(int statusCode) {
            this.typeface = null;
            this.statusCode = statusCode;
        }
        @SuppressLint("WrongConstant")
        LoadResult(Typeface typeface) {
            this.typeface = typeface;
            this.statusCode = 0;
        }
        @SuppressLint("WrongConstant")
        boolean isSuccess() {return statusCode == 0;}
    }

    /**
     * It has at most one thread, with priority 10 and a 10000 ms keep-alive. Async calls with no
     * executor of their own use it, and so does the timed path of getTypefaceSync.
     */
    private final static ExecutorService executor = // thread pool for fetching operation
            TaskExecutor.createExecutor("fonts-androidx", 10, 10000);

    /**
     * a cache where the retrieved typeface will be stored
     */
    static final LruCache<String, Typeface> typefaceCache = new LruCache<>(16);
    final static Object LOCK = new Object(); // for pendingRequests synchronization
    /**
     * Maps a cache key to the callbacks waiting on the fetch in progress for it; a key is present
     * only from the first async request until its result is delivered.
     */
    final static SimpleArrayMap<String, ArrayList<Consumer<LoadResult>>> pendingRequests = new SimpleArrayMap<>();

    /**
     * For example, identifier "x" with style 1 gives "x-1", so each style of one font gets its own
     * cache entry.
     */
    private static String cacheKey(FontRequest request, int style) {
        return request.getIdentifier() + "-" + style;
    }

    /**
     * Maps the query status and the result codes of its entries to a single status code.
     */
    @SuppressLint("WrongConstant")
    private static int statusCodeOf(FontsContractCompat.FontFamilyResult status) {
        int rc;
        // Status 0 starts as success but becomes 1 when no fonts come back, or the first non-zero
        // font result code, with any negative code folded into -3; entries with codes 0, 2, 3 give
        // 2. Status 1 maps to -2, every other status to -3.
        switch (status.getStatusCode()) {
            case 0:
                rc = 0;
                FontsContractCompat.FontInfo[] entries = status.getFonts();
                if (entries == null || entries.length == 0) {
                    rc = 1;
                } else {
                    for (FontsContractCompat.FontInfo entry: entries) {
                        int resultCode = entry.getResultCode();
                        if (resultCode != 0) {
                            rc = resultCode < 0 ? -3 : resultCode;
                            break;
                        }
                    }
                }
                break;
            case 1:
                rc = -2;
                break;
            default:
                rc = -3;
                break;
        }
        return rc;
    }

    static LoadResult fetchTypeface(
            final String key,
            final Context context,
            final FontRequest request,
            int style)
    {
        LoadResult rc;
        // Both callers pass cacheKey(request, style) as key, which keeps this lookup consistent
        // with theirs.
        Typeface typeface = typefaceCache.get(key);
        if (typeface != null) {
            rc = new LoadResult(typeface);
        } else {
            try {
                // This call blocks. It runs on an executor except when getTypefaceSync is given a
                // timeout of -1. The null cancellation signal means it can't be cancelled.
                FontsContractCompat.FontFamilyResult status = FontsContractCompat.fetchFonts(context, null, request);
                int statusCode = statusCodeOf(status);
                if (statusCode == 0) {
                    // Fonts are built only for status 0. A null typeface still reports -3 and is
                    // not cached.
                    typeface = TypefaceCompat.createFromFontInfo(context, null, status.getFonts(), style);
                    if (typeface != null) {
                        typefaceCache.put(key, typeface);
                        rc = new LoadResult(typeface);
                    }else {
                        rc = new LoadResult(-3);
                    }
                } else {
                    rc = new LoadResult(statusCode);
                }
            } catch (PackageManager.NameNotFoundException e) {
                rc = new LoadResult(-1);
            }
        }
        return rc;
    }

    /**
     * load a FontResult asynchronously
     *
     * @param context context used for the font query
     * @param request Requested Font
     * @param executor if supply, will performed operation in the given executor
     * @param callback run after task completion in a main thread.
     * @return the cached typeface, or null when the font is loaded in the background
     */
    static Typeface getTypefaceAsync(
            final Context context,
            final FontRequest request,
            final int style,
            final Executor executor,
            final ResultCallback callback)
    {
        // the font that correspond to the given parameters is asked to be downloaded.
        final Typeface rc;
        String key = cacheKey(request, style);
        Typeface typefaceFromCache = typefaceCache.get(key);
        // On a cache hit the callback runs at once on the caller's thread, before the typeface is
        // returned.
        if (typefaceFromCache != null) {
            callback.onResult(new LoadResult(typefaceFromCache));
            rc = typefaceFromCache;
        } else {
            rc = null;

            final Consumer<LoadResult> consumer = new Consumer<LoadResult>()
            {
                @Override
                public void accept(LoadResult result) {
                    callback.onResult(result);
                }
            };

            // The check and the insert share one LOCK block, so two callers racing on one key
            // can't both start a fetch; the later one joins the list.
            synchronized (LOCK) {
                ArrayList<Consumer<LoadResult>> list = pendingRequests.get(key);
                if (list != null) {
                    // a fetch for this key is already running and will notify this consumer too
                    list.add(consumer);
                    // A joined request returns null like any uncached one; its callback fires
                    // later with the shared result.
                    return null;
                } else {
                    ArrayList<Consumer<LoadResult>> newList = new ArrayList<Consumer<LoadResult>>();
                    newList.add(consumer);
                    pendingRequests.put(key, newList);
                }
            }


            Callable<LoadResult> fetcher = new Callable<LoadResult>() {
                @Override
                public LoadResult call()
                {
                    return fetchTypeface(key, context, request, style);
                }
            };

            // runAsync posts the result through the main handler, so all merged consumers run on
            // the main thread; if the fetch throws, they receive null.
            TaskExecutor.runAsync(
                    executor == null? TypefaceLoader.executor: executor,
                    fetcher,
                    new Consumer<LoadResult>() {
                        @Override
                        public void accept(LoadResult result) {
                            ArrayList<Consumer<LoadResult>> list;
                            synchronized (LOCK) {
                                // The list is removed under LOCK and then iterated outside it.
                                // Once it is removed, later requests for the key start a fresh
                                // fetch instead of joining, so nothing is added to it during the
                                // loop.
                                list = pendingRequests.get(key);
                                if (list != null) {
                                    pendingRequests.remove(key);
                                } else {
                                    return;
                                }
                            }
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).accept(result);
                            }
                        }
                    });
        }
        return rc;
    }

    /**
     * The callback receives the same result that is returned, on the caller's thread.
     */
    static Typeface getTypefaceSync(
            final Context context,
            final FontRequest request,
            ResultCallback callback,
            final int style,
            final int timeout)
    {
        Typeface rc;
        String key = cacheKey(request, style);

        Typeface typefaceFromCache = typefaceCache.get(key);
        if (typefaceFromCache != null) {
            callback.onResult(new LoadResult(typefaceFromCache));
            rc = typefaceFromCache;
        } else if (timeout == -1) {
            LoadResult loadResult = fetchTypeface(key, context, request, style);
            callback.onResult(loadResult);
            rc = loadResult.typeface;
        } else {
            Callable<LoadResult> fetcher = new Callable<LoadResult>() {
                @Override
                public LoadResult call()
                {
                    return fetchTypeface(key, context, request, style);
                }
            };

            try {
                // Any other timeout runs the fetch on the shared single-thread executor and waits
                // up to that many milliseconds, which includes time spent queued behind async
                // fetches.
                LoadResult loadResult = TaskExecutor.submitWithTimeout(executor, fetcher, timeout);
                callback.onResult(loadResult);
                rc = loadResult.typeface;
            } catch (InterruptedException e) {
                // A timeout and an interruption both arrive here as InterruptedException and
                // report -3. The submitted fetch is not cancelled, so it may still fill the cache
                // later.
                callback.onResult(new LoadResult(-3));
                rc = null;
            }
        }
        return rc;
    }
}
