package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Diese Klasse verwaltet das Verzeichnis eines Metafiles. Als Verzeichnis wird
 * der Baum bezeichnet, in dem die Verzeichniseintraege liegen.
 * Das Verzeichnis besteht aus der Wurzel des Verzeichnisbaums.
 */
public class Dir {

    /**
     * Always created in the usable constructor. Every lookup and delete starts here.
     */
    private final DirEntry              root;

    /**
     * Privater Konstruktor, nicht zur Verwendung vorgesehen.
     */
    private Dir() {
        this.root = null;
    }

    /**
     * Konstruktor um ein Dir Objekt zu erzeugen. Ist der mode 'r' oder 'rw'
     * wird das Verzeichnis aus dem Metafile gelesen, sonst wird dieses
     * geschrieben.
     *
     * @param metafile Metafile, aus dem das Verzeichnis gelesen werden soll.
     * @param mode Modus in den das Verzeichnis offen ist.
     * @param dirPos Position des Verzeichnisbaum im Metafile.
     * @throws BaseException Falls Fehler beim lesen oder schreiben aufreten
     *                        oder wenn unzulaessige Eintraege gelesen werden
     * @throws IOException Falls Fehler beim lesen oder schreiben aufreten
     */
    protected Dir(final RandomAccessFile metafile, final String mode, final long dirPos) throws BaseException, IOException {

        // In modes "r" and "rw", read overwrites this name and type with the values from the file.
        // Only in write mode are they stored as given.
        this.root = new DirEntry("root", DirEntry.Type.Attr);
        // Only the exact strings "r" and "rw" read. Any other mode string writes a fresh
        // directory.
        if ("r".equals(mode) || "rw".equals(mode)) {
            read(metafile, dirPos);
        }
        else {
            write(metafile, dirPos);
        }

    }  // Ende Konstruktor

    /**
     * Schreibt das Verzeichnis an die uebergebene Position in das Metafile.
     *
     * @param metafile Metafile, in das das Verzeichnis geschrieben werden soll.
     * @param dirPos Position des Verzeichnisbaum im Metafile.
     * @throws BaseException wenn zu schreibende Namen zu lang sind.
     * @throws IOException Falls Fehler beim lesen oder schreiben aufreten
     */
    protected final void write(final RandomAccessFile metafile, final long dirPos) throws IOException, BaseException {

        // updatePos must run before write. It computes the child and next offsets from dirPos, and
        // write lays the records out in that same order without seeking.
        metafile.seek(dirPos);
        this.root.updatePos(dirPos);
        this.root.write(metafile);

    }  // Ende write

    /**
     * Liest das Verzeichnis von der uebergebenen Position aus dem  Metafile.
     *
     * @param metafile Metafile, aus dem das Verzeichnis gelesen werden soll.
     * @param dirPos Position des Verzeichnisbaum im Metafile.
     * @throws BaseException falls unzulaessige Eintraege gelesen wurden.
     * @throws IOException Falls Fehler beim lesen oder schreiben aufreten
     */
    protected final void read(final RandomAccessFile metafile, final long dirPos) throws IOException, BaseException {

        metafile.seek(dirPos);
        this.root.read(metafile);

    }  // Ende read

    /**
     * Fragt die Wurzel des Verzeichnisbaums ab.
     *
     * @return Wurzel des Verzeichnisbaums
     */
    protected DirEntry getRoot() {
        return this.root;
    }

    /**
     * Sucht den DirEntry mit dem uebergebenen Namen, dem Typ und der Tiefe
     * im Verzeichnisbaum. Namen und Typ muessen uebereinstimmen.
     * Ist die uebergebene Tiefe &lt;= 0, wird nur die Wurzel geprueft.
     *
     * @param name Name des zu suchenen DirEntries, null liefert null
     * @param type Type des zu suchenen DirEntries
     * @param depth maximale Tiefe der Suche
     * @return den gesuchten DirEntry, sonst null
     */
    protected DirEntry find(final String name, final DirEntry.Type type, final int depth) {
        final DirEntry      entry;

        // A null name is answered here without walking the tree.
        if (name == null) {
            entry = null;
        }
        else {
            entry = this.root.find(name, type, depth);
        }
        return entry;

    }  // Ende find

    /**
     * Loescht den DirEntry mit dem uebergebenen Namen, dem Typ und der Tiefe
     * im Verzeichnisbaum. Namen und Typ muessen uebereinstimmen.
     *
     * @param name Name des zu loeschenen DirEntries, null liefert false
     * @param type Type des zu loeschenen DirEntries
     * @param depth maximale Tiefe der Suche, &lt;= 0: keine Suche
     * @return true wenn der Eintrag geloescht wurde, sonst false
     */
    protected boolean delete(final String name, final DirEntry.Type type, final int depth) {
        boolean     res;

        if (name == null) {
            res = false;
        }
        else {
            // The root itself is never deleted. Only its descendants are candidates, so a depth of
            // 0 or less always gives false.
            res = this.root.delete(name, type, depth);
        }
        return res;

    }  // Ende delete

}
