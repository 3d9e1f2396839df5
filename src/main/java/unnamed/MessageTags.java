package unnamed;

/**
 * Tags put before the text of error messages.
 */
public class MessageTags {

	/**
	 * The message's tag is the part of its key before the first '_': "PADUR_X" gives "PADUR: ".
	 */
	public static String getTagPrefix(String key) {
		int end = key.indexOf('_');
		return (end < 0 ? key : key.substring(0, end)) + ": ";
	}
}
