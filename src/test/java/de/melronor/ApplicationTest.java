/*
 * Runs the whole application on a random port and checks it end to end against the image file
 * TARGET. The checks cover scoring of the straightened photo, the settings POST with its saving
 * and STOMP push, frame grabbing from the stream, the index redirect and the setup page. All tests
 * share one SettingsService bean, so each test sets the fields it depends on. Stream tests point
 * the stream at TARGET and wait until PictureService holds a frame. HTTP calls go through MockMvc,
 * while the push is received by a real WebSocket client against the running server.
 */
package de.melronor;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

import de.melronor.domain.Images;
import de.melronor.domain.ScoringResult;
import de.melronor.domain.Settings;
import de.melronor.service.PictureService;
import de.melronor.service.ScoringService;
import de.melronor.service.SettingsService;

import java.io.File;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.websocket.ContainerProvider;
import javax.websocket.WebSocketContainer;

import org.junit.jupiter.api.Test;
import org.opencv.core.Point;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.MappingJackson2MessageConverter;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
class ApplicationTest {

    // the camera's stand-in; the tests run in target/
    static final File TARGET = new File("../stubs/target.png").getAbsoluteFile();

    static {
        // a fresh folder for the grabbed frame, and no settings.json of an earlier run
        File frames = new File("frames", String.valueOf(System.currentTimeMillis()));
        // The timestamp gives each run its own folder; deleting settings.json lets a
        // SettingsService built afterwards start from defaults.
        frames.mkdirs();
        // Temporary files created through java.io.tmpdir land in this folder.
        System.setProperty("java.io.tmpdir", frames.getAbsolutePath());
        new File("settings.json").delete();
    }

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private SettingsService settingsService;
    @Autowired
    private ScoringService scoringService;
    @Autowired
    private PictureService pictureService;
    @LocalServerPort
    private int port;

    /**
     * The corner order matches ScoringService's warp: top-left, top-right, bottom-right,
     * bottom-left. The stretches are cleared so hits come back unscaled, at factor 1.
     */
    private void cropTarget() {
        settingsService.setCrop(List.of(new Point(130, 20), new Point(510, 20), new Point(560, 460), new Point(80, 460)));
        settingsService.sethStretch(null);
        settingsService.setvStretch(null);
    }

    /**
     * Polls up to 100 times at 200 ms, about 20 s at most, until PictureService returns a
     * non-empty frame; a timeout does not fail here, so a later assertion fails instead.
     */
    private void streamTarget() throws Exception {
        settingsService.setRtsp(TARGET.getPath());
        for(int i = 0; i < 100 && pictureService.getUnprocessedImage().length == 0; i++){
            Thread.sleep(200);
        }
    }

    private static void assertHit(List<Point> hits, double x, double y) {
        // Passes when any hit lies within 2 px (Euclidean) of the expected point, which absorbs
        // pixel rounding of the contour boxes.
        assertThat(hits).anyMatch(hit -> Math.hypot(hit.x - x, hit.y - y) < 2);
    }

    @Test
    void scoresTheStraightenedTarget() throws Exception {
        cropTarget();
        settingsService.setCenter(new Point(240, 240));
        settingsService.setDiameter(440f);

        // The expected hits are offsets from (240, 240) in the warped image, at stretch 1.
        ScoringResult result = scoringService.getScoringResult(Files.readAllBytes(TARGET.toPath()));

        assertThat(result.getHits()).hasSize(3);
        assertHit(result.getHits(), 33, 0);
        assertHit(result.getHits(), 0, -99);
        assertHit(result.getHits(), -55, 55);
        // A PNG file starts with byte 0x89 followed by the letters PNG, so bytes 1 to 3 identify
        // the encoding.
        assertThat(new String(result.getImage(), 1, 3)).isEqualTo("PNG");
        assertThat(new String(result.getAbstractImage(), 1, 3)).isEqualTo("PNG");
    }

    @Test
    void stretchesHitsAndSkipsThoseOutsideTheCircle() throws Exception {
        cropTarget();
        // With no center, the image middle is used; diameter 190 gives radius 95, which drops the
        // hit at (0, -99).
        settingsService.setCenter(null);
        settingsService.setDiameter(190f);
        settingsService.sethStretch(2f);
        settingsService.setvStretch(0.5f);

        List<Point> hits = scoringService.getScoringResult(Files.readAllBytes(TARGET.toPath())).getHits();

        assertThat(hits).hasSize(2);
        // 33 * 2 = 66 and 0 * 0.5 = 0; likewise -55 * 2 = -110 and 55 * 0.5 = 27.5.
        assertHit(hits, 66, 0);
        assertHit(hits, -110, 27.5);
    }

