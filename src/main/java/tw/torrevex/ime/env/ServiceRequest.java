package tw.torrevex.ime.env;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.torrevex.ime.ImeContext;
import tw.torrevex.ime.state.KeyInput;
import tw.torrevex.ime.state.StateMachine;

/**
 * The composition being typed: complete syllables (the first ones fixed by choices), the syllable
 * still being typed (initial, medial, rime and tone slots), and the commit history that
 * associations follow.
 */
public final class ServiceRequest {
	/** The request of the engine; CANCEL and REMOVE_PHRASE name the same one. */
	public static ServiceRequest instance;
	public static ServiceRequest CANCEL;
	public static ServiceRequest REMOVE_PHRASE;

	private static final String STANDARD_KEYS = "1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-6347 ";
	private static final String STANDARD = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦˊˇˋ˙ˉ";
	private static final String ETEN_FIRST = "ㄚㄅㄒㄉㄧㄈㄐㄏㄞㄖㄎㄌㄇㄋㄛㄆㄗㄜㄙㄊㄩㄍㄘㄨㄔㄠ";
	private static final String ETEN_LATER = "ㄚㄅㄒㄉㄧㄈㄐㄦㄞㄖㄎㄥㄢㄣㄛㄡㄟㄜㄙㄤㄩㄍㄝㄨㄔㄠ";

	private final ImeContext ctx;
	private final ConfigSource config;
	private final Environment env;
	Dictionary dictionary = ImeManager.current;

	private final char[] reading = new char[4];
	private short[] codes = new short[8];
	private int count;
	private final StringBuilder chosen = new StringBuilder();
	private boolean selecting;
	private boolean association;
	private CharSequence selectedText = "";
	private final List<String> history = new ArrayList<>();

	private ServiceRequest(final ImeContext ctx, final ConfigSource config, final Environment env) {
		this.ctx = ctx;
		this.config = config;
		this.env = env;
	}

	public static ServiceRequest create(final ImeContext ctx, final ConfigSource config, final Environment env) {
		instance = new ServiceRequest(ctx, config, env);
		CANCEL = instance;
		REMOVE_PHRASE = instance;
		return instance;
	}

	/** The initial, medial, rime and tone slots of a syllable such as "ㄋㄧˇ" or "˙ㄇㄚ". */
	public static char[] parseSyllable(final String syllable) {
		final char[] slots = new char[4];
		for (char c : syllable.toCharArray()) {
			final int slot = slotOf(c);
			if (slot < 0) {
				throw new IllegalArgumentException("Not a syllable: " + syllable);
			}
			slots[slot] = c;
		}
		if (slots[0] == 0 && slots[1] == 0 && slots[2] == 0) {
			throw new IllegalArgumentException("Not a syllable: " + syllable);
		}
		if (slots[3] == 0) {
			slots[3] = 'ˉ';
		}
		return slots;
	}

	private static int slotOf(final char c) {
		return Dictionary.INITIALS.indexOf(c) >= 0 ? 0
				: Dictionary.MEDIALS.indexOf(c) >= 0 ? 1
				: Dictionary.RIMES.indexOf(c) >= 0 ? 2 : Dictionary.TONES.indexOf(c) >= 0 ? 3 : -1;
	}

	/** Types a Zhuyin symbol; a tone completes the syllable. False when it does not fit. */
	public boolean typeKey(final char symbol) {
		final int slot = slotOf(symbol);
		if (slot < 0 || (slot == 3 && getText().length() == 0)) {
			return false;
		}
		reading[slot] = symbol;
		if (slot == 3) {
			if (count == codes.length) {
				codes = Arrays.copyOf(codes, count * 2);
			}
			codes[count++] = Dictionary.encode(reading);
			Arrays.fill(reading, '\0');
		}
		return true;
	}

	/** Types the key on the keyboard layout of the settings. False when it is no Zhuyin key. */
	public boolean type(final KeyInput key) {
		final char k = key.key();
		if (key.shift || k == '\0') {
			return false;
		}
		if (config.getKeyboardLayout() < 3) {
			final int i = STANDARD_KEYS.indexOf(k);
			return i >= 0 && typeKey(STANDARD.charAt(i));
		}
		// Eten 26 keys: d f j k and space end a syllable, some keys are rimes after an initial
		final boolean started = getText().length() > 0;
		final int tone = " fjkd".indexOf(k);
		if (started && tone >= 0) {
			if (reading[1] == 0 && reading[2] == 0) {
				final int i = "ㄐㄒㄆㄇㄋㄊㄌㄏ".indexOf(reading[0]);
				if (i >= 0 && i < 2) {
					reading[0] = "ㄓㄕ".charAt(i);
				} else if (i >= 2) {
					reading[0] = '\0';
					reading[2] = "ㄡㄢㄣㄤㄥㄦ".charAt(i - 2);
				}
			}
			return typeKey(Dictionary.TONES.charAt(tone));
		}
		if (k < 'a' || k > 'z') {
			return false;
		}
		final char symbol = (started ? ETEN_LATER : ETEN_FIRST).charAt(k - 'a');
		final int fix = "ㄐㄒ".indexOf(reading[0]);
		if (fix >= 0 && (symbol == 'ㄨ' || (slotOf(symbol) == 2 && reading[1] == 0))) {
			reading[0] = "ㄓㄕ".charAt(fix);
		} else if (reading[0] == 'ㄍ' && (symbol == 'ㄧ' || symbol == 'ㄩ')) {
			reading[0] = 'ㄑ';
		}
		return typeKey(symbol);
	}

