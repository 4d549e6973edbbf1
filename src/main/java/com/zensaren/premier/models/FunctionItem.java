/*
 * Plain data holder with a no-argument constructor and a getter and setter for each of its nine
 * fields; every field starts null and no setter checks the value it is given.
 */
package com.zensaren.premier.models;

/**
 * One tile of the functions grid. Colours are "#rrggbb" texts; type is "W", "L" or "M" and data
 * is a JSON object kept as its serialized text.
 */
public class FunctionItem {
    private String title;
    private String image;
    private String color1;
    private String color2;
    private String textColor;
    private String url;
    private String multiUser;
    private String type;
    private String data;

    /**
     * The empty constructor lets a caller create a tile first and then fill it field by field
     * through the setters.
     */
    public FunctionItem() {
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

    public String getColor1() {
        return color1;
    }

    public void setColor1(String color1) {
        this.color1 = color1;
    }

    public String getColor2() {
        return color2;
    }

    public void setColor2(String color2) {
        this.color2 = color2;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMultiUser() {
        return multiUser;
    }

    public void setMultiUser(String multiUser) {
        this.multiUser = multiUser;
    }

    /**
     * Returned exactly as stored; nothing here keeps the value to the three letters the class
     * comment names.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Kept as raw text and never parsed here, so malformed JSON only shows up where a caller reads
     * it.
     */
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
