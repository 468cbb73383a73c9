/*
 * Lays out an anger control plan as a text-only PDF with PDFBox and saves it under the app's
 * external files directory. It returns the file's path, or null on failure. createPdf loads the
 * embedded font, opens the first page and passes a content stream through writePlan and its
 * helpers. Each helper returns either the stream it was given or, after a page break, a new one,
 * so callers must keep using the returned value. Layout state shared by every helper lives in
 * fields: the document, the current style, the cursor position and whether text is indented. Text
 * moves down one leading per line, and a new page begins once the cursor falls below one inch.
 */
package gov.va.mobilehealth.ncptsd.aims.CC;

import android.app.Activity;
import android.content.Context;

import app.model.Contact;
import app.model.Record;
import app.model.Task;
import app.model.Track;

import gov.va.mobilehealth.ncptsd.aims.R;

import com.tom_roush.pdfbox.io.IOUtils;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;

import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlanPdfWriter {

    private static final float PAGE_WIDTH = inchesToPoints(8.5f);
    private static final float PAGE_HEIGHT = inchesToPoints(11f);
    private static final float MARGIN = inchesToPoints(0.5f); // half an inch on each side
    private static final float ONE_INCH = inchesToPoints(1f);
    private static final float SIDE_MARGIN = MARGIN * 1f;
    private static final float START_Y = PAGE_HEIGHT - ONE_INCH;
    private static final float TEXT_WIDTH = PAGE_WIDTH - 2 * SIDE_MARGIN;

    private PDDocument document;
    private PDFont font;
    private float cursorX;
    private float cursorY;
    private float bulletWidth;
    private PdfStyle style;
    private boolean indented = false;

    private static void setMetadata(PDDocument document) {
        document.getDocumentInformation().setTitle("Anger Control Plan");
        document.getDocumentInformation().setKeywords("Anger, Control, Plan, AIMS, Coach");
    }

    /**
     * Font widths are in thousandths of the font size, so a glyph width of 500 at size 12 takes 6
     * points.
     */
    private float scaledWidth(PdfStyle style, float width) {
        return (style.getSize() * width) / 1000;
    }

    /**
     * Returns unscaled glyph units. For bullet text, the first two characters (the bullet and its
     * space) are measured in the loaded font and the rest in the style's font, matching how
     * writeParagraphs draws them.
     */
    private float measureText(String text, PdfStyle style, boolean bullet) throws IOException {
        if (!bullet) {
            return style.getFont().getStringWidth(text);
        } else if (text.length() > 2) {
            return font.getStringWidth(text.substring(0, 2)) + style.getFont().getStringWidth(text.substring(2));
        } else {
            return font.getStringWidth(text);
        }
    }

    /**
     * Puts a space only between words, never before the first.
     */
    private void appendWord(StringBuilder text, String word) {
        if (text.length() > 0) {
            text.append(' ');
        }
        text.append(word);
    }

    private static float inchesToPoints(float inches) {
        return inches * 72;
    }

    /**
     * Fills the first line word by word while it fits, then wraps the rest recursively.
     * Continuation lines are measured without the bullet and are narrowed by bulletWidth when the
     * first line was a bullet or indented. The measured string starts with a space even for the
     * first word. A word too wide for a line of its own is split across lines.
     */
    private List<String> wrapText(String text, PdfStyle style, boolean bullet, boolean indented) throws IOException {
        // Splits on single spaces, so two spaces in a row give an empty word. At BODY size, words
        // are added while the line plus a space and the next word measures under 540 points, or
        // 540 minus bulletWidth when indented. The first word that does not fit and all words
        // after it are rejoined and wrapped by the recursive call.
        List<String> words = new ArrayList<>(Arrays.asList(text.split(" ")));
        StringBuilder currentLine = new StringBuilder();
        while (!words.isEmpty()) {
            float currentWidth = scaledWidth(style, measureText(currentLine.toString() + " " + words.get(0), style, bullet));
            float width = TEXT_WIDTH;
            if (indented) {
                width -= bulletWidth;
            }
            if (currentWidth < width) {
                appendWord(currentLine, words.remove(0));
            } else if (currentLine.length() == 0) {
                // A word wider than the whole line is cut after its last fitting character; the
                // rest of it wraps like any other text.
                String word = words.remove(0);
                // At least one character is always taken, so the remainder is always shorter and
                // the recursion ends.
                int end = 1;
                while (end < word.length() && scaledWidth(style, measureText(" " + word.substring(0, end + 1), style, bullet)) < width) end++;
                currentLine.append(word, 0, end);
                words.add(0, word.substring(end));
                break;
            } else {
                break;
            }
        }
        List<String> lines = new ArrayList<>();
        lines.add(currentLine.toString());
        if (!words.isEmpty()) {
            StringBuilder nextLine = new StringBuilder();
            while (!words.isEmpty()) {
                appendWord(nextLine, words.remove(0));
            }
            // Continuation lines are never measured as bullets, but they are narrowed when this
            // line was a bullet or indented.
            lines.addAll(wrapText(nextLine.toString(), style, false, bullet || indented));
        }
        return lines;
    }

    /**
     * Ends the text block opened by beginText in newPage before closing the stream.
     */
    private void closePage(PDPageContentStream stream) throws IOException {
        stream.endText();
        stream.close();
    }

    private PDPageContentStream unindent(PDPageContentStream stream) throws IOException {
        return setIndent(stream, false);
    }

    private PDPageContentStream indent(PDPageContentStream stream, float tx) throws IOException {
        return moveCursor(stream, tx, 0);
    }

    /**
     * Moves the text position and mirrors it in cursorX and cursorY. With no offset it uses the
     * stream's leading, and with only tx it also steps down one leading; otherwise it moves by
     * both offsets as given. Example: at BODY leading 15.6, moving down from y 80 reaches 64.4,
     * which is below 72, so the page is closed and a fresh stream is returned at the top.
     */
    private PDPageContentStream moveCursor(PDPageContentStream stream, float tx, float ty) throws IOException {
        if (tx == 0 && ty == 0) {
            stream.newLine();
            cursorY -= style.getLeading();
        } else if (ty == 0) {
            stream.newLineAtOffset(tx, -style.getLeading());
            cursorY -= style.getLeading();
            cursorX += tx;
        } else {
            stream.newLineAtOffset(tx, ty);
            cursorY += ty;
            cursorX += tx;
        }
        if (cursorY < ONE_INCH) {
            closePage(stream);
            stream = newPage(document);
        }
        return stream;
    }

    /**
     * Starts a new line and shifts x by bulletWidth only when the indent state changes; repeating
     * the same state just starts a new line.
     */
    private PDPageContentStream setIndent(PDPageContentStream stream, boolean newIndent) throws IOException {
        if (newIndent && !indented) {
            indented = true; // set first: a page break inside the move starts the new page with it
            stream = indent(stream, bulletWidth);
        } else if (newIndent && indented) {
            stream = moveCursor(stream, 0, 0);
            indented = true;
        } else if (!newIndent && indented) {
            // The flag is cleared before the move, so a page break during it starts the next page
            // at the plain margin.
            indented = false;
            stream = indent(stream, -bulletWidth);
        } else if (!newIndent && !indented) {
            stream  = moveCursor(stream, 0, 0);
            indented = false;
        }
        return stream;
    }

    /**
     * The cursor fields are zeroed because the first offset on a new stream counts from the page
     * corner. The move to the margin plus any indent and START_Y then sets them to the true
     * position. That move cannot break the page, since START_Y is well above one inch. The style
     * is forced because a fresh stream has no font set.
     */
    private PDPageContentStream newPage(PDDocument document) throws IOException {
        PDPage page = new PDPage();
        document.addPage(page);
        PDPageContentStream stream = new PDPageContentStream(document, page);

        cursorX = 0;
        cursorY = 0;

        stream.beginText();
        applyStyle(stream, style == null ? PdfStyle.BODY : style, true);
        moveCursor(stream, SIDE_MARGIN + (indented ? bulletWidth : 0), START_Y);
        return stream;
    }

    private void setStyle(PDPageContentStream stream, PdfStyle style) throws IOException {
        applyStyle(stream, style, false);
    }

    /**
     * Skips the font and leading commands when the style is unchanged, unless forced. BULLET,
     * which has no font, uses the loaded font.
     */
    private void applyStyle(PDPageContentStream stream, PdfStyle style, boolean force) throws IOException {
        if (this.style != style || force) {
            stream.setFont(
                    style.getFont() != null ? style.getFont() : font,
                    style.getSize()
            );
            stream.setLeading(style.getLeading());
            this.style = style;
        }
    }

    private PDPageContentStream writeLine(PDPageContentStream stream, String text) throws IOException {
        return writeText(stream, text, false, true);
    }

    private PDPageContentStream writeBullet(PDPageContentStream stream, String text, boolean newIndent) throws IOException {
        return writeText(stream, text, newIndent, true);
    }

    /**
     * With doNewline false the text continues on the current line at the current indent.
     */
    private PDPageContentStream writeText(PDPageContentStream stream, String text, boolean newIndent, boolean doNewline) throws IOException {
        if (doNewline) {
            stream = setIndent(stream, newIndent);
        }
        stream.showText(text);
        return stream;
    }

    private PDPageContentStream writeParagraphs(PDPageContentStream stream, String text, boolean bullet) throws IOException {
        // The bullet and space are wrapped in front of the text so the first line's width includes
        // them.
        List<String> segments = wrapText(bullet ? ("•" + " " + text) : text, PdfStyle.BODY, bullet,  false);
        for (int i = 0; i < segments.size(); i++){
            String segment = segments.get(i);

            setStyle(stream, PdfStyle.BODY);
            // On the first bullet line, the writer starts a new line at the plain margin and draws
            // the bullet in the loaded font. It then draws the rest in BODY, skipping the two
            // characters already drawn. Later lines are indented by bulletWidth so they line up
            // under the text after the bullet.
            if (i == 0 && bullet) {
                stream = unindent(stream);
                setStyle(stream, PdfStyle.BULLET);
                stream = writeText(stream, "•" + " ", false, false);
                setStyle(stream, PdfStyle.BODY);
                stream = writeText(stream, segment.substring(Math.min(2, segment.length())), false, false);
            } else if (bullet) {
                stream = writeBullet(stream, segment, true);
            } else {
                stream = writeLine(stream, segment);
            }
        }
        return stream;
    }

    private PDPageContentStream writeBlankLines(PDPageContentStream stream, int n) throws IOException {
        setStyle(stream, PdfStyle.BODY);
        // Stops early when another line would fall below one inch, so blank spacing never starts a
        // new page by itself.
        for (int i = 0; i < n && !(cursorY - style.getLeading() < ONE_INCH); i++) {
            stream = writeLine(stream, "");
        }
        return stream;
    }

    private PDPageContentStream writeItems(PDPageContentStream stream, ArrayList<String> items) throws IOException {
        for (String item : items) {
            stream = writeParagraphs(stream, item, true);
        }
        return stream;
    }

    private PDPageContentStream writeNotes(PDPageContentStream stream, String notes) throws IOException {
        setStyle(stream, PdfStyle.BODY);
        // Each newline-separated paragraph starts on its own line and wraps on its own. An empty
        // paragraph gives an empty line.
        String[] paragraphs = notes.split("\n");
        for (String paragraph : paragraphs) {
            stream = writeParagraphs(stream, paragraph,  false);
        }
        return stream;
    }

    private PDPageContentStream writeTitle(PDPageContentStream stream, String title, boolean newSection) throws IOException {
        setStyle(stream, PdfStyle.TITLE);
        // With newSection false the title is written on the current line; the first title uses
        // this, because a fresh page's cursor already sits at the top.
        return writeText(stream, title, false, newSection);
    }

    private PDPageContentStream writeHeading(PDPageContentStream stream, String heading) throws IOException {
        return writeTitle(stream, heading, true);
    }

    private PDPageContentStream writePlan(PDPageContentStream stream, PlanContent plan) throws IOException {
        if (!plan.getGoals().isEmpty()) {
            // Sections with no items are skipped, and notes are skipped when null or empty. Blank
            // lines after each section space out the next heading.
            stream = writeTitle(stream, "My Goals", false);
            stream = writeItems(stream, plan.getGoals());
            stream = writeBlankLines(stream, 3);
        }
        if (!plan.getTriggers().isEmpty()) {
            stream = writeHeading(stream, "My Triggers");
            stream = writeItems(stream, plan.getTriggers());
            stream = writeBlankLines(stream, 2);
        }
        if (!plan.getWarningSigns().isEmpty()) {
            stream = writeHeading(stream, "My Warning Signs");
            stream = writeItems(stream, plan.getWarningSigns());
            stream = writeBlankLines(stream, 2);
        }
        if (!plan.getTools().isEmpty()) {
            stream = writeHeading(stream, "My Tools");
            stream = writeItems(stream, plan.getTools());
            stream = writeBlankLines(stream, 2);
        }
        if (plan.getNotes() != null && !plan.getNotes().isEmpty()) {
            stream = writeHeading(stream, "Notes");
            stream = writeNotes(stream, plan.getNotes());
        }
        return stream;
    }

    public String createPdfFromParts(Context context,
                         Contact goal1,
                         Contact goal2,
                         Contact goal3,
                         ArrayList<Task> triggers,
                         ArrayList<Track> warningSigns,
                         ArrayList<Record> tools,
                         String notes) {
        return createPdf(context, new PlanContent(goal1, goal2, goal3, triggers, warningSigns, tools, notes));
    }

    public String createPdf(Context context, PlanContent plan) {
        File pdfDir = new File(context.getExternalFilesDir(null) + File.separator + Constants.EXPORT_DIR);
        if (!pdfDir.exists()) {
            pdfDir.mkdirs();
        }
        String pdfTitle = "AngerControlPlan" + AppUtils.getTodayDate() + ".pdf";
        String pdfPath = pdfDir.toString() + File.separator + pdfTitle;

        try {
            document = new PDDocument();

            // The font and bulletWidth must be set before newPage and before any wrapping, because
            // indents, bullets and width measuring use them. bulletWidth is the width of a bullet
            // and a space at 12 points.
            this.font = PDType0Font.load(document, context.getResources().openRawResource(R.raw.liberation_sans_regular));
            bulletWidth = scaledWidth(PdfStyle.BULLET, font.getStringWidth("•" + " ")); // We use two fonts to write our bullet styling: one for the bullet, and one for the text.
            // So we need to ensure the left indent is the same for all bullets.

            setMetadata(document);

            PDPageContentStream stream = newPage(document);
            stream = writePlan(stream, plan);
            // The last page's text block and stream are closed before saving.
            closePage(stream);

            document.save(pdfPath);
            document.close();
            document = null;

            return pdfPath;
        } catch (Exception e) {
            e.printStackTrace();
            IOUtils.closeQuietly(document);
            document = null;
        }
        return null;
    }

    public String createPdfForActivity(Activity activity) {
        // Builds the plan from stored data; the activity's application must be an App.
        PlanContent plan = new PlanContent((App)activity.getApplication());
        return createPdf(activity, plan);
    }
}
