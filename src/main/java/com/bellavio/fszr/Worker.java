/*
 * Background task that takes a packet from its work source, lists that directory and records its
 * subdirectories and the summed sizes of its files. It then publishes the packet so process can
 * return it to the source.
 */
package com.bellavio.fszr;

import com.bellavio.helpers.Misc;
import com.bellavio.helpers.async.AsyncWorkerWithInterimResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class Worker<T> extends AsyncWorkerWithInterimResults<Void, WorkPacket<T>> {
	
	
	private final WorkSource<T> workSource;
	
	
	Worker(int nr, WorkSource<T> workSource) {
		super("Worker #" + nr);
		this.workSource = Misc.notNull(workSource);
	}
	
	
	@Override
	protected Void doWork() {
		for(;;) {
			var workPacket = workSource.getNextWorkPacket();
			// A null packet or an interrupt ends the loop; Thread.interrupted also clears the
			// flag.
			if (Thread.interrupted() || workPacket == null) {
				return null;
			}
			calculateSizeAndFindSubs(workPacket);
			if (Thread.interrupted()) {
				return null;
			}
			publish(workPacket);
		}
	}
	
	
	@Override
	protected void process(List<WorkPacket<T>> chunk) {
		workSource.onWorkDone(chunk);
	}
	
	@Override
	protected void onDone(Void result) {}
	
	
	
	private static void calculateSizeAndFindSubs(WorkPacket<?> packet) {
		packet.Subfolders = new ArrayList<>();
		packet.Size = 0L;
		int count = 0;
		File[] files = packet.File.listFiles();
		if (files != null) {
			for (var file : files) {
				if (file.isDirectory()) {
					packet.Subfolders.add(file);
				} else {
					packet.Size += file.length();
				}
				// Checks for interruption every 50 entries, e.g. at entries 50 and 100 of 120.
				// isInterrupted leaves the flag set, so the next check in doWork still stops.
				if ((++count % 50 == 0) && Thread.currentThread().isInterrupted()) {
					return;
				}
			}
		} else {
			packet.Error = true;
		}
	}
	
}
