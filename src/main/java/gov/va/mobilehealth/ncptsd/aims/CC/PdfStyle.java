/*
 * Fixed text styles for the plan PDF, each with a font, a point size and a leading of 1.3 times
 * the size (26 for TITLE, 15.6 for BODY and BULLET). BULLET has no font, and PlanPdfWriter falls
 * back to its own loaded font for it.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

public enum PdfStyle {

    TITLE(PDType1Font.HELVETICA_BOLD, 20, scaleLeading(20)),
    BODY(PDType1Font.HELVETICA, 12, scaleLeading(12)),
    BULLET(null, 12, scaleLeading(12));

    private PDFont font;
    private float size;
    private float leading;

    PdfStyle(PDFont font, float size, float leading) {
        this.font = font;
        this.size = size;
        this.leading = leading;
    }

    private static float scaleLeading(float size) {
        return size * 1.3f;
    }

    public float getLeading() {
        return leading;
    }

    public PDFont getFont() {
        return font;
    }

    public float getSize() {
        return size;
    }
}
