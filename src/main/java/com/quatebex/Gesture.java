/*
 * Stores a named gesture as rows of a GESTURE table, one row per handshape sample with eighteen
 * integer columns, and keeps only the name in memory. Every read or write goes through
 * Library.getDBInterface(). Single-value queries check whether a name exists, no-result statements
 * insert, delete and rename rows, and row queries rebuild Handshape objects in getSamples. Each
 * change to a gesture's rows or name also sets DIRTY on the LIBRARY rows linked to it through
 * GESTURELIBRARY. A null name marks an instance that was deleted or never bound; the sample, name
 * and rename methods then throw GestureException, while equals returns false.
 */
package com.quatebex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * A Gesture in the Idrt Library is convey by a BNF<br/>
 * 	&lt;gesture&gt; ::= &lt;name&gt; &lt;handshape1&gt; &lt;handshape2&gt; ... &lt;handshapen&gt;<br/>
 * &lt;name&gt; ::= string<br/>
 * &lt;handshape1&gt; ::= 6 3-point vectors representing the values of the thumb,
 * index, middle, ring, pinky and wrist of a single sample of the glove<br/>
 * &lt;handshape2&gt; ::= (same as &lt;handshape1&gt;)<br/>
 * ...
 * &lt;handshapen&gt; ::= (same as &lt;handshape1&gt;)<br/>
 * Note that it is legal for a gesture to convey only one handshape.<br/>
 * <br/>
 * Two Gestures are considered equal if their name's 
 * (case-sensitive String) are identical AND they contain the same set of
 * samples, regardless of the order in which the samples were inserted.<br/> 
 * <br/>
 * Gesture names are case sensitive and unique.
 */
public class Gesture {
    /**
     * The only per-instance state. Rows are looked up by this value on every call, so two Gesture
     * objects with the same name see the same samples. It stays null when a constructor could not
     * bind a name, and deleteGesture resets it to null.
     */
    private String name = null;

    /**
     * Binds the object to newName without ever throwing. A missing database, a null name, a null
     * count result or a non-numeric count all leave name null. When the name already has rows,
     * newSamples is ignored and the existing gesture is taken over as it is.
     */
    public Gesture(String newName, List<Handshape> newSamples) {
        int cnt = 0;
        Library.DBInterface mDb = Library.getDBInterface();
        String query;
        Object rs;
        if (mDb == null) {
            return;
        }
        // Nothing is stored when no name is given

        if (newName != null) { 

            // Each single quote is doubled so the name fits inside the SQL literal; for example,
            // it's becomes 'it''s'.
            query = "SELECT COUNT(1) FROM GESTURE WHERE NAME = '" + 
            newName.replace("'", "''") + "'";
            try {
            rs = mDb.executeSRQuery(query);

            if (rs != null) {
                // The string form of the single result is parsed as the row count. If it is not
                // numeric, the NumberFormatException jumps to the empty catch and name stays null.
                cnt = Integer.parseInt(rs.toString());
                if (cnt == 0) {
                    int values[];
                    // One INSERT runs per sample. An empty list stores no rows, yet name is still
                    // set below, so the object is bound even though GESTURE has no rows for it.
                    for (Handshape h : newSamples) { 
                        values = h.toArray();
                        // Arrays.toString gives, for example, "[1, 2, 3]", and the substring drops
                        // the first and last characters to leave "1, 2, 3" as the values after the
                        // quoted name. The column list names eighteen coordinates, so toArray has
                        // to supply eighteen values.
                        query = "INSERT INTO GESTURE ( NAME,THUMBX,THUMBY,"
                            + "THUMBZ,INDEXX,INDEXY,INDEXZ,MIDDLEX,MIDDLEY,"
                            + "MIDDLEZ,RINGX,RINGY,RINGZ,PINKYX,PINKYY,PINKYZ,"
                            + "WRISTX,WRISTY,WRISTZ ) " + "VALUES ( '" + newName.replace("'", "''") 
                            + "'," + Arrays.toString(values).substring(1,Arrays.toString(values).length()-1)
                            + ")";

                        mDb.executeNRQuery(query);
                    }
                }
                // This is reached for both a new and an existing name, unlike the protected
                // constructor, which can refuse an existing one.
                name = newName;
            }
            }

            catch (NumberFormatException ex) {
            }
        }
    }

