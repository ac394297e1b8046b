package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Diese Klasse verwaltet jeweils eine Datei in einem Metafile.
 */
public class FileEntry extends AbstractEntry {

    /**
     * Set once at class load. Any value of the USE_NIO system property enables channel copying.
     */
    private final static boolean        USE_NIO = System.getProperty("USE_NIO") != null;

    private final Data                  data;
    private final File                  file;
    private final InputStream           in;
    /**
     * Set by read or write. save and calcDigest use it, so one of those must run first.
     */
    private RandomAccessFile            mf;
    /**
     * File position of the first data byte, directly after the record.
     */
    private long                        dataPos;
    private byte[]                      digest;

    /**
     * Datenfelder, Meta Daten.
     */
    class Data extends AbstractEntry.AbstractData {

        Data() {
            name = "FILE".getBytes();
            nameLen = name.length;
        }

        /**
         * Liest den Eintrag aus dem uebergebenen Metafile. Der Filepointer
         * steht auf dem Anfang der Dateneintraege.
         *
         * @param metafile Metafile, aus dem der Eintrag gelesen werden soll
         * @throws IOException falls Fehler beim lesen aus dem Metafile.
         * @throws BaseException falls die Attributdaten nicht gelesen werden konnten oder invalid sind.
         */
        @Override
        void read(final RandomAccessFile metafile) throws IOException, BaseException {

            // Unlike AttrEntry, the data bytes are not loaded. The pointer stays on the first data
            // byte, which read records as dataPos.
            nameLen = Util.readNumber(metafile);
            Util.checkNameLen(nameLen);
            name = new byte[(int) nameLen];
            if (metafile.read(name) != nameLen) {
                throw new BaseException("Unexpected end of file.");
            }
            valueLen = Util.readNumber(metafile);
            Util.checkValueLen(valueLen);

        }  // Ende read

        /**
         * Schreibt den Eintrag in das uebergebene Metafile.
         *
         * @param metafile Metafile, in das der Eintrag geschrieben werden soll
         * @throws BaseException 
         * @throws IOException 
         */
        @Override
        void write(final RandomAccessFile metafile) throws BaseException, IOException {
            final ByteBuffer    buf;

            // Only the record is buffered, without the data. That is getLength minus valueLen.
            buf = ByteBuffer.allocate((int) (2*Metafile.OFFSET_LEN+nameLen));
            buf.put(Util.numberToByteArray(nameLen, Metafile.OFFSET_LEN));
            buf.put(name);
            buf.put(Util.numberToByteArray(valueLen, Metafile.OFFSET_LEN));
            metafile.write(buf.array());

        }  // Ende write

    }  // Ende Klasse Data


    /**
     * Privater Konstruktor, nicht zur Verwendung vorgesehen.
     */
    private FileEntry() {
        this.data = null;
        this.file = null;
        this.in = null;
    }

    /**
     * Konstruktor zum Erzeugen eines Eintrags zum Lesen aus einem Metafile.
     *
     * @param dirEntry DirEntry, das diesem FileEntry zugeordnet ist
     */
    protected FileEntry(final DirEntry dirEntry) {
        this.data = new Data();
        this.file = null;
        this.in = null;
        this.dirEntry = dirEntry;
    }

    /**
     * Konstruktor zum Erzeugen eines Eintrags fuer eine Datei.
     *
     * @param file Datei
     */
    protected FileEntry(final File file) {
        this.data = new Data();
        this.file = file;
        this.in = null;
    }

    /**
     * Konstruktor zum Erzeugen eines Eintrags fuer eine Datei.
     *
     * @param filename Name der Datei
     */
    protected FileEntry(final String filename) {
        this.data = new Data();
        this.file = new File(filename);
        this.in = null;
    }

    /**
     * Konstruktor zum Erzeugen eines Eintrags fuer einen InputStream.
     *
     * @param in InputStream
     */
    protected FileEntry(final InputStream in) {
        this.data = new Data();
        this.file = null;
        this.in = in;
    }

