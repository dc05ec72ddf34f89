/*
 * Stream, resource and file helpers. read and readFully are the base the other readers build on:
 * they turn a short stream into EOFException so that fixed-length fields are always read whole.
 * Strings are length-prefixed with one byte (at most 255) or fixed-width, integers use 7-bit
 * variable-length groups, and boolean sets are packed 7 per byte with a continuation flag. The
 * remaining methods load classpath resources and text, and derive or clean file names.
 */
package com.bellavio.helpers;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;

public final class MiscIO {
    
    private MiscIO() {}
    
    public static void writeUUID(final DataOutputStream out, final UUID uid) throws IOException {
        // DataOutputStream writes each long big-endian, most significant half first, to match
        // readUUID.
        out.writeLong(uid.getMostSignificantBits());
        out.writeLong(uid.getLeastSignificantBits());
    }
    
    public static UUID readUUID(final DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the first long read becomes the most
        // significant half.
        return new UUID(in.readLong(), in.readLong());
    }
    
    // Read padded string
    public static String readCString(final InputStream in, final int maxchars) throws IOException {
        // Always consumes exactly maxchars bytes, so the reader must use the same width the writer
        // used.
        final byte name[] = new byte[maxchars];
        readFully(in, name);
        return Misc.bytesToString(name);
    }
    
    // Write padded string
    public static void writeCString(final OutputStream out, final String s, final int maxchars) throws IOException {
        out.write(Misc.stringToBytes(s, maxchars));
    }

    /** Write C string, using the string's own length as the maximum */
    public static void writeCString(final OutputStream out, final String s) throws IOException {
        // The width is the string's char count.
        writeCString(out, s, s.length());
    }
    
    public static String readString(final InputStream in, final int len) throws IOException {
        // ISO-8859-1 maps each byte to one char.
        return new String(readFully(in, len), StandardCharsets.ISO_8859_1);
    }
    
    public static String readString(final InputStream in) throws IOException {
        // The prefix is one unsigned byte, giving lengths 0 to 255.
        return readString(in, read(in));
    }
    
    public static void writeString(final OutputStream out, String str) throws IOException {
        int len = str.length();
        // Cut to 255 chars so the length fits in the one prefix byte; with ISO-8859-1 the char
        // count equals the byte count.
        if(len > 255) {
            str = str.substring(0, 255);
            len = 255;
        }
        out.write(len);
        out.write(str.getBytes(StandardCharsets.ISO_8859_1));
    }
    
    public static void writeUTFString(final OutputStream out, final String str) throws IOException {
        final byte[] buffer = str.getBytes(StandardCharsets.UTF_8);
        // The limit counts encoded bytes, not chars. A 300-byte UTF-8 text sends its first 255
        // bytes.
        final int length = Math.min(255, buffer.length);
        out.write(length);
        out.write(buffer, 0, length);
    }
    
    public static String readUTFString(final InputStream in) throws IOException {
        return new String(readFully(in,  read(in)), StandardCharsets.UTF_8);
    }

    public static int read(final InputStream in) throws IOException {
        // InputStream.read yields 0 to 255 or -1, so callers get an unsigned byte or an exception.
        final int val = in.read();
        if(val == -1) throw new EOFException("End of stream reached");
        return val;
    }
    
    public static void readFully(final InputStream in, final byte b[]) throws IOException {
        readFully(in, b, 0, b.length);
    }
    
    public static void readFully(final InputStream in, final byte b[], int off, int len) throws IOException {
        if(in instanceof DataInputStream) ((DataInputStream)in).readFully(b, off, len);
        else {
            int read;
            // A single read may return fewer bytes than asked for, so the loop advances until len
            // is filled.
            while(len > 0) {
                read = in.read(b, off, len);
                if(read == -1) throw new EOFException("End of stream reached");
                off += read;
                len -= read;
            }
        }
    }
    
    public static byte[] readFully(final InputStream in, final int len) throws IOException {
        final byte b[] = new byte[len];
        readFully(in, b);
        return b;
    }
    
