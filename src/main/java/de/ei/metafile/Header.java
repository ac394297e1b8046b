package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Diese Klasse verwaltet den Header eines Metafiles.
 * Der Header besteht aus:
 * 
 *     8 Zeichen mit magic ({0x4D,0x45,0x54,0x41,0x46,0x49,0x4C,0x45})
 *     4 Zeichen mit version ({0x30,0x30,0x30,0x31})
 *     2*8 Zeichen dirPos, Position des Verzeichnisbaums im Metafile.
 *     
 * Insgesamt also 8+4+16
 */
public class Header {

    /**
     * Compared byte by byte on read. Any difference rejects the file.
     */
    private static final byte[]         magic = {0x4D,0x45,0x54,0x41,0x46,0x49,0x4C,0x45};
    private static final byte[]         version = {0x30,0x30,0x30,0x31};
    /**
     * Magic, version and one dirPos field of OFFSET_LEN bytes, which gives 12 + OFFSET_LEN bytes.
     */
    private static final long           LENGTH = magic.length+version.length+Metafile.OFFSET_LEN;
    private long                        dirPos;


    /**
     * Privater Konstruktor, nicht zur Verwendung vorgesehen.
     */
    private Header() {
        this.dirPos = LENGTH;
    }

    /**
     * Konstruktor um ein Header Objekt zu erzeugen. Ist der mode 'r' oder 'rw'
     * wird der Header aus dem Metafile gelesen, sonst wird dieser geschrieben.
     *
     * @param metafile Metafile, aus dem der Header gelesen werden soll.
     * @param mode Modus in den das Metafile offen ist.
     * @throws IOException Falls Fehler beim Schreiben bzw. Lesen im Metafile aufgetreten sind.
     * @throws BaseException Falls keine gueltige Versionsnummer gefunden wurde
     */
    protected Header(final RandomAccessFile metafile, final String mode) throws BaseException, IOException {

        // By default the directory follows the header directly. Write mode stores this value.
        this.dirPos = LENGTH;
        // Same mode rule as in Dir: only the exact strings "r" and "rw" read.
        if ("r".equals(mode) || "rw".equals(mode)) {
            read(metafile);
        }
        else {
            write(metafile);
        }

    }  // Ende Konstruktor

    /**
     * Liest den Header aus dem Metafile
     *
     * @param metafile Metafile, aus dem der Header gelesen werden soll.
     * @throws BaseException Falls keine gueltige Versionsnummer gefunden wurde
     * @throws IOException Falls Fehler beim Schreiben bzw. Lesen im Metafile aufgetreten sind.
     */
    protected final void read(final RandomAccessFile metafile) throws BaseException, IOException {

        metafile.seek(0);
        final byte[]    buf = new byte[(int) getLength()];
        // A file shorter than the header is rejected before magic or version are compared.
        if (metafile.read(buf) != getLength()) {
            throw new BaseException("Unexpected end of file.");
        }

        for (int i = 0; i < magic.length; i++) {
            if (buf[i] != magic[i]) {
                throw new BaseException("Invalid Metafile header");
            }
        }
        
        // Only this exact version is accepted. It is checked after the magic.
        for (int i = 0; i < version.length; i++) {
            if (buf[i+magic.length] != version[i]) {
                throw new BaseException("Invalid Metafile version");
            }
        }

        this.dirPos = Util.byteArrayToNumber(Arrays.copyOfRange(buf, magic.length+version.length, (int) LENGTH));
        // A directory inside the header would overlap it. For example, a dirPos of 5 is rejected.
        if (this.dirPos < getLength()) {
            throw new BaseException("dirPos must be not smaller then header length.: "+this.dirPos);
        }

    }  // Ende read

    /**
     * Schreibt dieser Header an den Anfang des Metafiles.
     *
     * @param metafile Metafile, in das der Header geschrieben werden soll.
     * @throws IOException Falls Fehler beim Schreiben bzw. Lesen im Metafile aufgetreten sind.
     * @throws BaseException 
     */
    protected final void write(final RandomAccessFile metafile) throws IOException, BaseException {

        metafile.seek(0);
        final ByteBuffer    buf = ByteBuffer.allocate((int) getLength());
        buf.put(magic);
        buf.put(version);
        // Writes the current dirPos. After setDirPos, write must run again to store the new value.
        buf.put(Util.numberToByteArray(this.dirPos, Metafile.OFFSET_LEN));
        metafile.write(buf.array());

    }  // Ende write

    /**
     * Liefert die Position des Verzeichnisbaums.
     *
     * @return Position des Verzeichnisbaums
     */
    protected long getDirPos() {
        return this.dirPos;
    }

    /**
     * Setzt die Position des Verzeichnisbaums.
     *
     * @param dirPos Position des Verzeichnisbaums
     */
    protected void setDirPos(final long dirPos) {
        this.dirPos = dirPos;
    }

    /**
     * Liefert die Laenge des Headers
     * @return Laenge des Headers
     */
    protected final long getLength() {
        return LENGTH;
    }

}  // Ende Klasse Header
