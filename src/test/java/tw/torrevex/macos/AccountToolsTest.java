package tw.torrevex.macos;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;

/** S5, S7, S9-S12 from the SettingsApp methods that the account tab's buttons call. */
public class AccountToolsTest {
    private static final String LOG = "請參閱匯入日誌: ";
    private static final Deque<Object> answers = new ArrayDeque<>();
    private static Display display;
    private static File home;
    private static long answered;

    @BeforeClass
    public static void setUp() throws Exception {
        home = Files.createTempDirectory("account").toFile();
        System.setProperty("user.home", home.getPath());
        Method config = TorrevexService.class.getDeclaredMethod("applyConfig", String.class);
        config.setAccessible(true);
        config.invoke(TorrevexService.getInstance(),
                "dictionaryDirectory=" + new File("Resources/Dictionary").getAbsolutePath());
        display = new Display();
        SettingsApp.preferences = org.mihalis.opal.b.i.a(null, new HashMap<>());
        UserWordStore.getInstance().load();
        UserWordStore.getInstance().save();
    }

    /** Answers the coming GTK dialogs in turn: a path for a file chooser, an SWT button id for a message box. */
    private static void answer(Object... next) {
        answers.addAll(List.of(next));
        display.timerExec(200, AccountToolsTest::poll);
    }

    private static void poll() {
        long list = GTK.gtk_window_list_toplevels();
        for (long l = list; l != 0 && !answers.isEmpty(); l = OS.g_list_next(l)) {
            long w = OS.g_list_data(l);
            long name = OS.G_OBJECT_TYPE_NAME(w);
            byte[] type = new byte[C.strlen(name)];
            C.memmove(type, name, type.length);
            if (w == answered || !GTK.gtk_widget_get_visible(w)) {
                continue;
            }
            answered = w;
            if (new String(type).equals("GtkFileChooserDialog")) {
                byte[] path = (answers.poll() + "\0").getBytes(StandardCharsets.UTF_8);
                long p = OS.g_malloc(path.length);
                C.memmove(p, path, path.length);
                GTK3.gtk_file_chooser_set_filename(w, p);
                OS.g_free(p);
                display.timerExec(300, () -> OS.g_signal_emit_by_name(w, "response\0".getBytes(), GTK.GTK_RESPONSE_ACCEPT));
            } else if (new String(type).equals("GtkMessageDialog")) {
                OS.g_signal_emit_by_name(w, "response\0".getBytes(), (Integer) answers.poll());
            }
        }
        OS.g_list_free(list);
        if (!answers.isEmpty()) {
            display.timerExec(200, AccountToolsTest::poll);
        }
    }

    /** Runs the events until the dialog of that title says marker, closes it and answers its text. */
    private static String dialogText(String title, String marker) {
        String[] text = new String[1];
        Runnable[] check = new Runnable[1];
        check[0] = () -> {
            for (Shell shell : display.getShells()) {
                for (Control c : shell.getText().equals(title) ? shell.getChildren() : new Control[0]) {
                    if (c instanceof Label && ((Label) c).getText().contains(marker)) {
                        text[0] = ((Label) c).getText();
                        shell.dispose();
                        return;
                    }
                }
            }
            display.timerExec(100, check[0]);
        };
        display.timerExec(100, check[0]);
        runUntil(() -> text[0] != null);
        return text[0];
    }

    private static void runUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        display.timerExec(100, () -> { });
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.timerExec(100, () -> { });
                display.sleep();
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static int count(File db, String table) throws Exception {
        SQLiteConnection connection = new SQLiteConnection(db).open(false);
        try {
            SQLiteStatement st = connection.prepare("SELECT count(*) FROM " + table);
            st.step();
            return st.columnInt(0);
        } finally {
            connection.dispose();
        }
    }

