/*
 * Wraps one File reference, set in the constructor and read back through getFile.
 */
package com.garmeria.irib.util;

import java.io.File;

public class FileHolder {
    private File file;

    public FileHolder(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
