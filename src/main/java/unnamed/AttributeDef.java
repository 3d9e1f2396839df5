package unnamed;

/**
 * A counter sampled into a TimeSeriesStore: its sample interval in ms, a fixed column count (-1:
 * derived from the period), whether exported values are deltas, and the factor applied on export.
 */
public class AttributeDef {

	private String name;
	private long interval;
	private int fixedCount;
	private boolean delta;
	private double factor;

	public AttributeDef(String name, long interval, int fixedCount, boolean delta, double factor) {
		this.name = name;
		this.interval = interval;
		this.fixedCount = fixedCount;
		this.delta = delta;
		this.factor = factor;
	}

	public String getName() {
		return name;
	}

	public long getInterval() {
		return interval;
	}

	public int getFixedCount() {
		return fixedCount;
	}

	public boolean isDelta() {
		return delta;
	}

	public double getFactor() {
		return factor;
	}
}
