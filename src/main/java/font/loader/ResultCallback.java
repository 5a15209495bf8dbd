package font.loader;

/**
 * Receives the outcome of a typeface request: the typeface on success, otherwise the status code.
 */
interface ResultCallback {
    void onResult(TypefaceLoader.LoadResult result);
}
