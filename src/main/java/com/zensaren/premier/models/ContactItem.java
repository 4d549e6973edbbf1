package com.zensaren.premier.models;

/**
 * A contact shown with the feed row layout. It is a FeedItem whose title is the contact's name,
 * so it can be sent as the "feedItem" extra to the screens that read a FeedItem.
 */
public class ContactItem extends FeedItem {

    /**
     * There is no name field of its own; setTitle sets the name as well.
     */
    public String getName() {
        return getTitle();
    }
}
