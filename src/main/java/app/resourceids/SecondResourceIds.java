/*
 * Declares three int constants; itemOne, itemTwo and itemThree hold consecutive values.
 */
package app.resourceids;

public final class SecondResourceIds {
    public static final int itemOne = 2131427472;
    public static final int itemThree = 2131427474;
    public static final int itemTwo = 2131427473;
}
