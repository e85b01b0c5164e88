/*
 * Stand-in for the host's attachment store: contents are written to files in the ".attachment"
 * folder of the virtual file system, and the key is the file's path relative to its root, so
 * VirtualFileSystemView.resolve(key) finds the file.
 */
package oracle.tip.adapter.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import oracle.tip.adapter.api.record.Attachment;
import oracle.tip.adapter.api.vfs.VirtualFile;
import oracle.tip.adapter.api.vfs.VirtualFileSystemView;

public final class AttachmentManagerFactory {

    /** Folder, under the virtual file system root, that holds stored attachments. */
    private static final String ATTACHMENT_FOLDER = ".attachment";

    private static final AttachmentManager INSTANCE = new FileAttachmentManager();

    private AttachmentManagerFactory() {
    }

    public static AttachmentManager getAttachmentManager() {
        return INSTANCE;
    }

    /** Keeps each attachment in a file of its own. */
    private static final class FileAttachmentManager implements AttachmentManager {

        public String storeAttachment(Attachment attachment) throws IOException {
            if (attachment == null) {
                throw new IOException("No attachment given");
            }
            String key = ATTACHMENT_FOLDER + "/" + UUID.randomUUID();
            File file = VirtualFileSystemView.getInstance().resolve(key).getFile();
            Files.createDirectories(file.getParentFile().toPath());
            InputStream in = attachment.getAsInputStream();
            if (in == null) {
                Files.createFile(file.toPath());
            } else {
                // The stream is read to its end but left open; its owner closes it.
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return key;
        }

        public InputStream getAttachmentInputStream(String key) throws IOException {
            VirtualFile file = VirtualFileSystemView.getInstance().resolve(key);
            if (!file.exists()) {
                throw new FileNotFoundException("No attachment stored for key " + key);
            }
            return Files.newInputStream(file.getFile().toPath());
        }

        public void deleteAttachment(String key) throws IOException {
            VirtualFileSystemView.getInstance().resolve(key).delete();
        }
    }
}
