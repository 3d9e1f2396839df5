package unnamed;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The installed license file (setting license.file), one license key a line. A key's probe type
 * is its text before the first space.
 */
public class ProbeLicense {

	private List<String> keys = new ArrayList<String>();

	/**
	 * Throws when the license file cannot be read.
	 */
	public void load() throws IOException {
		List<String> loaded = new ArrayList<String>();
		for (String line : Files.readAllLines(ProbePaths.getLicenseFile().toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty())
				loaded.add(line.trim());
		}
		keys = loaded;
	}

	public List<String> getKeys() {
		return keys;
	}
}
