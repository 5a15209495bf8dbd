package ar.com.soltator.ezturnscast.database;

import markers.AppDialogMarker;

public class GalleryItem implements AppDialogMarker {
    /**
     * Values of {@link #fit}: the slide fills the screen, cropped (cover), or is shown whole
     * (contain). An item without a fit is shown as cover, so cover is also the default.
     */
    public static final Long FIT_COVER = 0L;
    public static final Long FIT_CONTAIN = 1L;
    public static final Long DEFAULT_FIT = FIT_COVER;

    public String name;
    public String url;
    public String thumbnail;
    /**
     * New items start with the shared default; the four-argument constructor replaces it, null
     * included.
     */
    public Long fit = DEFAULT_FIT;

    public GalleryItem() {
    }

    public GalleryItem(String url, String name, String thumbnail, Long fit) {
        this.url = url;
        this.name = name;
        this.thumbnail = thumbnail;
        this.fit = fit;
    }
}
