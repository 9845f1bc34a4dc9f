/*
 * Runs the macOS input-method core as its own process. main reads two ports and name=value
 * settings, builds the SWT display and candidate window, and initializes the input engine. It then
 * starts a loopback server thread and a pid-file watcher thread, while the main thread pumps SWT
 * events. The IMK side sends one comma-separated line per request to corePortNumber. Settings and
 * state queries are answered on the server thread, but key events are handed to the UI thread
 * through Display.syncExec and answered with "n", "y" or a comma-joined list of queued commands.
 * Outgoing commands such as "ec", "c<text>", "CM" and "EM" either go straight to imkPortNumber on
 * a fresh socket or, while a key event is being handled, are collected in pendingCommands and
 * returned in the reply.
 */
package tw.torrevex.macos;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import tw.torrevex.ime.ImeContext;
import tw.torrevex.ime.candidate.CandidateCursor;
import tw.torrevex.ime.env.CandidateItem;
import tw.torrevex.ime.env.ImeManager;
import tw.torrevex.ime.env.ServiceRequest;
import tw.torrevex.ime.state.ChoosingState;
import tw.torrevex.ime.state.IdleState;
import tw.torrevex.ime.state.KeyInput;
import tw.torrevex.ime.state.StateMachine;
import tw.torrevex.ime.state.TypingState;
import tw.torrevex.macos.candidate.CandidateManager;
import tw.torrevex.macos.candidate.CandidateView;
import tw.torrevex.macos.util.ValueHolder;

public class TorrevexService implements ImeContext {
	/**
	 * Created lazily by getInstance; main obtains it on the main thread before starting any other
	 * thread, so every later caller shares that object.
	 */
	private static TorrevexService instance;

	/**
	 * Port of the IMK listener that sendCommand connects to; 60444 unless main gets at least two
	 * arguments.
	 */
	private int imkPortNumber;
	/**
	 * Port this process listens on in runEventLoop; 60445 by default.
	 */
	private int corePortNumber;

	private String applicationSupportDirectory;
	private String resourceDirectory;
	private String dictionaryDirectory;
	private String userHomeDirectory;
	/**
	 * Copied into the proxy-enabled setting by initialize, and only when the input mode is
	 * CAPS_LOCK.
	 */
	private boolean initialCapsLockState;
	private String googleApiRootUrl;

	private Display display;
	/**
	 * The SWT thread. runOnUiThread and the call helpers run code directly when already on it and
	 * go through display otherwise.
	 */
	private Thread eventThread;
	private KeyHandler keyHandler;

	private boolean composing; // IME 的 composing state，跟中文輸入模式無關
	/**
	 * Last preferences-modified stamp seen by "qs". It starts at 0, so the first query whose stamp
	 * differs reloads the preferences.
	 */
	private long stateVersion;

	private CandidateManager candidateView;
	/**
	 * Commands produced while batchingCommands is true. The list is cleared at the start of each
	 * key event and sent back as that event's reply instead of over separate sockets.
	 */
	private List<String> pendingCommands = new ArrayList<>();

	private String currentText;
	private String composingText; // 目前 composing 字串
	/**
	 * Last text committed from a continuous candidate that covered the whole selection; committing
	 * the same text again resets association.
	 */
	private String lastCommittedText;

	/**
	 * Reused rectangle that each key event overwrites with the caret position, rounded to whole
	 * units.
	 */
	private Rectangle cursorRect = new Rectangle(0, 0, 0, 0);
	/**
	 * True only on the UI thread while keyHandler processes one key event.
	 */
	private boolean batchingCommands = false;
	/**
	 * Carries a reply-write failure out of the syncExec lambda to the server thread, which
	 * rethrows it.
	 */
	private IOException eventLoopException = null;
	/**
	 * Set at the very end of initialize, so any exception there leaves it false.
	 */
	private boolean initialized = false;
	/**
	 * Set by main after applying its arguments and by every "set" command; initialize is not run
	 * before it is true.
	 */
	private boolean ready = false;
	/**
	 * Reused for each incoming line. The key-event lambda reads it through syncExec, which blocks
	 * the server thread, so the list is not cleared while the lambda is reading it.
	 */
	private final List<String> commandArgs = new ArrayList<>();

	private TorrevexService() {
		// nothing to do
	}

	public static TorrevexService getInstance() {
		if (instance == null) {
			instance = new TorrevexService();
		}
		return instance;
	}

	/**
	 * Only the first non-null display is kept; later calls are ignored.
	 */
	public final void setDisplay(Display display) {
		if (this.display == null) {
			this.display = display;
		}
	}

	public final int getImkPortNumber() {
		return imkPortNumber;
	}

	public final int getCorePortNumber() {
		return corePortNumber;
	}

	/**
	 * Falls back to <home>/Library/Application Support/Torrevex, where home is userHomeDirectory
	 * if set and the user.home property otherwise. The fallback directory is created if missing
	 * but is not stored, so each call rebuilds the path.
	 */
	public final String getApplicationSupportDirectory() {
		if (CommonUtils.isBlank(applicationSupportDirectory)) {
			var dirName = CommonUtils.isBlank(userHomeDirectory) ? System.getProperty("user.home")
					: userHomeDirectory;
			dirName += "/Library/Application Support/Torrevex";
			var dir = new File(dirName);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			return dirName;
		} else {
			return applicationSupportDirectory;
		}
	}

