/*
 * Handles the settings form post and the target setup page. changeSettings reads each optional
 * request parameter and applies the non-empty ones through SettingsService. It then writes the
 * full settings as JSON to settings.json and publishes a SettingsEvent, so that IndexController
 * broadcasts a reprocessed image. Finally it returns the newly processed raw image. setupTarget
 * renders the target_setup view with the unprocessed frame as a PNG data URI together with the
 * current settings.
 */
package de.melronor.controller;

import com.google.gson.Gson;

import de.melronor.domain.Settings;
import de.melronor.domain.SettingsEvent;
import de.melronor.service.PictureService;
import de.melronor.service.SettingsService;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.util.Base64;
import org.opencv.core.Point;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class SettingsController {


    @Autowired
    private SettingsService settingsService;
    @Autowired
    private PictureService pictureService;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @RequestMapping(value = "/settings", method = RequestMethod.POST)
    public ResponseEntity changeSettings(HttpServletRequest request) throws IOException {


        // An absent or empty parameter leaves its setting unchanged. A non-numeric value makes
        // valueOf throw NumberFormatException, and then the settings applied before it stay
        // changed while nothing is written to the file.
        String brightnessS = request.getParameter("brightness");
        if(StringUtils.isNotEmpty(brightnessS)){
            Integer brightness = Integer.valueOf(brightnessS);
            settingsService.setBrightness(brightness);
        }

        String sharpenS = request.getParameter("sharpen");
        if(StringUtils.isNotEmpty(sharpenS)){
            Float sharpen = Float.valueOf(sharpenS);
            settingsService.setSharpen(sharpen);
        }

        String vstretchS = request.getParameter("vstretch");
        if(StringUtils.isNotEmpty(vstretchS)){
            Float vStretch = Float.valueOf(vstretchS);
            settingsService.setvStretch(vStretch);
        }

        String hstretchS = request.getParameter("hstretch");
        if(StringUtils.isNotEmpty(hstretchS)){
            Float hStretch = Float.valueOf(hstretchS);
            settingsService.sethStretch(hStretch);
        }

        String diameterS = request.getParameter("diameter");
        if(StringUtils.isNotEmpty(diameterS)){
            Float diameter = Float.valueOf(diameterS);
            settingsService.setDiameter(diameter);
        }

        String crop = request.getParameter("crop");
        if(StringUtils.isNotEmpty(crop)){
            // Stripping the brackets lets an array such as [10,20,300,20,300,400,10,400] split
            // into eight numbers.
            crop = crop.replace("[", "").replace("]","");

            String[] split = crop.split(",");
            List<Point> points = new ArrayList<>();
            Point point;

            // four corner points given as x,y pairs
            for(int i=0; i<7; i = i +2){
                // i takes the values 0, 2, 4 and 6, so the pairs read are split[0],split[1]
                // through split[6],split[7]. Fewer than eight values throw
                // ArrayIndexOutOfBoundsException, and any extra values are ignored.
                point = new Point(Double.parseDouble(split[i]), Double.parseDouble(split[i+1]));
                points.add(point);
            }

            settingsService.setCrop(points);
        }

        String center = request.getParameter("center");
        if(StringUtils.isNotEmpty(center)){
            center = center.replace("[", "").replace("]","");

            String[] split = center.split(",");
            // Only the first two numbers are used; for example, [250.5,300] gives Point(250.5,
            // 300.0).
            Point point = new Point(Double.parseDouble(split[0]), Double.parseDouble(split[1]));
            settingsService.setCenter(point);
        }


        String rtsp = request.getParameter("rtsp");
        if(StringUtils.isNotEmpty(rtsp)){
            settingsService.setRtsp(rtsp);
        }

        // The whole settings object is serialized, not just the fields changed here, so the file
        // matches the in-memory state after this request.
        String settings = new Gson().toJson(settingsService.getSettings());
        // The path is relative, so the file lands in the process's working directory, and
        // FileWriter overwrites it on each post.
        FileWriter myWriter = new FileWriter("settings.json");
        myWriter.write(settings);
        myWriter.close();


        // The event is published only after the file is written, so listeners see the settings
        // that were just saved.
        applicationEventPublisher.publishEvent(new SettingsEvent(this));

        // This processes the frame a second time and returns only the raw image data URI, which is
        // null when no stream path is set or no frame exists yet.
        return new ResponseEntity(pictureService.getBase64ProcessedImages().getRawImage(), HttpStatus.OK);
    }



    @RequestMapping(value = "/settings/target", method = RequestMethod.GET)
    public ModelAndView setupTarget(ModelMap model) throws IOException {

        byte[] bytes = pictureService.getUnprocessedImage();
        Base64 base64 = new Base64();
        // When no frame has been captured yet, the byte array is empty and the data URI carries no
        // image data.
        String encodedString = new String(base64.encode(bytes));
        Settings settings = settingsService.getSettings();


        String base64img = String.format("data:image/png;base64, %s", encodedString);
        model.addAttribute("img", base64img);
        model.addAttribute("settings", settings);
        return new ModelAndView("target_setup", model);
    }

}
