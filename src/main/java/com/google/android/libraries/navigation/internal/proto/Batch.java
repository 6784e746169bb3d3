/*
 * Batch is a message type with one list field, entries. The static block builds the single default
 * instance and registers it with bg.O. cF then answers each operation number with a df schema that
 * references LocationUpdate.class, a fresh Batch, a BatchBuilder, the default instance, or one db
 * that is created on first request and reused after that.
 */
package com.google.android.libraries.navigation.internal.proto;

import com.google.android.libraries.navigation.internal.als.ba;
import com.google.android.libraries.navigation.internal.als.bg;
import com.google.android.libraries.navigation.internal.als.bx;
import com.google.android.libraries.navigation.internal.als.cu;
import com.google.android.libraries.navigation.internal.als.db;
import com.google.android.libraries.navigation.internal.als.de;
import com.google.android.libraries.navigation.internal.als.df;

public final class Batch extends bg implements cu {
    public static final Batch DEFAULT_INSTANCE;
    private static volatile db PARSER;
    /**
     * Set to de.b by the constructor, so the default instance and every Batch returned by cF start
     * with that same value.
     */
    public bx entries;

    static {
        Batch instance = new Batch();
        DEFAULT_INSTANCE = instance;
        bg.O(Batch.class, instance);
    }

    private Batch() {
        this.entries = de.b;
    }

    // Answers the message runtime's requests by operation number.
    @Override
    public final Object cF(int method, Object arg) {
        // Operations are numbered from 1, so subtracting one maps operation 1 to idx 0, operation
        // 3 to idx 2 and operation 7 to idx 6.
        int idx = method - 1;
        if (idx != 0) {
            if (idx != 2) {
                if (idx != 3) {
                    if (idx != 4) {
                        if (idx != 5) {
                            if (idx != 6) {
                                // idx 1, and any idx outside 0 to 6, lands here; throw null raises
                                // a NullPointerException.
                                throw null;
                            }
                            db parser = PARSER;
                            if (parser == null) {
                                // Double-checked creation: a thread that finds PARSER null locks
                                // on the class and checks again, so concurrent first callers store
                                // only one db.
                                synchronized (Batch.class) {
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
                    return new BatchBuilder();
                }
                return new Batch();
            }
            // Two slots; the second is LocationUpdate.class rather than a string.
            Object[] instance = new Object[2];
            instance[0] = "";
            instance[1] = LocationUpdate.class;
            return new df(DEFAULT_INSTANCE, "", instance);
        }
        return (byte) 1;
    }
}
