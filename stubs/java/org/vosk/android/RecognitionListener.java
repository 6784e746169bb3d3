// Stand-in for Vosk's Android listener interface (see README).
package org.vosk.android;

public interface RecognitionListener {
    void onPartialResult(String hypothesis);
    void onResult(String hypothesis);
    void onFinalResult(String hypothesis);
    void onError(Exception exception);
    void onTimeout();
}
