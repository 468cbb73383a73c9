/*
 * Declares one int constant, itemOne, in a final class with no other members.
 */
package app.resourceids;

public final class ThirdResourceIds {
    public static final int itemOne = 2131558408;
}
