// Stand-in for Play services' KeepName annotation (not served by any registry).
package com.google.android.gms.common.annotation;

public @interface KeepName {
}
