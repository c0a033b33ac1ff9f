/*
 * Holds the one Settings object the application works with. It is loaded at construction from
 * settings.json in the working directory if that file exists, and left at its defaults otherwise.
 * getSettings hands out that live object, so each setter here changes what the next caller, such
 * as ScoringService, sees. The setters change memory only.
 */
package de.melronor.service;

import com.google.gson.Gson;

import de.melronor.domain.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.opencv.core.Point;
import org.springframework.stereotype.Service;

@Service
public class SettingsService {

    private Settings settings = new Settings();

    // the settings saved by the SettingsController survive a restart
    public SettingsService() throws IOException {
        File file = new File("settings.json");
        if(file.exists()){
            // A failing Files.readString throws IOException out of the constructor, so the bean is
            // not created.
            settings = new Gson().fromJson(Files.readString(file.toPath()), Settings.class);
        }
    }

    public Settings getSettings() {
        return settings;
    }

    public void setBrightness(Integer brightness) {
        settings.setBrightness(brightness);
    }

    public void setSharpen(Float sharpen) {
        settings.setSharpen(sharpen);
    }

    public void setvStretch(Float vStretch) {
        settings.setvStretch(vStretch);
    }

    public void sethStretch(Float hStretch) {
        settings.sethStretch(hStretch);
    }

    public void setDiameter(Float diameter) {
        settings.setDiameter(diameter);
    }

    public void setCrop(List<Point> crop) {
        settings.setCrop(crop);
    }

    public void setCenter(Point center) {
        settings.setCenter(center);
    }

    public void setRtsp(String rtsp) {
        // The rtsp value is stored in the Settings field rtspPath.
        settings.setRtspPath(rtsp);
    }
}
