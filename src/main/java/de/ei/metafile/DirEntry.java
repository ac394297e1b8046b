package de.ei.metafile;

import de.ei.commons.exception.BaseException;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Diese Klasse verwaltet jeweils einen Eintrag in einem Verzeichnis eines
 * Metafiles. Ein Eintrag kann entweder ein Attribut sein (Name = Wert) oder
 * eine Datei (Name, Laenge und Daten). Jeder Eintrag kann Kinder und
 * Nachfolger haben.
 */
public class DirEntry {

    private final Data      data       = new Data();
    private String          entryName;
    /**
     * First of this node's children. Further children are chained through that child's next field.
     */
    private DirEntry        child;
    private DirEntry        next;


    /**
     * Datenfelder, Meta Daten.
     */
    class Data {

        long    nextPos;
        long    childPos;
        long    type;
        long    dataPos;
        long    nameLen;
        byte[]  name;

        /**
         * Five fixed fields of OFFSET_LEN bytes each: nextPos, childPos, type, dataPos and
         * nameLen. The name bytes follow.
         */
        static final long FIXED_LENGTH = 5*Metafile.OFFSET_LEN;

        /**
         *  Liest den Verzeichnis Eintrag von der aktuelle Position
         *  aus dem Metafile.
         *  
         * @param mf Metafile, aus dem der Eintrag gelesen wird
         * @throws IOException
         * @throws BaseException
         */
        void read(final RandomAccessFile mf) throws IOException, BaseException {
            final byte[]    buf = new byte[(int) FIXED_LENGTH];
            int             off;

            // read all fixed values
            if (mf.read(buf) != FIXED_LENGTH) {
                throw new BaseException("Unexpected end of file.");
            }

            off = 0;
            // Fields are decoded in the same order that write encodes them. Changing one order
            // requires changing the other.
            nextPos = Util.byteArrayToNumber(Arrays.copyOfRange(buf, off, off+Metafile.OFFSET_LEN));
            off += Metafile.OFFSET_LEN;
            childPos = Util.byteArrayToNumber(Arrays.copyOfRange(buf, off, off+Metafile.OFFSET_LEN));
            off += Metafile.OFFSET_LEN;
            type = Util.byteArrayToNumber(Arrays.copyOfRange(buf, off, off+Metafile.OFFSET_LEN));
            off += Metafile.OFFSET_LEN;
            dataPos = Util.byteArrayToNumber(Arrays.copyOfRange(buf, off, off+Metafile.OFFSET_LEN));
            off += Metafile.OFFSET_LEN;
            nameLen = Util.byteArrayToNumber(Arrays.copyOfRange(buf, off, off+Metafile.OFFSET_LEN));
            off += Metafile.OFFSET_LEN;

            // check type
            boolean found = false;
            // Unknown codes are rejected here because getType maps every non-Attr code to File.
            for (Type val : Type.values()) {
                if (val.code == type) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                throw new BaseException("Invalid directory entry: unkown type: "+type);
            }

            // check length
            if (this.dataPos != 0) {
                // checkNameLen applies only to entries with a data position. The following bound
                // applies to every entry.
                Util.checkNameLen(nameLen);
            }
            // Rejects lengths that are negative, beyond int, or longer than the rest of the file.
            // For example, with a 100-byte file and the pointer at 90, a nameLen of 20 is
            // rejected.
            if (nameLen < 0 || nameLen > Integer.MAX_VALUE || nameLen > mf.length() - mf.getFilePointer()) {
                throw new BaseException("Invalid directory entry: name length: "+nameLen);
            }

            // read name, nameLength bytes
            this.name = new byte[(int) nameLen];
            mf.read(this.name);

        }  // Ende read

