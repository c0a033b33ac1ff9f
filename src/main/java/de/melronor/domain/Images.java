/*
 * Holds the two processed images as PNG data URI strings built by PictureService; both fields stay
 * null when nothing could be processed.
 */
package de.melronor.domain;

public class Images {

    private String rawImage;
    private String abstractImage;

    public String getRawImage() {
        return rawImage;
    }

    public void setRawImage(String rawImage) {
        this.rawImage = rawImage;
    }

    public String getAbstractImage() {
        return abstractImage;
    }

    public void setAbstractImage(String abstractImage) {
        this.abstractImage = abstractImage;
    }
}
