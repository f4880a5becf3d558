/*
 * Loads a certificate file named in a whitespace-separated description of a name followed by a
 * filename, keeping the file's raw bytes and their size in memory.
 */
package ch.velbetor.hub;

import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class CertificateDescriptor {
    public String Name;
    public String Filename;
    public byte[] Bytes;
    public int Size;

    private static Logger logger = Logger.getLogger(CertificateDescriptor.class.getCanonicalName());

    public CertificateDescriptor(String description) throws Exception {
        if (description == null) {
            throw new Exception("constructor "+this.getClass().getName()+": mandatory description is missing");
        }
        parseDescription(description);
        readCertificateIntoCache();
    }

    /**
     * Only the first two tokens are used; with fewer than two, Name and Filename keep their
     * earlier values, which are null on a new object.
     */
    public void parseDescription(String description) throws Exception {
        StringTokenizer t;
        t = new StringTokenizer(description);
        if (t.countTokens() >= 2) {
            Name = t.nextToken();
            Filename = t.nextToken();
        }
    }

    /**
     * Returns false without reading when no filename was parsed; an unreadable file raises an
     * exception naming the file and certificate, otherwise Size is the file length and Bytes an
     * array of that size.
     */
    public boolean readCertificateIntoCache() throws Exception {
        boolean success = false;
        Bytes = null;

        if (Filename != null) {
            File file = new File(Filename);
            if (!file.canRead()) {
                throw new Exception("file "+Filename+" for certificate "+Name+" is not readable");
            } else {
                Size = (int) file.length();
                Bytes = new byte[Size];
                FileInputStream fileStream = new FileInputStream(file);
                fileStream.read(Bytes);
                fileStream.close();
                success = true;
            }
        }
        return success;
    }
}
