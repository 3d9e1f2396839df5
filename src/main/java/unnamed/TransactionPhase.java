/*
 * Labels for the phase field of AppLogger transaction lines; STATUS names the status key.
 */
package unnamed;

public enum TransactionPhase {
	BEGIN("Begin"),
	END("End"),
	STATUS("Status"),
	INFO("Info");
	
	private String label;
	
	private TransactionPhase(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}
}
