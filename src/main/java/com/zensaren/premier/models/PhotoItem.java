package com.zensaren.premier.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo of a gallery. Parcelable, since the whole list is handed to the slider screen.
 * like is "S" or "N" (or null), status is the text shown under the photo.
 */
public class PhotoItem implements Parcelable {
    private int id;
    private String image;
    private String like;
    private String status;

    /**
     * like and status may be null; writeString and readString carry null through a parcel.
     */
    public PhotoItem(int id, String image, String like, String status) {
        this.id = id;
        this.image = image;
        this.like = like;
        this.status = status;
    }

    /**
     * Reads the fields back in the order writeToParcel writes them.
     */
    protected PhotoItem(Parcel in) {
        id = in.readInt();
        image = in.readString();
        like = in.readString();
        status = in.readString();
    }

    public static final Creator<PhotoItem> CREATOR = new Creator<PhotoItem>() {
        @Override
        public PhotoItem createFromParcel(Parcel in) {
            return new PhotoItem(in);
        }

        @Override
        public PhotoItem[] newArray(int size) {
            return new PhotoItem[size];
        }
    };

    @Override
    public int describeContents() {
        // 0: no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field goes at the same position here and in the Parcel constructor, or every later
        // field reads shifted data.
        dest.writeInt(id);
        dest.writeString(image);
        dest.writeString(like);
        dest.writeString(status);
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getLike() {
        return like;
    }

    /**
     * like is the only field with a setter; the others are fixed when the item is made.
     */
    public void setLike(String like) {
        this.like = like;
    }

    public String getStatus() {
        return status;
    }
}
