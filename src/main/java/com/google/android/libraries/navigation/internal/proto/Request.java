/*
 * Request bundles a RequestOptions, an int of flags and a mode, and cF answers the runtime's
 * operations for it. Unlike most types here, it keeps memoizedIsInitialized. Operation 1 returns
 * that cached byte, and any operation other than 1 and 3 to 7 overwrites it based on arg. The
 * schema array carries ModeVerifier.INSTANCE, and the default instance is registered with bg.O at
 * class initialization.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.df;
import com.google.android.libraries.navigation.internal.modes.ModeVerifier;

public final class Request extends bg implements cu {
    public static final Request DEFAULT_INSTANCE;
    private static volatile db PARSER;
    public RequestOptions options;
    public int flags;
    // Cached initialization check: 2 until set, then 0 or 1.
    private byte memoizedIsInitialized = 2;
    /**
     * The constructor sets this to 1, so new and default Requests do not start at 0.
     */
    public int mode;

    static {
        Request instance = new Request();
        DEFAULT_INSTANCE = instance;
        bg.O(Request.class, instance);
    }

    private Request() {
        this.mode = 1;
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Worked example: operation 3 gives idx 2 and returns the schema, while operation 2 gives
        // idx 1 and takes the caching branch.
        int idx = method - 1;
        if (idx != 0) {
            if (idx != 2) {
                if (idx != 3) {
                    if (idx != 4) {
                        if (idx != 5) {
                            if (idx != 6) {
                                // A null arg stores 0 and any other arg stores 1. Null is returned
                                // either way, and later calls for operation 1 report the stored
                                // byte.
                                memoizedIsInitialized = arg == null ? (byte) 0 : (byte) 1;
                                return null;
                            }
                            db parser = PARSER;
                            if (parser == null) {
                                // A class-level lock plus a re-read keeps concurrent callers from
                                // storing two db objects.
                                synchronized (Request.class) {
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
                    return new RequestBuilder();
                }
                return new Request();
            }
            // Four slots; slot 2 holds ModeVerifier.INSTANCE and the others are strings.
            Object[] instance = new Object[4];
            instance[0] = "";
            instance[1] = "";
            instance[2] = ModeVerifier.INSTANCE;
            instance[3] = "";
            return new df(DEFAULT_INSTANCE, "", instance);
        }
        // Returns 2 until the caching branch has run, then the 0 or 1 stored there.
        return memoizedIsInitialized;
    }
}
