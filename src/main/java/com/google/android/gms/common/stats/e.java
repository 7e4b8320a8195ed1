/*
 * Holds two settings created through ay.a in a static initializer that runs once, when the class
 * is first loaded. One is an Integer whose value comes from f.b, and the other is a Long whose
 * value is 600000.
 */
package com.google.android.gms.common.stats;

import com.google.android.gms.b.ay;

public final class e {
   public static ay<Integer> a;
   public static ay<Long> b;

   static {
      a = ay.a("gms:common:stats:wakeLocks:level", Integer.valueOf(f.b));
      b = ay.a("gms:common:stats:wakelocks:time_out_duration", Long.valueOf(600000L));
   }
}
