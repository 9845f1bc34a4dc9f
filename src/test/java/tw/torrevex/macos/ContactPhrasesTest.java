package tw.torrevex.macos;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;

import tw.torrevex.ime.env.Dictionary;
import tw.torrevex.ime.env.ServiceRequest;

/** S7/S8: contacts' names as user phrases of type C, and their removal. */
public class ContactPhrasesTest {
    private static File db;

    @BeforeClass
    public static void setUp() throws Exception {
        File home = Files.createTempDirectory("contacts").toFile();
        System.setProperty("user.home", home.getPath());
        Method config = TorrevexService.class.getDeclaredMethod("applyConfig", String.class);
        config.setAccessible(true);
        config.invoke(TorrevexService.getInstance(),
                "dictionaryDirectory=" + new File("Resources/Dictionary").getAbsolutePath());
        db = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "user_words_phrases.db");
    }

    private static Dictionary dictionary() {
        Dictionary dictionary = Dictionary.create(AppSettings.getInstance(), UserWordStore.getInstance());
        dictionary.setServiceRequest(ServiceRequest.create(null, AppSettings.getInstance(), UserWordStore.getInstance()));
        dictionary.load();
        return dictionary;
    }

    /** The syllables of a name, read from the dictionary table as importContacts reads them. */
    private static char[][] syllables(Dictionary dictionary, String name, List<String> texts) {
        char[][] phonetics = new char[name.length()][];
        for (int i = 0; i < name.length(); i++) {
            short code = (short) dictionary.readCode(6 + (name.charAt(i) - 19968) * 6 + 4);
            texts.add(Dictionary.decodePhonetic(code).toString());
            phonetics[i] = ServiceRequest.parseSyllable(texts.get(i));
        }
        return phonetics;
    }

    private static int count(String table, String type) throws Exception {
        SQLiteConnection connection = new SQLiteConnection(db).open(false);
        try {
            SQLiteStatement st = connection.prepare("SELECT count(*) FROM " + table + " WHERE type=?");
            st.bind(1, type).step();
            return st.columnInt(0);
        } finally {
            connection.dispose();
        }
    }

    @Test
    public void nameSyllablesComeFromTheDictionary() {
        Dictionary dictionary = dictionary();
        List<String> texts = new ArrayList<>();
        syllables(dictionary, "王小明", texts);
        dictionary.close();
        assertEquals(List.of("ㄨㄤˊ", "ㄒㄧㄠˇ", "ㄇㄧㄥˊ"), texts);
    }

    @Test
    public void phrasesOfTwoToEightCharactersAreKeptLongerOnesRefused() throws Exception {
        Dictionary dictionary = dictionary();
        char[][] eight = syllables(dictionary, "你們好我們大家都", new ArrayList<>());
        dictionary.addUserPhrase("你們好我們大家都", eight, "U");
        try {
            dictionary.addUserPhrase("你們好我們大家都好", syllables(dictionary, "你們好我們大家都好", new ArrayList<>()), "U");
            fail();
        } catch (IllegalStateException refused) {
            // no table for nine characters
        } finally {
            dictionary.close();
        }
        assertEquals(1, count("user_phrase_8", "U"));
    }

    @Test
    public void deleteContactsRemovesOnlyTypeCRows() throws Exception {
        Dictionary dictionary = dictionary();
        char[][] name = syllables(dictionary, "王小明", new ArrayList<>());
        dictionary.addUserPhrase("王小明", name, "C");
        dictionary.addUserPhrase("小明", new char[][]{name[1], name[2]}, "C");
        dictionary.addUserPhrase("明天", syllables(dictionary, "明天", new ArrayList<>()), "U");
        dictionary.close();
        assertEquals(1, count("user_phrase_3", "C"));

        SettingsApp.deleteContacts();

        assertEquals(0, count("user_phrase_3", "C"));
        assertEquals(0, count("user_phrase_2", "C"));
        assertEquals(1, count("user_phrase_2", "U"));
    }
}
