package comm.mxbst.vlmampeql.model;

/**
 * Plain mutable holder for a music folder's two names, song count, album id, two path strings and
 * a selection flag. It is not Parcelable and does not override equals or hashCode, so instances
 * compare by reference. The six-argument constructor delegates to the seven-argument one with
 * isSelected set to false.
 */
public class MaxFolderModel {
    private String folderName;
    private String bucketDisplayName;
    private int numberOfSongs;
    private String albumid;
    /**
     * path and folderPath are stored separately, and nothing in this class ties one to the other.
     */
    private String path;
    private String folderPath;
    /**
     * Selection state lives on each instance. It stays false unless the seven-argument constructor
     * or setSelected sets it.
     */
    private boolean isSelected;

    public MaxFolderModel(String folderName, String bucketDisplayName, int numberOfSongs, String albumid, String path, String folderPath) {
        this(folderName, bucketDisplayName, numberOfSongs, albumid, path, folderPath, false);
    }

    public MaxFolderModel(String folderName, String bucketDisplayName, int numberOfSongs, String albumid, String path, String folderPath, boolean isSelected) {
        this.folderName = folderName;
        this.bucketDisplayName = bucketDisplayName;
        this.numberOfSongs = numberOfSongs;
        this.albumid = albumid;
        this.path = path;
        this.folderPath = folderPath;
        this.isSelected = isSelected;
    }

    public String getBucketDisplayName() {
        return bucketDisplayName;
    }

    public void setBucketDisplayName(String bucketDisplayName) {
        this.bucketDisplayName = bucketDisplayName;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getNumberOfSongs() {
        return numberOfSongs;
    }

    public String getAlbumid() {
        return albumid;
    }

    public void setAlbumid(String albumid) {
        this.albumid = albumid;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setNumberOfSongs(int numberOfSongs) {
        this.numberOfSongs = numberOfSongs;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
