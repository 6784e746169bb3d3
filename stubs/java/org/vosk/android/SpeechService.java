// Stand-in for Vosk's SpeechService, the microphone loop (see README). The service that is listening is the
// one hear() reaches: what the run says arrives on the main looper as a partial, then a result, in Vosk's JSON.
package org.vosk.android;

import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;
import org.vosk.Recognizer;

public class SpeechService {
    private static volatile SpeechService listening;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RecognitionListener listener;

    public SpeechService(Recognizer recognizer, float sampleRate) {}

    public boolean startListening(RecognitionListener l) {
        listener = l;
        listening = this;
        return true;
    }

    public boolean stop() {
        listener = null;
        if (listening == this) listening = null;
        return true;
    }

    public void shutdown() { stop(); }

    /** Delivers speech to the service that is listening; false when none is. */
    public static boolean hear(String text) {
        SpeechService s = listening;
        if (s == null) return false;
        s.main.post(() -> {
            RecognitionListener l = s.listener;
            if (l != null) l.onPartialResult(new JSONObject(java.util.Map.of("partial", text)).toString());
        });
        s.main.post(() -> {
            RecognitionListener l = s.listener;
            if (l != null) l.onResult(new JSONObject(java.util.Map.of("text", text)).toString());
        });
        return true;
    }
}
