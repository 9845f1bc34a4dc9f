/*
 * Every static and instance logging method here ends in the one instance-synchronized write, so
 * lines from different threads never interleave within a line. The static helpers log under the
 * tag TorrevexService, while the instance methods take the caller's tag. init only swaps the
 * writer that write prints to.
 */
package tw.torrevex.macos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

/**
 * The one log of the service and the settings app. Until init(dir) it writes to stderr, then it
 * appends to torrevex.log in the given application support folder.
 */
public final class FileLogger {
    public static final FileLogger instance = new FileLogger();
    /**
     * Another name for the same object as instance, so both names always log to the same writer.
     */
    public static final FileLogger INSTANCE = instance;

    /**
     * Autoflush is on, so each println reaches stderr at once, even if init is never called.
     */
    private PrintWriter out = new PrintWriter(System.err, true);

    private FileLogger() {
    }

    /**
     * The file is opened in append mode, so earlier runs stay in the log. The old writer is
     * flushed before the swap, so nothing buffered in it is lost. If opening fails, the old writer
     * stays in use and the error goes to it. The shared instance is returned either way.
     */
    public static synchronized FileLogger init(final String dir) {
        try {
            var writer = new PrintWriter(new OutputStreamWriter(
                    new FileOutputStream(new File(dir, "torrevex.log"), true), StandardCharsets.UTF_8), true);
            instance.out.flush();
            instance.out = writer;
        } catch (IOException e) {
            instance.write("E", "FileLogger", "Cannot open log in " + dir, e);
        }
        return instance;
    }

    /**
     * One line per call, as time, level letter, thread name in brackets, then "tag: msg", for
     * example "… E [main] FileLogger: Cannot open log in dir". The stack trace follows when e is
     * not null.
     */
    private synchronized void write(final String level, final String tag, final String msg, final Throwable e) {
        out.println(LocalDateTime.now() + " " + level + " [" + Thread.currentThread().getName() + "] "
                + tag + ": " + msg);
        if (e != null) {
            e.printStackTrace(out);
        }
    }

    public static void writeLog(final String msg) {
        instance.write("I", "TorrevexService", msg, null);
    }

    public static void writeErrorLog(final String msg) {
        instance.write("E", "TorrevexService", msg, null);
    }

    public static void logException(final String msg, final Throwable e) {
        instance.write("E", "TorrevexService", msg, e);
    }

    public static void errorLog(final String tag, final String msg) {
        instance.write("E", tag, msg, null);
    }

    public static void warnLog(final String tag, final String msg) {
        instance.write("W", tag, msg, null);
    }

    public void debug(final String tag, final String msg) {
        write("D", tag, msg, null);
    }

    public void info(final String tag, final String msg) {
        write("I", tag, msg, null);
    }

    public void warn(final String tag, final String msg) {
        write("W", tag, msg, null);
    }

    public void error(final String tag, final String msg, final Throwable e) {
        write("E", tag, msg, e);
    }
}
