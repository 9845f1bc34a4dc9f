/*
 * Drives the settings app's account-tab actions on a real SWT Display under GTK, with a temporary
 * home directory: sign-in, contacts import and deletion, and importing and exporting user phrases.
 * answer and poll reply to the modal dialogs those actions open, by walking GTK's top-level
 * windows on timers and emitting a response on each. runUntil and dialogText keep the event loop
 * turning until a condition holds or a result dialog is done. The display, home, db and the answer
 * queue are set once in setUp and shared by every test, so all tests work on the same
 * application-support directory and phrase database.
 */
package tw.torrevex.macos;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.*;
import org.junit.BeforeClass;
import org.junit.Test;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;

import tw.torrevex.ime.env.Dictionary;
import tw.torrevex.ime.env.ServiceRequest;

/** S5, S7-S12 through the SettingsApp methods that the account tab's buttons call. */
public class AccountToolsTest {
    /**
     * Consumed first in, first out. Each file chooser takes the next entry as a path, and each
     * message dialog takes the next entry as an Integer response id, so entries must be queued in
     * the order the dialogs open.
     */
    private static final ArrayDeque<Object> answers = new ArrayDeque<>();
    private static Display display;
    private static File home;
    private static File db;
    /**
     * Holds the file chooser that has already been given a path, until its delayed response fires.
     * poll skips it in the meantime. The value is 0 when no chooser is waiting.
     */
    private static long chooser;

