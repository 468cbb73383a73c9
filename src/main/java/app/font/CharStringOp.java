/*
 * Wraps the int values of one charstring operator in a Key, built from one byte, two bytes or a
 * whole array.
 */
package app.font;

/**
 * An operator of a charstring. Its key holds the operator byte, followed by the escaped byte
 * (operator 12) or by the mask bytes (hintmask 19, cntrmask 20).
 */
public class CharStringOp {
    private final Key key;

    public CharStringOp(int b0) {
        this(new int[] {b0});
    }

    public CharStringOp(int b0, int b1) {
        this(new int[] {b0, b1});
    }

    /**
     * The array is stored as given, not copied, so later changes to it show through
     * getKey().getValues().
     */
    public CharStringOp(int[] values) {
        this.key = new Key(values);
    }

    public Key getKey() {
        return key;
    }

    /** The bytes that make up an operator. */
    public static class Key {
        private final int[] values;

        public Key(int[] values) {
            this.values = values;
        }

        public int[] getValues() {
            return values;
        }
    }
}
