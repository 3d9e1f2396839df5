/*
 * Keeps a static map from event name to listeners: fire copies the named list under the class
 * lock, then calls each listener outside it, logging and skipping any listener that throws. Adding
 * the first listener starts a daemon timer that compares the local date once a minute and fires
 * dayChanged when it differs.
 */
package unnamed;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Calls the listeners of an event name when that event fires. "dayChanged" fires when the local
 * date changes, watched by a daemon timer started with the first listener.
 */
public class EventManager {

	public static final String DAY_CHANGED = "dayChanged";
	private static final long DAY_CHECK_INTERVAL_MS = 60 * 1000L;

	private static Map<String, List<EventListener>> listeners = new HashMap<String, List<EventListener>>();
	private static Timer dayWatcher;

	public static synchronized void addListener(String eventName, EventListener listener) {
		listeners.computeIfAbsent(eventName, name -> new ArrayList<EventListener>()).add(listener);
		if (dayWatcher == null)
			startDayWatcher();
	}

	public static void fire(Event event) {
		List<EventListener> named;
		synchronized (EventManager.class) {
			// Copying under the lock lets a listener add listeners while the event is being
			// delivered, without disturbing this loop.
			named = new ArrayList<EventListener>(listeners.getOrDefault(event.getName(), new ArrayList<EventListener>()));
		}
		for (EventListener listener : named) {
			try {
				listener.onEvent(event);
			} catch (Exception e) {
				AppLogger.trace(e, "EventManager: listener of %s failed", event.getName());
			}
		}
	}

	private static void startDayWatcher() {
		dayWatcher = new Timer("dayChangeWatcher", true);
		dayWatcher.scheduleAtFixedRate(new TimerTask() {
			// The date when the watcher starts; a date change is noticed at the next minute tick
			// and fires once.
			private LocalDate today = LocalDate.now();

			@Override
			public void run() {
				LocalDate now = LocalDate.now();
				if (!now.equals(today)) {
					today = now;
					fire(new Event(DAY_CHANGED));
				}
			}
		}, DAY_CHECK_INTERVAL_MS, DAY_CHECK_INTERVAL_MS);
	}
}
