/*
 * Keeps one directory of a size tree: its own byte count, its subfolders, the total for the whole
 * subtree and a scan state. Something outside this class scans the folder and calls setProcessed,
 * which sums the sizes again up the parent chain and marks a subtree finished once every child is
 * finished. makeImportant passes an unscanned folder to the callback, or pushes the flag down to
 * the children of a folder that is already scanned.
 */
package com.bellavio.fszr;

import java.io.File;
import java.util.Arrays;
import java.util.function.Consumer;

class Folder implements Comparable<Folder> {

    /**
     * UNPROCESSED until setProcessed runs, PROCESSED once this folder's own listing is in, and
     * TREE_DONE once every subfolder is TREE_DONE too, or at once if the folder had an error.
     */
    private enum State {
        UNPROCESSED,
        PROCESSED,
        TREE_DONE
    }

    private final Folder parent;
    private final File file;
    private final String name;
    /**
     * Callback that receives an unscanned folder when it is marked important.
     */
    private final Consumer<Folder> makeImportant;
    private long sizeThisFolderOnly;
    private long sizeFull;
    private boolean error;
    private boolean subsImportant;
    private boolean important;
    private Folder[] subFolders;
    private State state = State.UNPROCESSED;

    Folder(Consumer<Folder> makeImportant, Folder parent, File file) {
        this.parent = parent;
        this.file = file;
        this.makeImportant = makeImportant;
        // Only the root shows its full absolute path; every other folder shows just its own name.
        this.name = parent == null ? file.getAbsolutePath() : file.getName();
        // A folder created under a parent whose subfolders are all important starts out important
        // itself.
        this.subsImportant = parent != null && parent.subsImportant;
        this.important = this.subsImportant;
    }

    public Consumer<Folder> getMakeImportant() {
        return makeImportant;
    }

    public Folder getParent() {
        return parent;
    }

    public boolean isImportant() {
        return important;
    }

    public boolean isSubsImportant() {
        return subsImportant;
    }

    /**
     * An unscanned folder is flagged and handed to the callback. A scanned one is not flagged but
     * passes the call on to each child, so the flag reaches the unscanned folders below it. A
     * finished tree ignores the call.
     */
    public void makeImportant(boolean subsToo) {
        switch (state) {
            case UNPROCESSED:
                important = true;
                if (subsToo)
                    subsImportant = true;
                makeImportant.accept(this);
                break;
            case PROCESSED:
                if (subsToo)
                    subsImportant = true;
                for (Folder sub : subFolders)
                    sub.makeImportant(subsToo);
                break;
            case TREE_DONE:
                break;
        }
    }

    /**
     * recalculateSize runs right after, so the new size and state reach every ancestor at once.
     */
    public void setProcessed(Folder[] subs, long mySize, boolean anError) {
        error = anError;
        subFolders = subs;
        sizeThisFolderOnly = mySize;
        state = State.PROCESSED;
        recalculateSize();
    }

    public boolean isProcessed() {
        return state != State.UNPROCESSED;
    }

    public boolean isDone() {
        if (state == State.TREE_DONE)
            return true;
        return false;
    }

    public Folder[] getSubFolders() {
        return subFolders;
    }

    public boolean getError() {
        return error;
    }

    public File getFile() {
        return file;
    }

    public long getSize() {
        return sizeFull;
    }

    public long getMySize() {
        return sizeThisFolderOnly;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: own size 100 bytes with two children of 30 and 70 gives sizeFull 200. On error the
     * children are skipped, which also makes the tree count as done. Any folder not in PROCESSED,
     * a finished one included, throws here.
     */
    private void recalculateSize() {
        if (state != State.PROCESSED)
            throw new IllegalStateException("???");

        boolean fullyChecked = true;

        sizeFull = sizeThisFolderOnly;
        if (!error)
            for (Folder subFolder : subFolders) {
                if (!subFolder.isDone())
                    fullyChecked = false;
                sizeFull += subFolder.getSize();
            }

        if (fullyChecked)
            state = State.TREE_DONE;

        // Largest first, so the view and the report list the biggest subfolders at the top.
        Arrays.sort(subFolders);

        if (parent != null)
            parent.recalculateSize();
    }

    /**
     * Orders by total size, descending: the bigger folder sorts first, and equal sizes compare as
     * 0.
     */
    @Override
    public int compareTo(Folder f) {
        if (f.sizeFull > sizeFull)
            return +1;
        if (f.sizeFull < sizeFull)
            return -1;
        return 0;
    }

}
