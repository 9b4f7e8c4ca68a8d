/*
 * Loads the fallout2-import native library and hands two strings to its native comparison.
 */
package com.lanrazo.fallout2ce;

final class SaveComposition {
    static { System.loadLibrary("fallout2-import"); }
    private SaveComposition() {}
    static String compare(String a, String b) { return nativeCompare(a, b); }
    private static native String nativeCompare(String a, String b);
}
