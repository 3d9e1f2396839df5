/*
 * Flag names that ProbeMetaData matches exactly, case-sensitively, from its comma-separated
 * string.
 */
package unnamed;

public enum ProbeFlag {
	
	incrementalRelations;

}
