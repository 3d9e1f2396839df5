/*
 * Describes one probe by an id, a map of string metadata and a list of flags, and renders the five
 * identity fields plus sampling numbers as a block between "%meta" lines. One constructor takes a
 * ready map and parses the flags from text. The other builds the map from five separate values and
 * takes the flag list as given.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProbeMetaData implements Serializable {
 
	private static final long serialVersionUID = 1L;
	
	public static String probeIdKey = "probe_id";
	public static String probeTypeKey = "probe_type";
	public static String probeSiteKey = "probe_site";
	public static String probeServerKey = "probe_server";
	public static String probeVersionKey = "probe_version";
	public static String metaMarker = "%meta";
	public static String collectionIntervalKey = "collection_interval";
	public static String numberOfSamplesKey = "number_of_samples";
	public static String additionalFlagsKey = "probe_additionalFlags";
    
	private String id;
	private HashMap<String, String> metadata;

	private List<ProbeFlag> flags;

	public ProbeMetaData(String id, HashMap<String, String> metadata, String flagsStr) {
		super();
		this.id = id;
		this.metadata = metadata;

		flags = new ArrayList<ProbeFlag>();
		// flagsStr must not be null; an empty string leaves the flag list empty.
		if (!flagsStr.isEmpty()) {
			String[] flagNames = flagsStr.split(",");
			if (flagNames.length > 0) {
				for (int i = 0; i < flagNames.length; i++) {

					try {
						// Names are not trimmed, e.g. "incrementalRelations,foo" gives one flag
						// and a warning for "foo", and a space after a comma makes the next name
						// unmatched as well.
						flags.add(ProbeFlag.valueOf(flagNames[i]));
					} catch (IllegalArgumentException e) {
						AppLogger.log(LogCategory.importer, LogLevel.warn,
								"illegal additional flag '%s' specified", flagNames[i]);
					}
				}
			}
		}
	}

	public ProbeMetaData(String id, String probeType, String probeSite, String probeServer, String probeVersion,
			List<ProbeFlag> flags) {

		this.id = id;
		this.metadata = new HashMap<String, String>();
		// The id is stored both in the field and under probeIdKey, so toMetaString prints it.
		metadata.put(probeIdKey, id);
		metadata.put(probeTypeKey, probeType);
		metadata.put(probeSiteKey, probeSite);
		metadata.put(probeServerKey, probeServer);
		metadata.put(probeVersionKey, probeVersion);
		this.flags = flags;
	}

	public String getId() {
		return id;
	}

	public HashMap<String, String> getMetadata() {
		return metadata;
	}

	public boolean hasFlag(ProbeFlag flag) {
		return flags.contains(flag);
	}

	@Override
	public String toString() {
		return "ProbeMetaData [id=" + id + ", probeMetaData=" + metadata + "]";
	}

	public static List<String> getMetaKeys() {
		// Builds a new list on each call, with the five identity keys in fixed order; the interval
		// and sample keys are not included.
		List<String> keys = new ArrayList<String>();
		keys.add(probeIdKey);
		keys.add(probeTypeKey);
		keys.add(probeSiteKey);
		keys.add(probeServerKey);
		keys.add(probeVersionKey);
		return keys;
	}

	public String toMetaString(int iInterval, int iNumOfSamples) {
		StringBuilder builder = new StringBuilder();
		builder.append("%meta\n");
		// Values come from the map, so a missing entry prints as "null"; e.g. interval 60 and 10
		// samples add "collection_interval:60" and "number_of_samples:10".
		builder.append("probe_id:"+metadata.get(probeIdKey)+"\n");
		builder.append("probe_type:"+metadata.get(probeTypeKey)+"\n");
		builder.append("probe_site:"+metadata.get(probeSiteKey)+"\n");
		builder.append("probe_server:"+metadata.get(probeServerKey)+"\n");
		builder.append("probe_version:"+metadata.get(probeVersionKey)+"\n");
		builder.append("collection_interval:"+iInterval+"\n");
		builder.append("number_of_samples:"+iNumOfSamples+"\n");
		builder.append("%meta\n");
		
		return builder.toString();
	}






}