    public static byte[] readFully(final InputStream in) throws IOException {
        Misc.notNull(in);
        // available() is only a hint; the buffer is at least 64 KiB and reading continues until
        // -1.
        final int length = in.available();
        final int bufferSize = Math.max(length, 65536);
        final byte[] buffer = new byte[bufferSize];
        
        try(final ByteArrayOutputStream baos = new ByteArrayOutputStream(length)) {
            while(true) {
                int read = in.read(buffer, 0, bufferSize);
                if(read == -1) return baos.toByteArray();
                baos.write(buffer, 0, read);
            }
        }
    }
    
    /**
     * Unpacks the format of writePackedBools into updated and records the indexes of true entries
     * in updatedIds, returning their count. updatedIds must have room for every true entry.
     */
    public static int readPackedBools(final InputStream in, final boolean[] updated, final int[] updatedIds) throws IOException {
        int cellID = 0, p = 0;
        // Each byte needs 8 slots: 7 values plus the flag.
        while(updated.length > cellID + 7) {
            Misc.readByte(read(in), updated, cellID);
            for(int i = 0;i < 7;i++) {
                if(updated[cellID]) updatedIds[p++] = cellID;
                cellID++;
            }
            // The slot after the seven values holds the continuation flag. The next byte is
            // unpacked from that same index, reusing the slot as its first value.
            if(updated[cellID] == false) break;
        }
        return p;
    }
    
    /** Stores bools packed 7 per byte; the high bit (0x80) marks that another byte follows.
     * Only bools up to the last true one are written.
     * @return How many bools were written (index of the last true bool + 1)
     */
    public static int writePackedBools(final OutputStream out, final boolean[] updated, final int len) throws IOException {
        int max = 0;
        for(int i = 0;i < len;i++) if(updated[i]) max = i + 1;
        for(int i = 0;i < max;i += 7) {
            final int l = max - i;
            if(len - i < 9) { out.write(Misc.byteToInt(Misc.buildByte(updated, i, l))); } // We dont have an extra byte, so make sure we transfer last byte
            else if(l > 7) { out.write(0x80|Misc.buildByte(updated, i, 7)); }
            else { out.write(Misc.byteToInt(Misc.buildByte(updated, i, l))); }
        }
        return max;
    }
    
    // Read variable-length non-negative integer, 7 bits per byte, high bit marks continuation
    public static int readPackedUInt(final InputStream in) throws IOException {
        // Groups arrive lowest first. For example, bytes 0xAC 0x02 give 44 + (2 << 7) = 300.
        int b, value = 0, shift = 0, bits = 7;
        do {
            b = read(in);
            // At shift 28 only 4 bits remain below the sign bit. Values of 8 or more would
            // overflow or flag another byte, so they are rejected.
            if(shift == 28 && b >= 8) throw new IllegalArgumentException("cannot read " + shift + " bits + " + b);
            value += (b & ((1 << bits) - 1)) << shift;
            shift += bits;
            if(shift >= 32) break;
        } while((b & (1 << bits)) != 0);
        return value;
    }

    // Write variable-length non-negative integer, 7 bits per byte, high bit marks continuation
    public static void writePackedUInt(final OutputStream out, int value) throws IOException {
        if(value < 0) throw new IllegalArgumentException("out of range: " + value);
        for(;;) {
            final int b = value & (1 << 7) - 1;
            value >>= 7;
            if(value == 0) {
                out.write(b);
                break;
            }
            out.write(b | (1 << 7));
        }
    }

    /**
     * streamLength serves as both the initial capacity and the chunk size. Closing the
     * BufferedInputStream also closes the caller's stream. With streamLength 0, read returns 0 at
     * once and the result is empty.
     */
    public static byte[] readStream(final InputStream is, final int streamLength) throws IOException {
        try(final ByteArrayOutputStream out = new ByteArrayOutputStream(streamLength);
            final BufferedInputStream in = new BufferedInputStream(is)) {
            
            int readBytes;
            byte[] bytes = new byte[streamLength];
            while ((readBytes = in.read(bytes)) > 0) out.write(bytes, 0, readBytes);
            return out.toByteArray();
        }
    }

