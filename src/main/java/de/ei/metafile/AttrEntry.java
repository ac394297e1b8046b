package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Diese Klasse verwaltet jeweils ein Attribut (name = value) in einem Metafile.
 */
public class AttrEntry extends AbstractEntry {

    /**
     * Only the private constructor leaves this null. Every other constructor creates it.
     */
    private final Data                  data;
    private String                      entryName;
    /**
     * False after any setter and true after a successful read or write. A write that throws leaves
     * it false.
     */
    private boolean                     saved;


    /**
     * Datenfelder, Meta Daten.
     */
    class Data extends AbstractEntry.AbstractData {

        byte[] value;

        Data() {
        }

        /**
         * Liest den Eintrag aus dem uebergebenen Metafile. Der Filepointer
         * steht auf dem Anfang der Dateneintraege.
         *
         * @param mf Metafile, aus dem der Eintrag gelesen werden soll
         * @throws IOException falls Fehler beim lesen aus dem Metafile.
         * @throws BaseException falls die Attributdaten nicht gelesen werden konnten oder invalid sind.
         */
        @Override
        void read(final RandomAccessFile mf) throws IOException, BaseException {

            // Record order is length, name, length, value. Each length is checked before the int
            // cast and the allocation that depend on it.
            nameLen = Util.readNumber(mf);
            Util.checkNameLen(nameLen);
            name = new byte[(int) nameLen];
            // A short read means the file ends inside the record. That is reported as an error
            // instead of keeping a partly filled name.
            if (mf.read(name) != nameLen) {
                throw new BaseException("Unexpected end of file.");
            }
            valueLen = Util.readNumber(mf);
            Util.checkValueLen(valueLen);
            value = new byte[(int) valueLen];
            if (mf.read(value) != valueLen) {
                throw new BaseException("Unexpected end of file.");
            }

        }  // Ende read

        /**
         * Schreibt den Eintrag in das uebergebene Metafile.
         *
         * @param mf Metafile, in das der Eintrag geschrieben werden soll
         * @throws BaseException 
         * @throws IOException 
         */
        @Override
        void write(final RandomAccessFile mf) throws BaseException, IOException {
            final ByteBuffer    buf;

            // The buffer size is exactly the sum of the four puts. This holds only while nameLen
            // and valueLen match the array lengths.
            buf = ByteBuffer.allocate((int) getLength());
            buf.put(Util.numberToByteArray(nameLen, Metafile.OFFSET_LEN));
            buf.put(name);
            buf.put(Util.numberToByteArray(valueLen, Metafile.OFFSET_LEN));
            buf.put(value);
            mf.write(buf.array());

        }  // Ende write

    }  // Ende Klasse Data


    /**
     * Privater Konstruktor, nicht zur Verwendung vorgesehen.
     */
    private AttrEntry() {
        this.data = null;
    }

    /**
     * Konstruktor zum Erzeugen eines Eintrags zum Lesen aus einem Metafile.
     *
     * @param dirEntry DirEntry, das diesem AttrEntry zugeordnet ist
     */
    protected AttrEntry(final DirEntry dirEntry) {
        // Name and value stay null until read is called. getValue before read fails on the null
        // array.
        this.data = new Data();
        this.dirEntry = dirEntry;
    }

    /**
     * Konstruktor zum Erzeugen eines Eintrags mit String-Attributewert.
     *
     * @param name Name des Attributs
     * @param value Wert des Attributs
     */
    protected AttrEntry(final String name, final String value) {
        // The name is set before the value so that value errors can include the attribute name in
        // their message.
        this.data = new Data();
        setLocalName(name);
        setLocalValue(value);
    }

    /**
     * Konstruktor zum Erzeugen eines Eintrags bytes-Attributewert.
     *
     * @param name Name des Attributs
     * @param value Wert des Attributs
     */
    protected AttrEntry(final String name, final byte[] value) {
        this.data = new Data();
        setLocalName(name);
        setLocalValue(value);

    }  // Ende Konstruktor

    /**
     * Konstruktor zum Erzeugen eines Eintrags long-Attributewert.
     *
     * @param name Name des Attributs
     * @param value Wert des Attributs
     * @throws BaseException wenn bei der Zahlenkonvertierung vom Wert in den internen byte-String Fehler auftraten.
     */
    protected AttrEntry(final String name, final long value) throws BaseException {
        this.data = new Data();
        setLocalName(name);
        setLocalValue(value);

    }  // Ende Konstruktor

    /**
     * Liest den Attributentrag aus dem uebergebenen Metafile. Der Filepointer
     * steht auf dem Anfang der Dateneintraege.
     *
     * @param metafile Metafile, aus dem der Eintrag gelesen werden soll
     * @throws IOException falls Fehler beim lesen aus dem Metafile.
     * @throws BaseException falls die Attributdaten nicht gelesen werden konnten oder invalid sind.
     */
    @Override
    protected void read(final RandomAccessFile metafile) throws IOException, BaseException {

        this.data.read(metafile);
        // Decoded with the same charset that setLocalName encodes with, so getName returns the
        // stored name.
        entryName = Util.fromISO88591(this.data.name);
        // A freshly read entry matches the file, so it counts as saved.
        saved = true;

    }  // Ende read

