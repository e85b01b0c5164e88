/* Stand-in for the host's virtual file system settings: a plain bean. */
package oracle.tip.adapter.api.vfs;

public class FileSystemConfiguration {

    private String basePath;

    /** Folder, relative to the file system root, that paths are resolved against; null for the root. */
    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
}