    private static void buttons(Composite parent, List<Button> found) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Button && ((Button) c).getText().isEmpty()) {
                found.add((Button) c);
            } else if (c instanceof Composite) {
                buttons((Composite) c, found);
            }
        }
    }

    @Test
    public void signInWithoutGoogleShowsTheReasonAndEnablesTheButtonAgain() {
        org.mihalis.opal.b.e panel = SettingsApp.preferences.a(null, null, "");
        SettingsApp.addSignInSection(display, panel);
        panel.b();
        List<Button> found = new java.util.ArrayList<>();
        buttons(SettingsApp.preferences.c(), found);
        answer(SWT.OK);
        new AccountListener(panel).a();
        assertFalse(found.get(0).isEnabled());
        runUntil(() -> answers.isEmpty() && found.get(0).isEnabled());
    }

    @Test
    public void contactsImportWithoutGoogleReportsItsFailure() {
        new ImportContactsAction(display).a();
        assertTrue(dialogText("匯入Google聯絡人姓名", "無法").startsWith("無法匯入聯絡人。("));
    }

    @Test
    public void textImportLogsEachLineThatFails() throws Exception {
        File text = new File(home, "phrases.txt");
        Files.write(text.toPath(), "你好\tㄋㄧˇ\tㄏㄠˇ\n我們\tㄨㄛˇ\tㄇㄣ˙\n".getBytes(StandardCharsets.UTF_16));
        answer(text.getPath());
        SettingsApp.importUserPhrasesFromText(display);
        // the field separator is a hidden string: no line splits into a phrase and its syllables
        String[] message = dialogText("匯入使用者詞彙", LOG).split(LOG);
        assertEquals("0", message[0]);
        assertEquals(2, Files.readAllLines(new File(message[1]).toPath(), StandardCharsets.ISO_8859_1).size());
    }

    @Test
    public void androidImportReportsItsFailureAndRemovesItsCopy() throws Exception {
        File android = new File(home, "android.db");
        new SQLiteConnection(android).open(true).exec("CREATE TABLE words (word TEXT)").dispose();
        answer(android.getPath());
        SettingsApp.importAndroidUserPhrases(display);
        // the query is a hidden string: the import fails as a whole, with its reason
        String message = dialogText("匯入使用者詞彙", LOG);
        assertTrue(message, message.startsWith(android + " ("));
        assertFalse(List.of(home.list()).stream().anyMatch(f -> f.startsWith("android_user_words_phrases_")));
    }

    @Test
    public void userPhrasesDbImportReportsItsFailure() {
        File source = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "user_words_phrases.db");
        answer(source.getPath());
        SettingsApp.importUserPhrasesDb(display);
        String message = dialogText("匯入使用者詞彙", LOG);
        assertTrue(message, message.startsWith(source + " ("));
    }

    @Test
    public void exportBacksUpTheUserPhrasesAndAsksBeforeOverwriting() throws Exception {
        File source = new File(TorrevexService.getInstance().getApplicationSupportDirectory(), "user_words_phrases.db");
        File dir = new File(home, "export");
        dir.mkdir();
        File target = new File(dir, "user_words_phrases.db");
        answer(dir.getPath(), SWT.OK);
        SettingsApp.exportUserPhrasesDb(display);
        assertEquals(count(source, "user_phrase_2"), count(target, "user_phrase_2"));

        new SQLiteConnection(source).open(false)
                .exec("INSERT INTO user_phrase_2 (phrase, type, p1, p2) VALUES ('測試', 'U', 1, 2)").dispose();
        answer(dir.getPath(), SWT.CANCEL);
        SettingsApp.exportUserPhrasesDb(display);
        assertEquals(count(source, "user_phrase_2") - 1, count(target, "user_phrase_2"));
        answer(dir.getPath(), SWT.OK, SWT.OK);
        SettingsApp.exportUserPhrasesDb(display);
        assertEquals(count(source, "user_phrase_2"), count(target, "user_phrase_2"));
    }
}
