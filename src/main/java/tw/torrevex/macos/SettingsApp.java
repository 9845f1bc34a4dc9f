/*
 * Runs the macOS settings program for the input method. main first checks for a running copy, then
 * reads ports and service settings from its arguments and starts a licence check with a UDP server
 * on a background thread. It then fills settingsValues from AppSettings and builds the controls.
 * Only when preferences.a(initialSize) returns true does it write the chosen values back through
 * AppSettings and notify two local TCP listeners. The account panel is built either from
 * addStatusRow plus addImportExportButtons or from addSignInSection, and handleSignIn later
 * rebuilds it from the server's licence answer. The phrase-changing actions each load a Dictionary
 * over the shared UserWordStore, change user phrases and close it again; all of them depend on
 * main having set the static preferences field before they open any dialog.
 */
package tw.torrevex.macos;

import com.google.api.services.oauth2.model.Userinfo;
import com.google.zxing.EncodeHintType;
import org.eclipse.swt.SWT;

import tw.torrevex.ime.db.Cursor;
import tw.torrevex.ime.db.Database;
import tw.torrevex.ime.env.Dictionary;
import tw.torrevex.ime.env.ServiceRequest;
import tw.torrevex.ime.state.StateMachine;
import tw.torrevex.macos.candidate.CandidateStyle;
import tw.torrevex.macos.candidate.ThemeFactory;
import tw.torrevex.macos.qrcode.QrCodeWriter;
import tw.torrevex.macos.barcode.image.ImageFormat;
import tw.torrevex.macos.barcode.vcard.VCard;
import tw.torrevex.macos.storage.PhraseDatabase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SettingsApp {
    /**
     * Port of the local listener that gets the reload request after settings are saved. main
     * replaces it with args[0] when at least two arguments are given, and rerunWithAdmin passes
     * the current value on to the new process.
     */
    private static int reloadPort = 60445;
    /**
     * Port of the listener that sendToImk connects to. It is replaced by args[1] in the same case
     * as reloadPort and is also passed on by rerunWithAdmin.
     */
    private static int imkPort = 60444;

    /**
     * Assigned once in main from settingsValues. The methods that build message boxes, file
     * dialogs or progress dialogs take their parent Shell from preferences.c(), so they need main
     * to have reached that assignment first; the handler in isAlreadyRunning checks it for null.
     */
    static org.mihalis.opal.b.i preferences;
    /**
     * Keys are the setting names used by the controls built in main, and values start as the
     * current AppSettings values. The save path reads them back by key through preferences, and
     * handleSignIn adds one more entry before building LicenseRegisterTask.
     */
    private static final Map<String, Object> settingsValues = new HashMap<String, Object>();

    /**
     * Assigned in addSignInSection and used again in both failure branches of handleSignIn, so
     * those branches rely on addSignInSection having run before a sign-in attempt.
     */
    static org.mihalis.opal.b.b.b_2 signInButton;

    /**
     * Created on first use by getGson; queryLicense uses the same instance to serialise the
     * request and to parse the server's reply.
     */
    private static com.google.gson.Gson gson;

    /**
     * Both come from the settings object loaded in main. getServerHost and getServerPort replace
     * blank values with built-in defaults, so these two fields may stay null.
     */
    private static String serverHost;
    private static String serverPortText;

    /**
     * Builds the Gson instance with a fixed date format on the first call and returns that same
     * instance on every later call.
     */
    static com.google.gson.Gson getGson() {
        if (gson == null) {
            gson = new com.google.gson.GsonBuilder()
                    .setDateFormat("").create();
        }
        return gson;
    }

    /**
     * Connects to the loopback address on imkPort, since InetAddress.getByName(null) yields
     * loopback, with a two-second connect timeout. It writes s as UTF-8 with no line terminator,
     * flushes, and lets try-with-resources close the socket. Any IOException, including no
     * listener on the port, is swallowed, so the caller always continues.
     */
    private static void sendToImk(String s) {
        log("Send " + s + " to IMK server");
        try (Socket clientSocket = new Socket()) {
            clientSocket.connect(new InetSocketAddress(InetAddress.getByName(null), imkPort), 2000);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), StandardCharsets.UTF_8));
            bw.write(s);
            bw.flush();
        } catch (IOException e) {

        }
    }

    /**
     * Fills the account panel for a user who is not signed in: a label, the sign-in button with
     * AccountListener and ContactEmailListener, a blank label, and a button bound to
     * DictionaryOpenAction. The sign-in button is kept in signInButton so handleSignIn can reach
     * it later, and every width and gap goes through CommonUtils.scaleSize for the default
     * display.
     */
    static void addSignInSection(org.eclipse.swt.widgets.Display shell, final org.mihalis.opal.b.e panel) {
        panel.a(new org.mihalis.opal.b.b.k(CommonUtils.scrambleText(""))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));

        signInButton = new org.mihalis.opal.b.b.b_2(
                CommonUtils.scrambleText(""),
                new AccountListener(panel),
                new ContactEmailListener(panel, shell)
        );
        panel.a(signInButton.f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 130))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));

        panel.a(new org.mihalis.opal.b.b.k(""));

        panel.a(new org.mihalis.opal.b.b.b_2("", new DictionaryOpenAction())
                .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 180))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));
    }

    /**
     * Adds the signed-in email and a button bound to ContactsLoadAction, each in its own
     * composite. Only a leading "win|" is removed, so "win|user@host" shows as "user@host", while
     * "macos|user@host" keeps its prefix.
     */
    static void addStatusRow(org.eclipse.swt.widgets.Display shell, org.mihalis.opal.b.e panel, String email) {
        if (email.startsWith("win|")) {
            email = email.substring(4);
        }
        org.mihalis.opal.b.c_2 composite = new org.mihalis.opal.b.c_2();

        composite.a(new org.mihalis.opal.b.b.k(CommonUtils.scrambleText("") + email, 1)
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5))
                .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 220))
                .b(false)
                .c(2));
        panel.a(composite);

        composite = new org.mihalis.opal.b.c_2();
        composite.a(new org.mihalis.opal.b.b.b_2("", new ContactsLoadAction(panel, shell))
                .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 80))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));
        panel.a(composite);
    }

    /**
     * Loads and closes a Dictionary on the UI thread through syncExec, so a worker thread that
     * calls it waits until the load has finished. The setup order is the same in every method here
     * that builds a Dictionary: store and settings, Dictionary.create, StateMachine.getInstance, a
     * ServiceRequest attached to the dictionary, then load.
     */
    static void refreshUserPhrases(org.eclipse.swt.widgets.Display shell) {
        shell.syncExec(() -> {
            UserWordStore userWordStore = UserWordStore.getInstance();
            AppSettings appSettings = AppSettings.getInstance();
            Dictionary dictionary = Dictionary.create(appSettings, userWordStore);
            // The return value is dropped; the call stays in the sequence ahead of
            // ServiceRequest.create, as in each other place that loads a Dictionary in this class.
            StateMachine.getInstance(null, appSettings, null);
            ServiceRequest serviceRequest = ServiceRequest.create(null, appSettings, userWordStore);
            dictionary.setServiceRequest(serviceRequest);
            dictionary.load();
            dictionary.close();
        });
    }

    /**
     * Adds a separator and then four composites holding two, two, two and one buttons, all at one
     * width of 188 scaled units. The pairs are contact import with ClearContactsAction,
     * RefreshDictAction with PhraseFileAction, and database export with import, followed by
     * HistoryAction alone. Each composite is added to the panel only after its buttons are placed
     * in it.
     */
    static void addImportExportButtons(org.eclipse.swt.widgets.Display shell, org.mihalis.opal.b.e panel) {
        int buttonWidth = CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 188);

        panel.a(new org.mihalis.opal.b.b.p());

        org.mihalis.opal.b.b.t btnImportContact = new org.mihalis.opal.b.b.b_2("匯入Google聯絡人姓名",
                new ImportContactsAction(shell),
                1)
                .f(buttonWidth)
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 10));
        org.mihalis.opal.b.b.t btnClearContact = new org.mihalis.opal.b.b.b_2("從用戶詞庫中刪除聯絡人",
                new ClearContactsAction(),
                1)
                .f(buttonWidth)
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 10));
        org.mihalis.opal.b.c_2 composite = new org.mihalis.opal.b.c_2();
        composite.a(btnImportContact);
        composite.a(btnClearContact);
        panel.a(composite);

        composite = new org.mihalis.opal.b.c_2();
        org.mihalis.opal.b.b.t btnDeleteContact = new org.mihalis.opal.b.b.b_2("", new RefreshDictAction(shell),
                1)
                .f(buttonWidth)
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 10));
        org.mihalis.opal.b.b.t btnHistory = new org.mihalis.opal.b.b.b_2("", new PhraseFileAction(shell),
                1)
                .f(buttonWidth)
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 10));
        composite.a(btnDeleteContact);
        composite.a(btnHistory);
        panel.a(composite);

        composite = new org.mihalis.opal.b.c_2();
        org.mihalis.opal.b.b.t btnBackupUserWords = new org.mihalis.opal.b.b.b_2(
                "匯出用戶詞庫檔\nuser_words_phrases.db",
                new ExportUserPhrasesAction(shell),
                1)
                .f(buttonWidth)
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 10));
        org.mihalis.opal.b.b.t btnRestoreUserWords = new org.mihalis.opal.b.b.b_2(
                "匯入用戶詞庫檔\nuser_words_phrases.db",
                new ImportUserPhrasesAction(shell),
                1)
                .f(buttonWidth)
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 10));
        composite.a(btnBackupUserWords);
        composite.a(btnRestoreUserWords);
        panel.a(composite);

        panel.a(new org.mihalis.opal.b.b.k(""));
        composite = new org.mihalis.opal.b.c_2();
        org.mihalis.opal.b.b.t btnRemoveUserData = new org.mihalis.opal.b.b.b_2(
                "",
                new HistoryAction(),
                1)
                .f(buttonWidth)
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 10));
        composite.a(btnRemoveUserData);
        panel.a(composite);
    }

    /**
     * Every message goes to FileLogger.instance under the "SettingsApp" tag.
     */
    static void log(String s) {
        FileLogger.instance.info("SettingsApp", s);
    }

    /**
     * Returns true when another copy is already running, which main takes as the signal to stop.
     * If the first a.a.a.d.a call throws a.a.a.a_2, this copy logs the fact, passes "showUp"
     * through the second call, and returns true. Otherwise it returns false, and the lambda given
     * to the first call checks preferences for null, so it does nothing before main has created
     * that object.
     */
    private static boolean isAlreadyRunning() {
        boolean isRunning = false;
        try {
            // Create a unique key to make sure I'm the only one alive.
            a.a.a.d.a("", message -> {
                if (preferences != null) {
                    log("");
                    preferences.b();
                }
                return null;
            });
        } catch (a.a.a.a_2 e) {
            isRunning = true;
            log("I'm already running.");
        }
        if(isRunning) {
            // Tell the existing instance to show up!
            a.a.a.d.a("", "showUp");
            return true;
        }
        return false;
    }

    public static void main(String[] args) {
        // Runs before anything else, so a second launch ends before it parses ports, redirects
        // output or sends a licence query.
        if (isAlreadyRunning()) {
            return;
        }

        // The ports are parsed only when both are present. A value that is not a number throws
        // NumberFormatException out of main before the window exists.
        if (args.length >= 2) {
            reloadPort = Integer.parseInt(args[0]);
            imkPort = Integer.parseInt(args[1]);
        }
        // The service's name=value settings (resourceDirectory, applicationSupportDirectory, ...) may follow.
        for (int i = 2; i < args.length; i++) {
            // Each argument from index 2 on is handed to applyConfig in order. This happens before
            // main reads getApplicationSupportDirectory for FileLogger.init, so those arguments
            // can set where logging and the exported database live.
            TorrevexService.getInstance().applyConfig(args[i]);
        }

        // redirect System.out and System.err
        try {
            // Both standard streams go to one ConsoleOutputStream. If building it throws, the
            // original streams stay in place and startup continues.
            PrintStream printStream = new PrintStream(new ConsoleOutputStream());
            System.setOut(printStream);
            System.setErr(printStream);
        } catch (Exception e) {
            // ignore!
        }

        AppSettings appSettings = AppSettings.getInstance();
        // The same object supplies the proxy properties and, through getHint and getNotes, the
        // licence server's host and port text. Both must be set before the thread below calls
        // queryLicense, which reads them through getServerHost and getServerPort.
        UserSettings userSettings = appSettings.loadSocksConfig();
        AppSettings.applySocksProperties(userSettings);
        serverHost = userSettings.getHint();
        serverPortText = userSettings.getNotes();

        // The licence query and the update offer run on their own thread, so building the window
        // below does not wait for the network. Any widget work from this thread is posted to the
        // UI thread with asyncExec.
        new Thread(() -> {
            AppSettings appSettings1 = AppSettings.getInstance();
            appSettings1.readLicense();

            // The request sends the stored licensee as the account, with an empty name and machine
            // id. queryLicense adds the platform prefix to the account only while it serialises
            // the request.
            UserInfo userInfo = new UserInfo();
            userInfo.torrevexVersion = "macos_1.1.5";
            userInfo.userAccount = String.valueOf(appSettings1.getLicensee());
            userInfo.name = "";
            userInfo.machineId = "";
            userInfo.licenseRegisterRequest = false;

            try {
                // Passes the locally stored type. If all three attempts time out and that type is
                // 0, queryLicense writes and returns 1; with any other type after three timeouts,
                // the same type comes back with a null reply.
                List<?> response = queryLicense(appSettings1, appSettings1.getLicenseType(), userInfo);
                ServerResponse serverResponse = (ServerResponse) response.get(0);
                // Element 1 is the type queryLicense decided: 3 licensed, 2 trial expired, 1
                // otherwise. A local 3 that the server no longer confirms, for example 3 answered
                // as 2, is written again here with a null start date; a reply from the server has
                // already been stored inside queryLicense.
                int licenseType = (int) response.get(1);
                // see if license expired
                if (appSettings1.getLicenseType() == 3 && licenseType != 3) {
                    // need to update local license
                    appSettings1.writeLicense(userInfo.userAccount, null, licenseType);
                }
                // An update is offered only when a reply arrived and names a version to download.
                // The one-second pause comes before the prompt is posted to the UI thread.
                if (serverResponse != null && serverResponse.latestVersionToDownload != null) {
                    CommonUtils.sleepQuietly(1000);
                    // The question and the progress dialog are built on the UI thread. The
                    // download runs on a further thread, which updates the dialog through
                    // setMessage as percentages arrive.
                    org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> {
                        // a new version is available for downloading
                        org.eclipse.swt.widgets.MessageBox messageBox = new org.eclipse.swt.widgets.MessageBox(preferences.c(),
                                SWT.ICON_INFORMATION | SWT.YES | SWT.NO);
                        messageBox.setMessage("" +
                                serverResponse.latestVersionToDownload + "，是否下载？");
                        int buttonID = messageBox.open();
                        if (buttonID == SWT.YES) {
                            MessageDialog msgDlg = new MessageDialog(preferences.c(), 67616,
                                    MessageLevel.INFO, "超注音下載進度", "下載百分比：0%");
                            new Thread(() -> {
                                try {
                                    // The installer is saved in the Downloads folder under the
                                    // user's home, with the offered version placed between the
                                    // fixed prefix and the .pkg suffix.
                                    File file = new File(System.getProperty("user.home"),
                                            "Downloads/TorrevexInstaller" + serverResponse.latestVersionToDownload + ".pkg");
                                    // The expected size and the URL both come from the reply, and
                                    // each reported percentage becomes the dialog text. A false
                                    // result finishes the dialog with a message and launches
                                    // nothing.
                                    boolean status = CommonUtils.downloadFile(serverResponse.getDownloadFileSize(),
                                            serverResponse.getDownloadURL(), file, (percentage) ->
                                                    msgDlg.setMessage("下載百分比：" + percentage + "%"));
                                    if (!status) {
                                        msgDlg.setMessage("");
                                        msgDlg.finish();
                                        return;
                                    }
                                    // The exit thread starts before the installer is opened, so
                                    // the process ends about two seconds later whether or not a
                                    // program for pkg files was found. When none is found, the
                                    // dialog is also finished with a message.
                                    new Thread(() -> {
                                        CommonUtils.sleepQuietly(2000);
                                        System.exit(0);
                                    }).start();
                                    org.eclipse.swt.program.Program program = org.eclipse.swt.program.Program.findProgram("pkg");
                                    if (program != null) {
                                        program.execute(file.getAbsolutePath());
                                    } else {
                                        msgDlg.setMessage("");
                                        msgDlg.finish();
                                    }
                                } catch (Exception e) {
                                    // Any exception from the download or the launch becomes the
                                    // dialog message, and the dialog is finished.
                                    msgDlg.setMessage("" + e.getMessage());
                                    msgDlg.finish();
                                }
                            }).start();
                            msgDlg.open();
                        }
                    });
                }
            } catch (IOException ex) {
                // Only IOException from the query is caught here; after logging, the thread simply
                // ends and the window keeps working.
                log("Failed to query license, " + ex.getMessage());
            }
        }).start();

        org.eclipse.swt.widgets.Display.setAppName("");
        org.eclipse.swt.widgets.Display shell = org.eclipse.swt.widgets.Display.getDefault();
        TorrevexService torrevexService = TorrevexService.getInstance();
        torrevexService.setDisplay(shell);
        // The service gets the display and this thread as its event thread before any widget is
        // built. FileLogger.init then uses the application support directory, which the arguments
        // from index 2 on may already have set.
        torrevexService.setEventThread(Thread.currentThread());
        FileLogger.init(torrevexService.getApplicationSupportDirectory());
        AppSettings appSettings2 = AppSettings.getInstance();
        IOException ioException = null;
        // A failed load is kept in ioException and reported later as a warning box; the settings
        // below are then read from whatever AppSettings currently holds.
        try {
            appSettings2.loadPreferences();
        } catch (IOException ex) {
            ioException = ex;
        }
        // binder tab
        CandidateStyle candidateStyle = ThemeFactory.loadTheme(shell);
        settingsValues.put("themeName", appSettings2.getThemeName());
        settingsValues.put("font", candidateStyle.iconFont.getFontData()[0]);
        settingsValues.put("dimensionPercentage", candidateStyle.padding);
        settingsValues.put("candidateLines", candidateStyle.width);

        settingsValues.put("modeSwitchingKey", appSettings2.getInputMode().toString());
        // Layouts 1, 2 and 3 map to their own labels, and any other value maps to the last one.
        // The save path compares the chosen label against the same strings to get 1, 2, 3 or else
        // 4, so both places must keep identical text.
        int kbLayout = appSettings2.getKeyboardLayout();
        settingsValues.put("keyboardLayout",
                kbLayout == 1 ? "標準式（大千式）" :
                kbLayout == 2 ? "" :
                kbLayout == 3 ? "倚天26鍵（忘形26鍵）" :
                ""
        );
        settingsValues.put(CommonUtils.scrambleText(""), "");
        // Getters and keys are paired under different names: isShowHints feeds
        // "shiftKeyToMoveSelectedCandidate", isEnableSymbols feeds "outputFullShapePunctuation",
        // isAutoCommit feeds "showModeIcon", and isProxyAuth feeds "disableShiftSpace".
        settingsValues.put("shiftKeyToMoveSelectedCandidate", appSettings2.isShowHints());
        // isShowPhrases is tested first: if it is true, the KJHL label is used whatever
        // isInverseDirection says. Only when it is false does isInverseDirection choose the IKJL
        // label, and with both false the third string is used.
        settingsValues.put("shiftViKeysLayout",
                appSettings2.isShowPhrases() ? "[Shift]+[KJHL] 和 [Shift]+[EDSF]"
                : appSettings2.isInverseDirection() ? "[Shift]+[IKJL] 和 [Shift]+[EDSF]"
                : "");
        settingsValues.put("outputFullShapePunctuation", appSettings2.isEnableSymbols());
        settingsValues.put("inputInFullForm",
                appSettings2.isTrialOnly() ? "" : "");
        settingsValues.put("showModeIcon", appSettings2.isAutoCommit());
        settingsValues.put("disableShiftSpace", appSettings2.isProxyAuth());

        // preferences is created from settingsValues with a null Shell. Each control added below
        // names one of that map's keys, and the save block reads the values back by the same keys.
        preferences = org.mihalis.opal.b.i.a(
                (org.eclipse.swt.widgets.Shell) null, settingsValues);
        if (false) preferences.a(new org.eclipse.swt.graphics.Image(shell,
                SettingsApp.class.getClassLoader().getResourceAsStream("")));

        // Every icon for the panels is chosen at startup between a dark and a light resource,
        // depending on Display.isSystemDarkTheme; the same Image is passed twice to preferences.a.
        org.eclipse.swt.graphics.Image titleImg = org.eclipse.swt.widgets.Display.isSystemDarkTheme() ?
                new org.eclipse.swt.graphics.Image(shell,
                        SettingsApp.class.getClassLoader().getResourceAsStream("settings_dark.png")) :
                new org.eclipse.swt.graphics.Image(shell,
                        SettingsApp.class.getClassLoader().getResourceAsStream("settings_light.png"));
        org.mihalis.opal.b.e binderTab = preferences.a(titleImg, titleImg, CommonUtils.scrambleText(""));
        binderTab.a(new org.mihalis.opal.b.b.p(""));
        binderTab.a(new org.mihalis.opal.b.b.f("",
                "themeName", 3,
                new org.mihalis.opal.b.b.g[]{
                        new org.mihalis.opal.b.b.g("", ThemeFactory.darkGreySwatch(shell)),
                        new org.mihalis.opal.b.b.g("", ThemeFactory.brownSwatch(shell)),
                        new org.mihalis.opal.b.b.g("", ThemeFactory.blueSwatch(shell)),
                        new org.mihalis.opal.b.b.g("", ThemeFactory.blackYellowSwatch(shell)),
                        new org.mihalis.opal.b.b.g("", ThemeFactory.greySwatch(shell)),
                        new org.mihalis.opal.b.b.g("", ThemeFactory.greenWhiteSwatch(shell)),
                        new org.mihalis.opal.b.b.g("", ThemeFactory.pinkSwatch(shell)),
                        new org.mihalis.opal.b.b.g("", ThemeFactory.tealSwatch(shell)),
                        new org.mihalis.opal.b.b.g("", ThemeFactory.redBlackSwatch(shell)),
                        new org.mihalis.opal.b.b.g("", ThemeFactory.greenYellowSwatch(shell))}
        ).f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 130)));
        binderTab.a(new org.mihalis.opal.b.b.h("", "font"));
        binderTab.a(new org.mihalis.opal.b.b.p("候選字詞視窗大小"));
        org.mihalis.opal.b.b.n slider = new org.mihalis.opal.b.b.n("", "dimensionPercentage", 30, 99,
                5, 3);
        binderTab.a(slider
                .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 250))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 10)));
        binderTab.a(new org.mihalis.opal.b.b.f("",
                "candidateLines", 3, 1, 2, 3, 4)
                .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 50)));

        binderTab.a(new org.mihalis.opal.b.b.p("其他輸入法設定"));
        // The initial value is getInputMode().toString(), and on save the chosen text goes through
        // ModifierKey.fromLabel. These labels and those two conversions therefore have to agree.
        org.mihalis.opal.b.b.f modeKeySelection = new org.mihalis.opal.b.b.f("中英切換按鍵: ",
                "modeSwitchingKey", 3,
                "Shift", "左Shift", "右Shift", "Caps Lock", "Control"
                );
        binderTab.a(modeKeySelection.f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 180)));
        org.mihalis.opal.b.b.f kbLayoutSelection = new org.mihalis.opal.b.b.f("",
                "keyboardLayout", 3,
                CommonUtils.scrambleText(""), CommonUtils.scrambleText(""), "倚天26鍵（忘形26鍵）", "");
        binderTab.a(kbLayoutSelection
                .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 180)));
        org.mihalis.opal.b.b.f fullFormSelection = new org.mihalis.opal.b.b.f("",
                "inputInFullForm", 3,
                "", "");
        binderTab.a(fullFormSelection.f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 180)));

        // KeyboardLayoutListener is given the "keyboardLayout" key, preferences, and the full-form
        // control it is attached to.
        fullFormSelection.a(new KeyboardLayoutListener("keyboardLayout", preferences, fullFormSelection));

        org.mihalis.opal.b.b.c_2 outputFullShapePunctuation = new org.mihalis.opal.b.b.c_2(
                "中文模式下輸出全形的中文標點",
                "outputFullShapePunctuation");
        outputFullShapePunctuation.f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 280))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 15));
        binderTab.a(outputFullShapePunctuation);

        org.mihalis.opal.b.b.c_2 showModeIcon = new org.mihalis.opal.b.b.c_2(
                "顯示中英模式圖示",
                "showModeIcon");
        showModeIcon
                .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 280))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 15));
        binderTab.a(showModeIcon);

        org.mihalis.opal.b.b.c_2 disableShiftSpace = new org.mihalis.opal.b.b.c_2(
                "",
                        "disableShiftSpace");
        disableShiftSpace.f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 280))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 15));
        binderTab.a(disableShiftSpace);

        binderTab.a(new org.mihalis.opal.b.b.k("移動候選詞：")
                .a(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 7))
                .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 100))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 15)));

        org.mihalis.opal.b.b.c_2 shiftKeyToMoveSelectedCandidate = new org.mihalis.opal.b.b.c_2(
                "",
                "shiftKeyToMoveSelectedCandidate");
        shiftKeyToMoveSelectedCandidate.f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 250))
            .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 30));
        binderTab.a(shiftKeyToMoveSelectedCandidate);

        binderTab.a(new org.mihalis.opal.b.b.k("")
            .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 100))
            .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 30)));

        // Of the three strings given after the key, only the last two are compared on save.
        // Choosing the first therefore leaves both kb3_kjhl and kb3_ikjl false.
        binderTab.a(new org.mihalis.opal.b.b.l(null,
                "shiftViKeysLayout", "",
                "[Shift]+[KJHL] 和 [Shift]+[EDSF]",
                "[Shift]+[IKJL] 和 [Shift]+[EDSF]"
        ).f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 350))
            .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 45)));

        org.eclipse.swt.graphics.Image accountImg = org.eclipse.swt.widgets.Display.isSystemDarkTheme() ?
                new org.eclipse.swt.graphics.Image(shell,
                        SettingsApp.class.getClassLoader().getResourceAsStream("avatar_dark.png")) :
                new org.eclipse.swt.graphics.Image(shell,
                        SettingsApp.class.getClassLoader().getResourceAsStream("avatar_light.png"));
        org.mihalis.opal.b.e accountTab = preferences.a(accountImg, accountImg, "");

        // verifyLicense decides the account panel at startup. When it passes, the panel gets the
        // licensee row, a label and the import and export buttons; when it fails, it gets the
        // sign-in layout, which handleSignIn may later rebuild.
        AppSettings appSettings3 = AppSettings.getInstance();
        boolean licensed = appSettings3.verifyLicense();
        if (licensed) {
            String licensee = appSettings3.getLicensee();
            SettingsApp.addStatusRow(shell, accountTab, licensee);

            accountTab.a(new org.mihalis.opal.b.b.k(CommonUtils.scrambleText(""))
                    .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));

            SettingsApp.addImportExportButtons(shell, accountTab);
        } else {
            SettingsApp.addSignInSection(shell, accountTab);
        }

        // The about and revision texts are loaded from bundled resources and passed as plain
        // strings to org.mihalis.opal.b.b.a_2, each after its icon is chosen.
        String aboutText = CommonUtils.loadConfigResource("");
        org.eclipse.swt.graphics.Image aboutImg = org.eclipse.swt.widgets.Display.isSystemDarkTheme() ?
                new org.eclipse.swt.graphics.Image(shell,
                        SettingsApp.class.getClassLoader().getResourceAsStream("info_dark.png")) :
                new org.eclipse.swt.graphics.Image(shell,
                        SettingsApp.class.getClassLoader().getResourceAsStream("info_light.png"));
        org.mihalis.opal.b.e aboutTab = preferences.a(aboutImg, aboutImg, CommonUtils.scrambleText(""));
        aboutTab.a(new org.mihalis.opal.b.b.b_2("\ud83d\ude0e觀看安裝說明影片",
                new CopyAction())
                .f(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 160))
                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5))
                .d(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 35)));
        aboutTab.a(new org.mihalis.opal.b.b.a_2(aboutText));

        String revisionText = CommonUtils.loadConfigResource("revisions.html");
        org.eclipse.swt.graphics.Image revisionImg = org.eclipse.swt.widgets.Display.isSystemDarkTheme() ?
                new org.eclipse.swt.graphics.Image(shell,
                        SettingsApp.class.getClassLoader().getResourceAsStream("revision_dark.png")) :
                new org.eclipse.swt.graphics.Image(shell,
                        SettingsApp.class.getClassLoader().getResourceAsStream("revision_light.png"));
        org.mihalis.opal.b.e revisionTab = preferences.a(revisionImg, revisionImg,
                CommonUtils.bytesToText(new byte[] {})
        );
        revisionTab.a(new org.mihalis.opal.b.b.a_2(revisionText));

        // The base size of 480 by 750 goes through scaleSize and then through scalePoint, so both
        // adjustments apply to the initial size.
        int width = CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 480);
        int height = CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 750);
        org.eclipse.swt.graphics.Point initialSize = CommonUtils.scalePoint(shell,
                new org.eclipse.swt.graphics.Point(width, height));
        // show error message if preferences could not be loaded
        IOException finalIoException1 = ioException;
        if (ioException != null) {
            // timerExec runs the warning on the UI thread only while the display is dispatching
            // events. The box therefore appears half a second into that, with its parent taken
            // from preferences.c().
            shell.timerExec(500, () -> {
                org.eclipse.swt.widgets.MessageBox messageBox = new org.eclipse.swt.widgets.MessageBox(preferences.c(),
                        SWT.ICON_WARNING | SWT.OK);
                messageBox.setText("");
                messageBox.setMessage(finalIoException1.getMessage());
                messageBox.open();
            });
        }

        // The values are read back and sent on only when this call returns true. On a false
        // result, nothing is saved or sent, and control goes straight to dispose and exit.
        if (preferences.a(initialSize)) {
            // save and propagate settings
            String theme = (String) preferences.a("themeName");
            org.eclipse.swt.graphics.FontData font = (org.eclipse.swt.graphics.FontData) preferences.a("font");
            int dimension = (Integer) preferences.a("dimensionPercentage");
            int candidateLines = (Integer) preferences.a("candidateLines");

            String modeKey = (String) preferences.a("modeSwitchingKey");
            // The chosen text becomes a ModifierKey again; CAPS_LOCK also triggers an extra
            // message to the IMK listener after saving.
            ModifierKey modeSwitchingKey = ModifierKey.fromLabel(modeKey);
            String kb1 = (String) preferences.a("keyboardLayout");
            // Reverses the startup mapping: an exact match with the first three labels gives 1, 2
            // or 3, and any other text gives 4.
            int kb2 =
                    kb1.equals("標準式（大千式）") ? 1 :
                    kb1.equals("") ? 2 :
                    kb1.equals("倚天26鍵（忘形26鍵）") ? 3 : 4;

            boolean shiftSpace = (Boolean) preferences.a("shiftKeyToMoveSelectedCandidate");
            String kb3 = (String) preferences.a("shiftViKeysLayout");
            boolean kb3_kjhl = "[Shift]+[KJHL] 和 [Shift]+[EDSF]".equals(kb3);
            boolean kb3_ikjl = "[Shift]+[IKJL] 和 [Shift]+[EDSF]".equals(kb3);

            boolean ppm = (Boolean) preferences.a("outputFullShapePunctuation");
            // fullShape is compared with equals instead of being cast, so autoCommit is true only
            // for that one exact value and false for every other choice.
            Object fullShape = preferences.a("inputInFullForm");
            boolean autoCommit = fullShape.equals("");
            boolean showIcon = (Boolean) preferences.a("showModeIcon");
            boolean noShiftSpace = (Boolean) preferences.a("disableShiftSpace");

            // In SWT, FontData.height is a float, so the cast drops any fraction: 13.5 is saved as
            // 13. The font is passed on as its name, size and style.
            appSettings2.updateSettings(theme, dimension, font.name, (int) font.height, font.style,
                    candidateLines,
                    kb2, shiftSpace, kb3_kjhl, kb3_ikjl, ppm, autoCommit,
                    showIcon, modeSwitchingKey, noShiftSpace);
            // The IMK listener gets one of two messages depending on showIcon, and a third one
            // when Caps Lock switches modes. Each goes over its own connection, and connection
            // failures are ignored.
            if (showIcon) {
                sendToImk("");
            } else {
                sendToImk("");
            }
            if (modeSwitchingKey == ModifierKey.CAPS_LOCK) {
                sendToImk("");
            }

            // Send reload request to the socket outside
            try (Socket clientSocket = new Socket()) {
                clientSocket.connect(new InetSocketAddress(InetAddress.getByName(null), reloadPort), 2000);
                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(), StandardCharsets.UTF_8));
                BufferedReader infile = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
                bw.write("");
                bw.close();
                infile.readLine();
            } catch (IOException e) {

            }
        }

        // Reached after saving and after a false result alike, so the display is disposed and the
        // process ends on both paths.
        shell.dispose();
        System.exit(0);
    }

    /**
     * Every widget change is wrapped in syncExec, so this can run on a worker thread while the
     * login call blocks. A failed or unverified login stops with a warning. Otherwise the local
     * licence type for the email is looked up, the server is asked, and the panel is rebuilt to
     * match the type it returns.
     */
    static void handleSignIn(final org.mihalis.opal.b.e panel) {
        try {
            // Perform login procedure and get user info.
            Userinfo userInfo = GoogleServices.loginAndGetUserInfo();
            // A null result and an unverified email both count as a failed sign-in. Only the
            // warning box and signInButton are touched, and the panel keeps its sign-in layout.
            if (userInfo == null || !userInfo.isVerifiedEmail()) {
                log("Failed to sign in");
                org.eclipse.swt.widgets.Display.getDefault().syncExec(() -> {
                    org.eclipse.swt.widgets.MessageBox messageBox = new org.eclipse.swt.widgets.MessageBox(preferences.c(),
                            SWT.ICON_WARNING | SWT.OK);
                    messageBox.setText(CommonUtils.scrambleText(""));
                    messageBox.setMessage(CommonUtils.scrambleText(""));
                    messageBox.open();
                    signInButton.a(true);
                });
                return;
            }

            log("Signed-in user:");
            log(userInfo.toPrettyString());
            AppSettings appSettings = AppSettings.getInstance();
            // checkLicense gives the local type for this email at the current time. queryLicense
            // may replace it with the server's answer, or with 1 after three timeouts when it was
            // 0.
            int licenseType = appSettings.checkLicense(userInfo.getEmail(), new Date());

            UserInfo userInfo1 = new UserInfo();
            userInfo1.torrevexVersion = "macos_1.1.5";
            userInfo1.userAccount = userInfo.getEmail();
            userInfo1.name = userInfo.getName();
            // The machine id is sent to the server, written into the QR code's note, and hashed
            // for the register control, so all three carry the same value.
            userInfo1.machineId = appSettings.getMachineId().toString();
            userInfo1.licenseRegisterRequest = false;

            // verify account
            List<?> response = queryLicense(appSettings, licenseType, userInfo1);
            // Only element 1, the licence type, shapes the panel; the reply in element 0 is not
            // used here.
            int actualLicenseType = (int) response.get(1);

            org.eclipse.swt.widgets.Display shell = org.eclipse.swt.widgets.Display.getDefault();
            shell.syncExec(() -> {
                // The panel is rebuilt in this order: panel.a(), the email row, then content
                // chosen by licence type, and finally panel.b().
                panel.a();
                SettingsApp.addStatusRow(shell,
                        panel, userInfo.getEmail());

                // Type 3 gets the same layout as a licensed start in main. Type 1 with
                // remaining-time text also gets the import and export buttons, while type 1
                // without text, type 2 and any other value get one notice and no buttons. Every
                // type other than 3 then gets two labels, the QR code and the register control;
                // for type 2, for example, that means status row, notice, labels, QR code and
                // register control.
                if (actualLicenseType == 3) {
                    // is licensed
                    panel.a(new org.mihalis.opal.b.b.k(CommonUtils.scrambleText(""))
                            .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));

                    SettingsApp.addImportExportButtons(shell, panel);
                } else {
                    String message = appSettings.getRemainingTimeText();
                    if (actualLicenseType == 1 && message != null) {
                        panel.a(new org.mihalis.opal.b.b.k(CommonUtils.scrambleText("") + message)
                                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));

                        SettingsApp.addImportExportButtons(shell, panel);
                    } else {
                        panel.a(new org.mihalis.opal.b.b.k(CommonUtils.scrambleText(""))
                                .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));
                    }

                    panel.a(new org.mihalis.opal.b.b.k(""));

                    panel.a(new org.mihalis.opal.b.b.k(CommonUtils.bytesToText(new byte[] {}))
                            .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));

                    // The vCard holds the Google name, the email with the same "macos|" prefix the
                    // server receives, and the machine id as its note.
                    VCard vcard = new VCard(userInfo.getName())
                            .setEmail("macos|" + userInfo.getEmail());
                    vcard.setNote(userInfo1.machineId);

                    // QR code
                    int size = CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 180);
                    QrCodeWriter qrCodeWriter = QrCodeWriter.from(vcard);
                    // The code is rendered as a square PNG of 180 scaled units, with the UTF-8
                    // character set hint so that non-ASCII names are encoded.
                    org.eclipse.swt.graphics.Image codeImage = qrCodeWriter.withHint(EncodeHintType.CHARACTER_SET,
                            "UTF-8")
                            .to(ImageFormat.PNG)
                            .withSize(size, size)
                            .toImage(shell);
                    panel.a(new org.mihalis.opal.b.b.j(codeImage));

                    // perform register action
                    String machineId = userInfo1.machineId;
                    // The register control gets the short hash of the machine id, both user
                    // objects, the display and the panel; the extra settingsValues entry is put in
                    // place just before it is built.
                    String machineIdShort = AppSettings.shortHash(machineId);
                    settingsValues.put(CommonUtils.scrambleText(""), "");
                    panel.a(new LicenseRegisterTask(
                            CommonUtils.scrambleText(""),
                            CommonUtils.scrambleText(""),
                            machineIdShort, appSettings, userInfo, userInfo1, shell, panel)
                            .e(CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), 5)));
                }
                panel.b();
            });
        } catch (Exception e) {
            // Any exception is handled here, including an IOException from queryLicense or an
            // error from the login. It produces one warning with its message and a proxy hint.
            log("Cannot login! " + e.getMessage());
            org.eclipse.swt.widgets.Display.getDefault().syncExec(() -> {
                org.eclipse.swt.widgets.MessageBox messageBox = new org.eclipse.swt.widgets.MessageBox(preferences.c(),
                        SWT.ICON_WARNING | SWT.OK);
                messageBox.setText(CommonUtils.scrambleText(""));
                messageBox.setMessage("無法登入原因：" + e.getMessage() + "\n若在大陸地區使用科學上網，可能需要設定SOCKS代理伺服器。");
                messageBox.open();
                signInButton.a(true);
            });
        }
    }

    /**
     * Sends the user info as JSON in a UDP datagram to getServerHost and getServerPort, makes at
     * most three attempts, and waits up to six seconds for each reply. A reply decides the type,
     * which is stored together with the reply's start date, and ends the loop. The method returns
     * a list of the reply, or null, and the type as an Integer, which callers unbox with (int).
     */
    private static List<?> queryLicense(AppSettings appSettings, int licenseType, UserInfo userInfo1) throws IOException {
        com.google.gson.Gson jsonConverter = SettingsApp.getGson();
        // The prefix exists only in the serialised text: "user@host" is sent as "macos|user@host".
        // The field is restored right after, so writeLicense and the caller see the bare account.
        String origAccount = userInfo1.userAccount;
        userInfo1.userAccount = "macos|" + origAccount;
        String data = jsonConverter.toJson(userInfo1);
        userInfo1.userAccount = origAccount;
        InetAddress serverHost = InetAddress.getByName(SettingsApp.getServerHost());
        DatagramSocket clientSocket = new DatagramSocket();
        clientSocket.setSoTimeout(6000);
        ServerResponse serverResponse1 = null;
        for (int i = 0; i < 3; i++) {
            // The JSON is turned into bytes by CommonUtils.textToBytes, and the reply is turned
            // back into text by CommonUtils.bytesToText before Gson parses it.
            byte[] sendingDataBuffer = CommonUtils.textToBytes(data);

            DatagramPacket sendingPacket = new DatagramPacket(sendingDataBuffer, sendingDataBuffer.length, serverHost, getServerPort());
            SettingsApp.log("Send data to " + SettingsApp.getServerHost());
            SettingsApp.log("data: " + data);
            SettingsApp.log("Ciphered data len=" + sendingDataBuffer.length + ", " + Arrays.toString(sendingDataBuffer));
            clientSocket.send(sendingPacket);

            try {
                // A reply longer than 4096 bytes is cut off at the buffer's size; getLength limits
                // the copy to the bytes that actually arrived.
                byte[] receivingDataBuffer = new byte[4096];
                DatagramPacket receivingPacket = new DatagramPacket(receivingDataBuffer, receivingDataBuffer.length);
                clientSocket.receive(receivingPacket);
                byte[] receivedData = Arrays.copyOf(receivingPacket.getData(), receivingPacket.getLength());
                SettingsApp.log("Ciphered data=" + Arrays.toString(receivedData));
                String json1 = CommonUtils.bytesToText(receivedData);
                SettingsApp.log("Server response: " + json1);
                serverResponse1 = jsonConverter.fromJson(json1, ServerResponse.class);
                SettingsApp.log("Server response: " + serverResponse1);

                // For example, validLicensed true gives 3 whatever trialPeriodExpired says;
                // validLicensed false with trialPeriodExpired true gives 2; both false give 1.
                licenseType = serverResponse1.validLicensed ? 3 : serverResponse1.trialPeriodExpired ? 2 : 1;
                appSettings.writeLicense(userInfo1.userAccount, serverResponse1.startDate, licenseType);
                break;
            } catch (SocketTimeoutException ex) {
                SettingsApp.log("Service response timeout");
            }
            // After the third timeout, a type of 0 becomes 1 and is written with no start date.
            // Any other incoming type is returned unchanged and not written.
            if (i == 2 && licenseType == 0) {
                licenseType = 1;
                appSettings.writeLicense(userInfo1.userAccount, null, licenseType);
            }
        }
        clientSocket.close();

        return Arrays.asList(serverResponse1, licenseType);
    }

    /**
     * Deletes every row with type 'C' from user_phrase and from user_phrase_2 through
     * user_phrase_8, logging the count for each table. The Dictionary is loaded before
     * userWordStore.getDictionary is used and closed after the last delete.
     */
    static void deleteContacts() {
        UserWordStore userWordStore = UserWordStore.getInstance();
        AppSettings appSettings = AppSettings.getInstance();
        Dictionary dictionary = Dictionary.create(appSettings, userWordStore);
        StateMachine.getInstance(null, appSettings, null);
        ServiceRequest serviceRequest = ServiceRequest.create(null, appSettings, userWordStore);
        dictionary.setServiceRequest(serviceRequest);
        dictionary.load();

        Database database = userWordStore.getDictionary();
        int count = database.delete("user_phrase", "type='C'", null);
        log("Delete " + count + " contacts from user_phrase");
        for (int i = 2; i <= 8; i++) {
            String table = "user_phrase_" + i;
            count = database.delete(table, "type='C'", null);
            log("Delete " + count + " contacts from " + table);
        }
        dictionary.close();
    }

    /**
     * A failed delete is only logged, so callers carry on and the file stays where it is.
     */
    private static void deleteFile(File f) {
        if (!f.delete()) {
            log("Cannot delete: " + f.getAbsolutePath());
        }
    }

    /**
     * A null, empty or blank value gives the built-in default host; any other value is returned as
     * it is, without trimming.
     */
    static String getServerHost() {
        if (serverHost == null || serverHost.trim().isEmpty()) {
            return "license-server.example";
        }
        return serverHost;
    }

    /**
     * parseInt does not trim, so " 8080" fails and gives 81 just as blank or non-numeric text
     * does, while "8080" gives 8080.
     */
    static int getServerPort() {
        try {
            if (serverPortText == null || serverPortText.trim().isEmpty()) {
                return 81;
            }
            return Integer.parseInt(serverPortText);
        } catch (NumberFormatException e) {
            return 81;
        }
    }

    /**
     * Returns the live map rather than a copy, so changes made through it are the same ones
     * preferences and main read.
     */
    static Map getSettingsValues() {
        return settingsValues;
    }

    static int scaleSize(int size) {
        return CommonUtils.scaleSize(org.eclipse.swt.widgets.Display.getDefault(), size);
    }

    /**
     * Throws NullPointerException if it is called before main has set preferences.
     */
    static org.eclipse.swt.widgets.Shell getShell() {
        return preferences.c();
    }

    /**
     * The relaunch passes the class path and both ports, but not the name=value arguments from
     * index 2 on. The shell runs it in the background with its output discarded. Once osascript
     * has started, this display is disposed and the process exits without waiting for the new one.
     */
    static void rerunWithAdmin(org.eclipse.swt.widgets.Display display) {
        // starts this app again with administrator rights (the system asks for the password) and ends this one
        String java = System.getProperty("java.home") + "/bin/java";
        if (runAsAdmin("'" + java + "' -cp '" + System.getProperty("java.class.path") + "' "
                + SettingsApp.class.getName() + " " + reloadPort + " " + imkPort + " &> /dev/null &")) {
            display.dispose();
            System.exit(0);
        }
    }

    /**
     * One privileged shell command adds this JVM's java binary to the macOS application firewall
     * and unblocks it. The result of runAsAdmin is ignored, so callers get no failure signal.
     */
    static void enableFirewall(org.eclipse.swt.widgets.Display display) {
        // lets this Java through the application firewall, so that the licence server's answers come in
        String java = System.getProperty("java.home") + "/bin/java";
        runAsAdmin("/usr/libexec/ApplicationFirewall/socketfilterfw --add '" + java + "' --unblockapp '" + java + "'");
    }

    /**
     * Wraps the command in AppleScript's do shell script with administrator privileges, so macOS
     * asks for a password. It returns true as soon as osascript starts, without waiting for or
     * checking the command's outcome, and false only when starting the process throws IOException.
     */
    private static boolean runAsAdmin(String command) {
        try {
            new ProcessBuilder("osascript", "-e",
                    "do shell script \"" + command + "\" with administrator privileges").start();
            return true;
        } catch (IOException e) {
            log("Cannot run as administrator: " + e.getMessage());
            return false;
        }
    }

    /**
     * Deletes the existing contact phrases, then adds each Google contact name that keeps 2 to 8
     * characters after filtering, with its syllables. It also adds a given-name phrase for three-
     * and four-character names. The finally block always gives the dialog a final message and
     * calls finish, including after an early return or an exception.
     */
    static void importContacts(MessageDialog dialog) {
        int count = 0;
        String message = null;
        Dictionary dictionary = null;
        try {
            Set<String> names = GoogleServices.getContactNames();
            // An empty set returns here, yet finally still sets the message and finishes the
            // dialog; since dictionary is still null, nothing is closed.
            if (names.size() == 0) {
                message = "共匯入0個聯絡人。";
                return;
            }
            UserWordStore userWordStore = UserWordStore.getInstance();
            AppSettings appSettings = AppSettings.getInstance();
            dictionary = Dictionary.create(appSettings, userWordStore);
            StateMachine.getInstance(null, appSettings, null);
            ServiceRequest serviceRequest = ServiceRequest.create(null, appSettings, userWordStore);
            dictionary.setServiceRequest(serviceRequest);
            dictionary.load();

            Database database = userWordStore.getDictionary();
            dialog.setMessage("刪除現有聯絡人姓名");
            // The deletion uses the same tables and condition as deleteContacts and happens before
            // any name is inserted.
            int deleted = database.delete("user_phrase", "type='C'", null);
            log("Delete " + deleted + " contacts from user_phrase");
            for (int i = 2; i <= 8; i++) {
                deleted = database.delete("user_phrase_" + i, "type='C'", null);
                log("Delete " + deleted + " contacts from user_phrase_" + i);
            }

            String progressPrefix = "";
            StringBuilder nameBuilder = new StringBuilder(8);
            List<String> syllables = new ArrayList<>();
            for (String name : names) {
                if (name == null) {
                    continue;
                }
                // Both buffers are reused across names and cleared at the start of each one, so
                // the previous name's characters never carry over.
                nameBuilder.setLength(0);
                syllables.clear();
                // only non-Latin-1 characters are kept, each with its syllable
                for (char ch : name.toCharArray()) {
                    if (ch > '\u00ff') {
                        String syllable;
                        switch (ch) {
                            case '\u25cb':
                                syllable = "";
                                break;
                            case '\u5140':
                                syllable = "";
                                break;
                            case '\u55c0':
                                syllable = "";
                                break;
                            case '\u9f9f':
                                syllable = "";
                                break;
                            case '\u9fa0':
                                syllable = "";
                                break;
                            case '\u9fa2':
                                syllable = "";
                                break;
                            case '\u9fa4':
                                syllable = "";
                                break;
                            default:
                                if (ch >= '\u4e00' && ch <= '\u9f9c') {
                                    // phonetic code of the character from the dictionary table
                                    short code = (short) dictionary.readCode(6 + (ch - 19968) * 6 + 4);
                                    syllable = Dictionary.decodePhonetic(code).toString();
                                    break;
                                }
                                log("Cannot find phonetic of " + ch);
                                continue;
                        }
                        nameBuilder.append(ch);
                        syllables.add(syllable);
                    }
                }
                // A name kept after filtering needs 2 to 8 characters; one character or more than
                // eight is skipped and not counted.
                if (nameBuilder.length() > 1 && nameBuilder.length() <= 8) {
                    String phrase = nameBuilder.toString();
                    int size = syllables.size();
                    char[][] phonetics = new char[size][];
                    for (int i = 0; i < size; i++) {
                        // Each syllable text is parsed into the char array addUserPhrase expects,
                        // one per character, in the same order as the phrase.
                        phonetics[i] = ServiceRequest.parseSyllable(syllables.get(i));
                    }
                    dialog.setMessage(progressPrefix + phrase);
                    dictionary.addUserPhrase(phrase, phonetics, "");
                    // also add the given name without the surname
                    if (phrase.length() == 3) {
                        // A three-character name also adds its last two characters with their
                        // syllables: 王小明 adds 小明 as well. A four-character name adds its last two,
                        // dropping the first two, while other lengths add only the full phrase.
                        char[][] givenName = new char[2][];
                        givenName[0] = phonetics[1];
                        givenName[1] = phonetics[2];
                        dictionary.addUserPhrase(phrase.substring(1), givenName, "");
                    } else if (phrase.length() == 4) {
                        char[][] givenName = new char[2][];
                        givenName[0] = phonetics[2];
                        givenName[1] = phonetics[3];
                        dictionary.addUserPhrase(phrase.substring(2), givenName, "");
                    }
                    // count counts names, not phrases, so a three-character name that adds two
                    // phrases counts once.
                    count++;
                    log("Inserted: name=" + phrase + ", syllables=" + syllables);
                }
            }
            log("Insert " + count + " names into user_pharse* totally.");
            message = "" + count + "";
        } catch (Exception e) {
            // A message containing "timed out" gets the connection wording, and any other failure
            // gets the generic one; both include the exception message and the proxy hint.
            if (e.getMessage() != null && e.getMessage().contains("timed out")) {
                message = "無法連線取得聯絡人。(" + e.getMessage()
                        + ")\n若在大陸地區使用科學上網，可能需要設定SOCKS代理伺服器。";
            } else {
                message = "無法匯入聯絡人。(" + e.getMessage()
                        + ")\n若在大陸地區使用科學上網，可能需要設定SOCKS代理伺服器。";
            }
        } finally {
            // Runs on every path, so an opened dictionary is always closed and the dialog ends
            // with either the error text or the count.
            if (dictionary != null) {
                dictionary.close();
            }
            if (message == null) {
                message = "" + count + "";
            }
            dialog.setMessage(message);
            dialog.finish();
        }
    }

    /**
     * Asks for a text file and imports its phrases on a worker thread while a progress dialog is
     * shown. Failed lines go to an ImportLog file in the home folder, which is deleted again when
     * nothing failed. A cancelled dialog, or any Throwable while choosing, returns without side
     * effects.
     */
    static void importUserPhrasesFromText(org.eclipse.swt.widgets.Display display) {
        String path;
        try {
            org.eclipse.swt.widgets.FileDialog fileDialog = new org.eclipse.swt.widgets.FileDialog(preferences.c(), SWT.OPEN);
            fileDialog.setText("");
            fileDialog.setFilterExtensions(new String[]{"*.txt"});
            if ((path = fileDialog.open()) == null) {
                return;
            }
        } catch (Throwable e) {
            return;
        }
        MessageDialog msgDlg = new MessageDialog(preferences.c(), 67616, MessageLevel.INFO, "匯入使用者詞彙",
                "讀取使用者詞彙...");
        new Thread(() -> {
            // refreshUserPhrases blocks until the UI thread has loaded and closed a dictionary.
            // Only then is the dialog posted with asyncExec, followed by a 50 ms pause before the
            // first message is set.
            refreshUserPhrases(display);
            display.asyncExec(msgDlg::open);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {}
            // A path that no longer exists ends the dialog with that path, before the log file or
            // a dictionary is created.
            if (!new File(path).exists()) {
                msgDlg.setMessage("" + path);
                msgDlg.finish();
                return;
            }
            Dictionary dictionary = null;
            BufferedReader reader = null;
            File logFile = new File(System.getProperty("user.home"),
                    "ImportLog" + CommonUtils.timestamp() + ".txt");
            FileWriter writer = null;
            int imported = 0;
            int failed = 0;
            String message = null;
            try {
                writer = new FileWriter(logFile);
                UserWordStore userWordStore = UserWordStore.getInstance();
                AppSettings appSettings = AppSettings.getInstance();
                dictionary = Dictionary.create(appSettings, userWordStore);
                StateMachine.getInstance(null, appSettings, null);
                ServiceRequest serviceRequest = ServiceRequest.create(null, appSettings, userWordStore);
                dictionary.setServiceRequest(serviceRequest);
                dictionary.load();
                // Java's UTF-16 decoder follows a byte-order mark and otherwise assumes
                // big-endian, so the file has to be saved in that encoding.
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(path),
                        StandardCharsets.UTF_16));
                String syllablesText = "";
                String line;
                while ((line = reader.readLine()) != null) {
                    try {
                        // Field 0 is the phrase, and fields 1 to n give one syllable for each
                        // character. Too few fields throws ArrayIndexOutOfBoundsException, which
                        // the inner catch logs with at most the first 100 characters of the line.
                        // Because length is checked only after parsing, an over-long phrase with
                        // too few fields is logged by that catch.
                        String[] fields = line.split("");
                        String phrase = fields[0];
                        int length = phrase.length();
                        char[][] phonetics = new char[length][];
                        for (int i = 0; i < length; i++) {
                            syllablesText = fields[i + 1].replaceAll("", "");
                            phonetics[i] = ServiceRequest.parseSyllable(syllablesText);
                        }
                        // For example, a two-character phrase with two syllables is added; a
                        // one-character phrase reaches the short branch and an eleven-character
                        // one the long branch, and both count as failed.
                        if (phrase.length() > 1 && phrase.length() <= 8) {
                            msgDlg.setMessage("" + phrase);
                            dictionary.addUserPhrase(phrase, phonetics, "");
                            imported++;
                            log("Inserted: phrase=" + phrase + ", syllables=" + syllablesText);
                            continue;
                        }
                        if (phrase.length() > 8) {
                            writer.append("").append(phrase).append("\r\n");
                        } else {
                            writer.append("").append(phrase).append("\r\n");
                        }
                        failed++;
                    } catch (Exception e) {
                        writer.append("")
                                .append(line.substring(0, Math.min(100, line.length()))).append("\r\n");
                        failed++;
                    }
                }
            } catch (Exception e) {
                // An error outside a single line, such as opening the file or loading the
                // dictionary, is logged. It becomes the dialog message and a failure only when the
                // log writer exists; if FileWriter itself failed, failed stays 0 and the dialog
                // reports the import count.
                log(e.getMessage());
                try {
                    if (writer != null) {
                        message = "" + path + " (" + e.getMessage() + ")";
                        writer.append(message).append("\r\n");
                        failed++;
                    }
                } catch (IOException ex) {}
            } finally {
                // Reader and writer are closed before the dictionary. The log file is deleted only
                // when failed is 0, and any non-zero count appends the log's path to the message.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {}
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {}
                }
                if (dictionary != null) {
                    dictionary.close();
                }
                if (failed == 0) {
                    deleteFile(logFile);
                }
                if (message == null) {
                    message = "" + imported + "";
                }
                if (failed > 0) {
                    message = message + "請參閱匯入日誌: " + logFile.getAbsolutePath();
                }
                msgDlg.setMessage(message);
                msgDlg.finish();
            }
        }).start();
    }

    /**
     * Follows the same flow as the text import but reads a phrase database. The chosen file is
     * first copied to a timestamped file in the home folder, and that copy is opened with
     * PhraseDatabase. The copy is deleted in finally, whatever happened before.
     */
    static void importAndroidUserPhrases(org.eclipse.swt.widgets.Display display) {
        String path;
        try {
            org.eclipse.swt.widgets.FileDialog fileDialog = new org.eclipse.swt.widgets.FileDialog(preferences.c(), SWT.OPEN);
            fileDialog.setText("選擇使用者詞庫檔");
            fileDialog.setFilterExtensions(new String[]{""});
            if ((path = fileDialog.open()) == null) {
                return;
            }
        } catch (Throwable e) {
            return;
        }
        MessageDialog msgDlg = new MessageDialog(preferences.c(), 67616, MessageLevel.INFO, "匯入使用者詞彙",
                "讀取使用者詞彙...");
        new Thread(() -> {
            refreshUserPhrases(display);
            display.asyncExec(msgDlg::open);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {}
            File sourceFile = new File(path);
            if (!sourceFile.exists()) {
                msgDlg.setMessage("" + sourceFile);
                msgDlg.finish();
                return;
            }
            Dictionary dictionary = null;
            File logFile = new File(System.getProperty("user.home"),
                    "ImportLog" + CommonUtils.timestamp() + ".txt");
            FileWriter writer = null;
            int imported = 0;
            int failed = 0;
            String message = null;
            File copiedFile = null;
            PhraseDatabase phraseDatabase = null;
            Cursor cursor = null;
            try {
                writer = new FileWriter(logFile);
                UserWordStore userWordStore = UserWordStore.getInstance();
                AppSettings appSettings = AppSettings.getInstance();
                dictionary = Dictionary.create(appSettings, userWordStore);
                StateMachine.getInstance(null, appSettings, null);
                ServiceRequest serviceRequest = ServiceRequest.create(null, appSettings, userWordStore);
                dictionary.setServiceRequest(serviceRequest);
                dictionary.load();
                copiedFile = new File(System.getProperty("user.home"),
                        "android_user_words_phrases_" + CommonUtils.timestamp() + "");
                // When the copy fails, the partial copy is removed and the method returns through
                // finally with message already set, so the count message is not used.
                if (!CommonUtils.copyFile(sourceFile, copiedFile)) {
                    deleteFile(copiedFile);
                    message = "";
                    return;
                }
                phraseDatabase = new PhraseDatabase(copiedFile);
                cursor = phraseDatabase.query("");
                // Column 0 is the phrase and columns 1 to length hold its syllables. moveToNext is
                // outside the per-row try, so a row that throws is logged and the cursor still
                // advances.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String phrase = "";
                        try {
                            phrase = cursor.getString(0);
                            int length = phrase.length();
                            if (length > 1 && length <= 8) {
                                char[][] phonetics = new char[length][];
                                for (int i = 0; i < length; i++) {
                                    phonetics[i] = ServiceRequest.parseSyllable(cursor.getString(i + 1));
                                }
                                dictionary.addUserPhrase(phrase, phonetics, "");
                                imported++;
                                // Progress text is updated only on every tenth import, after 10,
                                // 20, 30 and so on.
                                if (imported % 10 == 0) {
                                    msgDlg.setMessage("" + imported + "): " + phrase);
                                }
                            } else {
                                if (phrase.length() > 8) {
                                    writer.append("").append(phrase).append("\r\n");
                                } else {
                                    writer.append("").append(phrase).append("\r\n");
                                }
                                failed++;
                            }
                        } catch (Exception e) {
                            writer.append("").append(phrase).append("(")
                                    .append(e.getMessage()).append(")\r\n");
                            failed++;
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                log(e.getMessage());
                try {
                    if (writer != null) {
                        message = "" + sourceFile + " (" + e.getMessage() + ")";
                        writer.append(message).append("\r\n");
                        failed++;
                    }
                } catch (IOException ex) {}
            } finally {
                // Cleanup runs in this order: writer, dictionary, cursor, database, then the copy.
                // The copy is therefore closed before deleteFile removes it.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {}
                }
                if (dictionary != null) {
                    dictionary.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (phraseDatabase != null) {
                    phraseDatabase.close();
                }
                if (copiedFile != null) {
                    deleteFile(copiedFile);
                }
                if (failed == 0) {
                    deleteFile(logFile);
                }
                if (message == null) {
                    message = "" + imported + "";
                }
                if (failed > 0) {
                    message = message + "請參閱匯入日誌: " + logFile.getAbsolutePath();
                }
                msgDlg.setMessage(message);
                msgDlg.finish();
            }
        }).start();
    }

    /**
     * Copies the live user_words_phrases.db from the application support folder into the chosen
     * directory on the calling thread. It uses SQLite's online backup, 32 pages per backupStep
     * until it is finished. The dialog starts in Downloads when that folder exists, otherwise in
     * the home folder. open(false) does not create a missing source, so that case ends in the
     * error box.
     */
    static void exportUserPhrasesDb(org.eclipse.swt.widgets.Display display) {
        org.eclipse.swt.widgets.DirectoryDialog directoryDialog = new org.eclipse.swt.widgets.DirectoryDialog(preferences.c(), SWT.NONE);
        directoryDialog.setText("選擇匯出目錄");
        String downloads = System.getProperty("user.home") + File.separator + "Downloads";
        directoryDialog.setFilterPath(new File(downloads).exists() ? downloads : System.getProperty("user.home"));
        String directory = directoryDialog.open();
        if (directory == null) {
            return;
        }
        File file = new File(directory, "user_words_phrases.db");
        // An existing file is overwritten only after OK; any other answer returns before a
        // connection is opened.
        if (file.exists()) {
            org.eclipse.swt.widgets.MessageBox messageBox = new org.eclipse.swt.widgets.MessageBox(preferences.c(),
                    SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
            messageBox.setText("匯出用戶詞庫檔");
            messageBox.setMessage("" + file.getAbsolutePath() + "」已存在，確定要覆蓋嗎？");
            if (messageBox.open() != SWT.OK) {
                return;
            }
        }
        com.almworks.sqlite4java.SQLiteConnection connection = null;
        com.almworks.sqlite4java.SQLiteBackup backup = null;
        try {
            File source = new File(TorrevexService.getInstance().getApplicationSupportDirectory(),
                    "user_words_phrases.db");
            connection = new com.almworks.sqlite4java.SQLiteConnection(source);
            connection.open(false);
            backup = connection.initializeBackup("main", file, 6);
            while (!backup.isFinished()) {
                backup.backupStep(32);
            }
            org.eclipse.swt.widgets.MessageBox messageBox = new org.eclipse.swt.widgets.MessageBox(preferences.c(),
                    SWT.ICON_INFORMATION | SWT.OK);
            messageBox.setText("匯出用戶詞庫檔");
            messageBox.setMessage("已成功匯出至：\n" + file.getAbsolutePath());
            messageBox.open();
        } catch (Exception e) {
            org.eclipse.swt.widgets.MessageBox messageBox = new org.eclipse.swt.widgets.MessageBox(preferences.c(),
                    SWT.ICON_ERROR | SWT.OK);
            messageBox.setText("匯出用戶詞庫檔");
            messageBox.setMessage("" + e.getMessage());
            messageBox.open();
        } finally {
            // The backup is disposed before the connection it was created from, and each only when
            // it was created.
            if (backup != null) {
                backup.dispose();
            }
            if (connection != null) {
                connection.dispose();
            }
        }
    }

    /**
     * Follows the same flow as importAndroidUserPhrases, but opens the chosen file directly
     * without a temporary copy, so only the log file can be deleted afterwards.
     */
    static void importUserPhrasesDb(org.eclipse.swt.widgets.Display display) {
        String path;
        try {
            org.eclipse.swt.widgets.FileDialog fileDialog = new org.eclipse.swt.widgets.FileDialog(preferences.c(), SWT.OPEN);
            fileDialog.setText("選擇用戶詞庫檔");
            fileDialog.setFilterExtensions(new String[]{""});
            String downloads = System.getProperty("user.home") + File.separator + "Downloads";
            fileDialog.setFilterPath(new File(downloads).exists() ? downloads : System.getProperty("user.home"));
            if ((path = fileDialog.open()) == null) {
                return;
            }
        } catch (Throwable e) {
            return;
        }
        MessageDialog msgDlg = new MessageDialog(preferences.c(), 67616, MessageLevel.INFO, "匯入使用者詞彙",
                "讀取使用者詞彙...");
        new Thread(() -> {
            refreshUserPhrases(display);
            display.asyncExec(msgDlg::open);
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {}
            File sourceFile = new File(path);
            if (!sourceFile.exists()) {
                msgDlg.setMessage("" + sourceFile);
                msgDlg.finish();
                return;
            }
            Dictionary dictionary = null;
            File logFile = new File(System.getProperty("user.home"),
                    "ImportLog" + CommonUtils.timestamp() + ".txt");
            FileWriter writer = null;
            int imported = 0;
            int failed = 0;
            String message = null;
            PhraseDatabase phraseDatabase = null;
            Cursor cursor = null;
            try {
                writer = new FileWriter(logFile);
                UserWordStore userWordStore = UserWordStore.getInstance();
                AppSettings appSettings = AppSettings.getInstance();
                dictionary = Dictionary.create(appSettings, userWordStore);
                StateMachine.getInstance(null, appSettings, null);
                ServiceRequest serviceRequest = ServiceRequest.create(null, appSettings, userWordStore);
                dictionary.setServiceRequest(serviceRequest);
                dictionary.load();
                phraseDatabase = new PhraseDatabase(sourceFile);
                cursor = phraseDatabase.query("");
                // Rows are read as in the Android import: column 0 is the phrase, the next columns
                // are its syllables, and every tenth import updates the progress text.
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String phrase = "";
                        try {
                            phrase = cursor.getString(0);
                            int length = phrase.length();
                            if (length > 1 && length <= 8) {
                                char[][] phonetics = new char[length][];
                                for (int i = 0; i < length; i++) {
                                    phonetics[i] = ServiceRequest.parseSyllable(cursor.getString(i + 1));
                                }
                                dictionary.addUserPhrase(phrase, phonetics, "");
                                imported++;
                                if (imported % 10 == 0) {
                                    msgDlg.setMessage("" + imported + "): " + phrase);
                                }
                            } else {
                                if (phrase.length() > 8) {
                                    writer.append("").append(phrase).append("\r\n");
                                } else {
                                    writer.append("").append(phrase).append("\r\n");
                                }
                                failed++;
                            }
                        } catch (Exception e) {
                            writer.append("").append(phrase).append("(")
                                    .append(e.getMessage()).append(")\r\n");
                            failed++;
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception e) {
                log(e.getMessage());
                try {
                    if (writer != null) {
                        message = "" + sourceFile + " (" + e.getMessage() + ")";
                        writer.append(message).append("\r\n");
                        failed++;
                    }
                } catch (IOException ex) {}
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {}
                }
                if (dictionary != null) {
                    dictionary.close();
                }
                if (cursor != null) {
                    cursor.close();
                }
                if (phraseDatabase != null) {
                    phraseDatabase.close();
                }
                // As in the other imports, the log is deleted only when failed is 0; otherwise its
                // path is added to the final message.
                if (failed == 0) {
                    deleteFile(logFile);
                }
                if (message == null) {
                    message = "" + imported + "";
                }
                if (failed > 0) {
                    message = message + "請參閱匯入日誌: " + logFile.getAbsolutePath();
                }
                msgDlg.setMessage(message);
                msgDlg.finish();
            }
        }).start();
    }
}