    /**
     * Resolved relative to the package of Misc unless the name starts with '/'. The caller must
     * close the returned stream.
     */
    public static InputStream getResource(final String resource) throws FileNotFoundException {
        final InputStream in = Misc.class.getResourceAsStream(resource);
        if(in == null) throw new FileNotFoundException("Resource '" + resource + "' was not found");
        return in;
    }
    
    /**
     * -1 means skip to the end. Other negative values and 0 skip nothing. Positive counts are read
     * in chunks of at most 1024, stopping quietly at the end of the stream.
     */
    public static void skipBytes(final InputStream in, long bytesToSkip) throws IOException {
        final int BUFLEN = (bytesToSkip >= 0 ? (int)Math.min(bytesToSkip, 1024L) : 1024);
        final byte[] CHUNK = new byte[BUFLEN];
        int read;
        
        if(bytesToSkip != -1) while(bytesToSkip > 0) {
            read = (bytesToSkip < BUFLEN ? (int)bytesToSkip : BUFLEN);
            read = in.read(CHUNK, 0, read);
            if(read == -1) break; // end of stream
            bytesToSkip -= read;
        } else while((read = in.read(CHUNK)) > 0);
    }
    
    public static void skipBytes(final InputStream in) throws IOException {
        skipBytes(in, -1);
    }
    
    public static void writeChars(final DataOutputStream out, final String s, final int len) throws IOException {
        // Writes exactly len UTF-16 chars: the string is cut or filled with '\0' through Misc.
        out.writeChars(Misc.padString(Misc.trimString(s, len), len, '\0'));
    }
    
    /**
     * Always consumes chars × 2 bytes. Text stops at the first '\0', and the rest of the field is
     * drained so the stream stays aligned.
     */
    public static String readChars(final DataInputStream in, int chars) throws IOException {
        final StringBuilder str = new StringBuilder(chars);
        char c;
        
        while(chars > 0) {
            chars--;
            if((c = in.readChar()) == '\0') {
                while(chars > 0) {
                    chars--;
                    in.readChar();
                }
            } else str.append(c);
        }
        
        return str.toString();
    }
    
    /** Checks if the resource exists on the classpath. */
    public static boolean resourceExists(String resource) {
        final InputStream is = Misc.class.getResourceAsStream(resource);
        if(is == null) return false;
        else try {
            is.close();
        } catch(IOException e) {
            throw new WrapException(e);
        }
        return true;
    }
    
