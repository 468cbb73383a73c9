/*
 * Feeds hand-built Type 2 charstring bytes to CharStringParser and compares its output, turned
 * into strings, with the expected lists of operands and operators. subrs builds a subroutine index
 * with one non-empty entry, so each test can drive calls, bias and recursion through a known body.
 */
package app.font;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** CharStringParser.parse. */
public class StandaloneCharStringTest {

    private static CharStringSource subrs(int count, int index, int... body) {
        return new CharStringSource() {
            public int getCount() {
                return count;
            }

            public byte[] getBytes(int i) {
                return i == index ? bytes(body) : new byte[0];
            }
        };
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so values such as 0xFF and 0x80 fit in a byte.
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** Numbers stay Integers; each operator is written as "op" plus its key bytes. */
    private static List<String> show(List<Object> parsed) {
        List<String> out = new ArrayList<>();
        for (Object o : parsed) {
            out.add(o instanceof CharStringOp
                    ? "op" + Arrays.toString(((CharStringOp) o).getKey().getValues()) : "" + o);
        }
        return out;
    }

    private static List<String> parse(CharStringSource g, CharStringSource l, int... charstring)
            throws Exception {
        return show(new CharStringParser("A", 65).parse(bytes(charstring), g, l));
    }

    @Test
    public void subroutineCallIsInlinedWithoutItsReturn() throws Exception {
        // local subr 0 (of 3, bias 107) = 10 20 rlineto return; called with -107 callsubr
        CharStringSource local = subrs(3, 0, 149, 159, 5, 11);
        // 189 decodes as 189 - 139 = 50 and stays; the -107 operand, the callsubr and the return
        // are all missing from the output, leaving only the body's numbers and rlineto.
        assertEquals(Arrays.asList("50", "10", "20", "op[5]", "op[14]"),
                parse(null, local, 189, 32, 10, 14));
    }

    /**
     * 254 255 decodes as -((254 - 251) * 256 + 255 + 108) = -1131, and 146 is 146 - 139 = 7. In
     * the last case 32 is -107, 29 is callgsubr and 10 is callsubr.
     */
    @Test
    public void globalSubroutineBiasFollowsTheirCount() throws Exception {
        // 1240 gsubrs: bias 1131, so -1131 (254 255) calls index 0
        assertEquals(Arrays.asList("7", "op[14]"), parse(subrs(1240, 0, 146, 11), null, 254, 255, 29, 14));
        // 33900 gsubrs: bias 32768, so -32768 (28 80 00) calls index 0
        assertEquals(Arrays.asList("7", "op[14]"), parse(subrs(33900, 0, 146, 11), null, 28, 0x80, 0, 29, 14));
        // 1239 gsubrs: bias 107, index 1131-107 is out of range and the call is skipped
        assertEquals(Arrays.asList("op[14]"), parse(subrs(1239, 0, 146, 11), null, 254, 255, 29, 14));
        // without subrs the call bytes stay plain operators
        assertEquals(Arrays.asList("-107", "op[29]", "-107", "op[10]"), parse(null, null, 32, 29, 32, 10));
    }

    @Test
    public void selfCallingSubroutineStopsAtTheDepthLimit() throws Exception {
        // The local subr calls itself, since -107 plus bias 107 is index 0; the recursion ends
        // without adding anything, and only the outer endchar remains.
        assertEquals(Arrays.asList("op[14]"), parse(null, subrs(1, 0, 32, 10), 32, 10, 14));
    }

    @Test
    public void numbersInEachEncoding() throws Exception {
        // Traces: 247 0 = 0 + 108; 250 255 = 3 * 256 + 255 + 108 = 1131; 28 FF FE is the signed
        // 16-bit -2; 255 followed by four bytes is the 16.16 fixed value 5.5, expected as 5; 12 35
        // is a two-byte escape operator.
        assertEquals(Arrays.asList("-107", "107", "108", "1131", "-108", "-1131", "-2", "5", "op[12, 35]"),
                parse(null, null, 32, 246, 247, 0, 250, 255, 251, 0, 254, 255, 28, 0xFF, 0xFE,
                        255, 0, 5, 0x80, 0, 12, 35));
    }

    /**
     * 140 to 145 decode to 1 to 6, and the mask byte 0xAA (170) is expected inside the hintmask
     * operator's key rather than as a number.
     */
    @Test
    public void hintMaskTakesOneBitPerStemIncludingImplicitOnes() throws Exception {
        // 2 hstems + 1 implicit vstem: one mask byte
        assertEquals(Arrays.asList("1", "2", "3", "4", "op[18]", "5", "6", "op[19, 170]", "op[14]"),
                parse(null, null, 140, 141, 142, 143, 18, 144, 145, 19, 0xAA, 14));
        // 5 hstems + 4 implicit vstems = 9: two mask bytes
        int[] cs = new int[23];
        // 139 decodes to 0. Ten zeros give five hstems and eight more before cntrmask (20) give
        // four vstems, so nine stems need (9 + 7) / 8 = 2 mask bytes.
        Arrays.fill(cs, 0, 10, 139);
        cs[10] = 18;
        Arrays.fill(cs, 11, 19, 139);
        cs[19] = 20;
        cs[20] = 0xAA;
        cs[21] = 0x80;
        cs[22] = 14;
        List<String> out = parse(null, null, cs);
        assertEquals(Arrays.asList("op[20, 170, 128]", "op[14]"), out.subList(out.size() - 2, out.size()));
    }

    @Test(expected = java.io.EOFException.class)
    public void truncatedNumberThrowsEof() throws Exception {
        // 28 needs two more bytes, but only one follows.
        parse(null, null, 28, 1);
    }
}
