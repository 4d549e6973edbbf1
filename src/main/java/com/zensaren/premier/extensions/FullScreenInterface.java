package com.zensaren.premier.extensions;

/**
 * Implemented by the full-screen photo screen; the pager calls it when a photo gets a confirmed
 * single tap.
 */
public interface FullScreenInterface {
    /**
     * Carries no tap position and no photo index; only the fact that a tap happened.
     */
    void clickOnImageEvent();
}