    /**
     * Schreibt den Eintrag in das uebergebene Metafile.
     *
     * @param metafile Metafile, in das der Eintrag geschrieben werden soll
     * @throws BaseException 
     * @throws IOException 
     */
    @Override
    protected void write(final RandomAccessFile metafile) throws BaseException, IOException {

        this.data.write(metafile);
        saved = true;

    }  // Ende write

    /**
     * Setzt den Namen des Attributs.
     *
     * @param name Name des Attributs
     */
    @Override
    protected void setName(final String name) {
        setLocalName(name);
    }

    /**
     * Setzt den String-Wert des Attributs.
     *
     * @param value String-Wert des Attributs
     */
    protected void setValue(final String value) {
        setLocalValue(value);
    }

    /**
     * Setzt den [] byte-Wert des Attributs.
     *
     * @param value byte-Wert des Attributs
     */
    protected void setValue(final byte[] value) {
        setLocalValue(value);
    }

    /**
     * Setzt den long-Wert des Attributs.
     *
     * @param value long-Wert des Attributs
     */
    protected void setValue(final long value) {
        setLocalValue(value);
    }

    /**
     * Liefert den Namen des Attributs.
     *
     * @return Name des Attributs
     */
    @Override
    protected String getName() {
        return entryName;
    }
    
    /**
     * @return Liefert eine Kopie des Inhalts des Datenfeldes value 
     */
    protected byte[] getValue() {
        // Returns a copy so that callers cannot change the stored bytes behind valueLen.
        return this.data.value.clone();
    }

    /*
     * Ermittelt die Gesamtlaenge des Eintrags im Metafile aus den aktuell
     * gespeicherten Laengen.
     *
     * @return Laenge des Attribut im Metafile
     */
    @Override
    protected long getLength() {
        return data.getLength();
    }

    /**
     * Prueft ob der Eintrag gespeichert wurde bzw. seit dem letzten set ist er
     * als nicht gespeichert markiert.
     *
     * @return true, wenn der Eintrag gespeichert wurde, sonst false
     */
    protected boolean isSaved() {
        return saved;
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
     * Setzt den Namen des Attributs.
     *
     * @param name Name des Attributs
     */
    private void setLocalName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name must be not null.");
        }
        entryName = name;
        // nameLen is taken from the encoded bytes, not from the string, because the byte count is
        // what gets written.
        this.data.name = Util.toISO88591(name);
        this.data.nameLen = this.data.name.length;
        saved = false;

    }  // Ende setName

    /**
     * Setzt den String-Wert des Attributs.
     *
     * @param value String-Wert des Attributs
     */
    private void setLocalValue(String value) {
        if (value == null) {
            throw new IllegalArgumentException("Attribut '"+entryName+"': value must be not null.");
        }
        this.data.value = Util.toISO88591(value);
        this.data.valueLen = this.data.value.length;
        saved = false;

    }  // Ende setValue

    /**
     * Setzt den [] byte-Wert des Attributs.
     *
     * @param value byte-Wert des Attributs
     */
    private void setLocalValue(byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException("Attribut '"+entryName+"': value must be not null.");
        }

        // Copied so that later changes to the caller's array cannot alter the stored value or put
        // it out of step with valueLen.
        this.data.value = value.clone();
        this.data.valueLen = this.data.value.length;
        saved = false;

    }  // Ende setValue

    /**
     * Setzt den long-Wert des Attributs.
     *
     * @param value long-Wert des Attributs
     */
    private void setLocalValue(long value) {
        try {
            // The number is encoded in OFFSET_LEN bytes with the same Util call that the length
            // fields use.
            this.data.value = Util.numberToByteArray(value, Metafile.OFFSET_LEN);
        }
        catch (BaseException e) {
            // Rethrown unchecked so that setValue(long) needs no throws clause. The long
            // constructor still declares BaseException.
            throw new IllegalArgumentException("Attribut '"+entryName+"': "+e.getMessage(), e);
        }
        this.data.valueLen = this.data.value.length;
        saved = false;

    }  // Ende setValue

    /**
     * Prueft, ob der Name des Attributs einem reservierten Attribut entspricht.
     *
     * @return true, wenn das Attribut reserviert ist, sonst false
     */
    public boolean isRestrictedAttribute()
    {
        // Exact, case-sensitive comparison with the enum constant names. "TIME" is reserved,
        // "time" is not. A null name gives false.
        return Arrays.stream(Constants.RestrictedAttributes.values()).anyMatch(e -> e.name().equals(getName()));
    }

}  // Ende Klasse AttrEntry
