/*
 * Checks that GoogleServices signs in and reads contact names against the local server that
 * GoogleSignInStub runs. It also provides browser, which AccountToolsTest uses too. browser
 * replaces System.out with a stream that collects printed bytes into lines. For each line starting
 * with "http", the stream records the line and, on a new thread, opens the address that the given
 * operator returns, doing what a user's browser would.
 */
package tw.torrevex.macos;

import static org.junit.Assert.*;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.UnaryOperator;

import org.junit.Test;

import com.google.api.services.oauth2.model.Userinfo;

import tw.torrevex.stub.GoogleSignInStub;

/** S5, S7: sign-in and the contacts' names through GoogleServices, against the sign-in stand-in. */
public class GoogleServicesTest {
    @Test
    public void signsInAndReadsTheContactNames() throws Exception {
        // The application-support directory is set to this temporary folder, which is where
        // StoredCredential is expected after sign-in.
        Path dir = Files.createTempDirectory("google");
        Path names = Files.write(dir.resolve("names.txt"), List.of("王小明", "陳美玲"), StandardCharsets.UTF_8);
        GoogleSignInStub stub = new GoogleSignInStub(0, "amy@example.com", "Amy", names);
        TorrevexService.getInstance().applyConfig("applicationSupportDirectory=" + dir);
        TorrevexService.getInstance().applyConfig("googleApiRootUrl=http://127.0.0.1:" + stub.getPort() + "/");
        // The identity operator opens each address unchanged, so the sign-in goes through.
        browser(address -> address);

        Userinfo user = GoogleServices.loginAndGetUserInfo();
        assertEquals("amy@example.com", user.getEmail());
        assertTrue(user.isVerifiedEmail());
        assertTrue(Files.exists(dir.resolve("StoredCredential")));
        // The names are compared as a set, so their order does not matter.
        assertEquals(Set.of("王小明", "陳美玲"), GoogleServices.getContactNames());
        stub.close();
    }

    /** Acts as the browser: each address that the sign-in prints is opened as answer turns it; all are kept in printed. */
    static List<String> browser(UnaryOperator<String> answer) {
        // The list is filled on the printing thread and read by the test, so it is a thread-safe
        // list.
        List<String> printed = new CopyOnWriteArrayList<>();
        System.setOut(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                if (b != '\n') {
                    // Each byte becomes one char, which is enough for ASCII addresses; a non-ASCII
                    // character would come out split.
                    line.append((char) b);
                    return;
                }
                String address = line.toString().trim();
                line.setLength(0);
                // Other lines are dropped, since the earlier System.out is not kept.
                if (address.startsWith("http")) {
                    printed.add(address);
                    // The address is fetched on its own thread, so write returns at once and the
                    // print is not held up by the request.
                    new Thread(() -> {
                        try {
                            new URL(answer.apply(address)).openStream().readAllBytes();
                        } catch (Exception e) {
                            // a refused sign-in answers with an error page
                        }
                    }).start();
                }
            }
        }, true));
        return printed;
    }
}
