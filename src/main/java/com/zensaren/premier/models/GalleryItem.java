package com.zensaren.premier.models;

/**
 * One gallery of the branch office: its id, title and cover image.
 */
public class GalleryItem {
    private int id;
    private String title;
    private String image;

    /**
     * All fields are null or 0 until the setters run, so an id of 0 may mean unset.
     */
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

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
