/* Stand-in for the host's virtual file system: a folder tree under the local root of VirtualFileSystemView. */
package oracle.tip.adapter.api.vfs;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;

public class VirtualFileSystem {

    private final File root;
    private File base;

    public VirtualFileSystem(File root) {
        this.root = root;
        this.base = root;
    }

    /** Applies the configuration; its base path is taken relative to the root. */
    public void configure(FileSystemConfiguration configuration) {
        String basePath = configuration == null ? null : configuration.getBasePath();
        this.base = (basePath == null || basePath.isEmpty()) ? root : VirtualFileSystemView.inside(root, basePath);
    }

    /** Resolves a path ("/" is the base folder) against the configured base folder. */
    public VirtualFile resolve(String path) {
        return new VirtualFile(VirtualFileSystemView.inside(base, path));
    }

    public boolean exists(String path) throws IOException {
        return resolve(path).exists();
    }

    /** Deletes a file, or a folder with all its content; returns false when nothing was there. */
    public boolean delete(String path) throws IOException {
        Path target = resolve(path).getFile().toPath();
        if (!Files.exists(target)) {
            return false;
        }
        Files.walkFileTree(target, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                if (exc != null) {
                    throw exc;
                }
                Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
        return true;
    }

    /** Releases the file system; nothing is held open. */
    public void dispose() {
    }
}
