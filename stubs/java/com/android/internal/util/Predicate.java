/*
 * Stand-in for the platform's internal com.android.internal.util.Predicate: ACRA 4.9.2 filters streams with it,
 * and the SDK 35 framework that Robolectric runs no longer holds it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