    /**
     * When is_create is true, an exception is thrown if a gesture with the
     * given name already exists. When is_create is false, the existing
     * gesture is selected and no exception is thrown.
     */
    protected Gesture(String newName, List<Handshape> newSamples, 
            boolean is_create) throws GestureException {
        int cnt = 0;
        Library.DBInterface mDb = Library.getDBInterface();
        if (mDb == null) {
            throw new GestureException("No Database connection");
        }

        String query;
        Object rs;
        // newName is dereferenced here without a null check, so a null name raises
        // NullPointerException rather than GestureException.
        query = "SELECT COUNT(1) FROM GESTURE WHERE NAME = '" + newName.replace("'", "''") + "'";
        rs = mDb.executeSRQuery(query);
        // A null count result skips everything and leaves name null without any exception.
        if (rs != null) {
            cnt = Integer.parseInt(rs.toString());
            if (cnt == 0) {
                int values[];
                for (Handshape h : newSamples) { 
                    values = h.toArray();
                    query = "INSERT INTO GESTURE ( NAME,THUMBX,THUMBY,"
                        + "THUMBZ,INDEXX,INDEXY,INDEXZ,MIDDLEX,MIDDLEY,"
                        + "MIDDLEZ,RINGX,RINGY,RINGZ,PINKYX,PINKYY,PINKYZ,"
                        + "WRISTX,WRISTY,WRISTZ ) " + "VALUES ( '" + newName.replace("'", "''") 
                        + "'," + Arrays.toString(values).substring(1,Arrays.toString(values).length()-1)
                        + ")";

                    mDb.executeNRQuery(query);
                }
                // name is set after the loop, so an empty sample list still binds the name.
                name = newName;
            }
            else {
                if (is_create) {
                    throw new GestureException("A Gesture with name '" + 
                            newName + "' already exists");              
                }
                else {
                    // With is_create false, an existing gesture is adopted and none of newSamples
                    // is inserted.
                    name = newName;
                }
            }
        }
    }

    /**
     * Binds to a name without touching the database, so the name need not exist in GESTURE. Later
     * calls read and write rows under it.
     */
    public Gesture(String newName) {
        name = newName;
    }

    /**
     * Appends each sample as a new row, duplicates included, then marks dirty the libraries that
     * hold this gesture. An empty list inserts nothing but still runs the DIRTY update.
     */
    public void addSamples(List<Handshape> samples) throws GestureException {
        Library.DBInterface mDb = Library.getDBInterface();
        if (mDb == null) {
            throw new GestureException("No Database connection");
        }

        if (name != null) {
            int[] values;
            for (Handshape h : samples) {
                values = h.toArray();
                String query = "INSERT INTO GESTURE ( NAME,THUMBX,THUMBY,THUMBZ,INDEXX,"
                    + "INDEXY,INDEXZ,MIDDLEX,MIDDLEY,MIDDLEZ,RINGX,RINGY,"
                    + "RINGZ,PINKYX,PINKYY,PINKYZ,"
                    + "WRISTX,WRISTY,WRISTZ ) " + "VALUES ( '" + name.replace("'", "''") + "',"
                    + Arrays.toString(values).substring(1,Arrays.toString(values).length()-1)
                    + ")"; 

                mDb.executeNRQuery(query);
            }

            // The subquery picks each library linked to this gesture name in GESTURELIBRARY, so a
            // gesture that belongs to no library changes no LIBRARY row.
            String query = ("UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME IN ( " +
                    "SELECT LIBRARYNAME FROM GESTURELIBRARY WHERE GESTURENAME " +
                    "= '" + name.replace("'", "''") + "')");             
            mDb.executeNRQuery(query);

        }
        else {
            throw new GestureException("Gesture was deleted");
        }
    }

