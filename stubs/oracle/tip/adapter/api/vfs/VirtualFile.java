/* Stand-in for the host's virtual file: a file under the virtual file system root. */
package oracle.tip.adapter.api.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class VirtualFile {

    private final File file;

    public VirtualFile(File file) {
        this.file = file;
    }

    /** The local file behind this virtual file. */
    public File getFile() {
        return file;
    }

    public boolean exists() {
        return file.exists();
    }

    /** Length in bytes; 0 when the file does not exist. */
    public long length() {
        return file.length();
    }

    /** Deletes the file; returns false when it did not exist. */
    public boolean delete() throws IOException {
        return Files.deleteIfExists(file.toPath());
    }
}
