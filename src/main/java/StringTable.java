/*
 * Reads one resource holding all 109 strings as a single UTF text plus a second UTF string whose
 * characters give each string's length. It then slices the text in order into the static array.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringTable {

    public static String strings[] = new String[109];

    public StringTable() {
    }

    /**
     * Exists only so getClass can reach the resource lookup.
     */
    private static final StringTable loader;

    public static void load(String name) throws IOException {

        // Open file
        InputStream inStream;
        if ((inStream = loader.getClass().getResourceAsStream(name)) == null) {
            throw new IOException(name + ": File not found");
        }
        DataInputStream in = new DataInputStream(inStream);

        // Read strings
        String buffer;
        String lengths;
        try {
            buffer = in.readUTF();
            lengths = in.readUTF();
            
        } finally {
            in.close();
        }

        // Check count
        int count;
        // A length list of the wrong size rejects the whole file.
        if ((count = lengths.length()) != strings.length) {
            throw new IOException("Wrong string count: " + count);
        }

        // Split strings
        int offset = 0;
        int len;
        for (int i = 0; i < strings.length; i++) {
            // With lengths 3 and 5, entry 0 takes characters 0 to 3 and entry 1 characters 3 to 8.
            len = lengths.charAt(i) & 0xFFFF;
            strings[i] = buffer.substring(offset, offset + len);
            offset += len;
        }
    }

    static {
        loader = new StringTable();
    }
}
