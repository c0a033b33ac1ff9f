/*
 * Scores a photographed target. The image bytes are decoded, optionally straightened by a
 * perspective warp, brightened and sharpened, and then the dark shot holes are found as contours.
 * Each hole's center is taken relative to the target center, filtered by size and distance, and
 * scaled by the stretch factors into the hit list. The hits are then drawn onto a plain ring
 * diagram, and both the processed photo and the diagram are returned as PNG bytes. Every call
 * reads the current SettingsService values, so changes made there apply to the next call.
 */
package de.melronor.service;

import de.melronor.domain.ScoringResult;
import de.melronor.domain.Settings;

import java.util.ArrayList;
import java.util.List;

import nu.pattern.OpenCV;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScoringService {

    static {
        // Loads the OpenCV native library once, when the class is initialised; every Imgcodecs,
        // Imgproc and Core call below needs it.
        OpenCV.loadLocally();
    }

    @Autowired
    private SettingsService settingsService;

    public ScoringResult getScoringResult(byte[] bytes) {
        Settings settings = settingsService.getSettings();
        Mat image = Imgcodecs.imdecode(new MatOfByte(bytes), Imgcodecs.IMREAD_COLOR);

        // the four crop corners (top-left, top-right, bottom-right, bottom-left) become a square
        if(settings.getCrop().size() == 4){
            // The square's side is the smaller image dimension, so a 640x480 frame becomes
            // 480x480; the crop points pair with the square's corners in list order.
            int side = Math.min(image.cols(), image.rows());
            MatOfPoint2f corners = new MatOfPoint2f(settings.getCrop().toArray(new Point[0]));
            MatOfPoint2f square = new MatOfPoint2f(new Point(0, 0), new Point(side, 0), new Point(side, side), new Point(0, side));
            Mat straight = new Mat();
            Imgproc.warpPerspective(image, straight, Imgproc.getPerspectiveTransform(corners, square), new Size(side, side));
            image = straight;
        }

        // Adds the brightness to every channel at scale 1, saturating at 0 and 255.
        image.convertTo(image, -1, 1, settings.getBrightness());
        // unsharp mask
        Mat blurred = new Mat();
        Imgproc.GaussianBlur(image, blurred, new Size(0, 0), settings.getSharpen());
        // 1.5*image - 0.5*blurred equals image + 0.5*(image - blurred), so edges gain half their
        // difference from the blur; the sharpen setting is the blur's sigma.
        Core.addWeighted(image, 1.5, blurred, -0.5, 0, image);

        // Without a saved center or diameter, the target is taken to fill the (possibly warped)
        // image and sit in its middle; missing stretches scale by 1.
        Point center = settings.getCenter() != null ? settings.getCenter() : new Point(image.cols() / 2.0, image.rows() / 2.0);
        double diameter = settings.getDiameter() != null ? settings.getDiameter() : Math.min(image.cols(), image.rows());
        double hStretch = settings.gethStretch() != null ? settings.gethStretch() : 1;
        double vStretch = settings.getvStretch() != null ? settings.getvStretch() : 1;

        // the dark spots; an opening removes the thin ring lines
        Mat dark = new Mat();
        Imgproc.cvtColor(image, dark, Imgproc.COLOR_BGR2GRAY);
        // Pixels darker than 100 become white (255) and the rest black, so holes are foreground
        // for the contour search.
        Imgproc.threshold(dark, dark, 100, 255, Imgproc.THRESH_BINARY_INV);
        Imgproc.morphologyEx(dark, dark, Imgproc.MORPH_OPEN, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(5, 5)));
        List<MatOfPoint> spots = new ArrayList<>();
        // Only outer contours are kept, so a hole's inner edges don't count as another spot.
        Imgproc.findContours(dark, spots, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        ScoringResult scoringResult = new ScoringResult();
        for(MatOfPoint spot : spots){
            Rect box = Imgproc.boundingRect(spot);
            // Offsets from the target center in image pixels: a box centred at (273, 240) with
            // center (240, 240) gives (33, 0).
            double x = box.x + box.width / 2.0 - center.x;
            double y = box.y + box.height / 2.0 - center.y;
            // a hole is small beside the target and lies inside it
            if(box.width < diameter / 5 && Math.hypot(x, y) < diameter / 2){
                // The stretch is applied after the circle test, so it only rescales hits already
                // kept.
                scoringResult.getHits().add(new Point(x * hStretch, y * vStretch));
            }
        }

        // Two pixels of margin keep the outer ring on the canvas: diameter 440 gives a 442 px
        // canvas with its middle at 221 and ring radii 22, 44, up to 220.
        int size = (int) diameter + 2;
        Mat drawing = new Mat(size, size, CvType.CV_8UC3, new Scalar(255, 255, 255));
        Point middle = new Point(size / 2.0, size / 2.0);
        for(int ring = 1; ring <= 10; ring++){
            Imgproc.circle(drawing, middle, (int) (diameter / 20 * ring), new Scalar(0, 0, 0), 1);
        }
        for(Point hit : scoringResult.getHits()){
            // Hits are plotted as filled red (BGR order) dots of radius 4 at their stretched
            // offsets from the middle.
            Imgproc.circle(drawing, new Point(middle.x + hit.x, middle.y + hit.y), 4, new Scalar(0, 0, 255), -1);
        }

        scoringResult.setImage(png(image));
        scoringResult.setAbstractImage(png(drawing));
        return scoringResult;
    }

    private byte[] png(Mat mat) {
        MatOfByte bytes = new MatOfByte();
        Imgcodecs.imencode(".png", mat, bytes);
        return bytes.toArray();
    }
}
