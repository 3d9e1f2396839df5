/*
 * Carries the usage of one license key to the display as a fixed value: the constructor sets every
 * field, and the getters only return those fields, with no checks and no derived values.
 */
package unnamed;

/**
 * The usage of one license key as shown to the user.
 */
public class LicenseKeyDisplayInfo {

	private String probeDisplayName;
	private String usageKey;
	/**
	 * Boxed, unlike the other counts, so it can be null; getUsage returns it exactly as it was
	 * given.
	 */
	private Long usage;
	private long usageLimit;
	private String licenseKey;
	private String licenseMetric;
	private long licensedCount;

	public LicenseKeyDisplayInfo(String probeDisplayName, String usageKey, Long usage, long usageLimit,
			String licenseKey, String licenseMetric, long licensedCount) {
		this.probeDisplayName = probeDisplayName;
		this.usageKey = usageKey;
		this.usage = usage;
		this.usageLimit = usageLimit;
		this.licenseKey = licenseKey;
		this.licenseMetric = licenseMetric;
		this.licensedCount = licensedCount;
	}

	public String getProbeDisplayName() {
		return probeDisplayName;
	}

	public String getUsageKey() {
		return usageKey;
	}

	public Long getUsage() {
		return usage;
	}

	public long getUsageLimit() {
		return usageLimit;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public String getLicenseMetric() {
		return licenseMetric;
	}

	public long getLicensedCount() {
		return licensedCount;
	}
}
