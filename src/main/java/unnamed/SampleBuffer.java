package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A run of samples of one table row, kept from a start column until it is written to the table.
 */
public class SampleBuffer {
    private int          startIndex;
    private List<Object> values;


    public SampleBuffer( int startIndex, int capacity ) {
        this.startIndex = startIndex;
        this.values     = new ArrayList<Object>( Math.max( capacity, 1 ) );
    }


    /**
     * The first value of a run sets its start column; columns skipped inside the run stay null.
     */
    public void add( int col, Object value ) {
        if( values.isEmpty() ) startIndex = col;
        if( col < startIndex ) {
            values.addAll( 0, Collections.nCopies( startIndex - col, null ) );
            startIndex = col;
        }
        while( values.size() <= col - startIndex ) values.add( null );
        values.set( col - startIndex, value );
    }


    /**
     * The number of columns the run spans.
     */
    public int size() {
        return values.size();
    }


    public int getStartIndex() {
        return startIndex;
    }


    public List<Object> getValues() {
        return values;
    }


    /**
     * Returns null for a column outside the run.
     */
    public Object getValue( int col ) {
        int idx = col - startIndex;
        return ( idx < 0 || idx >= values.size() ) ? null : values.get( idx );
    }


    public void clear() {
        values.clear();
    }
}
