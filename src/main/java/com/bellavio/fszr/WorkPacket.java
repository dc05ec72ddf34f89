/*
 * Carries one folder to scan with a caller's tag, and the scan's error, size and subfolders.
 */
package com.bellavio.fszr;

import java.io.File;
import java.util.List;

class WorkPacket<T>
{
    final T Info;
    final File File;

    boolean Error;
    long Size;
    List<File> Subfolders;

    WorkPacket(T info, File file)
    {
        Info = info;
        File = file;
    }
}
