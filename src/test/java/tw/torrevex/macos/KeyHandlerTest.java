/*
 * Runs the service as a separate JVM, with this test's class path, a temporary home and the
 * shipped resources. It sends the service text lines over loopback sockets, one connection per
 * line, and checks the first line of each reply. startService launches the process and retries
 * until it answers. Each test begins with a trial licence, a settings line and an escape key. key
 * and keys build the key lines from key codes, and replies are compared as literal strings.
 */
package tw.torrevex.macos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Keys typed into the service as its front end sends them, on the shipped dictionary. */
public class KeyHandlerTest {
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
	private static ServerSocket imk;
	private static int corePort;
	private static Process service;

	@BeforeClass
	public static void startService() throws Exception {
		final File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		// The service is given this socket's port as its first argument; the test never accepts on
		// it.
		imk = new ServerSocket(0, 50, LOOPBACK);
		// A free port is found by binding and closing a socket; the service is then told to listen
		// on it.
		try (var free = new ServerSocket(0, 50, LOOPBACK)) {
			corePort = free.getLocalPort();
		}
		final var repo = System.getProperty("user.dir");
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"),
				"-Dsqlite4java.library.path=" + System.getProperty("sqlite4java.library.path"),
				TorrevexService.class.getName(), "" + imk.getLocalPort(), "" + corePort, "userHomeDirectory=" + home,
				"resourceDirectory=" + repo + "/Resources", "dictionaryDirectory=" + repo + "/Resources/Dictionary")
				.redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
		// Retries up to 100 times, 300 ms apart, while send gets a refused connection and returns
		// "".
		for (int i = 0; send("x,qs").isEmpty() && i < 100; i++) {
			Thread.sleep(300);
		}
	}

	@AfterClass
	public static void stopService() throws Exception {
		// The process is killed and waited for before imk closes.
		service.destroyForcibly().waitFor();
		imk.close();
	}

	@Before
	public void chineseTraditionalHalfShape() throws Exception {
		licensed(true);
		send("x,ss 110");
		keys("\u001b");
	}

	/** A trial licence as the settings app writes it after the server's answer, or none. */
	private static void licensed(final boolean trial) {
		if (trial) {
			AppSettings.getInstance().writeLicense("tester@example.com", new Date(), 0);
		} else {
			AppSettings.deleteLicense();
		}
	}

	private static String send(final String line) throws Exception {
		try (var socket = new Socket(LOOPBACK, corePort)) {
			socket.setSoTimeout(20000);
			final var out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(line + "\n");
			out.flush();
			// Shutting output marks the end of the request; the reply is its first line, or null
			// if the service closes without one.
			socket.shutdownOutput();
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
					.readLine();
		} catch (java.net.ConnectException notYet) {
			return "";
		}
	}

	/** One key down: its virtual-key code, its character and the modifier letters. */
	private static String key(final int keyCode, final String chars, final String modifiers) throws Exception {
		Thread.sleep(100); // lets the candidate window paint, as between real key strokes
		// For example, key(188, "<", "s") sends "k,1,188,<,0,(100, 200, 1, 18),s".
		return send("k,1," + keyCode + "," + chars + ",0,(100, 200, 1, 18)," + modifiers);
	}

	/** Keys of the US keyboard without modifiers; returns the last reply. */
	private static String keys(final String typed) throws Exception {
		String reply = null;
		for (char c : typed.toCharArray()) {
			final int i = ",./;-\u001b\r".indexOf(c);
			// Punctuation, escape and carriage return map by position, for example '/' to 191 and
			// '\r' to 13. Lower-case letters become their upper-case code, and anything else keeps
			// its own value, such as ' ' to 32. Control characters are sent with empty character
			// text.
			final int code = i >= 0 ? new int[] { 188, 190, 191, 186, 189, 27, 13 }[i] : c >= 'a' ? c - 32 : c;
			reply = key(code, c < ' ' ? "" : String.valueOf(c), "");
		}
		return reply;
	}

	/** A commit reply; the service closes the window ("ec" again) when no association follows. */
	private static void assertCommits(final String expected, final String reply) {
		assertTrue(reply, reply.equals(expected) || reply.equals(expected + ",ec"));
	}

	@Test
	public void c3aTypeChooseCommit() throws Exception {
		assertEquals("sc", keys("c"));
		assertEquals("y", keys("l3 "));
		// Choosing 1 commits 好.
		assertCommits("ec,c好", keys("1"));
		keys("cl4");
		// 號 is the second candidate for cl4, as EngineRulesTest's list "好 號 浩" shows.
		assertCommits("ec,c號", keys(" 2"));
	}

	@Test
	public void c3bPhrasesOfDictionaryAndUser() throws Exception {
		assertCommits("ec,c你好", keys("su3cl3\r"));
		assertCommits("ec,c好朋友", keys("\u001bcl3q/6u.3\r"));
	}

	@Test
	public void c3cMoveInCandidates() throws Exception {
		keys("g4");
		key(39, "", "");
		key(39, "", "");
		key(37, "", "");
		// 事 is the second candidate for g4 in EngineRulesTest's list.
		assertCommits("ec,c事", keys("\r"));
	}

	@Test
	public void c3dModeKeyShapeAndOutput() throws Exception {
		assertEquals("n", key(160, "", "s"));
		assertEquals("EM", send("k,0,160,,0,(100, 200, 1, 18),"));
		assertEquals("n", keys("s"));
		assertEquals("y", key(32, " ", "s"));
		assertEquals("cａ", keys("a"));
		key(32, " ", "s");
		// This settings line stays in effect only until the next test's @Before sends its own.
		send("x,ss 100");
		assertCommits("ec,c你们", keys("su3ap7\r"));
	}

	@Test
	public void c3eEscEndsTheComposition() throws Exception {
		keys("cl");
		// Escape with an unfinished syllable commits the phonetic symbols themselves.
		assertCommits("ec,cㄏㄠ", keys("\u001b"));
		assertEquals("sc", keys("c"));
	}

	@Test
	public void c3fFullShapePunctuation() throws Exception {
		assertEquals("c，", key(188, "<", "s"));
		assertEquals("c…,c…", key(54, "^", "s"));
	}

	@Test
	public void c3gAssociationAfterCommit() throws Exception {
		assertEquals("ec,c你", keys("su3 1"));
		// After 你 is committed, each shifted 1 commits an association of the last committed
		// character: 好 after 你, then 的 after 好.
		assertCommits("ec,c好", key(49, "!", "s"));
		assertCommits("ec,c的", key(49, "!", "s"));
	}

	@Test
	public void c3hTextOnlyWithLicence() throws Exception {
		licensed(false);
		// Without a licence the commit reply carries no text.
		assertCommits("ec", keys("cl3\r"));
		licensed(true);
		assertCommits("ec,c好", keys("cl3\r"));
	}
}
