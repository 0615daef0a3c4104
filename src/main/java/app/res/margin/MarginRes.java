/*
 * Holds one public static int field, marginDefault, set to a fixed integer value.
 */
package app.res.margin;

public abstract class MarginRes {
    public static int marginDefault = 2131165341;
}