    @BeforeClass
    public static void setUp() throws Exception {
        home = Files.createTempDirectory("account").toFile();
        // user.home is pointed at the fresh temporary directory before the service is configured
        // and before the Display is created.
        System.setProperty("user.home", home.getPath());
        Method config = TorrevexService.class.getDeclaredMethod("applyConfig", String.class);
        config.setAccessible(true);
        config.invoke(TorrevexService.getInstance(), "dictionaryDirectory=" + new File("Resources/Dictionary").getPath());
        display = new Display();
        SettingsApp.preferences = org.mihalis.opal.b.i.a(null, new HashMap<>());
        // The tests read and write this file directly over SQLite to check what the actions did.
        db = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "user_words_phrases.db");
    }

    /** Answers the next GTK dialogs: a file chooser with a path, a message box with an SWT button id. */
    private static void answer(Object... next) {
        answers.addAll(List.of(next));
        // Answers are queued before the action that opens the dialogs is called, because that call
        // may not return until the dialogs are answered. The first poll runs 200 ms later.
        display.timerExec(200, AccountToolsTest::poll);
    }

    private static void poll() {
        long list = GTK.gtk_window_list_toplevels();
        // The walk stops early once the queue is empty, so extra windows take no answers.
        for (long l = list; l != 0 && !answers.isEmpty(); l = OS.g_list_next(l)) {
            long w = OS.g_list_data(l);
            // The type name is copied out of GTK's C string, byte for byte up to its terminating
            // NUL.
            byte[] name = new byte[C.strlen(OS.G_OBJECT_TYPE_NAME(w))];
            C.memmove(name, OS.G_OBJECT_TYPE_NAME(w), name.length);
            String type = new String(name);
            if (w == chooser || !GTK.gtk_widget_get_visible(w)) {
                continue;
            } else if (type.endsWith("FileChooserDialog")) {
                // GTK takes a NUL-terminated C string, so the path is encoded as UTF-8 with a
                // trailing '\0' and copied into memory from g_malloc. That memory is freed as soon
                // as set_filename returns.
                byte[] path = (answers.poll() + "\0").getBytes(StandardCharsets.UTF_8);
                long p = OS.g_malloc(path.length);
                C.memmove(p, path, path.length);
                GTK3.gtk_file_chooser_set_filename(chooser = w, p);
                OS.g_free(p);
                // Accept is sent 300 ms later. Until then, chooser keeps later polls from handing
                // the same dialog another answer.
                display.timerExec(300, () -> {
                    OS.g_signal_emit_by_name(w, "response\0".getBytes(), GTK.GTK_RESPONSE_ACCEPT);
                    chooser = 0;
                });
            } else if (type.endsWith("MessageDialog")) {
                // The next queued answer must be an Integer here; any other type fails the cast.
                OS.g_signal_emit_by_name(w, "response\0".getBytes(), (Integer) answers.poll());
            }
        }
        OS.g_list_free(list);
        // Polling continues every 200 ms while answers remain and stops once the queue is empty.
        if (!answers.isEmpty()) {
            display.timerExec(200, AccountToolsTest::poll);
        }
    }

    private static void runUntil(java.util.function.BooleanSupplier done) {
        // Gives up after 60 s. When no event is waiting, a 100 ms empty timer makes sleep wake up
        // so done is checked again.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean() && System.currentTimeMillis() < end;) {
            if (!display.readAndDispatch()) {
                display.timerExec(100, () -> { });
                display.sleep();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The text of the dialog of that title once done (button enabled); closes it. */
    private static String dialogText(String title) {
        String[] text = new String[1];
        Runnable[] check = new Runnable[1];
        check[0] = () -> {
            for (Shell shell : display.getShells()) {
                // Shells with another title get an empty three-slot array, so c[2] is null and
                // they are skipped. The titled shell's second child is read as the Label with the
                // text and its third child as the button. The check repeats every 100 ms until
                // that button is enabled.
                Control[] c = shell.getText().equals(title) ? shell.getChildren() : new Control[3];
                if (c[2] != null && c[2].isEnabled()) {
                    text[0] = ((Label) c[1]).getText();
                    shell.dispose();
                    return;
                }
            }
            display.timerExec(100, check[0]);
        };
        display.timerExec(100, check[0]);
        runUntil(() -> text[0] != null);
        return text[0];
    }

    private static int count(File file, String table, String type) throws Exception {
        // open(false) does not create a missing file. With LIKE, "%" counts all rows, and "C" or
        // "U" match only that exact type.
        SQLiteConnection connection = new SQLiteConnection(file).open(false);
        SQLiteStatement st = connection.prepare("SELECT count(*) FROM " + table + " WHERE type LIKE ?").bind(1, type);
        st.step();
        int count = st.columnInt(0);
        connection.dispose();
        return count;
    }

    /**
     * Callers close the dictionary before calling SettingsApp, so the phrase database is no longer
     * held open by it.
     */
    private static Dictionary dictionary() {
        Dictionary dictionary = Dictionary.create(AppSettings.getInstance(), UserWordStore.getInstance());
        dictionary.setServiceRequest(ServiceRequest.create(null, AppSettings.getInstance(), UserWordStore.getInstance()));
        dictionary.load();
        return dictionary;
    }

    /** A name's syllables, read as importContacts reads them. */
    private static char[][] syllables(Dictionary dictionary, String name, List<String> texts) {
        char[][] phonetics = new char[name.length()][];
        for (int i = 0; i < name.length(); i++) {
            // 19968 is 0x4E00, the same base EngineRulesTest uses. texts.get(i) matches character
            // i only when texts is passed in empty.
            texts.add(Dictionary.decodePhonetic((short) dictionary.readCode(6 + (name.charAt(i) - 19968) * 6 + 4)).toString());
            phonetics[i] = ServiceRequest.parseSyllable(texts.get(i));
        }
        return phonetics;
    }

    /** The user refuses the sign-in that the printed address asks for (Google's, with no googleApiRootUrl). */
    private static List<String> refuseSignIn() {
        // Each printed sign-in address is rewritten to the value of its redirect_uri parameter
        // with ?error=access_denied appended. The sign-in therefore receives a refusal on its own
        // redirect.
        return GoogleServicesTest.browser(address -> address.replaceAll(".*redirect_uri=([^&]*).*", "$1") + "?error=access_denied");
    }

    @Test
    public void signInFailureShowsMessageAndEnablesButton() {
        List<String> printed = refuseSignIn();
        org.mihalis.opal.b.e panel = SettingsApp.preferences.a(null, null, "");
        SettingsApp.addSignInSection(display, panel);
        panel.b();
        // The sign-in button is found by child positions in the preferences panel's layout.
        Control signIn = ((Composite) ((Composite) SettingsApp.preferences.c().getChildren()[1]).getChildren()[0]).getChildren()[1];
        answer(SWT.OK);
        new AccountListener(panel).a();
        assertFalse(signIn.isEnabled());
        // The queued OK closes the failure message. The test then waits until that answer is used
        // and the button is enabled again.
        runUntil(() -> answers.isEmpty() && signIn.isEnabled());
        assertTrue(printed.get(0).startsWith("https://accounts.google.com/o/oauth2/auth?"));
    }

    @Test
    public void contactsImportReportsFailure() {
        refuseSignIn();
        new ImportContactsAction(display).a();
        assertTrue(dialogText("匯入Google聯絡人姓名").startsWith("無法匯入聯絡人。("));
    }

    @Test
    public void phrasesStopAtEightCharacters() {
        Dictionary dictionary = dictionary();
        String eight = "你們好我們大家都";
        // Eight characters are accepted; adding the ninth must throw IllegalStateException.
        dictionary.addUserPhrase(eight, syllables(dictionary, eight, new ArrayList<>()), "U");
        try {
            dictionary.addUserPhrase(eight + "好", syllables(dictionary, eight + "好", new ArrayList<>()), "U");
            fail();
        } catch (IllegalStateException noTableForNine) {
            dictionary.close();
        }
    }

    @Test
    public void contactSyllablesAndDeleteContacts() throws Exception {
        Dictionary dictionary = dictionary();
        List<String> texts = new ArrayList<>();
        char[][] name = syllables(dictionary, "王小明", texts);
        assertEquals(List.of("ㄨㄤˊ", "ㄒㄧㄠˇ", "ㄇㄧㄥˊ"), texts);
        dictionary.addUserPhrase("王小明", name, "C");
        // By the counts below, the three-character name is stored in user_phrase_3 and the
        // two-character one in user_phrase_2.
        dictionary.addUserPhrase("小明", new char[][]{name[1], name[2]}, "C");
        dictionary.addUserPhrase("明天", syllables(dictionary, "明天", new ArrayList<>()), "U");
        dictionary.close();
        SettingsApp.deleteContacts();
        assertEquals(0, count(db, "user_phrase_3", "C") + count(db, "user_phrase_2", "C"));
        // deleteContacts removes only type C rows; the type U phrase 明天 stays.
        assertEquals(1, count(db, "user_phrase_2", "U"));
    }

    @Test
    public void textImportLogsFailedLines() throws Exception {
        File text = new File(home, "phrases.txt");
        // Java's UTF_16 writes a byte order mark and then big-endian characters.
        Files.write(text.toPath(), "你好\tㄋㄧˇ\tㄏㄠˇ\n我們\tㄨㄛˇ\tㄇㄣ˙\n".getBytes(StandardCharsets.UTF_16));
        answer(text.getPath());
        SettingsApp.importUserPhrasesFromText(display);
        // hidden field separator: no line splits into a phrase and its syllables
        String[] message = dialogText("匯入使用者詞彙").split("請參閱匯入日誌: ");
        // The first part is the number of imported phrases and the second the path of the import
        // log, which has one line per failed input line.
        assertEquals("0", message[0]);
        // ISO_8859_1 decodes any byte sequence, so the log can be read line by line whatever
        // encoding it was written in.
        assertEquals(2, Files.readAllLines(new File(message[1]).toPath(), StandardCharsets.ISO_8859_1).size());
    }

    @Test
    public void androidImportReportsFailureAndRemovesCopy() throws Exception {
        File android = new File(home, "android.db");
        // open(true) creates the file; it holds only a words table with a single word column.
        new SQLiteConnection(android).open(true).exec("CREATE TABLE words (word TEXT)").dispose();
        answer(android.getPath());
        SettingsApp.importAndroidUserPhrases(display);
        // hidden query: the import fails as a whole, with its reason
        assertTrue(dialogText("匯入使用者詞彙").startsWith(android + " ("));
        // No copy of the Android database, named with android_user_words_phrases_, is left in home
        // after the failure.
        assertFalse(List.of(home.list()).toString().contains("android_user_words_phrases_"));
    }

    @Test
    public void userPhrasesDbImportReportsFailure() {
        // Picks the app's own phrase database as the file to import.
        answer(db.getPath());
        SettingsApp.importUserPhrasesDb(display);
        assertTrue(dialogText("匯入使用者詞彙").startsWith(db + " ("));
    }

    @Test
    public void exportBacksUpAndAsksBeforeOverwriting() throws Exception {
        File target = new File(home, "user_words_phrases.db");
        UserWordStore.getInstance().load();
        // The folder goes to the file chooser and OK to the message box that follows.
        answer(home.getPath(), SWT.OK);
        SettingsApp.exportUserPhrasesDb(display);
        assertEquals(count(db, "user_phrase_2", "%"), count(target, "user_phrase_2", "%"));

        new SQLiteConnection(db).open(false).exec("INSERT INTO user_phrase_2 VALUES ('測試', 'X', 1, 2)").dispose();
        answer(home.getPath(), SWT.CANCEL);
        SettingsApp.exportUserPhrasesDb(display);
        // This export is answered CANCEL, so the target keeps its earlier row count, one less than
        // db after the insert.
        assertEquals(count(db, "user_phrase_2", "%") - 1, count(target, "user_phrase_2", "%"));
    }
}
