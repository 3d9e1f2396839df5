package unnamed;

/**
 * One license key: the license id it counts against, its metric and the usage it allows. Two
 * licenses are equal when their keys are.
 */
public class License {

	private String id;
	private String licenseKey;
	private String licenseMetric;
	private long usageCount;

	public License(String id, String licenseKey, String licenseMetric, long usageCount) {
		this.id = id;
		this.licenseKey = licenseKey;
		this.licenseMetric = licenseMetric;
		this.usageCount = usageCount;
	}

	public String getId() {
		return id;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public String getLicenseMetric() {
		return licenseMetric;
	}

	public long getUsageCount() {
		return usageCount;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof License && String.valueOf(licenseKey).equals(String.valueOf(((License) obj).licenseKey));
	}

	@Override
	public int hashCode() {
		return String.valueOf(licenseKey).hashCode();
	}
}
