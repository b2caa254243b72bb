package evdeNor;

import java.util.List;

/**
 * One counterexample trace from FDR: its events, in order.
 */
public class Trace {

	private List<String> events;

	public List<String> getEvents() {
		return events;
	}

	public void setEvents(List<String> events) {
		this.events = events;
	}

}
