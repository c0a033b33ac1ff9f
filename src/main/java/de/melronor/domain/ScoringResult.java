/*
 * Carries the result of ScoringService for one frame: the processed image and the abstract image
 * as bytes, which PictureService base64-encodes as PNG data URIs, plus a list of hit points.
 */
package de.melronor.domain;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class  ScoringResult {

    private byte[] image;
    private byte[] abstractImage;

    /**
     * Starts as an empty list, so getHits returns null only after setHits(null).
     */
    private List<Point> hits = new ArrayList<>();

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    public List<Point> getHits() {
        return hits;
    }

    public void setHits(List<Point> hits) {
        this.hits = hits;
    }

    public byte[] getAbstractImage() {
        return abstractImage;
    }

    public void setAbstractImage(byte[] abstractImage) {
        this.abstractImage = abstractImage;
    }
}
