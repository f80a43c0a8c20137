// Stand-in for the platform's internal Predicate interface, which older Android versions held and ACRA's log
// collector still names; the Android 15 that Robolectric runs no longer has it.
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