    /**
     * Single-sample form of addSamples, with the same INSERT followed by the same DIRTY update.
     */
    public void addSample(Handshape s) throws GestureException {
        Library.DBInterface mDb = Library.getDBInterface();
        if (mDb == null) {
            throw new GestureException("No Database connection");
        }

        if (name != null) {
            int[] values = s.toArray();
            String query = "INSERT INTO GESTURE ( NAME,THUMBX,THUMBY,THUMBZ,INDEXX,"
                + "INDEXY,INDEXZ,MIDDLEX,MIDDLEY,MIDDLEZ,RINGX,RINGY,RINGZ,"
                + "PINKYX,PINKYY,PINKYZ,"
                + "WRISTX,WRISTY,WRISTZ ) " + "VALUES ( '" + name.replace("'", "''") + "',"
                + Arrays.toString(values).substring(1,Arrays.toString(values).length()-1)
                + ")"; 

            mDb.executeNRQuery(query);
            
            query = ("UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME IN ( " +
                    "SELECT LIBRARYNAME FROM GESTURELIBRARY WHERE GESTURENAME " +
                    "= '" + name.replace("'", "''") + "')");             
            mDb.executeNRQuery(query);
        }
        else {
            throw new GestureException("Gesture was deleted");
        }
    }

    /**
     * Works against a snapshot taken by getSamples before any delete. For each requested sample,
     * each stored sample equal to it triggers a DELETE keyed on the name and all eighteen columns
     * of s, which removes every row holding exactly those values, not just one. A stored duplicate
     * runs the same DELETE again. Requested samples with no match are skipped silently.
     */
    public void removeSamples(List<Handshape> samples) throws GestureException {
        List<Handshape> mSample;
        boolean found = false;
        Library.DBInterface mDb = Library.getDBInterface();
        if (mDb == null) {
            throw new GestureException("No Database connection");
        }

        if (name != null) {
            mSample = getSamples();         
            for (Handshape s : samples) {
                for (Handshape i : mSample) {
                    if (s.equals(i)) {
                        int values[];
                        values = s.toArray();
                        String query = "DELETE FROM GESTURE WHERE NAME = '" + name.replace("'","''") + "'" 
                            + " AND THUMBX = " + values[0] + " AND THUMBY = " + values[1] + " AND THUMBZ = " + values[2] 
                            + " AND INDEXX = " + values[3] + " AND INDEXY = " + values[4] + " AND INDEXZ = " + values[5] 
                            + " AND MIDDLEX = " + values[6] + " AND MIDDLEY = " + values[7] + " AND MIDDLEZ = " + values[8] 
                            + " AND RINGX = " + values[9] + " AND RINGY = " + values[10] + " AND RINGZ = " + values[11] 
                            + " AND PINKYX = " + values[12] + " AND PINKYY = " + values[13] + " AND PINKYZ = " + values[14] 
                            + " AND WRISTX = " + values[15] + " AND WRISTY = " + values[16] + " AND WRISTZ = " + values[17];
                        mDb.executeNRQuery(query);
                        found = true;
                    }
                }
            }
            // DIRTY is set only when at least one match was found, so a call that deletes nothing
            // leaves the libraries untouched.
            if (found) {
                String query = ("UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME IN ( " +
                        "SELECT LIBRARYNAME FROM GESTURELIBRARY WHERE GESTURENAME " +
                        "= '" + name.replace("'", "''") + "')");             
                mDb.executeNRQuery(query);
            }
        }
        else {
            throw new GestureException("Gesture was deleted");
        }
    }

    /**
     * One-sample form of removeSamples. The DELETE uses the values of s, so it removes every
     * identical stored row at once.
     */
    public void removeSample(Handshape s) throws GestureException {
        List<Handshape> mSample;
        boolean found = false;
        Library.DBInterface mDb = Library.getDBInterface();
        if (mDb == null) {
            throw new GestureException("No Database connection");
        }

        if (name != null) {
            mSample = getSamples();         
            for (Handshape i : mSample) {
                if (s.equals(i)) {
                    int values[];
                    values = s.toArray();
                    String query = "DELETE FROM GESTURE WHERE NAME = '" + name.replace("'","''") + "'" 
                        + " AND THUMBX = " + values[0] + " AND THUMBY = " + values[1] + " AND THUMBZ = " + values[2] 
                        + " AND INDEXX = " + values[3] + " AND INDEXY = " + values[4] + " AND INDEXZ = " + values[5] 
                        + " AND MIDDLEX = " + values[6] + " AND MIDDLEY = " + values[7] + " AND MIDDLEZ = " + values[8] 
                        + " AND RINGX = " + values[9] + " AND RINGY = " + values[10] + " AND RINGZ = " + values[11] 
                        + " AND PINKYX = " + values[12] + " AND PINKYY = " + values[13] + " AND PINKYZ = " + values[14] 
                        + " AND WRISTX = " + values[15] + " AND WRISTY = " + values[16] + " AND WRISTZ = " + values[17];
                    mDb.executeNRQuery(query);
                    found = true;
                }
            }
            if (found) {
                String query = ("UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME IN ( " +
                        "SELECT LIBRARYNAME FROM GESTURELIBRARY WHERE GESTURENAME " +
                        "= '" + name.replace("'", "''") + "')");             
                mDb.executeNRQuery(query);
            }
        }
        else {
            throw new GestureException("Gesture was deleted");
        }
    }

