/*
 * Builds a GlyphNameTable subclass whose initializer registers one glyph, then checks the name
 * lookup and the .notdef answer for an unregistered code.
 */
package app.font.glyph;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GlyphNameTable. */
public class StandaloneGlyphNameTest {

    @Test
    public void knownGlyphGivesItsNameAndUnknownGivesNotdef() {
        GlyphNameTable table = new GlyphNameTable() {
            {
                addGlyph(36, "A");
            }
        };
        assertEquals("A", table.getGlyphName(36));
        assertEquals(".notdef", table.getGlyphName(37));
    }
}
