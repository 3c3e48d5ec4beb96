package shared.text;

import com.wh2007.open.handler.ProtocolBuffer;

import java.io.File;

/**
 * The string-building steps that the app's messages, log lines and pool keys share, and the two
 * steps that start or end a protocol block.
 */
public final class LogMessageBuilder {

    private LogMessageBuilder() {
    }

    // ---- a builder started with a text

    public static StringBuilder of(String text) {
        // Every builder starter ends here, so a null text throws, while the + forms below write
        // "null".
        return new StringBuilder(text);
    }

    public static StringBuilder begin(String text) {
        return of(text);
    }

    public static StringBuilder builder(String text) {
        return of(text);
    }

    public static StringBuilder create(String text) {
        return of(text);
    }

    public static StringBuilder createBuilder(String text) {
        return of(text);
    }

    public static StringBuilder newKeyBuilder(String prefix) {
        return of(prefix);
    }

    public static StringBuilder concat(String first, String second) {
        return of(first).append(second);
    }

    public static StringBuilder startMessage(String first, String second) {
        return concat(first, second);
    }

    // ---- finished texts

    public static String concat(StringBuilder sb, String first, String second) {
        // sb itself is changed as well as turned into text: "a" with "b" and "c" gives "abc" and
        // sb keeps it.
        return sb.append(first).append(second).toString();
    }

    public static String build(StringBuilder sb, String first, String second) {
        return concat(sb, first, second);
    }

    public static String buildMessage(StringBuilder sb, String first, String second) {
        return concat(sb, first, second);
    }

    /**
     * The separator goes after the text: "x" and "," append "x,".
     */
    public static String appendWithSeparator(StringBuilder sb, String text, String separator) {
        return concat(sb, text, separator);
    }

    public static String concat(String first, String second, String third) {
        // Plain + writes "null" for a null argument.
        return first + second + third;
    }

    public static String concatPair(String first, String second) {
        return first + second;
    }

    public static String formatNumber(String prefix, int number) {
        return prefix + number;
    }

    public static String formatMessage(String prefix, int number) {
        return prefix + number;
    }

    public static String buildKey(String prefix, long id) {
        return prefix + id;
    }

    /** The path of name in the folder dir. */
    public static String join(String dir, String name) {
        // Example: "logs" and "a.txt" give "logs/a.txt"; a null dir gives the name alone.
        return new File(dir, name).getPath();
    }

    // ---- protocol blocks

    /** Writes the two ids and returns the length written. */
    public static int encodeIds(ProtocolBuffer buffer, long first, long second) {
        buffer.writeLong(first);
        buffer.writeLong(second);
        // The position counts from the buffer's start, so it includes anything written before the
        // ids.
        return buffer.getPosition();
    }

    /** A reader over a room packet, past its leading 4-byte room id. */
    public static ProtocolBuffer wrapBuffer(byte[] data, int length, boolean reading) {
        ProtocolBuffer buffer = new ProtocolBuffer(data, length, reading);
        buffer.skip(4);
        return buffer;
    }
}
