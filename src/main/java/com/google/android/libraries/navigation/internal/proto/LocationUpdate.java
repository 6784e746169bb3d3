/*
 * LocationUpdate holds a timestamp, a Position, a bearing, a speed, a satellite count and an
 * accuracy. The field initializer creates its default instance, and the static block that follows
 * registers it with bg.O. cF switches on the operation number to return the schema, a new
 * instance, a builder, the default, or a lazily shared db.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class LocationUpdate extends bg implements cu {
    public long timestampMs;
    public Position position;
    public float bearing;
    public int speedMs;
    public int satellites;
    public int accuracy;
    /**
     * Static initializers run in text order, so this instance already exists when the static block
     * passes it to bg.O.
     */
    public static final LocationUpdate DEFAULT_INSTANCE = new LocationUpdate();

    static {
        bg.O(LocationUpdate.class, DEFAULT_INSTANCE);
    }

    private LocationUpdate() {
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Worked example: method 1 selects case 0, method 3 selects case 2, and method 7 selects
        // case 6. Method 2 and every other value fall to default.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // Six slots, all strings, with no class or verifier reference.
                Object[] objects = new Object[6];
                objects[0] = "";
                objects[1] = "";
                objects[2] = "";
                objects[3] = "";
                objects[4] = "";
                objects[5] = "";
                return new df(DEFAULT_INSTANCE, "", objects);
            }
            case 3:
                return new LocationUpdate();
            case 4:
                return new LocationUpdateBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                db parser = PARSER;
                if (parser == null) {
                    // Locking on LocationUpdate.class and re-reading PARSER means concurrent first
                    // calls produce one db.
                    synchronized (LocationUpdate.class) {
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
                throw null;
        }
    }

    /**
     * Declared after cF, but it is still a static field that starts null. Only case 6 assigns it.
     */
    private static volatile db PARSER;
}
