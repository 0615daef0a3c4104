/*
 * Holds two public static int fields, a and b, each set to a fixed integer value.
 */
package com.facebook.react;

public abstract class h_2 {
    public static int a = 2131165364;
    public static int b = 2131165442;
}
