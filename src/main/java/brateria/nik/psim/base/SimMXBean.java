/*
 * Control and monitoring interface for a running simulation: start, pause and stop it, read its
 * time, stop time, status and per-type queue and object counts, and enqueue devices, links, random
 * device or link failures, a stop event or config tokens.
 */
package brateria.nik.psim.base;

import java.util.Map;

public interface SimMXBean {	
	public static final int STATUS_READY = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_DONE = 3;	
	
	public Map<String, Integer> getQueueOccupancy();
	public Map<String, Integer> getObjectOccupancy();
	public void start();
	public void pause();
	public void stop();
	public float getTime();
	public float getStopTime();
	public int getStatus();
	public void enqueueAddDeviceEvent(int address, float at);
	public void enqueueAddLinkEvent(int src, int dest, float minDelay, float maxDelay, float metric, float at, int type, int linkSeq);
	public void enqueueRndFailDevices(float from, float until, float meanDownTime, float meanTimeUntilFail);
	public void enqueueRndFailLinks(float from, float until, float meanDownTime, float meanTimeUntilFail);
	public void enqueueStopEvent(float at);	
	public void addConfigToken(long sid, ConfigToken token);
}