    /**
     * Rebuilds the samples in the order the database returns the rows. Each row is a vector of
     * column values whose string forms are parsed as ints, so each Handshape is built from an
     * int[18]. A name with no rows yields an empty list rather than an exception.
     */
    public List<Handshape> getSamples() throws GestureException {
        List<Handshape> mSample = new ArrayList<Handshape>();
        Vector<Object> result = new Vector<Object>();
        Library.DBInterface mDb = Library.getDBInterface();
        if (mDb == null) {
            throw new GestureException("No Database connection");
        }

        if (name != null) {
            String query = "SELECT THUMBX,THUMBY,THUMBZ,INDEXX,INDEXY,INDEXZ,MIDDLEX,MIDDLEY,MIDDLEZ,RINGX,"
                + "RINGY,RINGZ,PINKYX,PINKYY,PINKYZ,"
                + "WRISTX,WRISTY,WRISTZ FROM GESTURE "
                + "WHERE NAME = '" + name.replace("'", "''") + "'";     
            result = mDb.executeRQuery(query);
            if (result.size() == 0) {
                return mSample;
            }
            for (Object rs : result) {
                // The array is sized from the row itself, so it always matches the number of
                // selected columns.
                int[] values = new int[((Vector<?>) rs).size()];
                int pointer = 0;
                for (Object value : ((Vector<?>) rs)) {
                    values[pointer]=Integer.parseInt(value.toString());
                    pointer++;
                }
                try {
                    mSample.add(new Handshape(values));
                } catch (Handshape.HandshapeException f) {
                    // A Handshape rejection is rewrapped, with the original as its cause, so
                    // callers only deal with GestureException.
                    throw new GestureException("Handhshape exception",f);                   
                }
            }
            return mSample;
        }
        else {
            throw new GestureException("Gesture was deleted");
        }
    }

    /**
     * Renames in three steps whose order matters: first the GESTURE rows, then the GESTURELIBRARY
     * links, then the DIRTY update. The DIRTY update finds libraries through links named newName,
     * so it must run after the links are renamed. Any existing row under newName makes the method
     * throw "Gesture already exists" with nothing changed; this includes renaming to the current
     * name when it has rows.
     */
    public void setName(String newName) throws GestureException {
        int cnt = 0;
        Library.DBInterface mDb = Library.getDBInterface();
        String query;
        if (mDb == null) {
            throw new GestureException("No Database connection");
        }
        if (name != null) {
            query = "SELECT COUNT(1) FROM GESTURE WHERE NAME = '" + newName.replace("'", "''") + "'";
            cnt = Integer.parseInt(mDb.executeSRQuery(query).toString());
            if (cnt == 0){
                query = "UPDATE GESTURE SET NAME = '" + newName.replace("'", "''") + "' "
                    + "WHERE NAME = '" + name.replace("'", "''") + "'";
                mDb.executeNRQuery(query);
                query = "UPDATE GESTURELIBRARY SET GESTURENAME = '" + newName.replace("'", "''") + "' "
                    + "WHERE GESTURENAME = '" + name.replace("'", "''") + "'";
                mDb.executeNRQuery(query);
                query = ("UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME IN ( " +
                        "SELECT LIBRARYNAME FROM GESTURELIBRARY WHERE GESTURENAME " +
                        "= '" + newName.replace("'", "''") + "')");             
                mDb.executeNRQuery(query);
                // The in-memory name changes last, only after all three statements have run.
                name = newName;
            }
            else {
                throw new GestureException("Gesture already exists");
            }
        }
        else {
            throw new GestureException("Gesture was deleted");
        }
    }

