/*
 * Holds nine public static int fields with fixed integer values, named for general sizes, icon
 * sizes and a header size.
 */
package app.res.size;

public abstract class SizeRes {
    public static int sizeSmall = 2131165337;
    public static int sizeMedium = 2131165382;
    public static int sizeLarge = 2131165384;
    public static int sizeXLarge = 2131165392;
    public static int sizeXXLarge = 2131165393;
    public static int sizeIconSmall = 2131165394;
    public static int sizeIconMedium = 2131165403;
    public static int sizeIconLarge = 2131165406;
    public static int sizeHeader = 2131165428;
}
