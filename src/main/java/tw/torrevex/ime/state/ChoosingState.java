package tw.torrevex.ime.state;

/**
 * Every typed syllable is complete and its candidates are shown: keys go on as in typing, Space or
 * a move starts choosing among the candidates.
 */
public final class ChoosingState extends TypingState {
	public static final ChoosingState INSTANCE = new ChoosingState();

	private ChoosingState() {
	}
}
