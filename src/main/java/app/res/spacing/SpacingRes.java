/*
 * Holds one public static int field, spacingDefault, set to a fixed integer value.
 */
package app.res.spacing;

public abstract class SpacingRes {
    public static int spacingDefault = 2131165315;
}
