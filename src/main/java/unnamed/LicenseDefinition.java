package unnamed;

/**
 * What a license id covers: the probe type, its display name, and whether it is valid in probe
 * and in server mode.
 */
public class LicenseDefinition {

	private String id;
	private String type;
	private String displayName;
	private boolean validForProbe;
	private boolean validForServer;

	public LicenseDefinition(String id, String type, String displayName, boolean validForProbe, boolean validForServer) {
		this.id = id;
		this.type = type;
		this.displayName = displayName;
		this.validForProbe = validForProbe;
		this.validForServer = validForServer;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getDisplayName() {
		return displayName;
	}

	public boolean isValidForProbe() {
		return validForProbe;
	}

	public boolean isValidForServer() {
		return validForServer;
	}
}
