import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Stream;

import unnamed.DataList;
import unnamed.TlvCodec;

/*
 * Build tool (run by Maven in process-classes, not part of the MIDlet):
 *   java -cp target/classes src/build/ResourceCompiler.java src/main/tlv target/classes
 * Every src/main/tlv/<name>.txt is parsed and TlvCodec.encode(result) is written to target/classes/<name>,
 * e.g. "main screen.scr.txt" becomes the jar resource "/main screen.scr". Names are lowercase
 * (AppConfig.readResource lowercases paths). Other files in src/main/tlv (PNG art) are only read by file(...).
 *
 * Source syntax; the top-level value of a file is one list [ ... ]:
 *   # comment                to the end of the line; whitespace and commas separate values
 *   "text"                   String, escapes \" \\ \n
 *   12   0x1F2E3D            Integer (decimal or hex, hex for colours)
 *   12s  12L                 Short, Long
 *   true false null          Boolean, null
 *   [ a b c ]                DataList
 *   { "key": value, ... }    Hashtable (null values are left out)
 *   tlv[ a b c ]            byte[] = TlvCodec.encode of that list (widget configs, content slots)
 *   file("name.png")         byte[] = the bytes of src/main/tlv/name.png
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class ResourceCompiler {

    // The whole source file is held as one string; pos is the cursor into it, and dir is where
    // file(...) names are looked up.
    private final String text;
    private final Path dir;
    private int pos;

    ResourceCompiler(String text, Path dir) {
        this.text = text;
        this.dir = dir;
    }

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.list(src)) {
            // Files are compiled in name order, so the output and the first error reported are the
            // same on every run.
            s.filter(p -> p.getFileName().toString().endsWith(".txt")).sorted().forEach(files::add);
        }
        for (Path p : files) {
            String name = p.getFileName().toString();
            // Drops the trailing ".txt" (4 chars): "main screen.scr.txt" becomes "main
            // screen.scr".
            String target = name.substring(0, name.length() - 4);
            // AppConfig.readResource lowercases the paths it asks for, so a resource with an
            // uppercase name could never be found.
            if (!target.equals(target.toLowerCase())) {
                throw new IllegalArgumentException(name + ": resource names must be lowercase");
            }
            DataList doc;
            try {
                doc = new ResourceCompiler(Files.readString(p, StandardCharsets.UTF_8), src).document();
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(name + ": " + e.getMessage(), e);
            }
            Files.createDirectories(out);
            Files.write(out.resolve(target), TlvCodec.encode(doc));
        }
        System.out.println("ResourceCompiler: " + files.size() + " resources from " + src + " to " + out);
    }

    // A file is exactly one list. Only whitespace, commas and comments may follow its closing ']'.
    DataList document() {
        skip();
        expect('[');
        DataList doc = list(']');
        skip();
        if (pos < text.length()) {
            throw error("unexpected text after the top-level list");
        }
        return doc;
    }

    private DataList list(char close) {
        DataList l = new DataList();
        while (true) {
            skip();
            if (pos >= text.length()) {
                throw error("missing '" + close + "'");
            }
            if (peek() == close) {
                pos++;
                return l;
            }
            l.addElement(value());
        }
    }

    private Hashtable<Object, Object> table() {
        Hashtable<Object, Object> t = new Hashtable<>();
        while (true) {
            skip();
            if (peek() == '}') {
                pos++;
                return t;
            }
            Object key = value();
            skip();
            if (peek() != ':') {
                throw error("expected ':'");
            }
            pos++;
            skip();
            Object v = value();
            // Hashtable cannot hold null, so an entry with a null key or a null value is dropped
            // instead of failing.
            if (key != null && v != null) {
                t.put(key, v);
            }
        }
    }

    private Object value() {
        char c = peek();
        if (c == '"') {
            return string();
        }
        if (c == '[') {
            pos++;
            return list(']');
        }
        if (c == '{') {
            pos++;
            return table();
        }
        // Numbers and keywords are runs of letters, digits, '-', '+' and '_'. Anything else that
        // starts a value is an error.
        String word = word();
        if (word.isEmpty()) {
            throw error("unexpected '" + c + "'");
        }
        switch (word) {
            case "null":
                return null;
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "tlv":
                // No skip() comes before this check, so "tlv" must be followed directly by '['.
                // "tlv [" fails with "expected '['".
                expect('[');
                return TlvCodec.encode(list(']'));
            case "file": {
                // As with tlv, the '(' must follow "file" with no space in between.
                expect('(');
                skip();
                String name = string();
                skip();
                expect(')');
                try {
                    return Files.readAllBytes(dir.resolve(name));
                } catch (IOException e) {
                    throw error("cannot read " + name);
                }
            }
            default:
                return number(word);
        }
    }

    private Object number(String w) {
        try {
            // Hex is parsed as a long and cut to 32 bits, so 0xFFFFFFFF gives -1 and 0x1F2E3D
            // gives 2043453.
            if (w.startsWith("0x") || w.startsWith("0X")) {
                return Integer.valueOf((int) Long.parseLong(w.substring(2), 16));
            }
            char last = w.charAt(w.length() - 1);
            // "12s" gives Short 12. A value outside the short range fails in valueOf and is
            // reported as a bad value.
            if (last == 's' || last == 'S') {
                return Short.valueOf(w.substring(0, w.length() - 1));
            }
            if (last == 'L' || last == 'l') {
                return Long.valueOf(w.substring(0, w.length() - 1));
            }
            return Integer.valueOf(w);
        } catch (NumberFormatException e) {
            throw error("bad value '" + w + "'");
        }
    }

    private String string() {
        expect('"');
        StringBuilder b = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw error("unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return b.toString();
            }
            if (c == '\\') {
                // A backslash keeps the next character as it is, except that 'n' becomes a
                // newline: \" gives " and \\ gives \.
                char e = text.charAt(pos++);
                b.append(e == 'n' ? '\n' : e);
            } else {
                b.append(c);
            }
        }
    }

    private String word() {
        int start = pos;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (!(Character.isLetterOrDigit(c) || c == '-' || c == '+' || c == '_')) {
                break;
            }
            pos++;
        }
        return text.substring(start, pos);
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("expected '" + c + "'");
        }
        pos++;
    }

    private char peek() {
        // Returns 0 at the end of the text, so callers' character comparisons fail without going
        // out of bounds.
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skip() {
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '#') {
                // Stops before the newline; the next pass of the loop consumes it as whitespace.
                while (pos < text.length() && text.charAt(pos) != '\n') {
                    pos++;
                }
            } else if (Character.isWhitespace(c) || c == ',') {
                pos++;
            } else {
                return;
            }
        }
    }

    // The line is 1-based: it counts the newlines before pos.
    private IllegalArgumentException error(String msg) {
        int line = 1;
        for (int i = 0; i < pos && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return new IllegalArgumentException("line " + line + ": " + msg);
    }
}
