package tw.torrevex.macos;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** What the settings app prints on System.out and System.err goes to the log, a line at a time. */
final class ConsoleOutputStream extends OutputStream {
    // taken before System.err is redirected here, so that the log never writes into this stream
    private final FileLogger logger = FileLogger.instance;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    @Override
    public synchronized void write(int b) {
        if (b != '\n') {
            line.write(b);
            return;
        }
        logger.info("Console", line.toString(StandardCharsets.UTF_8));
        line.reset();
    }
}
