/*
 * Label printed as the status value by AppLogger.logTransactionStatus.
 */
package unnamed;

public enum TransactionStatus {
	SUCCESS("Success"),
	FAILED("Failed"),
	HAS_ERRORS("Has Errors");
	
	private String label;
	
	private TransactionStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
