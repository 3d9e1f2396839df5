package unnamed;

/**
 * An event handed to the listeners registered under its name.
 */
public class Event {

	private String name;

	public Event(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
