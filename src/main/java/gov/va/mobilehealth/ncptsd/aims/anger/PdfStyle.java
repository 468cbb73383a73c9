package gov.va.mobilehealth.ncptsd.aims.anger;

import x4.p_2;
import x4.w_2;

/**
 * Leading is 1.3 times the size: 26 points for TITLE and 15.6 for BODY and BULLET. BULLET's null
 * font makes PlanPdfWriter use its loaded font instead.
 */
public enum PdfStyle {

    TITLE(w_2.w, 20, scaleLeading(20)),
    BODY(w_2.z, 12, scaleLeading(12)),
    BULLET(null, 12, scaleLeading(12));

    private p_2 font;
    private float size;
    private float leading;

    PdfStyle(p_2 font, float size, float leading) {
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

    public p_2 getFont() {
        return font;
    }

    public float getSize() {
        return size;
    }
}