        /**
         * Schreibt den Verzeichnis Eintrag an die aktuelle
         * Stelle im Metafile.
         *
         * @param mf Metafile, in das der Eintrag geschrieben werden soll
         * @throws IOException  
         * @throws BaseException 
         */
        void write(final RandomAccessFile mf) throws BaseException, IOException {
            final ByteBuffer    buf;

            // FIXED_LENGTH + nameLen matches the five fields plus the name, so the array is fully
            // filled.
            buf = ByteBuffer.allocate((int) getLength());
           
        
            buf.put(Util.numberToByteArray(this.nextPos, Metafile.OFFSET_LEN));
            buf.put(Util.numberToByteArray(this.childPos, Metafile.OFFSET_LEN));
            buf.put(Util.numberToByteArray(this.type, Metafile.OFFSET_LEN));
            buf.put(Util.numberToByteArray(this.dataPos, Metafile.OFFSET_LEN));
            buf.put(Util.numberToByteArray(this.nameLen, Metafile.OFFSET_LEN));
            buf.put(this.name);
            mf.write(buf.array());

        }  // Ende write

        /**
         * Ermittelt die Laenge des Dateneintrags im Metafile
         * @return Laenge des Dateneintrags im Metafile
         */
        long getLength() {
            return FIXED_LENGTH + this.nameLen;
        }

    }  // Ende Klasse Data


    /**
     * Typ dieser Verzeichniseintrags
     */
    protected static enum Type {
        Attr(0),
        File(1);

        final long code;

        Type(final long code) {
            this.code = code;
        }

    }  // Ende enum Type


    /**
     * Konstruktor zum Erzeugen eines DirEntry zum Lesen.
     */
    protected DirEntry() {
    }

    /**
     * Konstruktor zum Erzeugen eines DirEntry mit uebergebenen Name und Typ
     * aber ohne daten Position.
     *
     * @param name Name des Knotens
     * @param type Typ des Knotens
     */
    protected DirEntry(final String name, final Type type) {
        setName(name);
        setType(type);
    }

    /**
     * Konstruktor zum Erzeugen eines DirEntry mit uebergebenen Name, Typ und
     * daten Position.
     *
     * @param name Name des Knotens
     * @param type Typ des Knotens
     * @param dataPos Position des Daten des Knotens
     */
    protected DirEntry(final String name, final Type type, final long dataPos) {
        setName(name);
        setType(type);
        setDataPos(dataPos);
    }

    /**
     * Liest den Verzeichniseintrag mit allen Nachfolgern und Kinder aus dem Metafile.
     * Der Filepointer steht danach auf dem Ende des gelesenen Verzeichnisses.
     *
     * @param mf Metafile, aus dem der Eintrag gelesen werde
     * @throws IOException Falls Fehler beim lesen oder schreiben aufreten
     * @throws BaseException falls unzulaessige Namen gelesen wurden.
     */
    protected void read(final RandomAccessFile mf) throws IOException, BaseException {
        DirEntry    ptr;

        ptr = this;
        // Siblings are walked in this loop and children by recursion, so stack depth grows with
        // tree depth, not with sibling count.
        do {
            ptr.getData().read(mf);
            ptr.entryName = Util.fromISO88591(ptr.getData().name);
            // Kinder lesen
            if (ptr.getData().childPos != 0) {
                // Reading a child subtree moves the file pointer, so each child and next record is
                // reached by an explicit seek.
                mf.seek(ptr.getData().childPos);
                final DirEntry      newChild = new DirEntry();
                newChild.read(mf);
                ptr.addChild(newChild);
            }
            // Nachfolger lesen
            if (ptr.getData().nextPos != 0) {
                mf.seek(ptr.getData().nextPos);
                // The successor is appended empty and filled on the next pass of the loop.
                ptr.addNext(new DirEntry());
            }
            ptr = ptr.getNext();
        } while(ptr != null);

    }  // Ende read

    /**
     * Schreibt die Metadaten mit allen Kinder und Nachfolger in das uebergebene
     * Metafile. Der Filepointer steht danach auf dem Ende des geschriebenen
     * Verzeichnisses.
     *
     * @param mf Metafile, in das der Eintrag geschrieben werde
     * @throws IOException Falls Fehler beim lesen oder schreiben aufreten
     * @throws BaseException wenn zu schreibende Namen zu lang sind.
     */
    protected void write(final RandomAccessFile mf) throws IOException, BaseException {
        DirEntry    ptr;

        ptr = this;
        // Order is record, then the whole child subtree, then the next sibling. This is the same
        // depth-first order in which updatePos assigns positions.
        do {
            ptr.getData().write(mf);
            if (ptr.getChild() != null) {
                ptr.getChild().write(mf);
            }
            ptr = ptr.getNext();
        } while(ptr != null);

    }  // Ende write

