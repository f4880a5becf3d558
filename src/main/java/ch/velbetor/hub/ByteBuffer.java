/*
 * Holds up to 8192 bytes with a fill count, offers byte-level prefix tests, appending, in-place
 * deletion and a hex dump, and keeps a shared pool of spare buffers. getRecycledByteBuffer pops a
 * buffer from a stack linked through NextBuffer, or makes a new one, and always resets its count
 * and link. recycleByteBuffer pushes a buffer back; both pool operations change the stack only
 * under one static lock.
 */
package ch.velbetor.hub;

public class ByteBuffer {
    byte[] Buffer;
    /**
     * Number of valid bytes at the front of Buffer; the tests and edits below look only below it.
     */
    int Count;
    ByteBuffer NextBuffer;

    // constructors
    public ByteBuffer() {
        this.Buffer = new byte[8192];
        this.Count = 0;
    }

    /**
     * Compares each char of str with the byte at the same position, so "GET" at offset 0 of "GET
     * /" matches; a match that would run past Count fails.
     */
    public boolean startsWith(String str, int offset) {
        if (str == null) {
            return false;
        }
        int l = str.length();
        if (offset + l > Count) {
            return false;
        }
        for (int i = offset, j = 0; j < l; i++, j++) {
            if (Buffer[i] != str.charAt(j)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like startsWith, but the match must also end at Count or be followed by a byte that cannot
     * be part of an identifier, so "GET" matches in "GET /" but not in "GETX".
     */
    public boolean startsWithToken(String str, int offset) {
        int l = str.length();
        if (startsWith(str, offset)) {
            if (offset + l < Count) {
                return !Character.isJavaIdentifierPart(Buffer[offset + l]);
            } else if (offset + l == Count) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the low eight bits of each char and silently stops once the 8192-byte array is full.
     */
    public ByteBuffer append(String str) {
        if (str != null) {
            for (int i = 0, l = str.length(); i < l && Count < Buffer.length; i++) {
                Buffer[Count++] = (byte) str.charAt(i);
            }
        }
        return this;
    }

    /**
     * Shifts the bytes from to onwards down to from and shrinks Count; to is clamped to Count, and
     * a call with from out of range or from >= to does nothing. Example: Count 10, removeBytes(2,
     * 5) moves bytes 5..9 to 2..6 and leaves Count 7.
     */
    public void removeBytes(int from, int to) {
        if ((from >= 0) && (from < Count) && (from < to)) {
            if (to > Count) {
                to = Count;
            }
            int i = from;
            int j = to;
            while (j < Count) {
                Buffer[i++] = Buffer[j++];
            }
            Count -= (to - from);
        }
    }

    public void debugDump() {
        System.out.println(getHexDump(Buffer, 0, Count).toString());
    }

    static private ByteBuffer FirstRecycledByteBuffer = null;
    static private Object Lock = new Object();

    static public ByteBuffer getRecycledByteBuffer() {
        ByteBuffer buffer;
        // The unlocked check only picks the path; the head is read again under the lock because
        // another thread may empty the pool in between.
        if (FirstRecycledByteBuffer == null) {
            buffer = new ByteBuffer();
        } else {
            synchronized (Lock) {
                buffer = FirstRecycledByteBuffer;
                if (buffer == null) {
                    // another thread took the last recycled buffer
                    buffer = new ByteBuffer();
                } else {
                    FirstRecycledByteBuffer = buffer.NextBuffer;
                }
            }
        }
        buffer.NextBuffer = null;
        buffer.Count = 0;
        return buffer;
    }

    /**
     * The buffer becomes the new pool head and can be handed to the next caller, so it must not be
     * used after this call.
     */
    static public void recycleByteBuffer(ByteBuffer buffer) {
        synchronized (Lock) {
            buffer.NextBuffer = FirstRecycledByteBuffer;
            FirstRecycledByteBuffer = buffer;
        }
    }

    /**
     * Formats b from off up to end as lines of 16 two-digit hex bytes followed by the same bytes
     * as text; for the bytes 41 42 0a the line is "41 42 0a ", thirteen blank groups, three spaces
     * and "AB.".
     */
    static public StringBuffer getHexDump(byte[] b, int off, int end) {
        int i, j;
        byte c;
        String s;
        int len = end - off;
        StringBuffer dst = new StringBuffer(3 * 24 * (len + 15) / 16);
        for (j = 0, i = off; i < end; i++) {
            c = b[i];
            // Masking keeps a negative byte to two digits, 80 rather than ffffff80.
            s = Integer.toHexString(c & 0xff);
            if (s.length() < 2) {
                dst.append('0');
            }
            dst.append(s);
            dst.append(' ');
            // j is the column in the current line; the line is closed after column 15 or at the
            // last byte.
            if (j != 15 && (i + 1 != end)) {
                j++;
                continue;
            }
            // pad the line and print the bytes as characters
            for (int k = j; k < 15; k++) {
                dst.append("   ");
            }
            dst.append("   ");
            for (int k = 0; k <= j; k++) {
                c = b[i - j + k];
                dst.append((char) ((c >= 0x20 && c < 0x7f) ? c : (byte) '.'));
            }
            j = 0;
            dst.append('\n');
        }
        return dst;
    }

}
