/*
 * Receives the events that EventManager delivers to listeners registered under the event's name.
 */
package unnamed;

public interface EventListener {
	public void onEvent(Event evt);
}