	/**
	 * Stores the path and creates the directory tree if it does not exist; a failed mkdirs is not
	 * reported.
	 */
	private void setApplicationSupportDirectory(final String dir) {
		this.applicationSupportDirectory = dir;
		var file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	/**
	 * Fixed default used until a resourceDirectory setting is applied.
	 */
	public final String getResourceDirectory() {
		return resourceDirectory != null ? resourceDirectory
				: "/Library/Input Methods/TorrevexMacOS.app/Contents/Resources";
	}

	/** Root of the Google sign-in and API addresses; null for Google's own. */
	public final String getGoogleApiRootUrl() {
		return googleApiRootUrl;
	}

	/**
	 * Defaults to the "Dictionary" folder under getResourceDirectory, so changing the resource
	 * directory also moves the default dictionary.
	 */
	public final String getDictionaryDirectory() {
		return dictionaryDirectory != null ? dictionaryDirectory
				: getResourceDirectory() + File.separator + "Dictionary";
	}

	/**
	 * Loads the settings and warms up the input engine and the key handler.
	 */
	private void initialize() {
		// Any exception along the way is logged and leaves initialized false, so the next
		// "initialize" or "activate" command calls this again.
		try {
			// The logger is set up first, in the application support directory, because every
			// later step logs through it.
			final var fileLogger = FileLogger.init(getApplicationSupportDirectory());
			FileLogger.writeLog("initialize() starts...");

			final var appSettings = AppSettings.getInstance();
			try {
				// A missing or unreadable preferences file leaves the default settings in place.
				appSettings.loadPreferences();
			} catch (IOException noPreferences) {
				// just keep default settings
			}

			ImeManager.traceEnabled = false;
			final var userWordStore = UserWordStore.getInstance();
			final var imeManager = ImeManager.create(appSettings, userWordStore);
			imeManager.load();

			// The cast needs the candidate manager that main creates before calling initialize.
			// Without it getImeSettings returns null, loadSettings throws, and initialization
			// stops here.
			final var cv = (CandidateView) getImeSettings();
			cv.loadSettings();

			// 這裡會 init() StateMachine
			StateMachine.getInstance(this, appSettings, fileLogger);
			StateMachine.enableDebug();

			// for prewarm StateMachine
			final var warmUpReq = ServiceRequest.create(this, appSettings, userWordStore);
			// touch the states so that their classes get loaded
			final var idleState = IdleState.INSTANCE;
			final var typingState = TypingState.INSTANCE;
			final var choosingState = ChoosingState.INSTANCE;
			// Types four fixed characters and reads the first three candidates, so the lookup path
			// runs once before the first real key; reset(true) then discards this input.
			warmUpReq.typeKey('\u3106');
			warmUpReq.typeKey('\u3127');
			warmUpReq.typeKey('\u3125');
			warmUpReq.typeKey('\u02ca');
			var candidates = warmUpReq.getCandidates(999);
			if (candidates != null) {
				candidates.get(0);
				candidates.get(1);
				candidates.get(2);
			}
			warmUpReq.reset(true);
			// warm up end

			// warm up KeyHandler
			keyHandler = new KeyHandler(this);

			// In caps-lock input mode, the Chinese/proxy flag starts from the caps-lock state
			// passed in at startup.
			if (appSettings.getInputMode() == ModifierKey.CAPS_LOCK) {
				appSettings.setProxyEnabled(initialCapsLockState);
			}

			initialized = true;
			FileLogger.writeLog("initialize() ends.");
		} catch (Exception ex) {
			FileLogger.logException("Creating TorrevexService failed", ex);
		}
	}

	public final boolean isComposing() {
		// 用來和 Mac OS 溝通時，表示是否 composing
		return composing;
	}

	/**
	 * Only sets the flag and queues "sc" during a key event; outside a batch nothing is sent to
	 * IMK.
	 */
	final void startComposition() {
		composing = true;
		if (batchingCommands) {
			pendingCommands.add("sc");
		}
	}

	/**
	 * Unlike startComposition, this sends "ec" at once when no key event is being batched.
	 */
	private void endComposition2() {
		FileLogger.writeLog("endComposition()");
		composing = false;
		if (batchingCommands) {
			pendingCommands.add("ec");
		} else {
			FileLogger.writeLog("Send command to imk_command: ec");
			sendCommand("ec\n");
		}
	}

	/**
	 * Unlike endCandidateView, this does not check candidateView for null.
	 */
	final void startCandidateView() {
		FileLogger.writeLog("startCandidateView");
		candidateView.show();
	}

	/**
	 * Hides the window, clears the request and the composing text, then ends composition. A
	 * failure is logged and still lets the key handler be deactivated, which also happens when
	 * candidateView is null.
	 */
	public void endCandidateView() {
		FileLogger.writeLog("endCandidateView");
		if (candidateView != null) {
			try {
				candidateView.hide();
				resetCandidates(ServiceRequest.instance);
				endComposition2();
			} catch (Exception ex) {
				FileLogger.logException(ex.getMessage(), ex);
			}
		}
		if (keyHandler != null) {
			keyHandler.setActive(false);
		}
	}

	/**
	 * 回傳目前待上屏文字，也就是該顯示在正文的字串。如果沒有的話回傳 null。
	 *
	 * @return a string
	 */
	public final String getCurrentText() {
		return currentText;
	}

	@Override
	public final void setComposition(final CharSequence text) {
		// Nothing is sent unless the license file exists and has not expired. A lone "," is sent
		// as "ccomma", the same renaming applied to batched replies.
		FileLogger.writeLog("commitText: " + text);
		final var appSettings = AppSettings.getInstance();
		if (AppSettings.licenseFileExists()
				&& !appSettings.isLicenseExpired()) {
			if (batchingCommands) {
				pendingCommands.add("c" + text);
			} else {
				FileLogger.writeLog("Send command to imk_command: c" + text);
				var s = text.equals(",") ? "comma" : text;
				sendCommand("c" + s + "\n");
			}
		}
	}

	/**
	 * "CM" announces Chinese mode and "EM" the other mode.
	 */
	private void sendModeCommand(final boolean chinese) {
		var cmd = chinese ? "CM" : "EM";
		if (batchingCommands) {
			pendingCommands.add(cmd);
		} else {
			sendCommand(cmd + "\n");
		}
	}

	/**
	 * 回傳目前的 composing 字串。如果沒有的話回傳 null。
	 *
	 * @return a string
	 */
	public final String getComposingText() {
		return composingText;
	}

	/**
	 * Non-empty text starts composition if it is not already running. Empty or null text only
	 * stores the value and never ends composition.
	 */
	private void setComposingText(final String text) {
		FileLogger.writeLog("setComposingText, text=" + text);
		this.composingText = text;
		if ((text != null) && (text.length() > 0) && !isComposing()) {
			FileLogger.writeLog("startComposition and startCandidateView");
			startComposition();
		}
	}

	/**
	 * select reports whether the choice completes the input. If it does, the text is recorded,
	 * converted, committed after "ec", association is managed and the request is reset. Otherwise
	 * only the mode command is resent and the candidates are refreshed for the remaining input.
	 */
	public final void commitComposition(final CandidateItem candidate) {
		var req = ServiceRequest.instance;
		var wholeWord = req.select(candidate);
		if (wholeWord) {
			var text = req.getSelectedText();
			// True when the chosen word covers the whole selected text, e.g. word "你好" with
			// selected text "你好".
			var matchLength = candidate.word.length() == text.length();
			// A full-width exclamation or question mark clears the history; any other text is
			// appended to it.
			if (text.equals("！") || text.equals("？")) {
				req.clearHistory();
			} else {
				req.getHistory().add(text.toString());
			}

			var appSettings = AppSettings.getInstance();
			CharSequence editText;
			// Text passes through ImeManager.converter unless simplified mode is on.
			if (appSettings.isSimplifiedMode()) {
				editText = text;
			} else {
				editText = ImeManager.converter.convert(text);
			}

			// "ec" is queued or sent before the commit text, so IMK receives the two in that
			// order.
			endComposition2();
			setComposition(editText);

			// Association is kept only for a continuous candidate covering the whole text, and
			// even then it is reset when the same text is committed twice in a row; committing "好"
			// and then "好" resets on the second commit.
			var lastState = candidate.continuous && matchLength;
			if (lastState) {
				if (editText.toString().equals(lastCommittedText)) {
					req.resetAssociation();
				}
				lastCommittedText = editText.toString();
			} else {
				req.resetAssociation();
				lastCommittedText = null;
			}

			// After reset and finishSelection, commit() re-reads the candidates and ends the
			// candidate view if nothing is left.
			req.reset(true);
			req.finishSelection();
			commit();

		} else {
			sendModeCommand(req.isChineseMode());
			commit();
		}
	}

	@Override
	public final boolean isEditing() {
		// Both this and isCandidateVisible report the proxy-enabled setting, which is the same
		// flag toggled as Chinese mode.
		return AppSettings.getInstance().isProxyEnabled();
	}

	@Override
	public final boolean isCandidateVisible() {
		return AppSettings.getInstance().isProxyEnabled();
	}

	@Override
	public final void commitText(final CharSequence text) {
		// Only stores the text as the composing text; nothing is sent to IMK here.
		setComposingText(text.toString());
	}

	@Override
	public final void clearComposition() {
		// Before main creates the candidate manager there is nothing to clear.
		if (candidateView == null) {
			return;
		}

		var req = ServiceRequest.instance;
		var composingText = req.getComposingText();
		// Pending composing text is committed as it is, after "ec". Whether the request is also
		// cleared depends on the Esc setting, and the candidate view is ended in every case.
		if (composingText.length() > 0) {
			endComposition2();
			setComposition(composingText.toString());

			var settings = AppSettings.getInstance();

			if (settings.isEscClearsSentence()) {
				req.clearAll();
			}
		}
		endCandidateView();
	}

	@Override
	public final void reset() {
		// Empties the composing text without ending composition.
		commitText("");
	}

	@Override
	public final void handleEvent(final KeyInput event) {
		// Null until the candidate manager exists; keys are ignored until then.
		var iview = (CandidateView) getImeSettings();
		if (iview == null) {
			return;
		}
		var settings = AppSettings.getInstance();
		// The inverse setting affects only codes 73, 74 and 75. With it off, 73 leaves the
		// selection unchanged.
		var inverse = settings.isInverseDirection();

		// move the candidate selection according to the key code
		switch (event.keyCode) {
		// Each listed key code maps to one movement; codes with no case leave the selection
		// unchanged.
		case 33:
			iview.pageUp();
			return;

		case 34:
			iview.pageDown();
			return;

		case 35:
			iview.moveToLast();
			break;

		case 36:
			iview.moveToFirst();
			return;

		case 37:
		case 72:
		case 83:
		case 160:
		case 219:
			iview.moveLeft();
			return;

		case 38:
		case 69:
			iview.moveUp();
			return;

		case 39:
		case 70:
		case 76:
		case 161:
		case 221:
			iview.moveRight();
			return;

		case 40:
		case 68:
			iview.moveDown();
			return;

		case 73:
			if (inverse) {
				iview.moveUp();
				return;
			}
			break;

		case 74:
			if (inverse) {
				iview.moveLeft();
				return;
			}
			iview.moveDown();
			return;

		case 75:
			if (inverse) {
				iview.moveDown();
				return;
			}
			iview.moveUp();
			return;

		default:
		}
	}

	@Override
	public final void showMessage(final CharSequence message) {
		setComposition(message.toString());

		boolean inputComposition = "…".equals(message) || "—".equals(message); // 注意「—」是 U+2014 全型連字號
		if (inputComposition) {
			setComposition(message.toString());
		}
	}

	@Override
	public final void inputChar(final char ch) {
		// Sends a single character as committed text, subject to the same license check as
		// setComposition.
		setComposition(String.valueOf(ch));
	}

	@Override
	public final void commit() {
		// Up to 999 candidates are requested. The window is hidden only when there are no
		// candidates and the request is empty; with input pending but no candidates it stays open
		// and receives null.
		var req = ServiceRequest.instance;
		var candidates = req.getCandidates(999);
		if ((candidates == null) && req.isEmpty()) {
			FileLogger.writeLog("postUpdateCandidates(): candidates == null");
			endCandidateView();
		} else {
			FileLogger.writeLog("postUpdateCandidates(): candidates != null");
			startCandidateView();
			candidateView.getCandidateView().setCandidates(candidates);
		}
	}

	@Override
	public final CandidateView getImeSettings() {
		// Null until main creates the CandidateManager.
		return candidateView != null ? candidateView.getCandidateView() : null;
	}

	public final boolean isSelecting() {
		var view = (CandidateView) getImeSettings();
		return (view != null) && view.isSelecting();
	}

	@Override
	public final CandidateCursor getCandidateCursor() {
		// Always null here.
		return null;
	}

	/**
	 * Clears the request and empties the composing text; ending composition is left to the caller.
	 */
	public final void resetCandidates(final ServiceRequest req) {
		req.reset(true);
		req.clear();
		commitText("");
	}

	/**
	 * Flips the proxy-enabled flag and tells IMK the new mode with CM or EM, which is queued
	 * instead if a key event is in progress.
	 */
	final boolean toggleChineseMode() {
		var cmService = AppSettings.getInstance();
		boolean newChineseMode = !cmService.isProxyEnabled();
		cmService.setProxyEnabled(newChineseMode);

		sendModeCommand(newChineseMode);
		return newChineseMode;
	}

	/**
	 * Sets a fixed mode and sends the command even when the mode already matches;
	 * disableChineseMode does the same for the other mode.
	 */
	final void enableChineseMode() {
		AppSettings.getInstance().setProxyEnabled(true);
		sendModeCommand(true);
	}

	final void disableChineseMode() {
		AppSettings.getInstance().setProxyEnabled(false);
		sendModeCommand(false);
	}

	final void refreshComposition() {
		var cv = (CandidateView) getImeSettings();
		if (cv != null) {
			cv.refresh();
		}
	}

	static boolean toggleFullShape() {
		var s = AppSettings.getInstance();
		boolean newFullShape = !s.isPinyinMode();
		s.setFullShape(newFullShape);
		return newFullShape;
	}

	public static void disableFullShape() {
		var s = AppSettings.getInstance();
		s.setFullShape(false);
	}

	public static void enableFullShape() {
		var s = AppSettings.getInstance();
		s.setFullShape(true);
	}

	@Override
	public final boolean isFullShape() {
		return AppSettings.getInstance().isPinyinMode();
	}

	@Override
	public final void refreshUi() {
		commit();
	}

	@Override
	public final boolean isAutoCommit() {
		// False before initialize creates the key handler.
		return (keyHandler != null) && keyHandler.isAutoCommit();
	}

	public final Rectangle getCursorRect() {
		return cursorRect;
	}

	/**
	 * Opens a new loopback connection for each command, with a 2-second connect timeout, and
	 * writes the command as UTF-8. InetAddress.getByName(null) yields the loopback address. A
	 * failure is logged and the command is dropped.
	 */
	private void sendCommand(final String command) {
		try (var clientSocket = new Socket()) {
			clientSocket.connect(new InetSocketAddress(InetAddress.getByName(null), imkPortNumber),
					2000);
			var bw = new BufferedWriter(new OutputStreamWriter(clientSocket.getOutputStream(),
					StandardCharsets.UTF_8));
			bw.write(command);
			bw.flush();
		} catch (IOException e) {
			FileLogger.logException("Cannot connect to server on port " + imkPortNumber, e);
		}
	}

	private void runEventLoop() {
		// Binds only to loopback, with a backlog of 50. A bind failure reaches the outer catch,
		// which exits with status 1; System.exit does not return, so finishService in the finally
		// block does not run on that path.
		try (var serverSocket = new ServerSocket(corePortNumber, 50,
				InetAddress.getLoopbackAddress())) {
			FileLogger.writeLog(
					"Core service is ready to accept connection on port " + corePortNumber);

			// The pid file's first line reads "pid,flag". When the pid is this process, the
			// character after the first comma becomes '1', so "4321,0" turns into "4321,1". A
			// missing, empty or malformed file is ignored.
			int myPId = getProcessId();
			final var pidFile = new File(getApplicationSupportDirectory(), "pid");
			try (var raFile = new RandomAccessFile(pidFile, "rw");) {
				final var rec = raFile.readLine().split(",");
				final var pid = Integer.parseInt(rec[0]);
				if (pid == myPId) {
					raFile.seek(rec[0].length() + 1);
					raFile.write('1');
				}
			} catch (Exception ex) {
				// Ignored.
			}
			// One connection is served at a time. try-with-resources closes each one when its
			// stream ends, after a key event, or on an error.
			while (true) {
				try (var socket = serverSocket.accept()) {
					// Cleared for each connection, so an earlier write failure is not rethrown.
					eventLoopException = null;

					try {
						var br = new BufferedReader(new InputStreamReader(socket.getInputStream(),
								StandardCharsets.UTF_8));
						var bw = new BufferedWriter(new OutputStreamWriter(
								socket.getOutputStream(), StandardCharsets.UTF_8));
						FileLogger.writeLog("Ready to read from socket");
						String fromClient;

						while ((fromClient = br.readLine()) != null) {
							FileLogger.writeLog("Get command: " + fromClient);

							final var cmd = fromClient;
							commandArgs.clear();
							// Trace: "k,1,36,a,0,(10.4, 20.6, 5, 18),shift" yields [k, 1, 36, a,
							// 0, "10.4, 20.6, 5, 18", shift]. That is the first field, up to four
							// more comma-delimited fields, then the parenthesized rectangle, whose
							// commas stay inside it, then the rest. A shorter line such as "0,set
							// x=y" stops early and keeps the remainder as one field.
							int commaPos = cmd.indexOf(',');
							if (commaPos != -1) {
								commandArgs.add(cmd.substring(0, commaPos));

								// Split the next comma-separated parameters.
								boolean allParsed = true;
								for (int i = 0; i < 4; i++) {
									int nextComma = cmd.indexOf(',', commaPos + 1);
									if (nextComma != -1) {
										commandArgs.add(cmd.substring(commaPos + 1, nextComma));
										commaPos = nextComma;
									} else {
										commandArgs.add(cmd.substring(commaPos + 1));
										allParsed = false;
										break;
									}
								}
								if (allParsed) {
									// The next parameter is wrapped in parentheses, the rest follows it.
									int nextCloseParen = cmd.indexOf(')', commaPos + 1);
									if (nextCloseParen != -1) {
										// commaPos + 2 skips the comma and "(", and nextCloseParen
										// + 2 skips ")" and the comma after it.
										commandArgs.add(cmd.substring(commaPos + 2, nextCloseParen));
										commandArgs.add(cmd.substring(nextCloseParen + 2));
									} else {
										commandArgs.add(cmd.substring(commaPos + 1));
									}
								}
							}
							// A line with no comma leaves commandArgs empty, so get(0) throws. The
							// outer catch logs this, and the connection closes.
							var sub = commandArgs.get(0);

							var cmdText = commandArgs.get(1);
							// The second field selects the action; anything not matched by an
							// earlier branch is treated as a key event.
							if (cmdText.startsWith("set ")) {
								applyConfig(cmdText.substring(4));
								ready = true;
							} else if (cmdText.startsWith("ss ")) {
								// Three flag characters, where '1' means true; "ss 101" asks for
								// Chinese on, the second setting off and full shape on. Only
								// settings that differ are changed, and a Chinese-mode change goes
								// through toggleChineseMode, which also sends CM or EM back.
								var x_t_f = cmdText.substring(3);
								var chineseMode = x_t_f.charAt(0) == '1';
								var tradChinese = x_t_f.charAt(1) == '1';
								var fullShape = x_t_f.charAt(2) == '1';

								var cmService = AppSettings.getInstance();
								var oldChineseMode = cmService.isProxyEnabled();
								var oldTradChinese = cmService.isSimplifiedMode();
								var oldFullShape = cmService.isPinyinMode();
								if (chineseMode != oldChineseMode) {
									FileLogger
											.writeLog("Switch to chineseMode=" + toggleChineseMode());
								}
								if (tradChinese != oldTradChinese) {
									cmService.setSimplifiedMode(tradChinese);
									FileLogger.writeLog(
											"Switch to TraditionalChinese=" + tradChinese);
								}
								if (fullShape != oldFullShape) {
									cmService.setFullShape(fullShape);
									FileLogger.writeLog("Switch to FullShape=" + fullShape);
								}
							} else if (cmdText.equals("qs")) {
								// Query C/T, C/E, F/H states.
								final var settings = AppSettings.getInstance();
								// Preferences are reloaded only when the modified stamp differs
								// from the last one seen, so repeated queries do not reread the
								// file.
								final var newVersion = settings.getPreferencesModified();
								if (newVersion != stateVersion) {
									try {
										settings.loadPreferences();
									} catch (IOException noPreferences) {
										// just keep original settings
									}
									stateVersion = newVersion;
								}

								// The reply is four '0'/'1' characters and a newline, in the order
								// proxy enabled, simplified mode, pinyin mode, auto-commit; e.g.
								// "1010\n".
								bw.write(new char[] {
										settings.isProxyEnabled()
												? '1'
												: '0',
										settings.isSimplifiedMode()
												? '1'
												: '0',
										settings.isPinyinMode() ? '1'
												: '0',
										settings.isAutoCommit() ? '1'
												: '0',
										'\n'
								});
								bw.flush();
							} else if (cmdText.equals("initialize")
									|| cmdText.equals("activate")) {
								// Needs ready, which main sets after applying its arguments. The
								// flag is set by initialize when it succeeds, so after a failure
								// the next "activate" tries again.
								if (!initialized && ready) {
									runOnUiThread(() -> initialize());
								}
								// On every initialize or activate the key handler starts inactive.
								if (keyHandler != null) {
									keyHandler.setActive(false);
								}
							} else if (cmdText.equals("deactivate")) {
								if (initialized) {
									// Ending the candidate view touches SWT widgets, so it runs on
									// the UI thread.
									runOnUiThread(() -> {
										endCandidateView();
									});
								}
							} else if (cmdText.equals("CM")) {
								// CM and EM from IMK only update the setting and send nothing
								// back, unlike toggleChineseMode.
								AppSettings.getInstance().setProxyEnabled(true);
							} else if (cmdText.equals("EM")) {
								AppSettings.getInstance().setProxyEnabled(false);
							} else if (!initialized) {
								// Key events are ignored until initialized.
							} else {
								// Key events are handled on the UI thread.
								runOnUiThread(() -> {
									// "n" remains the reply when the key is not consumed or its
									// handling throws.
									String result = "n";
									try {
										// While this flag is set, composition and commit calls
										// append to pendingCommands instead of opening sockets.
										// The finally block clears it even on failure.
										batchingCommands = true;
										pendingCommands.clear();
										boolean onKeyDown = commandArgs.get(1).equals("1");
										int keyCode = Integer.parseInt(commandArgs.get(2));
										String s = commandArgs.get(3);
										// An empty character field with key code 188 is treated as
										// ","; any other empty field becomes '\0'.
										if (s.isEmpty() && (keyCode == 188)) {
											s = ",";
										}
										char typedChar = s.isEmpty() ? '\0' : s.charAt(0);
										String pos = commandArgs.get(5);
										String[] chunks = pos.split(", ");
										// HALF_UP rounding turns "10.4, 20.6, 5, 18" into 10, 21,
										// 5, 18, and 2.5 would give 3.
										cursorRect.x = new BigDecimal(chunks[0])
												.setScale(0, RoundingMode.HALF_UP).intValue();
										cursorRect.y = new BigDecimal(chunks[1])
												.setScale(0, RoundingMode.HALF_UP).intValue();
										cursorRect.width = new BigDecimal(chunks[2])
												.setScale(0, RoundingMode.HALF_UP).intValue();
										cursorRect.height = new BigDecimal(chunks[3])
												.setScale(0, RoundingMode.HALF_UP).intValue();
										String modifiers = commandArgs.get(6);
										boolean consumed = onKeyDown
												? keyHandler.keyDown(modifiers, keyCode, typedChar)
												: keyHandler.keyUp(modifiers, keyCode,
														typedChar);
										if (consumed) {
											// A consumed key with no queued commands replies "y".
											// Otherwise the commands are joined by commas, e.g.
											// ["ec", "c好"] gives "ec,c好"; a committed "," is
											// renamed "ccomma" so its comma does not split the
											// reply.
											if (pendingCommands.isEmpty()) {
												result = "y";
											} else {
												final var sb = new StringBuilder();
												int count = 0;
												for (final var cmd2 : pendingCommands) {
													var c2 = cmd2.equals("c,") ? "ccomma" : cmd2;
													if (count > 0) {
														sb.append(',');
													}
													sb.append(c2);
													count++;
												}
												result = sb.toString();
											}
										}
									} catch (Exception ex) {
										FileLogger.logException("Failed to handle key event", ex);
									} finally {
										batchingCommands = false;
									}

									try {
										bw.write(result + "\n");
										bw.flush();
									} catch (IOException ex) {
										// syncExec has returned before the server thread checks
										// this field. The rethrown IOException is then handled by
										// the read loop's catch.
										eventLoopException = ex;
									}
								});
								if (eventLoopException != null) {
									throw eventLoopException;
								}
								// Only one key event is served per connection; the read loop exits
								// and the socket closes after the reply.
								break;
							}
							FileLogger.writeLog("Ready to read from socket");
						}
						FileLogger.writeLog("Reach end-of-socket-stream");
					} catch (IOException e) {
						FileLogger.logException("Cannot read/write server socket", e);
					}
				} catch (Exception e) {
					// e.getMessage() may be null like NPE
					FileLogger.logException("Something wrong in eventLoop()", e);
					// Any other exception keeps the loop accepting. Only a disposed SWT device
					// ends it, after which the finally block runs finishService.
					if ((e.getMessage() != null) && e.getMessage().contains("Device is disposed")) {
						break; // Device is disposed, eventLoop can never continue.
					}
				}
			} // while eventLoop
		} catch (Exception e) {
			FileLogger.logException(
					"Stop running because core service cannot bind to port " + corePortNumber, e);
			System.exit(1);
		} finally {
			finishService();
			FileLogger.writeLog("Out of eventLoop()");
		}
	}

	/**
	 * Applies one configuration given as name=value.
	 *
	 * @param config name-value pair
	 */
	void applyConfig(final String config) {
		// The setting needs an '=', and with none, index 1 throws. The value stops at any second
		// '=', so "a=b=c" gives the value "b".
		var nameAndValue = config.split("=");
		String name = nameAndValue[0];
		String value = nameAndValue[1];

		switch (name) {
		case "applicationSupportDirectory":
			setApplicationSupportDirectory(value);
			break;
		case "resourceDirectory":
			resourceDirectory = value;
			break;
		case "dictionaryDirectory":
			dictionaryDirectory = value;
			break;
		case "userHomeDirectory":
			userHomeDirectory = value;
			break;
		case "machineSerialNumber":
			break;
		case "initialCapsLockState":
			initialCapsLockState = Boolean.parseBoolean(value);
			break;
		case "googleApiRootUrl":
			googleApiRootUrl = value;
			break;
		// Names without a case are ignored.
		default:
		}
	}

	public final void runOnUiThread(final Runnable runnableCode) {
		// On any other thread, syncExec blocks the caller until the UI thread has run the code.
		if (eventThread == Thread.currentThread()) {
			runnableCode.run();
		} else {
			display.syncExec(runnableCode);
		}
	}

	private void runOnUiThreadDelayed(final Runnable runnableCode, final long delayMillis) {
		// Off the UI thread, the code is queued with asyncExec and the caller then sleeps five
		// seconds, giving the UI thread time to run it before the caller goes on.
		if (eventThread == Thread.currentThread()) {
			runnableCode.run();
		} else {
			display.asyncExec(runnableCode);
			try {
				Thread.sleep(5000L);
			} catch (InterruptedException e) {
				// ignored
			}
		}
	}

	public final int callInt(final IntSupplier callable) {
		if (eventThread == Thread.currentThread()) {
			return callable.getAsInt();
		} else {
			// The AtomicInteger carries the result out of the lambda. syncExec returns only after
			// the lambda has run, so the value is set when it is read.
			var result = new AtomicInteger();
			display.syncExec(() ->
				result.set(callable.getAsInt())
			);
			return result.intValue();
		}
	}

	public final <T> T callValue(final Supplier<T> callable) {
		if (eventThread == Thread.currentThread()) {
			return callable.get();
		} else {
			// Same pattern as callInt, for any result type, through a ValueHolder.
			var result = new ValueHolder<T>();
			display.syncExec(() -> 
				result.set(callable.get())
			);
			return result.get();
		}
	}

	private void finishService() {
		// Closes the candidate view and disposes the display on the UI thread, logging any
		// throwable. Disposing the display also disposes its shells, which ends main's dispatch
		// loop.
		runOnUiThreadDelayed(() -> {
			try {
				var view = (CandidateView) getImeSettings();
				if (view != null) {
					view.close();
				}
				display.dispose();
			} catch (Throwable e) {
				FileLogger.logException("Cannot finish()", e);
			}
		}, 5000L);
	}

	private static int getProcessId() {
		// Expects the runtime name in the form pid@host and parses the part before '@', so
		// "4321@mac" gives 4321.
		var rt = ManagementFactory.getRuntimeMXBean();
		var pidHost = rt.getName();
		return Integer.parseInt(pidHost.split("@")[0]);
	}

	private void watchValidation() {
		// Every 7890 ms the pid file is reread, but only when its modification time has changed.
		// If its first field names another process, this one shuts down and exits with status 0. A
		// read error is ignored, and since lastModified is already updated, the file is not read
		// again until it changes.
		int myPId = getProcessId();
		long lastModified = 0;
		final var pidFile = new File(getApplicationSupportDirectory(), "pid");
		while (true) {
			CommonUtils.sleepQuietly(7890L);
			if (!pidFile.exists()) {
				continue;
			}
			final var newModified = pidFile.lastModified();
			if (newModified != lastModified) {
				lastModified = newModified;
				try (var br = new BufferedReader(new FileReader(pidFile))) {
					final var pid = Integer.parseInt(br.readLine().split(",")[0]);
					// continue leaves through try-with-resources, so the reader is closed first.
					if (pid == myPId) {
						continue;
					}
					try {
						FileLogger.writeErrorLog(
								"I'm not the legal core service, kill myself.");
						finishService();
						FileLogger.writeErrorLog("After finish()");
					} catch (Throwable e) {
						FileLogger.logException("finish() failed", e);
					} finally {
						FileLogger.writeErrorLog("Going to do exit(0)");
						// exit runs in finally, so the process ends even if finishService throws.
						System.exit(0);
					}
				} catch (Exception ex) {
					// Ignored.
				}
			}
		}
	}

	public final void setEventThread(final Thread eventThread) {
		// The first thread set here is kept; main assigns the field directly at startup.
		if (this.eventThread == null) {
			this.eventThread = eventThread;
		}
	}

	/**
	 * Main method of the service.
	 */
	public static void main(final String[] args) {
		var service = TorrevexService.getInstance();
		// The main thread creates the Display and runs the dispatch loop, which makes it the SWT
		// UI thread.
		service.eventThread = Thread.currentThread();

		// The first two arguments are the ports, and arguments from the third on are name=value
		// settings. A single argument alone is ignored, and the defaults are used.
		if (args.length >= 2) {
			service.imkPortNumber = Integer.parseInt(args[0]);
			service.corePortNumber = Integer.parseInt(args[1]);
		} else {
			service.imkPortNumber = 60444;
			service.corePortNumber = 60445;
		}
		FileLogger.writeLog("imkPortNumber=" + service.imkPortNumber
				+ ", corePortNumber=" + service.corePortNumber);

		for (int i = 2; i < args.length; i++) {
			service.applyConfig(args[i]);
			FileLogger.writeLog(args[i]);
		}
		// Set only after the settings are applied, so initialize sees the final directories.
		service.ready = true;

		String dir = service.getApplicationSupportDirectory();

		try {
			FileLogger.writeLog("copy symbol_table.png to " + dir);
			// Extraction failures are only logged. In the second group, the first failure skips
			// the remaining files of that group.
			CommonUtils.extractResource("symbol_table.png", dir);
		} catch (IOException e) {
			FileLogger.logException("Cannot extract symbol_table.png to " + dir, e);
		}

		try {
			FileLogger.writeLog("copy accessibility.png to " + dir);
			CommonUtils.extractResource("accessibility.png", dir);
			FileLogger.writeLog("copy accessibility_ventura.png to " + dir);
			CommonUtils.extractResource("accessibility_ventura.jpg", dir);
			FileLogger.writeLog("copy textInput1_ventura.jpg to " + dir);
			CommonUtils.extractResource("textInput1_ventura.jpg", dir);
			FileLogger.writeLog("copy textInput2_ventura.jpg to " + dir);
			CommonUtils.extractResource("textInput2_ventura.jpg", dir);
		} catch (IOException e) {
			FileLogger.logException("Cannot extract image files to " + dir, e);
		}

		Display.DEBUG = true;
		Display.setAppName("超注音");

		// Order matters: the display comes first, then the candidate manager and its shell, then
		// initialize, which loads settings into the candidate view. The server thread starts only
		// afterwards.
		service.display = new Display();
		service.candidateView = new CandidateManager(service);
		var shell = ((CandidateView) service.getImeSettings()).createShell(service.display);

		service.initialize();

		var eventLoopThread = new Thread(() -> service.runEventLoop(), "EventLoopThread");
		// Daemon threads do not keep the JVM alive once main's loop ends.
		eventLoopThread.setDaemon(true);
		eventLoopThread.start();

		var validationCheckerThread = new Thread(() -> service.watchValidation(),
				"ValidationCheckerThread");
		validationCheckerThread.setDaemon(true);
		validationCheckerThread.start();

		// Pumping SWT events here is also what runs the syncExec and asyncExec work posted by the
		// other threads; the loop ends when the shell is disposed.
		while (!shell.isDisposed()) {
			if (!service.display.readAndDispatch()) {
				service.display.sleep();
			}
		}
		service.display.dispose();
		FileLogger.writeLog("TorrevexService is terminated.");
	}
}
