package tw.torrevex.ime.env;

/**
 * Creates the engine's dictionary and holds what the whole engine shares.
 */
public class ImeManager {
	/** Logs each candidate lookup. */
	public static boolean traceEnabled;
	/** Traditional to simplified characters, set by load(). */
	public static CharMapper converter;
	static Dictionary current;

	public static Dictionary create(final ConfigSource config, final Environment env) {
		current = new Dictionary(env);
		return current;
	}
}
