/*
 * Stand-in for the Android Support Library's ArraySet (com.android.support 26+ is not served;
 * android.util.ArraySet is final): a plain java.util.HashSet.
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
