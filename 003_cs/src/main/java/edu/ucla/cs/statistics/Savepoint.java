package edu.ucla.cs.statistics;

import edu.ucla.cs.dbevolution.DbBackend.DbColumn;

import java.util.ArrayList;

/**
 * The Class Savepoint.
 * A checkpoint identifies a structure in terms of columns's name and columns's count for a table in a database version.
 *
 */
public class Savepoint {

    /** The columns count. */
    private int columnsCount;

    /** The columns name. ArrayList<DbColumn>*/
    private ArrayList<DbColumn> columnsName;

    /**
     * Gets the columns count.
     *
     * @return the columns count
     */
    public int getColumnsCount() {
        return columnsCount;
    }

    /**
     * Sets the columns count.
     *
     * @param columnsCount the columns count to set
     */
    public void setColumnsCount(int columnsCount) {
        this.columnsCount = columnsCount;
    }

    /**
     * Compares Checkpoints taking into account columns name and count.
     * If here is a rollback returns true otherwise false.
     *
     * @param s the checkpoint to compare
     * @param savepoint the other checkpoint to compare
     * @return true, if successful
     */
    public boolean compareSavepoints(Savepoint s, Savepoint savepoint){

        // Two checkpoints match only if both the column count and the column names agree.
        if (compareColumnsCount(s, savepoint) && compareColumnsName(s, savepoint) )
            return true;

        return false;
    }

    /**
     * Compares the columns count of 2 checkpoints.
     * Returns true if are equal otherwise false.
     *
     * @param s the checkpoint to compare
     * @param savepoint the other checkpoint to compare
     * @return true, if  successful
     */
    private boolean compareColumnsCount(Savepoint s, Savepoint savepoint){
        if (s.columnsCount == savepoint.columnsCount)
            return true;
        return false;
    }

    /**
     * Compares the columns name of 2 checkpoints.
     * Returns true if are equal otherwise false.
     *
     * @param s the checkpoint to compare
     * @param savepoint the other checkpoint to compare
     * @return true, if  successful
     */
    private boolean compareColumnsName(Savepoint s, Savepoint savepoint){
        // The name comparison is run in both directions, so each list must contain the other's
        // names; a one-way check could accept a subset.
        if ( DbColumn.compareColumnsName(s.columnsName, savepoint.columnsName) == 0 && DbColumn.compareColumnsName(savepoint.columnsName, s.columnsName) == 0 )
            return true;
        return false;
    }

    /**
     * Gets the columns name.
     *
     * @return the columns name
     */
    public ArrayList<DbColumn> getColumnsName() {
        return columnsName;
    }

    /**
     * Sets the columns name.
     *
     * @param columnsName the columns name to set
     */
    public void setColumnsName(ArrayList<DbColumn> columnsName) {
        this.columnsName = columnsName;
    }
}
