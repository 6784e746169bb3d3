// Stand-in for Vosk's Recognizer (see README): the words come from the run's "hear", so it only carries its model.
package org.vosk;

public class Recognizer implements AutoCloseable {
    public Recognizer(Model model, float sampleRate) {}

    @Override public void close() {}
}
