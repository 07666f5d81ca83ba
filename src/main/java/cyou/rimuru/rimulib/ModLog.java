/*
 * Formats a message by filling {} placeholders left to right, prefixes the time, level and mod id,
 * prints the line to standard output and appends it to a file under logs/rimulib in the game
 * directory. Every public level method feeds one synchronized write, so lines from different
 * threads do not mix within one instance. The folder is created on each write, and an IOException
 * is reported on standard error instead of being thrown.
 */
package cyou.rimuru.rimulib;

import cyou.rimuru.rimulib.platform.Platform;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

/**
 * One log file of a mod, under {@code logs/rimulib/} in the game directory. Each line also goes to
 * the game log. Messages take {@code {}} placeholders, filled in order; a trailing Throwable that no
 * placeholder takes has its stack trace written after the line.
 */
public final class ModLog {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final String file;
    private final String modId;

    /**
     * file is a bare file name; path() places it under logs/rimulib in the game directory.
     */
    ModLog(String file, String modId) {
        this.file = file;
        this.modId = modId;
    }

    /** The file name under logs/rimulib. */
    public String file() {
        return file;
    }

    /** Where this log is written. */
    public Path path() {
        return Platform.get().gameDir().resolve("logs").resolve(Rimulib.MOD_ID).resolve(file);
    }

    public void info(String message) {
        write("INFO", message, new Object[0]);
    }

    public void info(String message, Object... args) {
        write("INFO", message, args);
    }

    public void warn(String message, Object... args) {
        write("WARN", message, args);
    }

    public void error(String message, Object... args) {
        write("ERROR", message, args);
    }

    public void debug(String message, Object... args) {
        write("DEBUG", message, args);
    }

    private synchronized void write(String level, String message, Object[] args) {
        StringBuilder text = new StringBuilder();
        int next = 0;
        int at = 0;
        // With "{} of {} left" and args 3, 4 and an exception, the two placeholders take 3 and 4
        // and next ends at 2; with "no {} here {}" and a single arg, the second placeholder has no
        // value and stays as "{}".
        for (int found; (found = message.indexOf("{}", at)) >= 0; at = found + 2) {
            text.append(message, at, found);
            text.append(next < args.length ? String.valueOf(args[next++]) : "{}");
        }
        text.append(message.substring(at));
        String line = "[" + LocalTime.now().format(TIME) + "] [" + level + "] [" + modId + "] " + text;
        // The trace is added only when the last argument is a Throwable that no placeholder took:
        // if a {} consumed it, next equals args.length and it appears only as its string.
        if (next < args.length && args[args.length - 1] instanceof Throwable thrown) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            line += System.lineSeparator() + trace.toString().stripTrailing();
        }
        System.out.println(line);
        try {
            Path path = path();
            Files.createDirectories(path.getParent());
            // CREATE with APPEND makes the file on the first line and adds to its end after that.
            Files.writeString(path, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.println("[" + modId + "] could not write " + file + ": " + e);
        }
    }
}
