/*
 * Sample pairs a duration in milliseconds with a Reading. The static block constructs the default
 * instance, stores it in DEFAULT_INSTANCE and registers it with bg.O. cF then gives the runtime
 * the schema, new Samples, SampleBuilder objects, that default, or a db created once and reused.
 * SampleBatch's schema array references Sample.class.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class Sample extends bg implements cu {
    public static final Sample DEFAULT_INSTANCE;
    private static volatile db PARSER;
    private int presenceBits;
    public long durationMs;
    public Reading reading;

    static {
        Sample instance = new Sample();
        DEFAULT_INSTANCE = instance;
        bg.O(Sample.class, instance);
    }

    /**
     * Sets nothing, so durationMs starts at 0 and reading starts null in every new Sample.
     */
    private Sample() {
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Worked example: method 6 gives idx 5 and returns DEFAULT_INSTANCE, while method 4 gives
        // idx 3 and returns a new Sample.
        int idx = method - 1;
        if (idx != 0) {
            if (idx != 2) {
                if (idx != 3) {
                    if (idx != 4) {
                        if (idx != 5) {
                            if (idx != 6) {
                                // Reached for idx 1 or any idx beyond 6, and raises a
                                // NullPointerException.
                                throw null;
                            }
                            db parser = PARSER;
                            if (parser == null) {
                                // Re-reading PARSER inside the lock means a thread that waited
                                // here reuses the db the first thread stored.
                                synchronized (Sample.class) {
                                    parser = PARSER;
                                    if (parser == null) {
                                        parser = new ba(DEFAULT_INSTANCE);
                                        PARSER = parser;
                                    }
                                }
                            }
                            return parser;
                        }
                        return DEFAULT_INSTANCE;
                    }
                    return new SampleBuilder();
                }
                return new Sample();
            }
            // Three slots, all strings.
            Object[] instance = new Object[3];
            instance[0] = "";
            instance[1] = "";
            instance[2] = "";
            return new df(DEFAULT_INSTANCE, "", instance);
        }
        return (byte) 1;
    }
}
