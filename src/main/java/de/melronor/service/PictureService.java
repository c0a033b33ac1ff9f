/*
 * Captures frames from the configured stream with an external ffmpeg process and turns them into
 * processed images for the controllers. A background thread, started once after injection, writes
 * the newest frame to screen.png in the system temp directory about once a second.
 * getUnprocessedImage reads that file. getBase64ProcessedImages passes the file's bytes to
 * ScoringService and wraps the two resulting images as PNG data URIs. The file is the only state
 * shared between the capture thread and the request threads.
 */
package de.melronor.service;

import de.melronor.domain.Images;
import de.melronor.domain.ScoringResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.net.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

@Service
public class PictureService {

    @Autowired
    private SettingsService settingsService;
    @Autowired
    private ScoringService scoringService;
    @Autowired
    private Environment env;

    private final Logger LOG = LoggerFactory.getLogger(this.getClass());
    private String tmpDir = System.getProperty("java.io.tmpdir");
    private String camFile = tmpDir + File.separator + "screen.png";
    /**
     * Set once in the constructor from the OS name; it chooses a relative ffmpeg.exe path instead
     * of plain ffmpeg looked up on the PATH.
     */
    private final Boolean isWindows;

    public PictureService(){
        String os = SystemUtils.OS_NAME;
        isWindows = os.toLowerCase(Locale.ROOT).contains("windows");
    }


    /**
     * Runs once after injection, so settingsService and env are already set when the thread reads
     * them.
     */
    @PostConstruct
    public void storeImage(){

        // grabs one frame from the stream into camFile every second
        new Thread(() -> {
            try{
                while(true){

                    String[] command = new String[0];

                    // Polls once a second until a stream path is set, so the loop idles without
                    // starting ffmpeg.
                    if(settingsService.getSettings().getRtspPath() == null){
                        Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                        continue;
                    }
                    String rtspPath = settingsService.getSettings().getRtspPath();
                    // Under the dev profile on Windows the binary is taken from build/ffmpeg; only
                    // the first active profile is checked.
                    if(env.getActiveProfiles().length >0 && env.getActiveProfiles()[0].equalsIgnoreCase("dev") && isWindows){
                        command = new String[]{"build"+ File.separator + "ffmpeg" + File.separator + "ffmpeg.exe", "-y", "-i", rtspPath, "-vframes", "1", camFile};
                    }else if(isWindows){
                        command = new String[]{"ffmpeg" + File.separator + "ffmpeg.exe", "-y", "-i", rtspPath, "-vframes", "1", camFile};
                    }else{
                        // -y overwrites camFile and -vframes 1 stops after a single frame, so each
                        // pass replaces the file with the newest image.
                        command = new String[]{"ffmpeg", "-y", "-i", rtspPath, "-vframes", "1", camFile};
                    }

                    // ffmpeg's messages come with its output, so that no unread pipe fills up and blocks it
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

                    BufferedReader stdInput = new BufferedReader(new
                            InputStreamReader(process.getInputStream()));

                    BufferedReader stdError = new BufferedReader(new
                            InputStreamReader(process.getErrorStream()));

                    // read the output and the errors from the command
                    String s = null;
                    // Reading to end of stream drains ffmpeg's output so the process can run to
                    // completion; a line is logged only when it contains "error", in any letter
                    // case.
                    while ((s = stdInput.readLine()) != null) {
                        if(s.toLowerCase().contains("error")){
                            LOG.error("ffmpeg error {}", s);
                        }
                    }

                    // nothing is left on the error stream, as it is redirected to the output
                    while ((s = stdError.readLine()) != null) {
                        if(s.toLowerCase().contains("error")){
                            LOG.error("ffmpeg error {}", s);
                        }
                    }
                    stdInput.close();
                    stdError.close();
                    // Waits for ffmpeg to exit before sleeping, so no two captures overlap.
                    process.waitFor();




                    Thread.sleep(TimeUnit.SECONDS.toMillis(1));
                }
            }catch (Exception e){
                // Any failure, including an interrupt, ends the loop; the RuntimeException
                // terminates only this thread, after which no further frames are written.
                throw new RuntimeException(e);
            }
        }).start();



    }


    public byte[] getUnprocessedImage() throws IOException {

        File file = new File(camFile);
        // Before the first successful capture the file does not exist, and callers treat the empty
        // array as meaning no frame.
        if(!file.exists()){
            return new byte[0];
        }

        return Files.readAllBytes(file.toPath());
    }

    public Images getBase64ProcessedImages() throws IOException {
        Images images = new Images();

        // Both early returns give an Images whose fields are null, and the controllers pass that
        // on unchanged.
        if(settingsService.getSettings().getRtspPath() == null){
            return images;
        }

        Base64 base64 = new Base64();
        ScoringResult scoringResult;

        byte[] bytes = getUnprocessedImage();
        if(bytes.length == 0){
            return images;
        }

        scoringResult = scoringService.getScoringResult(bytes);

        // create a Base64 encoded String from processed image

        String encodedRaw = new String(base64.encode(scoringResult.getImage()));
        // Each encoded image is prefixed with "data:image/png;base64, " so it can be used directly
        // as an image source string.
        String encodedAbstract = new String(base64.encode(scoringResult.getAbstractImage()));
        images.setRawImage(String.format("data:image/png;base64, %s", encodedRaw));
        images.setAbstractImage(String.format("data:image/png;base64, %s", encodedAbstract));
        return images;
    }
}