    @Test
    void postSettingsChangesSavesAndPushesThem() throws Exception {
        streamTarget();
        // Set before the POST so the test can show that the empty sharpen parameter leaves 3 in
        // place.
        settingsService.setSharpen(3f);
        // the pushed images are larger than the client's default buffers
        WebSocketContainer container = ContainerProvider.getWebSocketContainer();
        // 1 << 20 is 1 MiB for text frames.
        container.setDefaultMaxTextMessageBufferSize(1 << 20);
        WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient(container));
        stompClient.setMessageConverter(new MappingJackson2MessageConverter());
        // Also lifts the STOMP client's own inbound frame limit, to the int maximum.
        stompClient.setInboundMessageSizeLimit(Integer.MAX_VALUE);
        // Completed by the first frame on /topic/image, which Jackson decodes into Images.
        CompletableFuture<Images> pushed = new CompletableFuture<>();
        stompClient.connect("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter(){}).get(5, TimeUnit.SECONDS)
                .subscribe("/topic/image", new StompSessionHandlerAdapter(){
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return Images.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                pushed.complete((Images) payload);
            }
        });
        // the broker takes the subscription on another thread
        Thread.sleep(1000);

        // The crop value is a flat list of x,y pairs, read as four points; the response body is
        // the scored image as a data URL.
        mockMvc.perform(post("/settings").param("brightness", "12").param("sharpen", "")
                        .param("crop", "[1,2,3,4,5,6,7,8]").param("center", "[100,120]"))
                .andExpect(content().string(startsWith("data:image/png;base64,")));

        // A fresh SettingsService rereads settings.json, so these checks prove the POST saved to
        // disk, including the stream path set by streamTarget.
        Settings settings = new SettingsService().getSettings();
        assertThat(settings.getBrightness()).isEqualTo(12);
        assertThat(settings.getSharpen()).isEqualTo(3f);
        assertThat(settings.getCrop()).containsExactly(new Point(1, 2), new Point(3, 4), new Point(5, 6), new Point(7, 8));
        assertThat(settings.getCenter()).isEqualTo(new Point(100, 120));
        assertThat(settings.getRtspPath()).isEqualTo(TARGET.getPath());
        // Waits up to 5 s for the push that the POST should trigger.
        assertThat(pushed.get(5, TimeUnit.SECONDS).getAbstractImage()).startsWith("data:image/png;base64,");
    }

    @Test
    void grabsTheStreamsFrame() throws Exception {
        streamTarget();

        MockHttpSession first = new MockHttpSession();
        // The first poll in a session reports a new frame and a repeat poll reports none, so the
        // flag is tracked per session.
        mockMvc.perform(get("/crcchanged").session(first)).andExpect(content().string("true"));
        mockMvc.perform(get("/crcchanged").session(first)).andExpect(content().string("false"));
        // another client sees the frame as new too
        mockMvc.perform(get("/crcchanged").session(new MockHttpSession())).andExpect(content().string("true"));
        // Both images come back as PNG data URLs in the JSON fields rawImage and abstractImage.
        mockMvc.perform(get("/image"))
                .andExpect(jsonPath("$.rawImage", startsWith("data:image/png;base64,")))
                .andExpect(jsonPath("$.abstractImage", startsWith("data:image/png;base64,")));
    }

    @Test
    void indexSendsToTheSetupUntilAStreamIsSet() throws Exception {
        // Without a stream path, the index redirects to the setup page.
        settingsService.setRtsp(null);
        mockMvc.perform(get("/")).andExpect(redirectedUrl("/settings/target"));

        streamTarget();
        // Once a frame exists, the index puts both images into the model and renders them in the
        // page.
        mockMvc.perform(get("/"))
                .andExpect(model().attribute("img", startsWith("data:image/png;base64,")))
                .andExpect(model().attribute("imgAbstract", startsWith("data:image/png;base64,")))
                .andExpect(content().string(containsString("<img id=\"imgAbstract\" src=\"data:image/png;base64,")));
    }

    @Test
    void setupPageShowsTheSettings() throws Exception {
        settingsService.setRtsp("rtsp://camera/stream");
        settingsService.setDiameter(440f);
        settingsService.setvStretch(0.9f);

        // The float values render in their string form, so 440f appears as 440.0 and 0.9f as 0.9.
        mockMvc.perform(get("/settings/target"))
                .andExpect(content().string(containsString("name=\"rtsp\" size=\"60\" value=\"rtsp://camera/stream\"")))
                .andExpect(content().string(containsString("name=\"diameter\" value=\"440.0\"")))
                .andExpect(content().string(containsString("name=\"vstretch\" value=\"0.9\"")));
    }
}
