package com.zensaren.premier.models;

import java.io.Serializable;

/**
 * One entry of the news feed. Serializable, since the whole item is handed to the detail and
 * image screens as the "feedItem" extra.
 */
public class FeedItem implements Serializable {
    /**
     * No serialVersionUID is declared, so changing the fields changes the computed one, and copies
     * written before the change no longer read back.
     */
    private int id;
    private String title;
    private String image;
    private String status;
    private String profilePic;
    private String timeStamp;
    private String url;
    private float aspectRatio;
    private String receiver;
    private String btnTitle;
    private String btnType;
    private String btnData;

    /**
     * Every field is null or 0 until its setter runs, so readers must handle a null title, image
     * or button.
     */
    public FeedItem() {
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    /**
     * Epoch milliseconds as text, for example "1700000000000".
     */
    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Width divided by height of the feed image; stays 0 for items without an image.
     */
    public float getAspectRatio() {
        return aspectRatio;
    }

    /**
     * Width over height: a 1200 by 800 image gives 1.5.
     */
    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    /**
     * Button title, type and data are separate fields; nothing here keeps them set together.
     */
    public String getBtnTitle() {
        return btnTitle;
    }

    public void setBtnTitle(String btnTitle) {
        this.btnTitle = btnTitle;
    }

    /**
     * "W", "L" or "G": the screen the row's button opens.
     */
    public String getBtnType() {
        return btnType;
    }

    public void setBtnType(String btnType) {
        this.btnType = btnType;
    }

    /**
     * The button's payload, a JSON object kept as its serialized text.
     */
    public String getBtnData() {
        return btnData;
    }

    public void setBtnData(String btnData) {
        this.btnData = btnData;
    }
}
