/*
 * Preferences is a flat settings record made of boolean flags and int fields such as priority,
 * zoomLevel, timeoutMs, mode, maxRetries, limit, interval and count. One default instance is
 * created at class initialization and registered with bg.O. cF answers the runtime through a
 * switch, returning a 33-slot schema array, a new Preferences, a PreferencesBuilder, the default
 * instance, or a db built once and shared.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class Preferences extends bg implements cu {
    public int priority;
    public int zoomLevel;
    public boolean verbose;
    public boolean vibrate;
    public boolean showTraffic;
    /**
     * showLabels is the only field with a non-default start value. Every other boolean starts
     * false and every int starts 0, both in the default instance and in each instance from case 3.
     */
    public boolean showLabels = true;
    public boolean showIncidents;
    public boolean retryOnError;
    public boolean pinned;
    public boolean muted;
    public boolean locked;
    public boolean hidden;
    public boolean hapticFeedback;
    public boolean favorite;
    public boolean enabled;
    public boolean darkMode;
    public boolean debug;
    public boolean compact;
    public boolean autoStart;
    public boolean avoidTolls;
    public boolean avoidHighways;
    public boolean archived;
    public boolean animate;
    public boolean allowRerouting;
    public int timeoutMs;
    public boolean preferTransit;
    public int mode;
    public int maxRetries;
    public int limit;
    public boolean useCache;
    public int interval;
    public int count;
    /**
     * Has no initializer, so it stays null until case 6 first runs.
     */
    private static volatile db PARSER;
    /**
     * Built by the empty private constructor, so its only non-default field is showLabels, which
     * is true.
     */
    public static final Preferences DEFAULT_INSTANCE = new Preferences();

    static {
        bg.O(Preferences.class, DEFAULT_INSTANCE);
    }

    private Preferences() {
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Subtracting one turns the operation number into a case label; for example, operation 1
        // gives case 0 and operation 4 gives case 3.
        switch (method - 1) {
            case 0:
                // Operation 1 returns byte 1, whatever arg is.
                return (byte) 1;
            case 2: {
                // 33 slots; slot 3 holds PreferencesVerifier.INSTANCE and every other slot is a
                // string.
                Object[] objects = new Object[33];
                objects[0] = "";
                objects[1] = "";
                objects[2] = "";
                objects[3] = PreferencesVerifier.INSTANCE;
                objects[4] = "";
                objects[5] = "";
                objects[6] = "";
                objects[7] = "";
                objects[8] = "";
                objects[9] = "";
                objects[10] = "";
                objects[11] = "";
                objects[12] = "";
                objects[13] = "";
                objects[14] = "";
                objects[15] = "";
                objects[16] = "";
                objects[17] = "";
                objects[18] = "";
                objects[19] = "";
                objects[20] = "";
                objects[21] = "";
                objects[22] = "";
                objects[23] = "";
                objects[24] = "";
                objects[25] = "";
                objects[26] = "";
                objects[27] = "";
                objects[28] = "";
                objects[29] = "";
                objects[30] = "";
                objects[31] = "";
                objects[32] = "";
                return new df(DEFAULT_INSTANCE, "", objects);
            }
            case 3:
                // Each call returns a new object that is separate from the shared default.
                return new Preferences();
            case 4:
                return new PreferencesBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                db parser = PARSER;
                if (parser == null) {
                    // The second check under the class lock stops a thread that lost the race from
                    // replacing a db another thread already stored.
                    synchronized (Preferences.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new ba(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            }
            default:
                // Unknown operations, including operation 2, raise a NullPointerException.
                throw null;
        }
    }
}
