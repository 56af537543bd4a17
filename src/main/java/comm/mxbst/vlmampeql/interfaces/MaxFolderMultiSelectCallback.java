/*
 * Pair of callbacks that add or remove a folder, identified by its path string, from a selection.
 */
package comm.mxbst.vlmampeql.interfaces;

public interface MaxFolderMultiSelectCallback {
    void addToSelect(String folderPath);
    void removeFromSelect(String folderPath);
}
