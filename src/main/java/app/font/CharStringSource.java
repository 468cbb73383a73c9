/*
 * Reports how many charstrings there are and returns the raw bytes of one by its index.
 */
package app.font;

/**
 * An indexed set of charstrings, such as the global or local subroutines of a font.
 */
public interface CharStringSource {
    int getCount();

    byte[] getBytes(int index);
}
