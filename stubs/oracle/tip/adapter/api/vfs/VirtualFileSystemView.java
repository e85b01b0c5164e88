/*
 * Stand-in for the host's virtual file system entry point: a local folder, taken from the system
 * property oracle.tip.adapter.vfs.root or else "adapter-vfs" under java.io.tmpdir.
 */
package oracle.tip.adapter.api.vfs;

import java.io.File;
import java.io.IOException;

public final class VirtualFileSystemView {

    private static final VirtualFileSystemView INSTANCE = new VirtualFileSystemView();

    private VirtualFileSystemView() {
    }

    public static VirtualFileSystemView getInstance() {
        return INSTANCE;
    }

    /** The local root folder (read on each call, so the property can be changed). */
    public File getRoot() {
        String configured = System.getProperty("oracle.tip.adapter.vfs.root");
        return configured != null && !configured.isEmpty() ? new File(configured)
                                                            : new File(System.getProperty("java.io.tmpdir"), "adapter-vfs");
    }

    /** A new file system on the root; configure it before use to move its base folder. */
    public VirtualFileSystem getFileSystem() {
        return new VirtualFileSystem(getRoot());
    }

    /**
     * Resolves a key (a path relative to the root, as returned by the attachment manager) to its
     * virtual file.
     * @throws IOException when the key is empty or points outside the root
     */
    public VirtualFile resolve(String key) throws IOException {
        if (key == null || key.isEmpty()) {
            throw new IOException("No virtual file key given");
        }
        try {
            return new VirtualFile(inside(getRoot(), key));
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The file for a relative path under dir; a leading "/" is ignored and ".." may not leave dir. */
    static File inside(File dir, String path) {
        File base = dir.getAbsoluteFile();
        String relative = path.replace('\\', '/');
        while (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        File f = relative.isEmpty() ? base : new File(base, relative);
        java.nio.file.Path normal = f.toPath().normalize();
        if (!normal.startsWith(base.toPath().normalize())) {
            throw new IllegalArgumentException("Path leaves the virtual file system: " + path);
        }
        return normal.toFile();
    }
}
