/*
 * Pairs a category with the finished text that AppLogger's private log sends to log4j.
 */
package unnamed;

class LogMessage {
	private LogCategory category;
	private String message;

	public LogMessage(LogCategory category, String message) {
		this.category = category;
		this.message = message;
	}

	public LogCategory getCategory() {
		return category;
	}

	public String getMessage() {
		return message;
	}
}
