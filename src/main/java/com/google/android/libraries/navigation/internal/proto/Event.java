/*
 * Event carries a version, a kind, an Origin, a Payload and a millisecond timestamp. The static
 * block creates the default instance through the private constructor and registers it with bg.O.
 * cF then hands out the schema, new Events, EventBuilders, that default, or a db that is built on
 * first use and shared afterwards.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class Event extends bg implements cu {
    public static final Event DEFAULT_INSTANCE;
    private static volatile db PARSER;
    /**
     * The constructor sets this to 1, so a fresh or default Event starts at version 1. The other
     * fields start at Java defaults (0 or null).
     */
    public int version;
    public int kind;
    public Origin origin;
    public Payload payload;
    public long timestampMs;

    static {
        Event instance = new Event();
        DEFAULT_INSTANCE = instance;
        bg.O(Event.class, instance);
    }

    private Event() {
        this.version = 1;
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Turns the 1-based operation into idx; for example, operation 3 becomes idx 2, which
        // builds the schema below.
        int idx = method - 1;
        if (idx != 0) {
            if (idx != 2) {
                if (idx != 3) {
                    if (idx != 4) {
                        if (idx != 5) {
                            if (idx != 6) {
                                // idx 1 and unknown numbers end here with a NullPointerException.
                                throw null;
                            }
                            db parser = PARSER;
                            if (parser == null) {
                                // Only a caller that still sees PARSER null while holding the
                                // class lock creates the db. Later callers take it from the
                                // volatile read without locking.
                                synchronized (Event.class) {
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
                    return new EventBuilder();
                }
                return new Event();
            }
            // Six slots; the last holds EventVersionVerifier.INSTANCE and the rest are strings.
            Object[] instance = new Object[6];
            instance[0] = "";
            instance[1] = "";
            instance[2] = "";
            instance[3] = "";
            instance[4] = "";
            instance[5] = EventVersionVerifier.INSTANCE;
            return new df(DEFAULT_INSTANCE, "", instance);
        }
        return (byte) 1;
    }
}
