/*
 * Schedules folders for a fixed pool of scanning workers. Each worker blocks in getNextWorkPacket
 * until a folder is pending, scans it, and hands the results back through onWorkDone. onWorkDone
 * turns the found subdirectories into new folders and queues them. Important folders are served
 * before normal ones, and one monitor guards both queues and wakes waiting workers. start seeds
 * the scan with a root folder; abort empties the queues and stops the workers.
 */
package com.bellavio.fszr;

import com.bellavio.helpers.MiscLINQ;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class WorkQueue implements WorkSource<Folder> {
	
	private final Queue<Folder> pendingNormal = new LinkedList<>();
	private final Queue<Folder> pendingImportant = new LinkedList<>();
	/**
	 * Batches of new folders are staged here, then moved into the pending queues by commitFolders.
	 */
	private final List<Folder[]> unprocessed = new ArrayList<>();
	private final Worker<Folder>[] workers;
	private final Object lock = new Object();
	private final Runnable onFolderDone;
	private boolean aborted;
	
	
	public WorkQueue(int numWorkers, Runnable onFolderDone) {
		this.onFolderDone = onFolderDone;
		// Workers start at once and block on the lock until start queues a root folder.
		this.workers = new Worker[numWorkers];
		for (int i = 0; i < numWorkers; i++) {
			workers[i] = new Worker<>(i, this);
			workers[i].execute();
		}
	}
	
	
	public void start(Folder start) {
		unprocessed.add(new Folder[] { start });
		commitFolders();
	}
	
	
	public int getNumWorkers() {
		return workers.length;
	}
	
	public int getNumPendingNormal() {
		synchronized (lock) {
			return pendingNormal.size();
		}
	}
	
	public int getNumPendingImportant() {
		synchronized (lock) {
			return pendingImportant.size();
		}
	}
	
	
	@Override
	public void onWorkDone(List<WorkPacket<Folder>> packets) {
		for (WorkPacket<Folder> packet : packets) {
			var subFolders = packet.Subfolders
			    .stream()
			    .map(x -> new Folder(packet.Info.getMakeImportant(), packet.Info, x))
			    .toArray(Folder[]::new);
			packet.Info.setProcessed(subFolders, packet.Size, packet.Error);
			unprocessed.add(subFolders);
		}
		commitFolders();
		onFolderDone.run();
	}
	
	private void commitFolders() {
		synchronized (lock) {
			for (Folder folder : MiscLINQ.iter(unprocessed.stream().flatMap(x -> Arrays.stream(x)))) {
				if (folder.isImportant()) {
					pendingImportant.add(folder);
				} else {
					pendingNormal.add(folder);
				}
			}
			unprocessed.clear();
			// Wakes every worker blocked in getNextWorkPacket, so idle ones pick up the new
			// folders.
			lock.notifyAll();
		}
	}
	
	
	public void makeImportant(Folder folder) {
		synchronized (lock) {
			// Matches by identity and searches only the normal queue, so a folder that is already
			// important, being scanned or finished is left as it is.
			Folder foundFolder = MiscLINQ.getAndRemove(pendingNormal, x -> x == folder);
			if (foundFolder != null) {
				pendingImportant.add(foundFolder);
			}
		}
	}
	
	
	@Override
	public WorkPacket<Folder> getNextWorkPacket() {
		synchronized (lock) {
			while (!aborted) {
				Folder folder = pendingImportant.poll();
				if (folder == null) {
					folder = pendingNormal.poll();
				}
				if (folder != null) {
					return new WorkPacket<>(folder, folder.getFile());
				} else {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// Returning null on interruption makes the worker's loop end.
						return null;
					}
				}
			}
			return null;
		}
	}
	
	public void abort() {
		if (!aborted) {
			synchronized (lock) {
				aborted = true;
				pendingImportant.clear();
				pendingNormal.clear();
				lock.notifyAll();
				for (Worker<?> worker : workers) {
					if (worker.isRunning()) {
						worker.abort();
					}
				}
			}
		}
	}
	
}
