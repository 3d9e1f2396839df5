/*
 * Declares a boolean test of a probe config, given a message builder and a Click context.
 */
package unnamed;

import com.cs.core.probe.conf.ProbeConfig;

import org.apache.click.Context;

public interface ProbeConfigValidator {
	public boolean test(ProbeConfig config, StringBuilder msgBuilder, Context context);
}
