package brateria.nik.psim.base;

import java.util.Map;

/**
 * Management interface; the name ends in MXBean, so JMX maps it to open types. The status codes
 * jump from 1 to 3, and 2 is not defined here.
 */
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
	public void enqueueAddDeviceEvent(int deviceId, float time);
	public void enqueueAddLinkEvent(int rid1, int rid2, float time, float delay, float range, float delay2, int delta, int metric);
	public void enqueueRndFailDevices(float start, float end, float freq, float maxTime);
	public void enqueueRndFailLinks(float start, float end, float freq, float maxTime);
	public void enqueueStopEvent(float time);	
	public void addConfigToken(long sid, ConfigToken token);
}
