/*
 * Exercises the input engine on the dictionary folder under Resources/Dictionary, using a
 * temporary copy of its user phrase database: syllable parsing and decoding, two keyboard layouts,
 * candidate order and paging, associations, and adding and removing user phrases. Before each
 * test, load builds an Environment and a ConfigSource inline, creates the Dictionary through
 * ImeManager and creates a ServiceRequest that takes the keys. type and type3 reset that request
 * and feed it one KeyInput per character. The config reads the layout field on each call, so a
 * test can switch keyboard layout midway.
 */
package tw.torrevex.ime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import tw.torrevex.ime.env.CandidateItem;
import tw.torrevex.ime.env.CharMapper;
import tw.torrevex.ime.env.ConfigSource;
import tw.torrevex.ime.env.Dictionary;
import tw.torrevex.ime.env.Environment;
import tw.torrevex.ime.env.ImeManager;
import tw.torrevex.ime.env.PhraseStore;
import tw.torrevex.ime.env.ServiceRequest;
import tw.torrevex.ime.state.KeyInput;
import tw.torrevex.macos.FileLogger;
import tw.torrevex.macos.data.DictionaryIndex;

/** The rules under the engine, on the shipped dictionary folder and a copy of its user phrases. */
public class EngineRulesTest {
	/**
	 * Read by getKeyboardLayout on every call. JUnit makes a new instance for each test, so each
	 * test starts on layout 1.
	 */
	private int layout = 1;
	private Dictionary dictionary;
	private ServiceRequest request;

