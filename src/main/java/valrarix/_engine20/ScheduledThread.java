/*
 * Runs the subclass's scheduledRun over and over on this thread at a set frequency, passing the
 * nanoseconds since the previous call and sleeping off what is left of each interval. pause(true)
 * parks the loop on scheduleLock until pause(false) notifies it. finish sets finished, wakes any
 * pause and joins. run clears both flags on entry, so a pause set before start is dropped.
 */
package valrarix._engine20;

public abstract class ScheduledThread extends Thread {
	private volatile boolean finished = false;
	private volatile boolean paused = false;
	private final Object scheduleLock = new Object();
	
	private double scheduleIntervalS;
	private long scheduleIntervalNS;
	
	public ScheduledThread( String threadName, double scheduleFrequency ) {
		super( threadName );
		setScheduleFrequency( scheduleFrequency );
	}

	public void pause( boolean paused ) {
		if( paused != this.paused ) {
			this.paused = paused;
			if( !paused ) {
				resumeSchedule();
			}
		}
	}
	
	public void setScheduleFrequency( double scheduleFrequency ) {
		// For example, 60 gives an interval of about 16.67 ms, stored as 16666666 ns.
		scheduleIntervalS = 1.0 / scheduleFrequency;
		scheduleIntervalNS = (long) (scheduleIntervalS * 1000000000);
	}
	
	public double getScheduleFrequency() {
		return 1.0 / scheduleIntervalS;
	}
	
	@Override
	public final void run() {
		finished = false;
		paused = false;
		long timePreviousNS = System.nanoTime();
		while( !finished ) {
			while( paused ) {
				suspendSchedule();
			}
			final long timeCurrentNS = System.nanoTime();
			// The delta covers the previous scheduledRun plus its sleep, not just the sleep.
			final long timeDeltaNS = timeCurrentNS - timePreviousNS;
			timePreviousNS = timeCurrentNS;
			scheduledRun( timeDeltaNS );
			final long sleepNS = scheduleIntervalNS - ( System.nanoTime() - timePreviousNS );
			// Integer division truncates, so a remainder under 1 ms means no sleep.
			final long sleepMS = sleepNS / 1000000;
			if( 0 < sleepMS && !finished) try {
				sleep( sleepMS );
			} catch( InterruptedException e ) {}
		}
	}
	
	public synchronized void finish() {
		finished = true;
		// Wakes a paused loop so it can see finished and exit; otherwise join would wait forever.
		pause( false );
		try {
			join();
		} catch ( InterruptedException e ) {}
	}
	
	private final void suspendSchedule() {
		try {
			// paused is checked under the lock that resumeSchedule notifies under, so a resume
			// that comes between the run loop's check and this wait is not lost.
			synchronized( scheduleLock ) {
				if( paused ) {
					scheduleLock.wait();
				}
			}
		} catch( InterruptedException e ) {}
	}
	
	private final void resumeSchedule() {
		synchronized( scheduleLock ) {
			scheduleLock.notifyAll();
		}
	}
	
	protected abstract void scheduledRun( long timeDeltaNS );
}
