package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Base for the entry types stored in a metafile. Each entry's record is a length field, the name
 * bytes, a second length field and then the value.
 */
public abstract class AbstractEntry {

    /**
     * Link to the directory node for this entry. The read constructors set it. Entries built from
     * a name and value leave it null until setDirEntry is called.
     */
    protected DirEntry  dirEntry;

    /**
     * Abstrakte Klasse zum Lesen und Schreiben der gemeinsamen Daten von {@link FileEntry}
     * und {@link AttrEntry}.
     */
    abstract class AbstractData {

        /**
         * Must stay equal to name.length, because getLength and the writers size their buffers
         * from it rather than from the array.
         */
        long    nameLen;
        byte[]  name;
        long    valueLen;

        abstract void read(final RandomAccessFile metafile) throws IOException, BaseException;
        abstract void write(final RandomAccessFile metafile) throws BaseException, IOException;

        /**
         * Ermittelt die Laenge des Eintrags im Metafile (Laengenfelder, Name und Wert)
         *
         * @return Laenge des Eintrags im Metafile
         */
        long getLength() {
            // Two length fields of OFFSET_LEN bytes each, plus the name and value bytes. For
            // example, a 4-byte name and a 10-byte value give 2*OFFSET_LEN + 14.
            return 2*Metafile.OFFSET_LEN + nameLen + valueLen;
        }


    }  // Ende Klasse AbstractData


    /**
     * Setzt den Namen des Eintrags.
     *
     * @param name Namen des Eintrags
     */
    protected abstract void setName(final String name);

    /**
     * Liefert den Namen des Eintrags.
     *
     * @return Name des Eintrags
     */
    protected abstract String getName();

    /**
     * Liest den Eintrag aus dem uebergebenen Metafile. Der Filepointer
     * steht auf dem Anfang der Dateneintraege.
     *
     * @param metafile Metafile, aus dem der Eintrag gelesen werden soll
     * @throws IOException falls Fehler beim lesen aus dem Metafile.
     * @throws BaseException falls die Attributdaten nicht gelesen werden konnten oder invalid sind.
     */
    protected abstract void read(final RandomAccessFile metafile) throws IOException, BaseException;

    /**
     * Schreibt den Eintrag in das uebergebene Metafile. Bei AttrEntry werden
     * alle Daten geschrieben. Bei FileEntry nur die Namens- und Laengendaten.
     * Der Filepointer steht auf dem Ende des geschriebenen Eintrags.
     *
     * @param metafile Metafile, in das der Eintrag geschrieben werden soll
     * @throws BaseException 
     * @throws IOException 
     */
    protected abstract void write(final RandomAccessFile metafile) throws IOException, BaseException;

    /**
     * Ermittelt die Laenge des Eintrags im Metafile aus den aktuell
     * gespeicherten Laengen.
     *
     * @return Laenge des Eintrags im Metafile
     */
    protected abstract long getLength();

    /**
     * Setzt einen Verweis auf den DirEntry, zu dem dieser Eintrag gehoert.
     *
     * @param dirEntry DirEntry, zu dem dieser Eintrag gehoert
     */
    protected void setDirEntry(final DirEntry dirEntry) {
        this.dirEntry = dirEntry;
    }

    /**
     * Liefert einen Verweis auf den DirEntry, zu dem dieser Eintrag gehoert.
     *
     * @return DirEntry, zu dem dieser Eintrag gehoert
     */
    protected DirEntry getDirEntry() {
        return dirEntry;
    }

}
