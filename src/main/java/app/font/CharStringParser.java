/*
 * Turns a Type 2 charstring byte array into a flat list of Integer operands and CharStringOp
 * operators, and inlines local and global subroutine calls along the way. parse resets the shared
 * state: the stem counts, the output list and the nesting depth. parseCommands then walks the
 * bytes. A call operator pops a biased index off the list and recurses into that subroutine's
 * bytes, appending to the same list. Stem counts are summed from hint operators so hintmask and
 * cntrmask know how many mask bytes follow them. All this state lives in fields, so one instance
 * must not parse two charstrings at once.
 */
package app.font;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parse charstrings into "simple" PostScript Interpreter commands, consisting of numbers and
 * operators.
 */
public class CharStringParser {
    private final String name;
    private final String hexCode;
    /**
     * Running stem totals for the charstring being parsed, including its subroutines;
     * maskByteCount reads their sum.
     */
    private int hStemCount = 0;
    private int vStemCount = 0;
    /**
     * Output list shared by the top-level parse and every nested subroutine parse; it stays null
     * until parse creates it.
     */
    private List<Object> stack = null;
    // Subroutine nesting limit of the Type 2 charstring format.
    private static final int MAX_SUBR_DEPTH = 10;
    /**
     * Current subroutine nesting level, raised around each recursive call and checked against
     * MAX_SUBR_DEPTH.
     */
    private int subrDepth = 0;

    public CharStringParser(String name, String hexCode) {
        this.name = name;
        this.hexCode = hexCode;
    }

    public CharStringParser(String name, int codePoint) {
        this.name = name;
        // The code point is formatted as at least four lowercase hex digits, e.g. 65 gives "0041".
        this.hexCode = String.format("%04x", codePoint);
    }

    // One mask bit per stem, rounded up to whole bytes, at least one byte.
    private int maskByteCount() {
        int stemCount = hStemCount + vStemCount;
        int bytes = 1;
        // Subtracts one byte's worth of stems per pass: with 10 stems, 10-8=2 adds a byte (2),
        // then 2-8=-6 stops; with 8 stems, 8-8=0 stops at 1.
        while ((stemCount -= 8) > 0) {
            bytes++;
        }
        return bytes;
    }

    private List<Object> parseCommands(
            byte[] charstr, CharStringSource gsubrs, CharStringSource subrs, boolean reset)
            throws EOFException {

        // Only the top-level call resets; recursive calls pass false so stems and output keep
        // accumulating across subroutines.
        if (reset) {
            this.hStemCount = 0;
            this.vStemCount = 0;
            this.stack = new ArrayList<>();
            this.subrDepth = 0;
        }

        ByteReader reader = new ByteReader(charstr);

        // Without entries, bytes 10 and 29 skip the call branches and fall into the operator
        // ranges below, becoming plain CharStringOps.
        boolean hasSubrs = subrs != null && subrs.getCount() > 0;
        boolean hasGSubrs = gsubrs != null && gsubrs.getCount() > 0;

        while (reader.hasRemaining()) {
            int b0 = reader.readByte();

            if (b0 == 10 && hasSubrs) { // CALLSUBR
                // If the list is empty or ends in an operator, the call byte is dropped and
                // parsing goes on.
                if (!hasIndexOnTop()) {
                    continue;
                }
                int idx = (Integer) stack.remove(stack.size() - 1);

                int biasForSubrs;
                // Stored indices are biased by the subroutine count: with 200 subrs the bias is
                // 107, so a stored -107 selects entry 0.
                if (subrs.getCount() < 1240) {
                    biasForSubrs = 107;
                } else if (subrs.getCount() < 33900) {
                    biasForSubrs = 1131;
                } else {
                    biasForSubrs = 32768;
                }
                idx += biasForSubrs;

                // An out-of-range index or a depth of 10 skips the call; the popped index is not
                // pushed back.
                if (idx >= 0 && idx < subrs.getCount() && subrDepth < MAX_SUBR_DEPTH) {
                    subrDepth++;
                    try {
                        parseCommands(subrs.getBytes(idx), gsubrs, subrs, false);
                    } finally {
                        subrDepth--;
                    }
                    Object lastItem = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                    if (lastItem instanceof CharStringOp) {
                        CharStringOp lastOp = (CharStringOp) lastItem;
                        // Opcode 11 is return; a trailing return left by the subroutine is removed
                        // so it does not appear in the flat output.
                        if (lastOp.getKey().getValues()[0] == 11) {
                            stack.remove(stack.size() - 1);
                        }
                    }
                }

            } else if (b0 == 29 && hasGSubrs) { // CALLGSUBR
                if (!hasIndexOnTop()) {
                    continue;
                }
                int idx = (Integer) stack.remove(stack.size() - 1);

                int biasForGSubrs;
                if (gsubrs.getCount() < 1240) {
                    biasForGSubrs = 107;
                } else if (gsubrs.getCount() < 33900) {
                    biasForGSubrs = 1131;
                } else {
                    biasForGSubrs = 32768;
                }
                idx += biasForGSubrs;

                if (idx >= 0 && idx < gsubrs.getCount() && subrDepth < MAX_SUBR_DEPTH) {
                    subrDepth++;
                    try {
                        // Both sources are passed on so a global subroutine can call local ones
                        // and the reverse.
                        parseCommands(gsubrs.getBytes(idx), gsubrs, subrs, false);
                    } finally {
                        subrDepth--;
                    }
                    Object lastItem = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                    if (lastItem instanceof CharStringOp) {
                        CharStringOp lastOp = (CharStringOp) lastItem;
                        if (lastOp.getKey().getValues()[0] == 11) {
                            stack.remove(stack.size() - 1);
                        }
                    }
                }

            } else if (b0 >= 0 && b0 <= 27) {
                stack.add(parseOperator(b0, reader));
            } else if (b0 == 28) {
                stack.add(parseNumber(b0, reader));
            } else if (b0 >= 29 && b0 <= 31) {
                stack.add(parseOperator(b0, reader));
            } else if (b0 >= 32 && b0 <= 255) {
                stack.add(parseNumber(b0, reader));
            } else {
                // Bytes outside 0..255 are rejected.
                throw new IllegalArgumentException();
            }
        }

        // Nested calls return the same list, and their callers ignore the return value.
        return stack;
    }

