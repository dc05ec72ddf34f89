/*
 * Runs one scan of a directory tree. The root Folder and a WorkQueue are created, and the root is
 * handed to the queue. The queue calls onFolderUpdate as folders change; once the whole tree is
 * done, that stores the elapsed time, marks the session done and stops the queue. Every update is
 * then passed on to the UI callback. The counters and the text report read the queue and the tree
 * while the scan goes on.
 */
package com.bellavio.fszr;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.MiscIO;
import com.bellavio.helpers.Stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

class Session
{
    private final Runnable onUpdate;
    private final Folder root;
    /**
     * Start token from Stopwatch, used for the elapsed time.
     */
    private final long sw_start;
    private final WorkQueue workQueue;
    /**
     * Set once when the scan finishes, or each time a report is saved before that.
     */
    private Duration duration;
    private boolean done;

    public Session(Runnable onUpdate, File startDir)
    {
        done = false;
        this.onUpdate = onUpdate;
        sw_start = Stopwatch.start();
        workQueue = new WorkQueue(10, this::onFolderUpdate);
        // The queue is built first because the root needs its makeImportant, so unscanned folders
        // marked in the view go to the queue.
        root = new Folder(workQueue::makeImportant, null, startDir);
        workQueue.start(root);
    }

    public Folder getRootFolder()
    {
        return root;
    }

    public boolean isDone()
    {
        return done;
    }

    public boolean saveReport(File file)
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        // After the scan ends the stored finish time is kept; before that the time so far is
        // measured now.
        if (!isDone())
            duration = Stopwatch.getDuration(sw_start);

        // The writer is closed by try-with-resources. A failed save is printed and reported to the
        // caller.
        try (PrintWriter txt = new PrintWriter(MiscIO.openUTF8Writer(file)))
        {
            txt.println("Foldersizer " + Foldersizer.VERSION);
            txt.println(Foldersizer.COPYRIGHT);
            txt.println("----------------------");
            txt.println("Log at " + dateFormat.format(date));
            txt.println("");
            txt.println("Done: " + (isDone() ? "Yes" : "No"));
            txt.println("Root directory: " + root.getFile().getAbsolutePath());
            txt.println("Time elapsed: " + Misc.formatHHmmss(duration.getSeconds()));
            txt.println("Pending: " + workQueue.getNumPendingNormal() + " Important: " + workQueue.getNumPendingImportant());
            txt.println("Using " + workQueue.getNumWorkers() + " workers");
            txt.println("");
            reportList(txt, "", root);
            // PrintWriter keeps write errors, such as a full disk, to itself until checkError.
            return !txt.checkError();
        }
        catch(IOException ex)
        {
            System.out.println("Error while saving report at " + file.getAbsolutePath() + " - " + ex.getMessage());
            return false;
        }
    }

    /**
     * Writes the tree depth first, two spaces deeper for each level. Example: "  docs 1.5 MiB (200
     * Bytes)" gives the total and then the folder's own size. An unscanned folder gets "(pending)"
     * and nothing below it.
     */
    private void reportList(PrintWriter txt, String prefix, Folder folder)
    {
        txt.print(prefix);
        txt.print(folder.getName());
        txt.print(' ');
        if (folder.isProcessed())
        {
            txt.println(Foldersizer.formatSize(folder.getSize()) + " (" + Foldersizer.formatSize(folder.getMySize()) + ")");
            for (Folder subFolder : folder.getSubFolders())
                reportList(txt, prefix + "  ", subFolder);
        }
        else
            txt.println("(pending)");
    }

    public void abort()
    {
        workQueue.abort();
    }

    /**
     * Once the root's tree is done, the time is frozen and the queue stopped. The UI callback
     * still runs for this final update.
     */
    public void onFolderUpdate()
    {
        if (root.isDone())
        {
            duration = Stopwatch.getDuration(sw_start);
            done = true;
            abort();
        }
        onUpdate.run();
    }

    public int getNumWorkers()
    {
        return workQueue.getNumWorkers();
    }

    public int getNumPendingNormal()
    {
        return workQueue.getNumPendingNormal();
    }

    public int getNumPendingImportant()
    {
        return workQueue.getNumPendingImportant();
    }
}
