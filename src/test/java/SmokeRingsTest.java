/*
 * Runs the SmokeRings sketch through Processing's own runner in a temporary folder and checks its
 * state from the test thread. start copies a tone resource in as song.mp3 when asked, then waits
 * for a few frames; press posts coded key events and waits at least two more frames so the sketch
 * has handled them. Each test ends by disposing the sketch.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.event.KeyEvent;

class SmokeRingsTest {

    @TempDir
    Path folder;

    SmokeRings sketch = new SmokeRings();

    // starts the sketch as its main() does, in a folder with or without song.mp3
    void start(boolean withSong) throws Exception {
        if (withSong) {
            Files.copy(getClass().getResourceAsStream("/tone.mp3"), folder.resolve("song.mp3"));
        }
        PApplet.runSketch(new String[]{"--sketch-path=" + folder, "SmokeRings"}, sketch);
        waitFor(() -> sketch.frameCount > 3);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 100 ms, about 30 seconds, and then asserts, so a stuck sketch
        // fails instead of hanging.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    void press(int keyCode, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) PApplet.CODED, keyCode));
        }
        int frame = sketch.frameCount;
        waitFor(() -> sketch.frameCount > frame + 1);
    }

    @AfterEach
    void close() {
        sketch.dispose();
    }

    @Test
    void visualizesTheSong() throws Exception {
        start(true);
        assertTrue(sketch.loadSuccessful);
        assertEquals(sketch.fft.specSize() / sketch.BAND_RESOLUTION, sketch.rings.size());
        assertTrue(sketch.player.isPlaying());
        int[] pixels = sketch.lastFrame.pixels;
        int width = sketch.lastFrame.width;
        for (int x = 0; x < width; x++) {
            // Masking with 0xFFFFFF drops the alpha byte, so only the colour decides whether a
            // pixel counts as empty.
            assertEquals(0, pixels[x] & 0xFFFFFF, "first row is left empty by the feedback shift");
        }
        long lit = Arrays.stream(pixels).filter(p -> (p & 0xFFFFFF) != 0).count();
        assertTrue(lit > 0, "rings are drawn");
    }

    public class LitPixels {
        /**
         * -1 marks that the registered draw has not run yet; volatile because the animation thread
         * writes it and the test thread reads it.
         */
        volatile int count = -1;

        public void draw() {
            sketch.loadPixels();
            // In an ARGB int the low byte is blue, so this counts pixels whose blue channel is
            // above 128.
            count = (int) Arrays.stream(sketch.pixels).filter(p -> (p & 0xFF) > 128).count();
        }
    }

    @Test
    void showsMessageWithoutSong() throws Exception {
        LitPixels message = new LitPixels();
        // Registered before start, so the counter runs from the first frame.
        sketch.registerMethod("draw", message);
        start(false);
        int frame = sketch.frameCount;
        waitFor(() -> sketch.frameCount > frame + 2);
        assertFalse(sketch.loadSuccessful);
        assertTrue(message.count > 500, "message text is drawn: " + message.count);
    }

    @Test
    void keysMoveThresholdAndZoom() throws Exception {
        start(false);
        press(PApplet.UP, 1);
        assertEquals(8.5f + sketch.AMP_CHANGE, sketch.MIN_AMP_TO_DRAW, 1e-4);
        // A hundred presses push the threshold well past its lower bound, so this checks it stops
        // at zero.
        press(PApplet.DOWN, 100);
        assertEquals(0.0f, sketch.MIN_AMP_TO_DRAW);
        // 2010 presses overshoot the top of the range, so this checks the upper bound of 200.
        press(PApplet.UP, 2010);
        assertEquals(200.0f, sketch.MIN_AMP_TO_DRAW);
        float scale = sketch.myScale;
        press(PApplet.LEFT, 1);
        assertTrue(sketch.myScale > scale);
    }

    @Test
    void closingTheWindowReleasesTheAudio() throws Exception {
        start(true);
        sketch.dispose();
        Thread.sleep(200);
        // Samples the position after dispose and again 500 ms later; an unchanged value shows
        // playback has stopped.
        int position = sketch.player.position();
        Thread.sleep(500);
        assertEquals(position, sketch.player.position(), "the closed player no longer reads the song");
    }
}
