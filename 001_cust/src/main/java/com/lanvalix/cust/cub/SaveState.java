/*
 * Lists save outcomes. The preview, error and unknown-error states carry a banner image, while
 * UNDEFINED and SAVED_AS_REQUESTED return null from getBannerImage.
 */
package com.lanvalix.cust.cub;

import com.lanvalix.cust.io.html.HtmlImage;

public enum SaveState {
    UNDEFINED,
    SAVED_AS_REQUESTED, UNSAVED_BECAUSE_PREVIEW (HtmlImage.BANNER_PREVIEW),
    UNSAVED_BECAUSE_ERRORS (HtmlImage.BANNER_ERRORS),
    UNSAVED_BECAUSE_UNKNOWN (HtmlImage.BANNER_UNKNOWN_ERRORS);

    HtmlImage bannerImage;

    SaveState() {
    }
    SaveState(HtmlImage bannerImage) {
        this.bannerImage = bannerImage;
    }

    public HtmlImage getBannerImage() {
        return bannerImage;
    }
}
