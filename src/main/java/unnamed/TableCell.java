/*
 * Describes one table column: a name, a data type and an extended flag packed into an options int,
 * a fixed byte width per type, and the column's byte offset within a row. The offset is found by
 * adding the widths of the cells before it in a given list, and is cached once found.
 */
package unnamed;

import java.util.List;

public class TableCell {
    private String   name;
    private DataType type;
    private int      options;
    private int      startPosition;


    public TableCell( String cellName, int optionsIn ) throws IllegalArgumentException {
        name          = cellName;
        options       = optionsIn;
        // the low four bits of the options hold the type
        type          = DataType.fromValue( options & 0xF );
        if( type == null ) throw new IllegalArgumentException( "Invalid type info" );
        startPosition = -1;
    }


    public TableCell( String cellName, DataType typeIn, boolean extended ) {
        name          = cellName;
        type          = typeIn;
        options       = type.getValue();
        // Bit 4 sits just above the four type bits, so the flag never changes the type that the
        // other constructor reads back.
        if( extended ) options |= 1 << 4;
        startPosition = -1;
    }


    public int byteSize() {
        switch( type ) {
            case BOOL:
            case BYTE:
                return 1;
            case SMALLINT:
                return 2;
            case INT:
            case STRING:
                return 4;
            case LONG:
            case DOUBLE:
                return 8;
        }
        // Types not listed have width 0 and so add nothing to later offsets.
        return 0;
    }


    public String getName() {
        return name;
    }


    public DataType getType() {
        return type;
    }


    public int getOptions() {
        return options;
    }


    public boolean isExtended() {
        return ( options & ( 1 << 4 ) ) != 0;
    }


    /**
     * Cells are matched by identity. For cells BOOL, INT, then this one, the result is 1+4=5.
     * After the first success, later lists are ignored.
     */
    public synchronized int getStartPosition( List< TableCell > cells ) {
        if( startPosition >= 0 ) return startPosition;
        int startPos = 0;
        for( TableCell cell : cells ) {
            if( cell == this ) {
                startPosition = startPos;
                return startPos;
            }
            startPos += cell.byteSize();
        }
        AppLogger.error( "CSTableCell:getStartPosition: Failed to find the start position" );
        // Still -1 here, and nothing is cached, so the next call searches again.
        return startPosition;
    }
}
