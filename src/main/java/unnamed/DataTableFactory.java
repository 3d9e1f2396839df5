package unnamed;

import java.io.File;

public class DataTableFactory {

    /**
     * Makes a table of doubles kept in file; rows -1 lets it grow as rows are written. Returns
     * null for another type.
     */
    public static DataTable create( File file, int columns, DataType type, int rows ) {
        if( type != DataType.DOUBLE ) {
            AppLogger.error( "DataTableFactory:create: unsupported cell type %s for %s", type, file.getName() );
            return null;
        }
        file.getParentFile().mkdirs();
        return new DataTable( file, columns, type, rows );
    }
}
