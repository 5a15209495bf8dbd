package ar.com.soltator.ezturnscast.database;

import markers.AppDialogMarker;

public class GalleryItem implements AppDialogMarker {
    public String name;
    public String url;
    public String thumbnail;
    /**
     * New items start with the shared default; the four-argument constructor replaces it, null
     * included.
     */
    public Long fit = AppDialogMarker.DEFAULT_FIT;

    public GalleryItem() {
    }

    public GalleryItem(String url, String name, String thumbnail, Long fit) {
        this.url = url;
        this.name = name;
        this.thumbnail = thumbnail;
        this.fit = fit;
    }
}
