// Stand-in of the EasyImage picker library: a picked file, as the local copy of its content.
package pl.aprilapps.easyphotopicker;

import java.io.File;

/**
 * Unlike the library's MediaFile, which also carries the picked content's Uri, this stub keeps
 * only the copied file.
 */
public class MediaFile {
    private final File file;

    public MediaFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
