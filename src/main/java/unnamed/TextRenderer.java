/*
 * Loads and caches per-language string tables for lookup by numeric id. getString parses a
 * language's chunk on first use, then answers later calls from the cache. target only holds
 * whatever canvas setTarget was given.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * The game's text by id, from one strings chunk per language (STRINGS_CHUNK + language): UTF-8
 * lines of the form id=text.
 */
final class TextRenderer {
    static final int STRINGS_CHUNK = 500;

    static Canvas2 target;
    /**
     * One cached table per language, so the language must be 0 to 3; a null entry means that
     * language is not loaded yet.
     */
    private static String[][] strings = new String[4][];

    static void setTarget(Canvas2 canvas) {
        target = canvas;
    }

    static String getString(int id, int language) {
        if (strings[language] == null) strings[language] = load(language);
        String[] table = strings[language];
        // An id past the table or absent from the chunk gives an empty string.
        return id >= 0 && id < table.length && table[id] != null ? table[id] : "";
    }

    private static String[] load(int language) {
        String text;
        try {
            text = new String(ByteReader.readChunk(STRINGS_CHUNK + language), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.toString());
        }
        String[] table = new String[0];
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) end = text.length();
            int eq = text.indexOf('=', start);
            // indexOf can find an '=' on a later line, so eq > end also marks a line with no '=';
            // such lines are skipped.
            if (eq < 0 || eq > end) continue;
            int id = Integer.parseInt(text.substring(start, eq).trim());
            if (id >= table.length) {
                // Grows with 16 spare slots past the id: id 3 on the empty table gives length 19.
                String[] bigger = new String[id + 16];
                System.arraycopy(table, 0, bigger, 0, table.length);
                table = bigger;
            }
            table[id] = text.substring(eq + 1, end);
        }
        return table;
    }
}