    private boolean hasIndexOnTop() {
        return !stack.isEmpty() && stack.get(stack.size() - 1) instanceof Integer;
    }

    private List<Number> topNumbers() {
        List<Number> topNumbers = new ArrayList<>();
        // Walks back from the end and stops at the first operator, prepending each value to keep
        // the original order: for [5, op, 1, 2, 3] it gives [1, 2, 3].
        for (int i = stack.size() - 1; i > -1; --i) {
            Object val = stack.get(i);
            if (val instanceof Number) {
                topNumbers.add(0, (Number) val);
            } else {
                break;
            }
        }

        return topNumbers;
    }

    private CharStringOp parseOperator(int b0, ByteReader reader)
            throws EOFException {

        if (b0 == 1 || b0 == 18) {
            // Each stem takes two numbers, and an odd extra value is dropped by the division: 5
            // trailing numbers add 2 stems.
            hStemCount += topNumbers().size() / 2;
        } else if (b0 == 3 || b0 == 19 ||
                b0 == 20 || b0 == 23) {
            // Opcodes 19 and 20 (hintmask, cntrmask) count here too, so any stems pushed just
            // before them are included before the mask size is computed.
            vStemCount += topNumbers().size() / 2;
        }

        if (b0 == 12) {
            // Opcode 12 is an escape; the next byte selects the actual operator.
            int b1 = reader.readByte();
            return new CharStringOp(b0, b1);
        } else if (b0 == 19 || b0 == 20) {
            int maskBytes = maskByteCount();
            int[] values = new int[maskBytes + 1];
            values[0] = b0;
            for (int i = 1; i < values.length; ++i) {
                // Reads one mask byte per maskByteCount, right after the opcode.
                values[i] = reader.readByte();
            }
            return new CharStringOp(values);
        } else {
            return new CharStringOp(b0);
        }
    }

    private Integer parseNumber(int b0, ByteReader reader) throws EOFException {
        int b1, b2, b3;
        if (b0 == 28) {  // 16 bit
            b1 = reader.readByte();
            b2 = reader.readByte();
            // Big-endian signed 16 bits: bytes 0xFF, 0xFE give -2.
            return (int) (short) ((b1 << 8) | b2);
        } else if (b0 >= 32 && b0 <= 246) {  // 1 byte
            // One-byte range centred on 139: 32 gives -107, 139 gives 0, 246 gives 107.
            return b0 - 139;
        } else if (b0 >= 247 && b0 <= 250) {  // 2 bytes
            b1 = reader.readByte();
            // 247 with b1=0 gives 108; 250 with b1=255 gives 3*256+255+108=1131.
            return (b0 - 247) * 256 + b1 + 108;
        } else if (b0 >= 251 && b0 <= 254) {  // 2 bytes
            b1 = reader.readByte();
            // Mirror of the positive form: 251 with 0 gives -108; 254 with 255 gives -1131.
            return -(b0 - 251) * 256 - b1 - 108;
        } else if (b0 == 255) {  // 32 bit
            b1 = reader.readByte();
            b2 = reader.readByte();
            b3 = reader.readByte();
            // All four bytes are consumed so the reader stays aligned; the returned value comes
            // from the first two as a signed 16-bit number.
            int b4 = reader.readByte();
            return (int) (short) ((b1 << 8) | b2);
        } else {
            throw new IllegalArgumentException();
        }
    }


    /**
     * Entry point; a null or empty source disables that kind of subroutine call.
     */
    public List<Object> parse(byte[] charstr, CharStringSource globalSubrs, CharStringSource subrs)
            throws EOFException {
        return parseCommands(charstr, globalSubrs, subrs, true);
    }
}
