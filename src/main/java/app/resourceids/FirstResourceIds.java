/*
 * Declares three int constants; itemOne, itemTwo and itemThree hold consecutive values.
 */
package app.resourceids;

public final class FirstResourceIds {
    public static final int itemOne = 2131034328;
    public static final int itemThree = 2131034330;
    public static final int itemTwo = 2131034329;
}