	/** Removes the last symbol, or the last syllable with its choice. */
	public void backspace() {
		for (int i = 2; i >= 0; i--) {
			if (reading[i] != 0) {
				reading[i] = '\0';
				return;
			}
		}
		if (count > 0) {
			count--;
			chosen.setLength(Math.min(chosen.length(), count));
		}
	}

	/**
	 * The candidates for the first syllables not yet chosen, longest first (user phrases before
	 * dictionary ones), or the associations of the last commit when nothing is typed; null if none.
	 * Past its end the list gives null.
	 */
	public List<CandidateItem> getCandidates(final int max) {
		final List<CandidateItem> list = new ArrayList<>();
		final int from = chosen.length();
		if (isEmpty()) {
			if (association && !history.isEmpty()) {
				final String last = history.get(history.size() - 1);
				for (String p : dictionary.continuations(last)) {
					add(list, p.substring(last.length()), p, "", '+');
				}
			}
		} else if (getText().length() == 0) {
			final String sentence = convert(from, count);
			for (int len = count - from; len > 0; len--) {
				final String syllables = syllables(from, len);
				for (String[] user : env.getDictionary().findPhrases(codes, from, len)) {
					add(list, user[0], user[0], syllables, user[1].isEmpty() ? ' ' : user[1].charAt(0));
				}
				if (len > 1) {
					dictionary.phrases(codes, from, len).forEach(p -> add(list, p, p, syllables, ' '));
				} else {
					dictionary.chars(codes[from]).chars().forEach(c -> add(list, String.valueOf((char) c),
							String.valueOf((char) c), syllables, ' '));
				}
				if (len == count - from && len > 1 && sentence.length() == len) {
					add(list, sentence, sentence, syllables, ' ');
				}
			}
		}
		if (ImeManager.traceEnabled) {
			env.getSettings().debug("ServiceRequest", "candidates of " + getComposingText() + ": " + list.size());
		}
		if (list.isEmpty()) {
			return null;
		}
		// the candidate window reads on until get gives null
		return new ArrayList<>(list.subList(0, Math.min(max, list.size()))) {
			@Override
			public CandidateItem get(final int index) {
				return index < size() ? super.get(index) : null;
			}
		};
	}

	private void add(final List<CandidateItem> list, final String word, final String phrase, final String text,
			final char type) {
		for (CandidateItem item : list) {
			if (item.word.equals(word)) {
				return;
			}
		}
		final var item = new CandidateItem(word, phrase, text, type, config);
		item.continuous = !dictionary.continuations(word).isEmpty();
		item.highlighted = history.contains(word);
		list.add(item);
	}

	private String syllables(final int from, final int len) {
		final var sb = new StringBuilder();
		for (int i = from; i < from + len; i++) {
			sb.append(i > from ? " " : "").append(Dictionary.decodePhonetic(codes[i]));
		}
		return sb.toString();
	}

	/** The syllables from..to as the longest phrases found, else the most used characters. */
	private String convert(final int from, final int to) {
		final var sb = new StringBuilder();
		for (int i = from; i < to;) {
			int len = Math.min(to - i, 8);
			String best = null;
			for (; len > 1 && best == null; len--) {
				final List<String[]> user = env.getDictionary().findPhrases(codes, i, len);
				final List<String> found = user.isEmpty() ? dictionary.phrases(codes, i, len) : List.of(user.get(0)[0]);
				best = found.isEmpty() ? null : found.get(0);
			}
			if (best == null) {
				final String chars = dictionary.chars(codes[i]);
				best = chars.isEmpty() ? Dictionary.decodePhonetic(codes[i]).toString() : chars.substring(0, 1);
				len = 0;
			}
			sb.append(best);
			i += len + 1;
		}
		return sb.toString();
	}

	/** Takes a candidate; true when it completes the composition (or is an association). */
	public boolean select(final CandidateItem candidate) {
		if (!isEmpty()) {
			chosen.append(candidate.word);
			if (chosen.length() < count) {
				return false;
			}
			selectedText = chosen.toString();
		} else {
			selectedText = candidate.word;
		}
		association = true;
		return true;
	}

	public CharSequence getSelectedText() {
		return selectedText;
	}

	public List<String> getHistory() {
		return history;
	}

	public void clearHistory() {
		history.clear();
	}

	public void resetAssociation() {
		association = false;
	}

	/** Ends choosing; the next state is the association list or idle. */
	public void finishSelection() {
		selecting = false;
		StateMachine.instance.settle();
	}

	public boolean isChineseMode() {
		return ctx.isEditing();
	}

	/** The chosen characters, the rest converted, then the syllable being typed. */
	public CharSequence getComposingText() {
		return chosen + convert(chosen.length(), count) + getText();
	}

	/** Empties the composition; reset(false) only leaves choosing and the syllable being typed. */
	public void reset(final boolean all) {
		Arrays.fill(reading, '\0');
		selecting = false;
		if (all) {
			count = 0;
			chosen.setLength(0);
		}
	}

	/** Drops the association and the last selection. */
	public void clear() {
		association = false;
		selectedText = "";
	}

	public void clearAll() {
		reset(true);
		clear();
		history.clear();
	}

	public boolean isEmpty() {
		return count == 0 && getText().length() == 0;
	}

	/** Nothing is composed, so a missing candidate list closes the window. */
	public boolean isPending() {
		return isEmpty();
	}

	/** The syllable being typed. */
	public CharSequence getText() {
		final var sb = new StringBuilder(3);
		for (int i = 0; i < 3; i++) {
			if (reading[i] != 0) {
				sb.append(reading[i]);
			}
		}
		return sb;
	}

	public boolean isSelecting() {
		return selecting;
	}

	public void setSelecting(final boolean selecting) {
		this.selecting = selecting;
	}
}
