/*
 * Route holds a start index and an end index, a length in meters, a Timestamp for timing, and a br
 * list of legs. The field initializer creates its default instance, and the static block registers
 * it with bg.O. cF uses the operation number to return the schema, a new Route, a RouteBuilder,
 * the default instance, or a db built lazily and shared.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.br;
import com.google.android.libraries.navigation.internal.als.ck;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class Route extends bg implements cu {
    public int startIndex;
    public br legs;
    public int lengthMeters;
    public int endIndex;
    public Timestamp timing;
    private int presenceBits;
    public static final Route DEFAULT_INSTANCE = new Route();

    static {
        bg.O(Route.class, DEFAULT_INSTANCE);
    }

    private Route() {
        // legs starts as ck.a rather than null, both in the default instance and in every Route
        // made by case 3.
        this.legs = ck.a;
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Operation numbers start at 1, so method − 1 picks the case; operation 2 reaches default
        // and throws.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2: {
                // Six slots, all strings, with no class references.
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
                return new Route();
            case 4:
                return new RouteBuilder();
            case 5:
                return DEFAULT_INSTANCE;
            case 6: {
                db parser = PARSER;
                if (parser == null) {
                    // Double-checked creation on Route.class, with the volatile PARSER publishing
                    // the stored db to other threads.
                    synchronized (Route.class) {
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
     * Null until case 6 first assigns it.
     */
    private static volatile db PARSER;
}
