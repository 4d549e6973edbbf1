package com.zensaren.premier.models;

/**
 * One gallery of the branch office: its id, title and cover image.
 */
public class GalleryItem {
    private int id;
    private String title;
    private String imge;

    public GalleryItem() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImge() {
        return imge;
    }

    public void setImge(String imge) {
        this.imge = imge;
    }
}
