package dratalix.jdbc.sqlserverbase;

import java.util.HashMap;

/**
 * Ordered column list with cached counts and name lookups. Ordinals are 1-based.
 */
public class ColumnList
{
	private static String footprint = "$Revision: #3 $";
	
	
    private ColumnInfo[] columns = new ColumnInfo[16];
    private int columnCount = 0;  // columns.length is allocated length.
    private boolean countsValid = false;
    private int hiddenCount;
    private int visibleCount;
    private int totalCount;
    private int deferredCount;
    private int autoIncrementCount;

    private HashMap labelIndex;
    private HashMap nameIndex;
    
    
    public void addColumn (ColumnInfo col)
    {
        // The array grows before it becomes full, so one slot always stays free. With 16 slots,
        // adding the 16th column resizes the array to 32.
        if (columnCount == columns.length-1)
        {
            ColumnInfo[] old = columns;
            columns = new ColumnInfo[columns.length << 1];
            System.arraycopy(old,0,columns,0,old.length);
        }
        
        columns[columnCount++] = col;
        // The name caches are not cleared here, so lookups cached before an add persist.
        countsValid = false;  // Invalidate the count metrics.
    }


    //------------------------------------------------------------------------
    /** @param kind 0 total, 1 visible, 2 hidden, 3 deferred, 4 auto-increment */
    public int getCount (int kind)
    {
        if (!countsValid) computeCounts();
        switch(kind) {
            case 0:     return totalCount;
            case 1:     return visibleCount;
            case 2:     return hiddenCount;
            case 3:     return deferredCount;
            case 4:     return autoIncrementCount;
        }
        
        return 0;
    }
    
    
    //------------------------------------------------------------------------
    private final void computeCounts ()
    {
        totalCount = columnCount;
        hiddenCount = visibleCount = deferredCount = autoIncrementCount = 0;
        for (int i=0; i<totalCount; i++) {
            ColumnInfo c = columns[i];
            if (c.hidden) hiddenCount++;
            else visibleCount++;
            if (c.deferred) deferredCount++;
            // Auto-increment counts only include visible columns.
            if (c.isAutoIncrement() && !c.hidden) autoIncrementCount++;
        }
        countsValid = true;
    }

    
    //------------------------------------------------------------------------
    public ColumnInfo getColumn (int ordinal)
    {
        // ordinal is 1-based. 0 or a value past the allocated length throws
        // ArrayIndexOutOfBoundsException.
        return columns[ordinal -1];
    }


    //------------------------------------------------------------------------
    public ColumnInfo[] getColumns ()
    {
        return columns;
    }


    /**
     * columnCount is left unchanged and caches are not cleared, so the count must still match the
     * new array.
     */
    public void setColumns (ColumnInfo[] r)
    {
        this.columns = r;
    }
    

    //------------------------------------------------------------------------
    public boolean isVisibleColumn (int ordinal)
    {
        if (!countsValid) computeCounts();
        // This assumes visible columns come first. Ordinals 1..visibleCount count as visible
        // whatever their hidden flags say.
        if (ordinal <= 0 || ordinal > visibleCount) return false;
        return true;
    }

    
    public int findColumn(String name) {
        // If name is null, it is definitely not a column name
        if (name == null) return 0;
        int columnCount = this.columnCount;
        
        // First try a label search
        HashMap lIndex;
        // The cache is created empty on first use, so the first call always scans.
        if (labelIndex == null) lIndex = labelIndex = new HashMap(columnCount);
        else {
            Object idx = labelIndex.get(name);
            if (idx != null) {
                // cache hit.
                return ((Integer)idx).intValue();
            }
            lIndex = labelIndex;
        }
            
        int col = 0;
                // Matching is case-insensitive, and the first matching label wins. Both hits and
                // results are cached under the exact name passed in.
                for (col = 0; col < columnCount; col++) {
                    if (name.equalsIgnoreCase(columns[col].label)) {
                        lIndex.put (name, new Integer(col+1));
                        return col+1;
                    }
                }
        
        // cache of the name search.
        HashMap nIndex;
        if (nameIndex == null) nIndex = nameIndex = new HashMap(columnCount);
        else {
            Object idx = nameIndex.get(name);
            if (idx != null) {
                // cache hit.
                return ((Integer)idx).intValue();
            }
            nIndex = nameIndex;
        }
            

        // Search by label didn't work, so search case-insensitively by
        // column names.  If the requested column name is defined twice,
        // the first occurrence is chosen.
        for (col = 0; col < columnCount; col++) {
            // A column with a null name does not match. The label pass above
            // tolerates null labels too.
            if (name.equalsIgnoreCase(columns[col].name)) {
                nIndex.put (name, new Integer(col+1));
                return col+1;
            }
        }

        // 0 means not found, and misses are not cached.
        return 0;
    }
    
    
    public void invalidateCounts ()
    {
        countsValid = false;
    }
    
    
    /** Marks the columns from firstColumn on as deferred when their nullable
        value is 4 or 3, they are not hidden and not of a long type.  With
        hideAll, all of these columns are hidden as well. */
    public void markDeferredColumns (int firstColumn, boolean hideAll, 
                                     AbstractProtocol protocol)
    {
        totalCount = columnCount;
        
        // firstColumn is 1-based. When hideAll is set, every column from there on is hidden, not
        // only the deferred ones.
        for (int i=firstColumn-1; i<totalCount; i++) {
            ColumnInfo c = columns[i];
            if (    (c.getSearchable() == 4 ||
                     c.getSearchable() == 3
                    ) &&
                    !c.hidden &&  // not already hidden, and
                    !protocol.isLongType(c.serverIndex)  // not a long
                                                         // data type col 
                )
            {
                c.deferred = true;
            }
            
            if (hideAll)
                c.hidden = true;
        }
            countsValid = false; // Columns changed, so the counts
                                 // must be recomputed.
    }
    

} // ColumnList