    /**
     * Aktualisiert die Position aller Eintraege mit allen Nachfolgern und Kindern
     * gemaess die uebergebene Startposition.
     *
     * @param pos Startposition des Verzeichniseintrags
     * @return Position des Verzeichniseintrags + Laenge
     */
    protected long updatePos(final long pos) {
        DirEntry    ptr;
        long        cur;

        cur = pos;
        ptr = this;
        do {
            // A child subtree starts right after its parent's record, and the next sibling starts
            // after that subtree. For example, a 30-byte record at 100 with a 25-byte child gets
            // childPos 130 and nextPos 155.
            cur += ptr.getData().getLength();
            if (ptr.getChild() == null) {
                // Zero marks "none", and read follows a link only when it is nonzero.
                ptr.getData().childPos = 0;
            }
            else {
                ptr.getData().childPos = cur;
                cur = ptr.getChild().updatePos(cur);
            }
            if (ptr.getNext() == null) {
                ptr.getData().nextPos = 0;
            }
            else {
                ptr.getData().nextPos = cur;
            }
            ptr = ptr.getNext();
        } while(ptr != null);

        // Position just after the last record of this chain and all of its subtrees.
        return cur;

    }  // Ende updatePos

    /**
     * Sucht den ersten DirEntry mit dem uebergebenen Namen und dem Typ bis zur
     * uebergebenen Tiefe im Verzeichnisbaum. Namen und Typ muessen uebereinstimmen.
     *
     * @param name Name des zu suchenen DirEntries
     * @param type Type des zu suchenen DirEntries
     * @param depth maximale Tiefe der Suche, &lt;=0: nur dieser Eintrag wird geprueft
     * @return den gefundenen DirEntry, sonst null
     */
    protected DirEntry find(final String name, final Type type, final int depth) {
        DirEntry    ptr;
        DirEntry    res;

        // This node is matched before its children. A depth of 1 checks this node and its direct
        // children only.
        if (getName().equals(name) && getType() == type) {
            res = this;
        }
        else {
            res = null;
            if (depth > 0) {
                ptr = this.child;
                while (ptr != null && res == null) {
                    res = ptr.find(name, type, depth - 1);
                    ptr = ptr.next;
                }
            }
        }
        return res;

    }  // Ende find

    /**
     * Loescht den DirEntry mit dem uebergebenen Namen und dem Typ bis zur
     * uebergebenen Tiefe im Verzeichnisbaum. Namen und Typ muessen uebereinstimmen.
     *
     * @param name Name des zu loeschenen DirEntries
     * @param type Type des zu loeschenen DirEntries
     * @param depth maximale Tiefe der Suche, &lt;=0: keine Suche
     * @return true, wenn ein Verzeichniseintrag geloescht wurde
     */
    protected boolean delete(final String name, final Type type, final int depth) {
        boolean     found;

        // This node itself is never deleted. At most one matching descendant is removed.
        if ((depth <= 0) || (this.child == null)) {
            found = false;
        }
        else {
            // The first child is handled separately because removing it replaces the child
            // pointer. Later children are unlinked through their predecessor's next.
            if (this.child.getName().equals(name) && this.child.getType() == type) {
                // Direktes Kind
                delChild();
                found = true;
            }
            else {
                // Kind
                found = delChild(name, type);
                if (!found) {
                    // Enkel
                    if (depth > 1) {
                        DirEntry ptr = this.child;
                        while (!found && (ptr != null)) {
                            found = ptr.delete(name, type, depth - 1);
                            ptr = ptr.next;
                        }
                    }
                }
            }
        }
        return found;

    }  // Ende delete

    /**
     * Fuegt dem DirEntry ein Kind hinzu. Ist bereits ein Kind vorhanden,
     * wird der neue Eintrag an dessen Nachfolger angehaengt.
     *
     * @param newChild DirEntry, der als Kind eingefuegt werden soll
     */
    protected void addChild(final DirEntry newChild) {
        if (this.child == null) {
            this.child = newChild;
        }
        else {
            this.child.addNext(newChild);
        }

    }  // Ende addChild

