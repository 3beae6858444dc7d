package i3updater.manager;

/**
 * One file of an update, as listed by the update server: its path inside the bundle and its CRC32 (hex).
 */
public class FileUpdate {

    private final String name;
    private final String checksum;

    /**
     * Name comes first here, while a manifest "file" line lists the checksum first.
     */
    public FileUpdate(String name, String checksum) {
        this.name = name;
        this.checksum = checksum;
    }

    public String getName() {
        return name;
    }

    public String getChecksum() {
        return checksum;
    }
}