    /**
     * Setzt den Namen des Eintrags.
     *
     * @param name Name des Eintrags
     */
    @Override
    protected void setName(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("name must be not null.");
        }
        this.data.name = Util.toISO88591(name);
        this.data.nameLen = this.data.name.length;

    }  // Ende setName

    /**
     * Liefert den Namen des Eintrags.
     *
     * @return Name des Eintrags
     */
    @Override
    protected String getName() {
        return Util.fromISO88591(this.data.name);
    }

    /**
     * Speichert das Ressource in dem uebergebenen OutputStream.
     *
     * @param out OutputStream, in das diese Daten geschrieben werden sollen
     * @throws IOException falls Fehler aufgetreten sind.
     * @throws BaseException 
     */
    protected void save(final OutputStream out) throws IOException, BaseException {
        save(out, true);
    }

    /**
     * Speichert das Ressource in dem uebergebenen OutputStream.
     *
     * @param out OutputStream, in das diese Daten geschrieben werden sollen
     * @param check true wenn der MD5 berechnet werden soll, sonst false
     * @throws IOException falls Fehler aufgetreten sind.
     * @throws BaseException 
     */
    protected void save(final OutputStream out, final boolean check) throws IOException, BaseException {
        MessageDigest   md;
        OutputStream dst;

        dst = null;
        md = null;
        try {
            // When check is false, data goes straight to out and any earlier digest stays
            // unchanged.
            dst = out;
            if (check) {
                md = MessageDigest.getInstance("MD5");
                dst = new DigestOutputStream(out, md);
            }
            // out is left open. Closing it is up to the caller.
            writeData(dst);
            if (check && (md != null)) {
                this.digest = md.digest();
            }
        }
        catch (final NoSuchAlgorithmException e) {
            throw new BaseException("MD5 calculation failed.", e);
        }

    }  // Ende save

    /**
     * Liest den Fileentrag aus dem uebergebenen Metafile. Der Filepointer
     * steht auf dem Anfang der Dateneintraege.
     *
     * @param metafile Metafile, aus dem der Eintrag gelesen werden soll
     * @throws IOException falls Fehler beim lesen aus dem Metafile.
     * @throws BaseException falls die Attributdaten nicht gelesen werden konnten oder invalid sind.
     */
    @Override
    protected void read(final RandomAccessFile metafile) throws IOException, BaseException {

        this.mf = metafile;
        this.data.read(this.mf);
        this.dataPos = this.mf.getFilePointer();

    }  // Ende read

    /**
     * Schreibt den Eintrag in das uebergebene Metafile.
     *
     * @param metafile Metafile, in das der Eintrag geschrieben werden soll
     * @throws IOException 
     * @throws BaseException 
     */
    @Override
    protected void write(final RandomAccessFile metafile) throws IOException, BaseException {
        write(metafile, true);
    }

    /**
     * Schreibt den Eintrag mit den Dateidaten in das uebergebene Metafile.
     *
     * @param metafile Metafile, in das der Eintrag geschrieben werden soll
     * @param md5sum true wenn der MD5sum berechnet werden soll, sonst false.
     * @throws BaseException 
     * @throws IOException 
     */
    protected void write(final RandomAccessFile metafile, final boolean md5sum) throws IOException, BaseException {

        long                startPos;
        long                size;
        MessageDigest       md;
        InputStream         src;

        this.mf = metafile;

        // Startposition merken und erstmal vollstaendigen Eintrag schreiben
        startPos = this.mf.getFilePointer();
        // Written first only to reserve space, because the data length is known only after the
        // copy. The record length does not depend on valueLen, so the later rewrite fits exactly.
        this.data.write(this.mf);
        this.dataPos = this.mf.getFilePointer();

        // Daten aus Datei rein  kopieren
        size = 0;
        md = null;
        src = null;
        try {
            try {
                if (md5sum) {
                    md = MessageDigest.getInstance("MD5");
                    // A file stream is opened only when no InputStream was given.
                    src = new DigestInputStream(this.in == null ? new FileInputStream(this.file) : this.in, md);
                }
                else {
                    src = this.in == null ? new FileInputStream(this.file) : this.in;
                }
                size = readData(src);
                if (md5sum && (md != null)) {
                    this.digest = md.digest();
                }
            }
            catch (final NoSuchAlgorithmException e) {
                throw new BaseException("MD5 calculation failed.", e);
            }
        }
        finally {
            // Only streams opened here are closed. A stream passed to the constructor stays open.
            if ((this.in == null) && (src != null)) {
                src.close();
            }
        }
        this.data.valueLen = size;

        // jetzt Startzeile mit Daten schreiben
        this.mf.seek(startPos);
        // Rewrites the record with the real data length now in valueLen.
        this.data.write(this.mf);
        // Leaves the pointer after the data so that the next record follows it.
        this.mf.seek(this.dataPos + size);

    }  // Ende write

    /**
     * Berechnet den MD5 Wert fuer dieses Ressource.
     *
     * @throws BaseException 
     * @throws IOException falls Fehler aufgetreten sind.
     */
    protected void calcDigest() throws BaseException, IOException {
        MessageDigest   md;
        int             ch;

        try {
            md = MessageDigest.getInstance("MD5");
        }
        catch (final NoSuchAlgorithmException e) {
            throw new BaseException("MD5 calculation failed.", e);
        }
        // Reads valueLen bytes in chunks of up to 8 KiB and stops early at end of file. For
        // example, 20000 bytes are read as 8192, 8192 and 3616.
        this.mf.seek(this.dataPos);
        final byte[]    buf = new byte[8*1024];
        long size = this.data.valueLen;
        ch = this.mf.read(buf, 0, (int) ((size < 8*1024) ? size : 8*1024));
        while ((ch >= 0) && (size > 0)) {
            md.update(buf, 0, ch);
            size -= ch;
            ch = this.mf.read(buf, 0, (int) ((size < 8*1024) ? size : 8*1024));
        }
        this.digest = md.digest();

    }  // Ende calcDigest

    /*
     * Ermittelt die Gesamtlaenge des Eintrags im Metafile aus den aktuell
     * gespeicherten Laengen.
     *
     * @return Laenge des Eintrags im Metafile
     */
    @Override
    protected long getLength() {
        return this.data.getLength();
    }

    /**
     * Liefert die Laenge des gespeicherte Datenteil (value).
     *
     * @return Laenge des gespeicherte Datenteil (value)
     */
    protected long getValueLen() {
        return this.data.valueLen;
    }

    /**
     * Liefert die Position der Daten.
     *
     * @return Position der Daten
     */
    protected long getValuePos() {
        return this.dataPos;
    }
    
    /**
     * @return Liefert eine Kopie des Inhalts des Datenfeldes digest 
     */
    protected byte[] getDigest() {
        // digest stays null until save, write or calcDigest has computed it.
        return this.digest.clone();
    }

    /**
     * Liefert die Meta Daten des Eintrags.
     *
     * @return Meta Daten des Eintrags
     */
    Data getData() {
        return data;
    }

    /**
     * Kopiert die Daten aus dem uebergebenen InputStream in das Metafile.
     *
     * @param src InputStream, aus dem die Daten gelesen werden
     * @return Anzahl der kopierten Bytes
     * @throws IOException falls Fehler aufgetreten sind.
     */
    private long readData(final InputStream src) throws IOException {
        long    size;

        size = 0;

        // no check with NIO mode
        if (USE_NIO && (src instanceof FileInputStream)) {
            final FileChannel   outFC = mf.getChannel();
            final FileChannel   inFC = ((FileInputStream) src).getChannel();
            long                read;
            long                curPos; 

            curPos = outFC.position();
            while (inFC.size() > size) {
                // transferFrom writes at curPos without moving the target channel's position,
                // which is why write seeks explicitly afterwards.
                read = outFC.transferFrom(inFC, curPos, inFC.size());
                size += read;
                curPos += read;
            }
        }
        else {
            final byte[]    buf = new byte[8*1024];
            int             read;

            read = src.read(buf);
            while (read >= 0) {
                this.mf.write(buf, 0, read);
                size += read;
                read = src.read(buf);
            }
        }

        return size;

    }  // Ende readData

    /**
     * Schreibt die Daten dieses Ressource in den uebergebenen OutputStream.
     *
     * @param dst OutputStream, in der das Ressource geschrieben werden soll
     * @throws IOException falls Fehler aufgetreten sind.
     */
    private void writeData(final OutputStream dst) throws IOException {

        // no check with NIO mode
        if (USE_NIO && (dst instanceof FileOutputStream)) {
            // Only a plain FileOutputStream takes this path. DigestOutputStream is not one, so
            // digest saves always use the buffered copy.
            final FileChannel   inFC = mf.getChannel();
            final FileChannel   outFC = ((FileOutputStream) dst).getChannel();
            long                write;
            long                curPos; 
            long                size;

            curPos = this.dataPos;
            size = this.data.valueLen;
            while ((inFC.size() > 0) && (size > 0)) {
                // transferTo copies from curPos without changing the source channel's position.
                write = inFC.transferTo(curPos, size, outFC);
                size -= write;
                curPos += write;
            }
        }
        else {
            this.mf.seek(this.dataPos);
            final byte[]    buf = new byte[8*1024];
            long            size;
            int             read;

            size = this.data.valueLen;
            // Same chunking as calcDigest: at most the remaining valueLen bytes per read.
            read = this.mf.read(buf, 0, (int) ((size < 8*1024) ? size : 8*1024));
            while ((read >= 0) && (size > 0)) {
                dst.write(buf, 0, read);
                size -= read;
                read = this.mf.read(buf, 0, (int) ((size < 8*1024) ? size : 8*1024));
            }
        }

    }  // Ende writeData

}  // Ende Klasse FileEntry
