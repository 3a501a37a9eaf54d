/*
 * Counts created assets per type name and in total. Each addAssetCreated call raises both counts,
 * the getter returns 0 for a type never seen, and toString prints one line per type, then a
 * separator and the total.
 */
package com.oracle.oer.sync.plugin.writer.oer;

import java.util.HashMap;
import java.util.Map;

public class OERWriterStats
{
    private int nAssetsCreatedTotal;
    
    private Map<String, Integer> nAssetsCreatedByType;
    
    public OERWriterStats()
    {
        nAssetsCreatedTotal = 0;
        nAssetsCreatedByType = new HashMap<String, Integer>();
    }
    
    /**
     * Example: two calls with "Service" and one with "Schema" leave 2 and 1 in the map and a total
     * of 3.
     */
    public void addAssetCreated(String name)
    {
        Integer num = nAssetsCreatedByType.get(name);
        
        if (num == null)
            num = 0;
        
        nAssetsCreatedByType.put(name, num + 1);
        
        nAssetsCreatedTotal++;
    }
    
    public int getNAssetsCreatedByType(String name)
    {
        if (nAssetsCreatedByType.containsKey(name))
            return nAssetsCreatedByType.get(name);
        else
            return 0;
    }
    
    public int getNAssetsCreatedTotal()
    {
        return nAssetsCreatedTotal;
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        
        // Type lines follow HashMap iteration order, not the order in which the types were first
        // counted.
        for (Map.Entry<String, Integer> entry : nAssetsCreatedByType.entrySet())
            buffer.append("\n" + entry.getKey() + " assets created: ").append(entry.getValue());
        
        buffer.append("\n----------------------------");
        buffer.append("\nTotal assets created: ").append(nAssetsCreatedTotal);
        
        return buffer.toString();
    }
}
