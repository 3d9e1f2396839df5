package unnamed;

/**
 * One row read from a DataTable; a missing cell is null.
 */
public class DataRow {
    private Object[] values;


    DataRow( Object[] values ) {
        this.values = values;
    }


    public Object get( int col ) {
        return values[ col ];
    }
}