    /**
     * equals and deleteGesture use the exception from this method to detect a deleted instance.
     */
    public String getName() throws GestureException {
        if (name != null) {
            return name;
        }
        else {
            throw new GestureException("Gesture was deleted");
        }
    }

    /**
     * Deletes the rows, marks the linked libraries dirty, then drops the links. The DIRTY update
     * must come before the GESTURELIBRARY delete, because its subquery finds libraries through
     * those links. A missing database or an already deleted g makes the call do nothing, silently.
     * Only g is marked deleted; other Gesture objects with the same name keep their name and see
     * no samples afterwards.
     */
    public static void deleteGesture(Gesture g) {
        String query;
        String gestureName = null;

        Library.DBInterface mDb = Library.getDBInterface();
        if (mDb == null) {
            return;
        }

        try {
            gestureName = g.getName();
            query = "DELETE FROM GESTURE WHERE NAME = '" + gestureName.replace("'", "''") + "'";
            mDb.executeNRQuery(query);
            query = ("UPDATE LIBRARY SET DIRTY = TRUE WHERE NAME IN ( " +
                    "SELECT LIBRARYNAME FROM GESTURELIBRARY WHERE GESTURENAME " +
                    "= '" + gestureName.replace("'", "''") + "')");             
            mDb.executeNRQuery(query);
            query = "DELETE FROM GESTURELIBRARY WHERE GESTURENAME = '" + gestureName.replace("'", "''") + "'";         
            mDb.executeNRQuery(query);
            // The static method can set the private field directly because it belongs to the same
            // class.
            g.name = null;
        }
        catch (GestureException e) {
        }
    }

    /**
     * Adds the string form of each result entry of a DISTINCT NAME query. A name appears only
     * while it has at least one row, so a gesture bound with no samples is not listed. With no
     * database, the method returns an empty list.
     */
    public static List<String> getAvailableGestures() {
        List<String> availableGestures = new ArrayList<String>();
        Vector<Object> gestures = new Vector<Object>();
        Library.DBInterface mDb = Library.getDBInterface();        
        String query = "SELECT DISTINCT NAME FROM GESTURE";     
        if (mDb == null) {
            return availableGestures;
        }

        gestures = mDb.executeRQuery(query);
        for (Object g : gestures) {
            availableGestures.add(g.toString());
        }
        return availableGestures;
    }

    /**
     * Names are compared case-sensitively, then the samples by size and containment. [a,a,b] and
     * [a,b,b] therefore count as equal. A deleted gesture on either side yields false.
     */
    @Override
    public boolean equals(Object i) {
        // A non-Gesture argument, null included, is unequal because instanceof is false for null.
        if (i instanceof Gesture == false) {
            return false;
        }
        List<Handshape> l1 = new ArrayList<Handshape>();
        List<Handshape> l2 = new ArrayList<Handshape>();
        Gesture g = (Gesture) i;
        boolean equals = false;
        try {
            if (!getName().equals(g.getName())) {
                return false;
            }
            else {
                // Both sides read their rows from the database at call time, so the result
                // reflects the stored samples and not anything cached in the objects.
                l1 = getSamples();
                l2 = g.getSamples();
                // Differing sizes settle the result before any comparison; for example, [a]
                // against [a,a] is false on size alone.
                if (l1.size() != l2.size()) {
                    return false;
                }

                for (Handshape h1 : l1) {
                    equals = false;
                    for (Handshape h2 : l2) {
                        if (h1.equals(h2)) {
                            equals = true;
                            break;
                        }
                    }
                    if (!equals) {
                        return false;
                    }
                }
            }
            return true;
        }
        catch (GestureException e) {
            // Failures inside getSamples, such as a Handshape rejection, also end here as false.
            return false;
        }
    }

    /**
     * Declared as a non-static inner class, so constructing one needs an enclosing Gesture
     * instance.
     */
    public class GestureException extends Exception {
        private static final long serialVersionUID = 1754986703165781169L;

        public GestureException(String msg) {
            super(msg);
        }
        public GestureException(String msg, Throwable cause) {
            super(msg, cause);
        }
    }
}
