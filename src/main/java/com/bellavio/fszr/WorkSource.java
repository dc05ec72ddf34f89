/*
 * Contract between workers and a scheduler: hand out the next packet, then take finished ones
 * back.
 */
package com.bellavio.fszr;

import java.util.List;

interface WorkSource<T> {
	
	WorkPacket<T> getNextWorkPacket();
	
	void onWorkDone(List<WorkPacket<T>> packets);

}