    /**
     * Fuegt dem DirEntry einen Nachfolger am Ende der Nachfolgerliste hinzu.
     *
     * @param newNext DirEntry, der als Nachfolger eingefuegt werden soll
     */
    protected void addNext(final DirEntry newNext) {
        if (this.next == null) {
            this.next = newNext;
        }
        else {
            this.next.addNext(newNext);
        }

    }  // Ende addNext

    /**
     * Loescht den ersten Kindknoten aus dieser Verzeichnis.
     */
    protected void delChild() {
        if (this.child != null) {
            // Unlinks the first child together with its own subtree.
            this.child = this.child.next;
        }
    }

    /**
     * Loescht den ersten Nachfolgerknoten aus dieser Verzeichnis.
     */
    protected void delNext() {
        if (this.next != null) {
            this.next = this.next.next;
        }
    }

    /**
     * Ermittelt das Kind des DirEntry.
     *
     * @return Kind des DirEntry
     */
    protected DirEntry getChild() {
        return this.child;
    }

    /**
     * Ermittelt den Nachfolger des DirEntry.
     *
     * @return Nachfolger des DirEntry
     */
    protected DirEntry getNext() {
        return this.next;
    }

    /**
     * Liefert den Namen des Knotens.
     *
     * @return Name des Knotens
     */
    protected String getName() {
        return entryName;
    }

    /**
     * Setzt den Namen des Knotens.
     *
     * @param name Name des Knotens, darf nicht null sein
     * @throws IllegalArgumentException Falls name null ist.
     */
    protected final void setName(final String name) {
        if (name == null) {
            throw new IllegalArgumentException("name must be not null.");
        }
        this.entryName = name;
        this.data.name = Util.toISO88591(name);
        this.data.nameLen = this.data.name.length;

    }  // Ende setName

    /**
     * Liefert den Typ des Knotens.
     *
     * @return Typ des Knotens
     */
    protected Type getType() {
        // Every code other than Attr's is reported as File. read has already rejected unknown
        // codes.
        return this.data.type == Type.Attr.code ? Type.Attr : Type.File;
    }

    /**
     * Setzt den Typ des Knotens.
     *
     * @param type Typ des Knotens, darf nicht null sein
     * @throws IllegalArgumentException Falls type null ist.
     */
    protected final void setType(final Type type) {
        if (type == null) {
            throw new IllegalArgumentException("type must be not null.");
        }
        this.data.type = type.code;

    }  // Ende setType

    /**
     * Liefert die Position der Daten (Attributewert oder Datei).
     *
     * @return Position der Daten des Knotens
     */
    protected long getDataPos() {
        return this.data.dataPos;
    }

    /**
     * Setzt die Position der Daten (Attributewert oder Dateidaten).
     *
     * @param dataPos Position der Daten
     */
    protected final void setDataPos(final long dataPos) {
        this.data.dataPos = dataPos;
    }

    /**
     * Liefert die Meta Daten des Knotens.
     *
     * @return Meta Daten des Knotens
     */
    Data getData() {
        return data;
    }

    /**
     * Loescht aus der Liste der Kinder (ohne das erste Kind) den ersten
     * Verzeichniseintrag mit dem Namen und dem Typ.
     *
     * @param name Name des zu loeschenen DirEntries
     * @param type Type des zu loeschenen DirEntries
     * @return true, wenn ein Verzeichniseintrag geloescht wurde
     */
    private boolean delChild(final String name, final Type type) {
        DirEntry    ptr;
        boolean     found;

        ptr = this.child;
        found = false;
        // Requires child to be non-null, which delete checks. It inspects only the successors of
        // the first child.
        while (!found && ptr.next != null) {
            if (ptr.next.getName().equals(name) && ptr.next.getType() == type) {
                ptr.delNext();
                found = true;
            }
            else {
                ptr = ptr.next;
            }
        }
        return found;

    }  // Ende delChild

}  // Ende Klasse DirEntry
