package unnamed;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table of doubles kept in one file, row after row. Each column is a TableCell, placed in the
 * row by its start position and byte size. A cell never written reads as missing (null).
 */
public class DataTable {
    private static final double MISSING = Double.NaN;

    private File            file;
    private List<TableCell> cells;
    private int             rowSize;
    private int             maxRows;


    DataTable( File file, int columns, DataType type, int rows ) {
        this.file    = file;
        this.maxRows = rows;
        cells        = new ArrayList<TableCell>();
        for( int col = 0; col < columns; col++ ) {
            TableCell cell = new TableCell( "c" + col, type, false );
            cells.add( cell );
            rowSize += cell.byteSize();
        }
    }


    public String getName() {
        return file.getName();
    }


    public int getColumnCount() {
        return cells.size();
    }


    /**
     * overwrite: true replaces a value already in the cell, false keeps it. Returns false for a
     * cell outside the table.
     */
    public synchronized boolean setValue( int col, int row, double value, boolean overwrite ) throws IOException {
        return setValues( col, row, Collections.<Object>singletonList( value ), overwrite );
    }


    /**
     * Writes values from startCol on; null values leave their cells as they are. overwrite as in
     * setValue.
     */
    public synchronized boolean setValues( int startCol, int row, List<Object> values, boolean overwrite ) throws IOException {
        if( startCol < 0 || startCol + values.size() > cells.size() || row < 0 || ( maxRows != -1 && row >= maxRows ) ) return false;
        try( RandomAccessFile raf = new RandomAccessFile( file, "rw" ) ) {
            extendTo( raf, row );
            for( int i = 0; i < values.size(); i++ ) {
                if( values.get( i ) == null ) continue;
                long offset = (long) row * rowSize + cells.get( startCol + i ).getStartPosition( cells );
                raf.seek( offset );
                if( !overwrite && !Double.isNaN( raf.readDouble() ) ) continue;
                raf.seek( offset );
                raf.writeDouble( ( (Number) values.get( i ) ).doubleValue() );
            }
        }
        return true;
    }


    public synchronized Object getValue( int col, int row ) throws IOException {
        List<DataRow> rows = readRows( row, 1, true );
        return rows.isEmpty() ? null : rows.get( 0 ).get( col );
    }


    /**
     * clip: true ends the list at the table's last row, false fills it up to count with empty
     * rows.
     */
    public synchronized List<DataRow> readRows( int startRow, int count, boolean clip ) throws IOException {
        List<DataRow> rows = new ArrayList<DataRow>();
        byte[] data = new byte[0];
        if( file.exists() && rowSize > 0 ) {
            try( RandomAccessFile raf = new RandomAccessFile( file, "r" ) ) {
                long stored = Math.max( 0, Math.min( count, raf.length() / rowSize - startRow ) );
                data = new byte[ (int) stored * rowSize ];
                raf.seek( (long) startRow * rowSize );
                raf.readFully( data );
            }
        }
        ByteBuffer buffer = ByteBuffer.wrap( data );
        int stored = rowSize > 0 ? data.length / rowSize : 0;
        for( int r = 0; r < ( clip ? stored : count ); r++ ) {
            Object[] values = new Object[ cells.size() ];
            for( int col = 0; r < stored && col < cells.size(); col++ ) {
                double value = buffer.getDouble( r * rowSize + cells.get( col ).getStartPosition( cells ) );
                values[ col ] = Double.isNaN( value ) ? null : value;
            }
            rows.add( new DataRow( values ) );
        }
        return rows;
    }


    public synchronized void delete() throws IOException {
        if( file.exists() && !file.delete() ) throw new IOException( "Cannot delete table file " + file.getAbsolutePath() );
    }


    // Rows up to row are added to the file with every cell missing.
    private void extendTo( RandomAccessFile raf, int row ) throws IOException {
        long rows = raf.length() / rowSize;
        if( rows > row ) return;
        ByteBuffer empty = ByteBuffer.allocate( (int) ( row + 1 - rows ) * rowSize );
        while( empty.hasRemaining() ) empty.putDouble( MISSING );
        raf.seek( rows * rowSize );
        raf.write( empty.array() );
    }
}
