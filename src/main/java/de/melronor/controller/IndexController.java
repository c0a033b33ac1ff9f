/*
 * Serves the main page and two polling endpoints for the camera frame, and pushes a freshly
 * processed image to subscribers of the /topic/image destination whenever a SettingsEvent is
 * published. The index page and /crcchanged share the session attribute imageCRC. Index stores the
 * CRC32 of the current raw frame, and /crcchanged compares the frame against that value, so a
 * client can fetch /image again only when the frame file has changed. All capturing and image
 * processing is delegated to PictureService.
 */
package de.melronor.controller;

import de.melronor.domain.Images;
import de.melronor.domain.SettingsEvent;
import de.melronor.service.PictureService;
import de.melronor.service.SettingsService;

import java.io.IOException;
import java.util.zip.CRC32;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Controller;
import org.springframework.ui.ModelMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class IndexController implements ApplicationListener<SettingsEvent> {

    @Autowired
    private PictureService pictureService;
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;
    @Autowired
    private SettingsService settingsService;

    @RequestMapping(value = "/image", method = RequestMethod.GET)
    public ResponseEntity getimage() throws IOException {
        // The fields of Images stay null when no stream path is set or no frame has been captured
        // yet, because getBase64ProcessedImages returns an empty Images in those cases.
        Images images = pictureService.getBase64ProcessedImages();
        return new ResponseEntity(images, HttpStatus.OK);
    }

    @RequestMapping(value = "/crcchanged", method = RequestMethod.GET)
    public ResponseEntity imageChanged(HttpSession session) throws IOException {

        byte[] bytes = pictureService.getUnprocessedImage();
        CRC32 crc32 = new CRC32();

        crc32.update(bytes);

        // CRC32 yields an unsigned 32-bit value held in a long, so its decimal string is what gets
        // stored and compared; before any frame exists the empty array gives a CRC of 0.
        String crc = String.valueOf(crc32.getValue());
        // report false while the CRC matches the last one this client has seen, otherwise remember it and report true
        String imageCRC = (String) session.getAttribute("imageCRC");
        if(imageCRC != null && imageCRC.equalsIgnoreCase(crc)){
            return new ResponseEntity(false, HttpStatus.OK);
        }

        session.setAttribute("imageCRC", crc);
        return new ResponseEntity(true, HttpStatus.OK);
    }

    @RequestMapping(value = "/", method = RequestMethod.GET)
    public ModelAndView index(ModelMap model, HttpSession session) throws IOException {

        byte[] bytes = pictureService.getUnprocessedImage();
        CRC32 crc32 = new CRC32();

        crc32.update(bytes);
        // Seeding the session CRC here makes the first /crcchanged poll after a page load return
        // false unless the frame file has changed since.
        session.setAttribute("imageCRC", String.valueOf(crc32.getValue()));

        // Processing runs before the redirect check; with no stream path set it returns an empty
        // Images at once.
        Images images = pictureService.getBase64ProcessedImages();

        // without a configured stream, send the user to the target setup
        if(settingsService.getSettings().getRtspPath() == null){
            return new ModelAndView("redirect:/settings/target");
        }
        // Both model values are PNG data URI strings built by PictureService, or null when nothing
        // could be processed.
        model.addAttribute("img", images.getRawImage());

        model.addAttribute("imgAbstract", images.getAbstractImage());

        return new ModelAndView("index", model);
    }

    @Override
    public void onApplicationEvent(SettingsEvent settingsEvent) {
        try {
            Images images = pictureService.getBase64ProcessedImages();
            simpMessagingTemplate.convertAndSend("/topic/image", images);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
