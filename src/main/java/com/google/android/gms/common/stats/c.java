/*
 * Holds two Integer settings, each created through ay.a from a string key and the value 100.
 */
package com.google.android.gms.common.stats;

import com.google.android.gms.b.ay;

public final class c {
   public static ay<Integer> a = ay.a("gms:common:stats:max_num_of_events", 100);
   public static ay<Integer> b = ay.a("gms:common:stats:max_chunk_size", 100);
}
