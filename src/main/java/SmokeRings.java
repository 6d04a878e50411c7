/*
 * Plays song.mp3 through Minim and draws it as a field of circles ("rings"), one per five FFT
 * bands. Ring i's size and brightness follow the peak of the five bands starting at band i. setup
 * builds the player, FFT and rings. Each draw call zooms the view, paints the stored previous
 * frame, renders the rings, adjusts the zoom from the summed peak, and then saves a copy of the
 * framebuffer shifted by feedbackOffset pixels for the next frame. keyPressed changes the
 * threshold and zoom that draw and Ring.Draw read; if loading failed, draw shows only an
 * instruction message.
 */
import ddf.minim.AudioInput;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;

/*
* SmokeRings - An audio visualizer
*/

@SuppressWarnings("serial")
public class SmokeRings extends PApplet {

    ArrayList<Ring> rings;
    PGraphics lastFrame;
    /**
     * Offset is in pixel indices; setup sets it to the width, so the feedback copy moves the image
     * down by exactly one row.
     */
    int feedbackOffset;
    final int BAND_RESOLUTION = 5;
    final float NORMAL_SCALE = 1.02f;
    /**
     * Current zoom factor, raised by loud peaks and the LEFT key and pulled back a little each
     * frame by the fallback steps.
     */
    float myScale = 0.99f;
    final float SCALE_PUSH = 0.005f;
    final float SCALE_FALLBACK = 0.001f;
    float lastDrawTime = 0.0f;
    /**
     * Decaying peak-meter level; a frame's total peak must beat it to push the zoom.
     */
    float highestPeak = 0.0f;

    /**
     * Rings whose band peak is below this are drawn dim gray; the arrow keys change it in 0.1
     * steps within 0 to 200.
     */
    float MIN_AMP_TO_DRAW = 8.5f;
    final float AMP_CHANGE = 0.1f;

    Minim minim;
    AudioPlayer player;
    AudioInput input;
    FFT fft;
    
    boolean loadSuccessful = false;

    public void settings() {
        size(640, 480, PApplet.P3D);
        smooth();
    }

    public void setup() {
        noFill();
        feedbackOffset = width;
        minim = new Minim(this);
        
        try {
            //load audio
            player = minim.loadFile("song.mp3");
            // loadSuccessful is set right after playback starts, so any exception before this
            // point leaves draw on the message screen.
            input = minim.getLineIn();
            player.play();
            loadSuccessful = true;
            
            //load fft
            fft = new FFT(player.bufferSize(), player.sampleRate());
            
            //init rings
            int numRings = fft.specSize()/BAND_RESOLUTION;
            rings = new ArrayList<Ring>(numRings);
            for (int i = 0; i < numRings; i++)
            {
                Ring toAdd = new Ring();
                rings.add(toAdd);
            }
        }
        catch (Exception e) { }
    }

    //runs when window is closed
    @Override
    public void stop() {
        // Both handles can still be null if setup threw before assigning them.
        if (player != null) {
            player.close();
        }
        if (input != null) {
            input.close();
        }
        minim.stop();
        super.stop();
    }

    //closing the window (or ESC) calls dispose(), not stop()
    @Override
    public void dispose() {
        // Routes window closing through stop so that the audio resources are released either way.
        stop();
        super.dispose();
    }

    //runs when a key is pressed
    public void keyPressed() {
        if (key == CODED) {
            if (keyCode == UP) {
                MIN_AMP_TO_DRAW += AMP_CHANGE;
            } else if (keyCode == DOWN) {
                MIN_AMP_TO_DRAW -= AMP_CHANGE;
            } else if (keyCode == LEFT) {
                myScale += SCALE_PUSH * 5;
            }
        }

        // Clamping after the change keeps the threshold in 0 to 200 no matter which key was
        // pressed.
        if (MIN_AMP_TO_DRAW < 0) {
            MIN_AMP_TO_DRAW = 0;
        }

        if (MIN_AMP_TO_DRAW > 200) {
            MIN_AMP_TO_DRAW = 200;
        }
    }
    
    //main draw loop
	public void draw() {
        
        //check if audio is found and load is successful
        if (!loadSuccessful) {
            background(0);
            fill(255);
            textFont(createFont("Comic Sans", 32.0f));
            textMode(256);
            text("Please place desired song in app directory." + "\n" + "Call it 'song.mp3'."
            + "\n" + "Then run this application again.", 0.0f, height/2);
            
            return;
        }
        
        //skip this frame if more than 30 milliseconds have passed since the last draw call
        float now = millis();
        if (lastDrawTime > 0.0f)
        {
            // Frames arriving more than 30 ms apart are skipped; only the timestamp is updated. At
            // 60 fps the gaps are about 17 ms and every frame draws, while a 40 ms stall drops one
            // frame.
            if ((now-lastDrawTime) > 30.0f)
            {
                lastDrawTime = now;
                return;
            }
        }
        lastDrawTime = now;
        
        //reset background
        background(0x00);
        // Scaling must come before the stored frame is drawn so that the feedback image is zoomed
        // too, which gives the expanding smoke effect.
        SetScale();
        
        //draw stored frame
        if (lastFrame != null) {
            image(lastFrame, 0, 0, width, height);
        }
        
        //render rings
        float totalPeak = RenderRings();
        if (totalPeak > highestPeak) {
            highestPeak = totalPeak;
            myScale += SCALE_PUSH;
        }else{
            //slowly decrease highest peak, think peak meter in a studio.
            highestPeak -= 5.0f;
        }
        // Near silence, with a total peak below 1, the zoom shrinks by 0.001 per frame.
        if ((totalPeak < 1.0f) && (myScale > 0.001f)) {
            myScale -= SCALE_FALLBACK;
        }
        
        //feedback

        lastFrame = Feedback(g);
        
        
	}

