/*
 * Walks a user through recording gestures with a connected glove, training a library model on
 * them, interpreting live handshapes and saving the result. The Glove is opened first and closed
 * in finally, so the port is released on every path once the connection has succeeded. In between,
 * the library is created, given one Gesture per argument, built, queried in a loop and saved to a
 * file named after the library. Any exception inside the try is reduced to its message on standard
 * output.
 */
import com.quatebex.Gesture;
import com.quatebex.GestureProbability;
import com.quatebex.Glove;
import com.quatebex.Handshape;
import com.quatebex.Library;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Records gestures with the glove, builds a library of them, interprets handshapes with it
 * and saves the library to LIBRARY.lib.
 *
 *     java -cp CLASSPATH examples/GloveExample.java LIBRARY GESTURE GESTURE...
 */
public class GloveExample {
    /**
     * Each gesture gets this many handshapes captured back to back after a single Enter, so all of
     * them come from the one held pose.
     */
    private static final int SAMPLES_PER_GESTURE = 5;

    public static void main(String[] args) throws IOException {
        // args[0] is the library name and the rest are gestures, so fewer than three arguments
        // means fewer than two gestures.
        if (args.length < 3) {
            System.out.println("usage: GloveExample LIBRARY GESTURE GESTURE...");
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Stays null until the constructor succeeds, so finally closes only a glove that was
        // actually opened.
        Glove glove = null;
        try {
            glove = new Glove();
            System.out.println("Glove found on " + glove.getGlovePortName());
            Library library = Library.createLibrary(args[0]);
            for (int i = 1; i < args.length; i++) {
                System.out.println("Hold the gesture \"" + args[i] + "\" and press Enter");
                in.readLine();
                List<Handshape> samples = new ArrayList<Handshape>();
                for (int k = 0; k < SAMPLES_PER_GESTURE; k++) {
                    samples.add(glove.captureHandshape());
                }
                library.addGesture(new Gesture(args[i], samples));
            }
            // The model has to be built here, after every gesture is added and before
            // interpretHandshape is called below.
            library.buildModel((name, percent) ->
                System.out.println("Building " + name + ": " + percent + "%"));
            System.out.println("Press Enter to interpret a handshape, or q and Enter to stop");
            String line;
            // The loop also ends when readLine returns null at end of input, and that path still
            // reaches the save.
            while ((line = in.readLine()) != null && !line.trim().equals("q")) {
                GestureProbability p = library.interpretHandshape(glove.captureHandshape());
                System.out.println(p.getGesture().getName() + " (probability " + p.getProbability() + ")");
            }
            File file = new File(args[0] + ".lib");
            // Passing true keeps the built model in the file, as the library tests show when
            // loading such a file.
            library.saveLibrary(file, true);
            System.out.println("Library saved to " + file);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        } finally {
            if (glove != null) {
                glove.close();
            }
        }
    }
}
