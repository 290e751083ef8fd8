/*
 * Runs TimerEvents in order of due time on a clock that stops while the queue is inactive. Pending
 * events sit in a list sorted by absolute due time ms, measured as wall time minus
 * accumulatedMillis. One Ticker is armed with the delay until the head event, and its tick handler
 * pops and runs that head, then re-arms. syncTicker keeps the ticker running only while the queue
 * is active and non-empty, and scheduleNext recomputes the delay whenever the head may have
 * changed.
 */
package rs.lib.time;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Ticker;

public class TimerQueue
{
	private Ticker ticker;
	private ArrayList<TimerEvent> pendingEvents;
	/**
	 * Wall time when the queue last became inactive; the constructor also sets it, so the time
	 * before the first activation counts as paused.
	 */
	private long lastStartMillis = -1;
	// time spent inactive, excluded from event timing
	private long accumulatedMillis = 0;
	private boolean active = false;
	private EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Event event)
		{
			// Relies on the ticker firing only once the head is due; the head runs with false,
			// whereas flush and removeEvent pass true.
			TimerEvent timerEvent = pendingEvents.remove(0);
			timerEvent.run(false);
			scheduleNext();
		}
	};
	
	public void dispose()
	{
		flush();
		setActive(false);
		this.ticker = null;
		// After this the ticker and list are null, so no other method may be called.
		this.pendingEvents = null;
	}

	public TimerQueue()
	{
		this.ticker = new Ticker(1000);
		this.pendingEvents = new ArrayList<TimerEvent>();
		this.lastStartMillis = System.currentTimeMillis();
	}
	
	public void update()
	{
		if(this.ticker.isRunning() && this.pendingEvents.size() != 0 && active)
			scheduleNext();
		syncTicker();
	}
	
	public void setActive(boolean value) {
		if(active != value) {
			active = value;
			if(!active)
			{
				this.lastStartMillis = System.currentTimeMillis();
			}
			else
			{
				if(this.lastStartMillis != -1)
					this.accumulatedMillis += (System.currentTimeMillis() - this.lastStartMillis);
			}
			syncTicker();
		}
	}
	
	private void syncTicker()
	{
		boolean needTicker = !active || this.pendingEvents.size() == 0 ? false : true;
		if(this.ticker.isRunning() != needTicker)
		{
			if(needTicker)
			{
				this.ticker.onTick.addListener(this.timerListener);
			} else {
				this.ticker.onTick.removeListener(this.timerListener);
			}
			
			this.ticker.setRunning(needTicker);
			if(needTicker)
				scheduleNext();
		} 
	}
	
	private void scheduleNext()
	{
		if(this.ticker.isRunning())
		{
			this.ticker.stop();
			if(active && this.pendingEvents.size() != 0)
			{
				TimerEvent event = this.pendingEvents.get(0);
				long currentMillis = System.currentTimeMillis();
				currentMillis -= this.accumulatedMillis;
				// Due time minus the paused-adjusted now, clamped at 0 for an overdue head.
				long millisRemaining = Math.max(0, event.ms - currentMillis);
				this.ticker.setDelay(millisRemaining);
				this.ticker.start();
			}
		}
	}
	
	public void flush()
	{
		int n = this.pendingEvents.size();
		// Every pending event runs with true before the list is replaced; the empty list then
		// stops the ticker.
		for(int i = 0; i < n; i++)
			this.pendingEvents.get(i).run(true);
		this.pendingEvents = new ArrayList<TimerEvent>();
		syncTicker();
	}
	
	public TimerEvent addEvent(TimerEvent event)
	{
		long currentMillis = System.currentTimeMillis() - this.accumulatedMillis;
		event.ms = currentMillis + event.delay;
		
		int n = this.pendingEvents.size();
		int eventsBefore = n;
		for(int i = 0; i < n; i++)
		{
			TimerEvent timerEvent = this.pendingEvents.get(i);
			// The strict comparison puts a new event after existing ones with the same due time,
			// keeping insertion order among ties; a delay of 500 added at adjusted time 10,000
			// gets ms 10,500.
			if(event.ms < timerEvent.ms)
			{
				eventsBefore = i;
				break;
			}
		}
		
		this.pendingEvents.add(eventsBefore, event);
		syncTicker();
		// Only a new head changes how long the ticker must wait.
		if(eventsBefore == 0)
			scheduleNext();
		return event;
	}
	
	public void removeEvent(TimerEvent event)
	{
		int index = this.pendingEvents.indexOf(event);
		if(index == -1)
		{
			Log2.logError("TimerQueue.removeEvent(), event not found");
			return;
		}
		
		this.pendingEvents.remove(index);
		// A removed event runs with true; a missing one is only logged.
		event.run(true);
		syncTicker();
		if(index == 0)
			scheduleNext();
	}
}
