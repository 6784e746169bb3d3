/*
 * Update carries a sequence number, a list of entries and a millisecond timestamp, and its schema
 * array references Request.class. Like Request, it caches memoizedIsInitialized. Operation 1
 * returns that byte, and any operation other than 1 and 3 to 7 overwrites it from arg. The static
 * block creates and registers the default instance with bg.O before cF serves it.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.bx;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.de;
import com.google.android.libraries.navigation.internal.als.df;

public final class Update extends bg implements cu {
    public static final Update DEFAULT_INSTANCE;
    private static volatile db PARSER;
    public int sequence;
    public bx entries;
    public long timestampMs;
    // Cached initialization check: 2 until set, then 0 or 1.
    private byte memoizedIsInitialized = 2;

    static {
        Update instance = new Update();
        DEFAULT_INSTANCE = instance;
        bg.O(Update.class, instance);
    }

    private Update() {
        // entries starts as de.b in the default instance and in every Update made by cF.
        this.entries = de.b;
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Worked example: operation 2 gives idx 1 and takes the caching branch, while operation 5
        // gives idx 4 and returns an UpdateBuilder.
        int idx = method - 1;
        if (idx != 0) {
            if (idx != 2) {
                if (idx != 3) {
                    if (idx != 4) {
                        if (idx != 5) {
                            if (idx != 6) {
                                // A null arg stores 0 and any other arg stores 1. The method
                                // returns null, and later calls for operation 1 report this byte.
                                memoizedIsInitialized = arg == null ? (byte) 0 : (byte) 1;
                                return null;
                            }
                            db parser = PARSER;
                            if (parser == null) {
                                // Class lock plus re-read, so concurrent first calls share one db.
                                synchronized (Update.class) {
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
                    return new UpdateBuilder();
                }
                return new Update();
            }
            // Four slots; slot 2 is Request.class and the others are strings.
            Object[] instance = new Object[4];
            instance[0] = "";
            instance[1] = "";
            instance[2] = Request.class;
            instance[3] = "";
            return new df(DEFAULT_INSTANCE, "", instance);
        }
        // Returns 2 until the caching branch has run, then the 0 or 1 it stored.
        return memoizedIsInitialized;
    }
}
