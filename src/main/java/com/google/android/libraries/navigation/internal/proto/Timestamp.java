/*
 * Timestamp stores a single millisecond value, and Route uses it as the type of its timing field.
 * The field initializer creates the default instance, and the static block registers it with bg.O.
 * cF switches on the operation number to return the schema, a new Timestamp, a TimestampBuilder,
 * the default instance, or a lazily built db.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class Timestamp extends bg implements cu {
    private int presenceBits;
    /**
     * The constructor sets nothing, so millis starts at 0.
     */
    public long millis;
    public static final Timestamp DEFAULT_INSTANCE = new Timestamp();

    static {
        bg.O(Timestamp.class, DEFAULT_INSTANCE);
    }

    private Timestamp() {
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Worked example: method 6 selects case 5 and returns DEFAULT_INSTANCE.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // Two slots, both strings.
                Object[] objects = new Object[2];
                objects[0] = "";
                objects[1] = "";
                return new df(DEFAULT_INSTANCE, "", objects);
            }
            case 3:
                return new Timestamp();
            case 4:
                return new TimestampBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                db parser = PARSER;
                if (parser == null) {
                    // Double-checked creation: PARSER is read again under the class lock so only
                    // one db is stored.
                    synchronized (Timestamp.class) {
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
                // Operation 2 and unknown numbers raise a NullPointerException.
                throw null;
        }
    }

    /**
     * Null until case 6 assigns it.
     */
    private static volatile db PARSER;
}
