/*
 * Command-line tool that deletes assets from a registry. Connection settings come from built-in
 * defaults or from the first three arguments. clean builds the facade and query helper, and
 * deleteAssets lists asset summaries and deletes each asset whose ID is at least the value from
 * assetGetMaxID, after deleting its metadata entries. Failures are printed to the console rather
 * than thrown.
 */
package com.oracle.oer.sync.util;

import com.flashline.registry.openapi.entity.AssetSummary;
import com.flashline.registry.openapi.entity.MetadataEntrySummary;
import com.oracle.oer.sync.plugin.writer.oer.ALERAssetQueries;
import com.oracle.oer.sync.plugin.writer.oer.ALERFacade;

public class OERCleanUtil
{
    
    /**
     * Used by the no-argument constructor, and therefore by main when fewer than three arguments
     * are given.
     */
    private static String DEFAULT_URL = "http://localhost:8080/aler/services/FlashlineRegistry";
    private static String DEFAULT_USERNAME = "user";
    private static String DEFAULT_PASSWORD = "passwd";
    
    private String url;
    private String username;
    private String password;
    
    public OERCleanUtil()
    {
        super();
        url = DEFAULT_URL;
        username = DEFAULT_USERNAME;
        password = DEFAULT_PASSWORD;
    }
    
    public OERCleanUtil(String url, String username, String password )
    {
        super();
        this.url = url;
        this.username = username;
        this.password = password;
    }
    
    public void clean(String[] args)
    {
        try
        {
            // With zero to two arguments the current settings are kept, and arguments after the
            // third are ignored. The array must not be null.
            if ( args.length > 2 ) 
            {
                url = args[0];
                username = args[1];
                password = args[2];
            }
            clean();
            
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
  
    /**
     * Deletes the assets through deleteAssets. Any failure is printed and not rethrown.
     */
    public void clean()
    {
        try
        {
            ALERFacade fac = new ALERFacade(url, username, password);
            ALERAssetQueries query = new ALERAssetQueries(url, username, password, fac);
            deleteAssets(fac, query);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    
    private void deleteAssets(ALERFacade fac, ALERAssetQueries query) throws Exception
    {
        AssetSummary[] summaries = query.assetQuerySummary(0);
        long lMaxID = query.assetGetMaxID();

        for ( int i=0; i < summaries.length; i++ )
        {
            AssetSummary summary = summaries[i];
            long assetID =  summary.getID();
            try
            {
                // Example: with lMaxID 500, IDs 499 and below are skipped while 500 and 512 are
                // deleted.
                if ( assetID >= lMaxID ) 
                {
                    System.out.println("Deleting asset with name " + summary.getName() + " ID = " + assetID);
                    // The metadata entries are deleted before the asset itself.
                    for ( MetadataEntrySummary mes : fac.assetMetadataReadSummary(assetID) )
                    {
                        fac.assetMetadataDelete(mes.getID());
                    }
                    fac.assetDelete(assetID);
                }
            }
            catch (Exception e)
            {
               // One failed asset is reported and the loop continues with the next summary.
               System.out.println("Deleting FAILED for asset with name " + 
                               summary.getName() + " ID = " + assetID + "Error is " + e.getMessage());
            }
        }
    }


    /**
     * Uses the default settings unless at least three arguments supply the URL, user and password.
     */
    public static void main(String[] args)
    {
        new OERCleanUtil().clean(args);
    }

}
