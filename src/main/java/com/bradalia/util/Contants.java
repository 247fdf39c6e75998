/*
 * Two weeks expressed in milliseconds: 14 days, or 1,209,600,000 ms.
 */
package com.bradalia.util;

import java.util.concurrent.TimeUnit;

public class Contants {
    public static final long TWO_WEEKS_IN_MILLISCONDS = TimeUnit.DAYS.toMillis(14);

}