    /*
    * method: SetScale() - handles zoom operations
    */
    public void SetScale() {
        // Translating to the center, scaling and translating back zooms about the window center
        // rather than the corner.
        translate(width/2, height/2);
        scale(myScale);
        // Above 1.02 the zoom relaxes by 0.001 per frame, so bursts of SCALE_PUSH fade out.
        if (myScale > NORMAL_SCALE) {
            myScale -= SCALE_FALLBACK;
        }
        translate(-(width/2), -(height/2));
    }

    /*
    * method: RenderRings() - renders all rings for visualizer
    */
    public float RenderRings() {

        float totalPeak = 0.0f;
        
        for (int i = 0; i < rings.size(); i++)
        {
            Ring r = rings.get(i);
            
            // Ring index is used directly as the starting band, so neighbouring rings share four
            // of their five bands.
            float peak = GetBandPeak(i);
            totalPeak += peak;
            
            r.Draw(peak);
        }
        
        return totalPeak;
    }

    //GetBandPeak - returns highest peak for fft bands
    public float GetBandPeak(int start) {

        fft.forward(player.mix);
        
        float highestPeak = 0.0f;
        
        //find the band with the highest amp
        for (int i = start; i < start+BAND_RESOLUTION; i++) {
            //boost is to make sure high frequency sounds are represented
            float boost = pow((i+1), 1.1f) / 20.0f;
            float bandAmp = fft.getBand(i);
            // Bands with zero amplitude get no boost, so a silent range returns 0.
            if (bandAmp > 0) {
                bandAmp += boost;
                
                if (bandAmp > highestPeak)
                {
                    highestPeak = bandAmp;
                }
            }
        }
        
        return highestPeak;
    }

    /*
    * method: Feedback() - handles feedback effect
    */
    public PGraphics Feedback(PGraphics current) {
        PGraphics previous = createGraphics(current.width, current.height, PApplet.P2D);

        current.loadPixels();
        previous.loadPixels();
        
        // Each destination pixel i takes source pixel i - offset. With 640 × 480 and offset 640,
        // pixel 640 (row 1, column 0) takes pixel 0, and the first row is left unwritten.
        for (int i = feedbackOffset; i < (current.width*current.height); i++) {
            previous.pixels[i] = current.pixels[i-feedbackOffset];
        }
        
        previous.updatePixels();
        
        return previous;
    }
    
    //define vertex in 3D space
    class Vertex {
        public float x, y, z;
        public Vertex() { x = y = z = 0.0f; }
        public Vertex(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    }
    
    //define ring. a ring is a vertex + radius
    class Ring {
        
        private Vertex myVertex;
        private float myRadius;
        private Colour myColor;
        
        public Ring() {
            myColor = new Colour();
            
            float outerMargin = 100.0f;
            
            // Position stays at least 100 px inside the window edges; z is not used for depth and
            // only enlarges the drawn diameter.
            myVertex = new Vertex(
                random(outerMargin, width- outerMargin),
                random(outerMargin, height-outerMargin),
                random(0.0f, 25.0f));
            myRadius = 1.0f;
        }
        
        public void Draw(float amp) {
            
            boolean shouldDraw = false;
            if (amp >= MIN_AMP_TO_DRAW) {
                shouldDraw = true;
            }
            
            // Diameter is 1 plus the band peak plus the ring's z, so silent rings still show as
            // small circles.
            float toDraw = myRadius + amp + myVertex.z;
            // An amp of 15 doubles the base color, for example 48 to 96, with each channel capped
            // at 255.
            float lightBoost = 1.0f + (amp / 15.0f);
            
            if (shouldDraw) {
                stroke(min(myColor.r*lightBoost, 255.0f), min(myColor.g*lightBoost, 255.0f), min(myColor.b*lightBoost, 255.0f));
            } else {
                stroke(20.0f, 20.0f, 20.0f);
            }
            
            ellipse(myVertex.x, myVertex.y, toDraw, toDraw);
        }
    }
    
    //define color. a color is an RGB triple
    class Colour {
        
        public float r, g, b;
        public Colour() {
            // Channels stay in the dim 32 to 64 range, so lightBoost is what makes loud rings
            // stand out.
            r = random(32, 64);
            g = random(32, 64);
            b = random(32, 64);
        }
    }

    public static void main(String args[]) {
        // Starts the sketch by class name with a black window background.
        PApplet.main(new String[]{"--bgcolor=#000000", "SmokeRings"});
    }
}
