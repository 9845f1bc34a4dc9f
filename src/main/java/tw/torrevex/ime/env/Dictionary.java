package tw.torrevex.ime.env;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The dictionary folder: phonetic.dat holds a 6-byte header ("ZY", version, record count) and a
 * 6-byte record per character from U+4E00: frequency, second reading and reading (big-endian
 * shorts, 0 for none); phrases.txt holds a phrase a line with its syllables, most used first.
 * A reading code packs initial (bits 9-13), medial (7-8), rime (3-6) and tone 1-5 (0-2).
 */
public final class Dictionary extends ImeManager {
	static final String INITIALS = "ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙ";
	static final String MEDIALS = "ㄧㄨㄩ";
	static final String RIMES = "ㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ";
	static final String TONES = "ˉˊˇˋ˙";

	private final Environment env;
	private byte[] data;
	private final Map<Short, StringBuilder> chars = new HashMap<>();
	private final Map<Short, List<Phrase>> phrases = new HashMap<>();

	private record Phrase(String text, short[] codes) {
	}

	Dictionary(final Environment env) {
		this.env = env;
	}

	public void setServiceRequest(final ServiceRequest request) {
		request.dictionary = this;
	}

	/** Reads the dictionary folder and opens the user phrases on the calling thread. */
	public void load() {
		try {
			final File dir = env.getDataFile();
			data = Files.readAllBytes(new File(dir, "phonetic.dat").toPath());
			chars.clear();
			final Map<Short, List<Integer>> ranked = new HashMap<>();
			for (int offset = 6; offset + 6 <= data.length; offset += 6) {
				final int entry = (readCode(offset) << 16) | (0x4E00 + (offset - 6) / 6);
				for (int at = 2; at <= 4; at += 2) {
					if (readCode(offset + at) != 0) {
						ranked.computeIfAbsent((short) readCode(offset + at), k -> new ArrayList<>()).add(entry);
					}
				}
			}
			ranked.forEach((code, list) -> {
				list.sort((a, b) -> Integer.compare(b, a));
				final var sb = new StringBuilder();
				list.forEach(e -> sb.append((char) (e & 0xFFFF)));
				chars.put(code, sb);
			});
			phrases.clear();
			for (String line : Files.readAllLines(new File(dir, "phrases.txt").toPath(), StandardCharsets.UTF_8)) {
				final String[] fields = line.trim().split(" +");
				final short[] codes = new short[fields.length - 1];
				for (int i = 1; i < fields.length; i++) {
					codes[i - 1] = encode(ServiceRequest.parseSyllable(fields[i]));
				}
				phrases.computeIfAbsent(codes[0], k -> new ArrayList<>()).add(new Phrase(fields[0], codes));
			}
			env.save();
			env.load();
			converter = env.getUserDictionary();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void close() {
		env.save();
	}

	/** The unsigned big-endian short at a byte offset of phonetic.dat. */
	public int readCode(final int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	public void addUserPhrase(final String phrase, final char[][] phonetics, final String type) {
		final short[] codes = new short[phonetics.length];
		for (int i = 0; i < codes.length; i++) {
			codes[i] = encode(phonetics[i]);
		}
		env.getDictionary().addPhrase(phrase, codes, type);
	}

	/** The characters of a reading, most used first. */
	String chars(final short code) {
		final StringBuilder sb = chars.get(code);
		return sb == null ? "" : sb.toString();
	}

	/** The dictionary phrases whose syllables are codes[from] to codes[from + len - 1]. */
	List<String> phrases(final short[] codes, final int from, final int len) {
		final List<String> result = new ArrayList<>();
		for (Phrase p : phrases.getOrDefault(codes[from], List.of())) {
			boolean same = p.codes.length == len;
			for (int j = 0; same && j < len; j++) {
				same = p.codes[j] == codes[from + j];
			}
			if (same) {
				result.add(p.text);
			}
		}
		return result;
	}

	/** The dictionary phrases that are longer than the text and begin with it. */
	List<String> continuations(final String text) {
		final List<String> result = new ArrayList<>();
		for (List<Phrase> list : phrases.values()) {
			for (Phrase p : list) {
				if (p.text.length() > text.length() && p.text.startsWith(text)) {
					result.add(p.text);
				}
			}
		}
		return result;
	}

	/** The code of a syllable given as initial, medial, rime and tone slots ('\0' when empty). */
	static short encode(final char[] syllable) {
		return (short) ((INITIALS.indexOf(syllable[0]) + 1) << 9 | (MEDIALS.indexOf(syllable[1]) + 1) << 7
				| (RIMES.indexOf(syllable[2]) + 1) << 3 | (TONES.indexOf(syllable[3]) + 1));
	}

	/** The syllable of a code; the first tone has no mark. */
	public static CharSequence decodePhonetic(final short code) {
		final var sb = new StringBuilder(4);
		if ((code >> 9 & 31) > 0) {
			sb.append(INITIALS.charAt((code >> 9 & 31) - 1));
		}
		if ((code >> 7 & 3) > 0) {
			sb.append(MEDIALS.charAt((code >> 7 & 3) - 1));
		}
		if ((code >> 3 & 15) > 0) {
			sb.append(RIMES.charAt((code >> 3 & 15) - 1));
		}
		if ((code & 7) > 1) {
			sb.append(TONES.charAt((code & 7) - 1));
		}
		return sb;
	}
}
