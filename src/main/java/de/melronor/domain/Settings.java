/*
 * Holds the image-processing and stream settings that SettingsService exposes and that
 * SettingsController serializes with Gson to settings.json. Brightness defaults to 30 and sharpen
 * to 10. The optional values start as null and the crop list starts empty.
 */
package de.melronor.domain;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Point;

public class Settings {

    private int brightness = 30;
    private float sharpen = 10f;

    /**
     * Boxed Float, so null means the value was never set; the controller assigns it only when a
     * non-empty value is posted.
     */
    private Float diameter = null;

    private Float vStretch = null;

    private Float hStretch = null;

    /**
     * SettingsController fills this with four corner points; it stays empty until a crop is
     * posted.
     */
    private List<Point> crop = new ArrayList<>();

    private Point center = null;

    /**
     * Null means no stream is configured. In that case the index page redirects to the target
     * setup, and PictureService neither captures nor processes frames.
     */
    private String rtspPath = null;

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public float getSharpen() {
        return sharpen;
    }

    public void setSharpen(float sharpen) {
        this.sharpen = sharpen;
    }

    public List<Point> getCrop() {
        return crop;
    }

    public void setCrop(List<Point> crop) {
        this.crop = crop;
    }

    public Point getCenter() {
        return center;
    }

    public void setCenter(Point center) {
        this.center = center;
    }

    public Float getvStretch() {
        return vStretch;
    }

    public void setvStretch(Float vStretch) {
        this.vStretch = vStretch;
    }

    public Float getDiameter() {
        return diameter;
    }

    public void setDiameter(Float diameter) {
        this.diameter = diameter;
    }

    public Float gethStretch() {
        return hStretch;
    }

    public void sethStretch(Float hStretch) {
        this.hStretch = hStretch;
    }

    public String getRtspPath() {
        return rtspPath;
    }

    public void setRtspPath(String rtspPath) {
        this.rtspPath = rtspPath;
    }

    @Override
    public String toString() {
        return "Settings{" +
                "brightness=" + brightness +
                ", sharpen=" + sharpen +
                ", diameter=" + diameter +
                ", vStretch=" + vStretch +
                ", hStretch=" + hStretch +
                ", crop=" + crop +
                ", center=" + center +
                ", rtspPath='" + rtspPath + '\'' +
                '}';
    }
}
