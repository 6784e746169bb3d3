/*
 * SpeedProfile holds a float weight and a bo list of samples. The field initializer creates its
 * default instance, and the static block registers it with bg.O. cF returns the three-slot schema,
 * a new SpeedProfile, a SpeedProfileBuilder, the default instance, or a db built the first time it
 * is requested.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ai;
import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.bh;
import com.google.android.libraries.navigation.internal.als.bo;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class SpeedProfile extends bg implements cu {
    private int presenceBits;
    public float weight;
    /**
     * This initializer runs on every construction, so each instance, the default included, starts
     * with bh.a.
     */
    public bo samples = bh.a;
    public static final SpeedProfile DEFAULT_INSTANCE = new SpeedProfile();

    static {
        bg.O(SpeedProfile.class, DEFAULT_INSTANCE);
    }

    private SpeedProfile() {
        ai defaultValue = ai.a;
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // method − 1 selects the case; for example, method 5 gives case 4 and returns a
        // SpeedProfileBuilder.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // Three slots, all strings.
                Object[] objects = new Object[3];
                objects[0] = "";
                objects[1] = "";
                objects[2] = "";
                return new df(DEFAULT_INSTANCE, "", objects);
            }
            case 3:
                return new SpeedProfile();
            case 4:
                return new SpeedProfileBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                db parser = PARSER;
                if (parser == null) {
                    // The lock plus a second null check keeps concurrent first calls from creating
                    // two db objects.
                    synchronized (SpeedProfile.class) {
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
                // Unhandled operations, operation 2 among them, raise a NullPointerException.
                throw null;
        }
    }

    /**
     * Null until case 6 first assigns it.
     */
    private static volatile db PARSER;
}