	@Before
	public void load() throws Exception {
		// A fresh copy is made for every test, so phrases that one test adds or deletes never
		// reach the shipped file or the next test.
		final File db = new File(Files.createTempDirectory("engine").toFile(), "user_words_phrases.db");
		Files.copy(new File("Resources/Dictionary/user_words_phrases.db").toPath(), db.toPath());
		final Environment env = new Environment() {
			private DictionaryIndex index;

			public FileLogger getSettings() {
				return FileLogger.instance;
			}

			public File getDataFile() {
				return new File("Resources/Dictionary");
			}

			// Opens the index over the copied file; any failure is rethrown unchecked. save closes
			// the index only if load got as far as opening it.
			public void load() {
				try {
					index = new DictionaryIndex(db);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			public void save() {
				if (index != null) {
					index.close();
				}
			}

			public PhraseStore getDictionary() {
				return index;
			}

			public CharMapper getUserDictionary() {
				// Maps every character to '\0'.
				return c -> '\0';
			}
		};
		final ConfigSource config = new ConfigSource() {
			public boolean isEscClearsSentence() {
				return false;
			}

			public int getSelectKeyCount() {
				return 4;
			}

			public int getLayoutType() {
				return 1;
			}

			public int getKeyboardLayout() {
				return layout;
			}

			public boolean isEnableSymbols() {
				return true;
			}

			public boolean isTrialOnly() {
				return false;
			}
		};
		dictionary = ImeManager.create(config, env);
		dictionary.load();
		request = ServiceRequest.create(null, config, env);
	}

	/**
	 * Resetting first makes each call a new composition. Lower-case letters are sent as their
	 * upper-case code, for example 's' (115) becomes 83. The five marks map by position, so '/'
	 * becomes 191. Other characters, such as digits and space, keep their own value, so '3'
	 * becomes 51.
	 */
	private String type(final String keys) {
		request.reset(true);
		for (char c : keys.toCharArray()) {
			final int code = c >= 'a' ? c - 32 : ",./;-".indexOf(c) >= 0 ? new int[] { 188, 190, 191, 186, 189 }[",./;-".indexOf(c)] : c;
			request.type(new KeyInput(code, c, false, false));
		}
		return request.getComposingText().toString();
	}

	/**
	 * Appends each word followed by its type letter, except when the type is a space, and
	 * separates entries with spaces, for example "你好U 你 妳 擬".
	 */
	private String words(final List<CandidateItem> list) {
		final StringBuilder sb = new StringBuilder();
		list.forEach(item -> sb.append(item.word).append(item.type == ' ' ? "" : String.valueOf(item.type)).append(' '));
		return sb.toString().trim();
	}

	@Test
	public void syllablesEncodeAndDecodeWithTheirTones() {
		final char[] slots = ServiceRequest.parseSyllable("˙ㄇㄚ");
		// The assertion shows that the tone mark moves to the last slot and that '\0' fills the
		// unused middle slot.
		assertEquals("ㄇ\0ㄚ˙", new String(slots));
		// For 你 (U+4F60, 0x160 = 352 past U+4E00) the index is 6 + 352 × 6 + 4 = 2122.
		assertEquals("ㄋㄧˇ", Dictionary.decodePhonetic((short) dictionary.readCode(6 + ('你' - 0x4E00) * 6 + 4)).toString());
		// the first tone carries no mark, so a syllable without one is of the first tone
		assertEquals("ㄇㄚ", Dictionary.decodePhonetic((short) dictionary.readCode(6 + ('媽' - 0x4E00) * 6 + 4)).toString());
		assertEquals("媽 嗎", type("a8 ") + " " + type("a87"));
		assertEquals("好 郝", words(type3("cl3")));
		assertEquals("好 號 浩", words(type3("cl4")));
		// parseSyllable has to throw IllegalArgumentException for a non-phonetic character; if it
		// returns, the AssertionError fails the test.
		try {
			ServiceRequest.parseSyllable("ㄋx");
			throw new AssertionError("accepted");
		} catch (IllegalArgumentException expected) {
			// a line of an import fails
		}
	}

	/**
	 * 999 is more than any of these lists holds, so the whole candidate list comes back.
	 */
	private List<CandidateItem> type3(final String keys) {
		type(keys);
		return request.getCandidates(999);
	}

	@Test
	public void keyboardLayoutsTypeTheirKeys() {
		assertEquals("你好", type("su3cl3"));
		assertEquals("ㄓㄨㄥ", type("5j/"));
		// Takes effect on the next type call, because the config reads the field each time.
		layout = 3;
		assertEquals("你好", type("nejhzj"));
		// ㄐ and ㄒ turn into ㄓ and ㄕ before ㄨ or a rime, ㄍ into ㄑ before ㄧ; a lone initial ends as a rime
		assertEquals("中", type("gxl "));
		assertEquals("是", type("ck"));
		assertEquals("請", type("velj"));
		assertEquals("歐 安 兒", type("p ") + " " + type("m ") + " " + type("hf"));
	}

	@Test
	public void candidatesComeLongestFirstAndEndWithNull() {
		// The whole three-syllable phrase is listed first, then the two-syllable prefix, then the
		// single characters of the first syllable.
		type("su3cl3a87");
		assertEquals("你好嗎 你好 你 妳 擬", words(request.getCandidates(999)));
		type("g4");
		final List<CandidateItem> page = request.getCandidates(5);
		assertEquals("是 事 市 世 式", words(page));
		// A page of 5 ends with a sixth, null slot, so get(5) returns null instead of throwing.
		assertNull(page.get(5));
		assertTrue(page.get(0).continuous);
		type("su3");
		assertTrue(request.select(request.getCandidates(1).get(0)));
		request.getHistory().add(request.getSelectedText().toString());
		request.reset(true);
		// After 你 has been selected and added to the history, an empty composition lists its
		// associations, each marked with type '+'.
		assertEquals("好+ 好嗎+ 們+", words(request.getCandidates(999)));
	}

	@Test
	public void userPhrasesComeFirstAndGo() throws Exception {
		// The copied database already holds 好朋友 as a type U phrase, listed ahead of the
		// dictionary's single characters.
		assertEquals("好朋友U 好 郝", words(type3("cl3q/6u.3")));
		dictionary.addUserPhrase("你好", new char[][] { ServiceRequest.parseSyllable("ㄋㄧˇ"),
				ServiceRequest.parseSyllable("ㄏㄠˇ") }, "U");
		final List<CandidateItem> list = type3("su3cl3");
		// The user phrase takes the place of the dictionary's own 你好 rather than being listed next
		// to it.
		assertEquals("你好U 你 妳 擬", words(list));
		PhraseStore.instance.removePhrase(list.get(0));
		assertEquals("你好 你 妳 擬", words(type3("su3cl3")));
		assertEquals("王小明C", words(type3("j;6vul3au/6")).split(" ")[0]);
		// delete returns the number of rows removed: exactly one type C row in user_phrase_3, the
		// three-character name 王小明.
		assertEquals(1, PhraseStore.instance.delete("user_phrase_3", "type='C'", null));
		assertEquals("王小明", words(type3("j;6vul3au/6")).split(" ")[0]);
	}
}
