package unnamed;

/**
 * Cell types of a table. Each value fits in the low four bits of TableCell's options.
 */
public enum DataType {
    BOOL( 1 ), BYTE( 2 ), SMALLINT( 3 ), INT( 4 ), LONG( 5 ), DOUBLE( 6 ), STRING( 7 );

    private int value;


    private DataType( int value ) {
        this.value = value;
    }


    public int getValue() {
        return value;
    }


    /**
     * Returns null for a value that names no type.
     */
    public static DataType fromValue( int value ) {
        for( DataType type : values() ) {
            if( type.value == value ) return type;
        }
        return null;
    }
}
