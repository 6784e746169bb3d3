/*
 * Token is a message type with no fields. The static block creates the default instance and
 * registers it with bg.O. cF answers the runtime with a df schema that has a null object array, a
 * new Token, a TokenBuilder, the default instance, or a db that is built once and reused.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;

public final class Token extends bg implements cu {
    public static final Token DEFAULT_INSTANCE;
    private static volatile db PARSER;

    static {
        Token instance = new Token();
        DEFAULT_INSTANCE = instance;
        bg.O(Token.class, instance);
    }

    private Token() {
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Worked example: method 4 gives idx 3 and returns a new Token, and method 7 gives idx 6
        // and returns the db.
        int idx = method - 1;
        if (idx != 0) {
            if (idx != 2) {
                if (idx != 3) {
                    if (idx != 4) {
                        if (idx != 5) {
                            if (idx != 6) {
                                // idx 1 and out-of-range operations raise a NullPointerException.
                                throw null;
                            }
                            db parser = PARSER;
                            if (parser == null) {
                                // A thread that waited on the lock sees the db stored by the first
                                // thread and does not create another.
                                synchronized (Token.class) {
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
                    return new TokenBuilder();
                }
                return new Token();
            }
            Token instance = DEFAULT_INSTANCE;
            // With no fields, df receives null instead of an object array.
            return new df(instance, "", null);
        }
        // Operation 1 returns byte 1 whatever arg is.
        return (byte) 1;
    }
}
