// Stand-in of the EasyImage picker library: where a picked file came from.
package pl.aprilapps.easyphotopicker;

/**
 * Unlike the library's enum, which also has camera and chooser sources, this stub has only these
 * two.
 */
public enum MediaSource {
    GALLERY,
    DOCUMENTS
}