    public static String readText(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
    
    public static void writeText(final File file, final String txt) throws IOException {
        // Files.write creates the file or replaces its contents.
        Files.write(file.toPath(), txt.getBytes(StandardCharsets.UTF_8));
    }
    
    public static String getResourceAsString(final String res) throws IOException {
        try(final InputStream in = getResource(res)) {
            return new String(readFully(in), StandardCharsets.UTF_8);
        }
    }
    
    public static ArrayList<String> getResourceAsStrings(final String res) throws IOException {
        try(final InputStream in = getResource(res)) {
            return getStreamAsStrings(in);
        }
    }
    
    public static ArrayList<String> getStreamAsStrings(final InputStream in) throws IOException {
        return getStreamAsStrings(in, StandardCharsets.UTF_8);
    }
    
    public static ArrayList<String> getStreamAsStrings(final InputStream in, final Charset charset) throws IOException {
        // Closing the reader also closes the given stream. Lines are returned without their
        // terminators.
        try(final BufferedReader br = new BufferedReader(new InputStreamReader(in, charset))) {
            String line;
            final ArrayList<String> result = new ArrayList<>();
            while((line = br.readLine()) != null) result.add(line);
            return result;
        }
    }
    
    /**
     * Creates or truncates the file; the caller must close the writer.
     */
    public static BufferedWriter openUTF8Writer(final File file) throws FileNotFoundException {
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
    }

    public static int getInt(final InputStream in) throws IOException {
        return getInt(in, 4);
    }
    
    /**
     * Reads exactly max bytes and decodes them with Misc.extractInt. The long, float and double
     * readers below follow the same pattern with defaults of 8, 4 and 8 bytes.
     */
    public static int getInt(final InputStream in, final int max) throws IOException {
        final byte b[] = new byte[max];
        readFully(in, b);
        return Misc.extractInt(b, 0, max);
    }
    
    public static long getLong(final InputStream in) throws IOException {
        return getLong(in, 8);
    }
    
    public static long getLong(final InputStream in, final int max) throws IOException {
        final byte b[] = new byte[max];
        readFully(in, b);
        return Misc.extractLong(b, 0, max);
    }

    public static float getFloat(final InputStream in) throws IOException {
        return getFloat(in, 4);
    }

    public static float getFloat(final InputStream in, final int max) throws IOException {
        final byte b[] = new byte[max];
        readFully(in, b);
        return Misc.extractFloat(b, 0, max);
    }
    
    public static double getDouble(final InputStream in) throws IOException {
        return getDouble(in, 8);
    }

    public static double getDouble(final InputStream in, final int max) throws IOException {
        final byte b[] = new byte[max];
        readFully(in, b);
        return Misc.extractDouble(b, 0, max);
    }
    
    public static String getExtension(final File file) { return getExtension(file.getName(), ""); }

    /** Returns extension or empty text */
    public static String getExtension(final String fileName)
    { return getExtension(fileName, ""); }

    public static String getExtension(final File file, final String ifNone) { return getExtension(file.getName(), ifNone); }

    /** Returns extension or the default value */
    public static String getExtension(final String fileName, final String ifNone) {
        final int p = fileName.lastIndexOf('.');
        return p == -1 ? ifNone : Misc.toLower(fileName.substring(p + 1));
    }

    public static String getExtensionSafe(final File file, final String ifNone) { return getExtensionSafe(file.getName(), ifNone); }

    /** Returns extension, no longer than 10 safe characters */
    public static String getExtensionSafe(final String fileName, final String ifNone) {
        final String e = Misc.trimString(getExtension(fileName, ifNone), 10);
        for(int i = 0, iC = e.length();i < iC;i++) {
            final char c = e.charAt(i);
            if((c < 'a' || c > 'z') && (c < '0' || c > '9')) return ifNone; // bad character
        }
        return e;
    }
    
    /** Returns name without extension or path */
    public static String getWithoutExtension(final File file) { return getWithoutExtension(file.getName()); }

    /** Returns name without extension but with path */
    public static String getWithoutExtension(final String fullName) {
        // For example, "dir/file.txt" gives "dir/file". ".bashrc" has its dot at 0, after the -1
        // of no separator, so it gives an empty string.
        final int p = fullName.lastIndexOf('.');
        // A dot before the last separator belongs to a folder name, so the name has no extension.
        return p <= Math.max(fullName.lastIndexOf('/'), fullName.lastIndexOf(File.separatorChar)) ? fullName : fullName.substring(0, p);
    }

    public static final String ForbiddenCharsInFilenames = "\\/:*?\"<>|"; // These characters are forbidden in file/dir names on most systems
    
    private static final char[] forbiddenCharsInFilenames = ForbiddenCharsInFilenames.toCharArray();
    
    /**
     * Each forbidden char becomes '_'. For example, "a:b?.txt" gives "a_b_.txt".
     */
    public static String sanitizeFileName(String fn) {
        for(final char ch : forbiddenCharsInFilenames)
            fn = fn.replace(ch, '_');
        return fn;
    }
    
    /**
     * Deletes children depth-first before the directory itself. A missing path returns quietly,
     * and a child that cannot be deleted makes the parent's delete fail and throw.
     */
    public static void forceDelete(File f) throws IOException {
        if(!f.exists()) return; // already deleted
        if(f.isDirectory()) {
            final File[] files = f.listFiles();
            // listFiles returns null on an I/O error, in which case the directory delete is
            // attempted directly.
            if(files != null) for(File child : files) try {
                forceDelete(child);
            } catch(FileNotFoundException ignore) {
            }
        }
        if(!f.delete()) throw new FileNotFoundException("Couldn't delete " + f);
    }
    
    public static void mkdirs(final File dir) throws IOException {
        // Any existing path is accepted as is; creation failure is reported with the absolute
        // path.
        if(!dir.exists()) if(!dir.mkdirs()) throw new IOException("Couldn't create path to '" + dir.getAbsolutePath() + "'");
    }
}
