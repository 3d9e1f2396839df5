package unnamed;

/**
 * Tells which licensing the installation uses.
 */
public class LicenseKeyManager {

	/**
	 * True when the installed license holds keys; without one, licensing is legacy.
	 */
	public static boolean isKeyBasedLicense() {
		ProbeLicense license = new ProbeLicense();
		try {
			license.load();
		} catch (Exception e) {
			return false;
		}
		return !license.getKeys().isEmpty();
	}
}
