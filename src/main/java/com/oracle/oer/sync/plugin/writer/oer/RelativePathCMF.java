/*
 * Stores a block of text on an asset as an internal metadata entry named "introspector_store",
 * sending the text as a DIME attachment. setRelativePath removes an XML declaration, switches the
 * cached stub for the URL to DIME attachments, and calls createMetadataEntry. That method first
 * deletes existing entries with the same name, ignoring case, then uploads the new one. The stub
 * and token come from ALERConnectionCache using the URL and credentials given to the constructor.
 * If the upload fails, the facade is asked to find or create the entry type and the upload is
 * tried once more.
 */
package com.oracle.oer.sync.plugin.writer.oer;

import com.flashline.registry.openapi.entity.AuthToken;
import com.flashline.registry.openapi.entity.MetadataEntrySummary;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTr;
import com.oracle.oer.sync.oer.client.component.attributes.MetadataEntryTypes;

import java.io.Serializable;
import java.rmi.RemoteException;

import javax.activation.DataHandler;

import org.apache.soap.util.mime.ByteArrayDataSource;

/*
 * This class manages the creation of CMF Storage Store
 * metadata entries for assets.
 */

public class RelativePathCMF implements Serializable
{
private static final long serialVersionUID = 1L;
private String uri;
   private String user;
   private String pass;
private ALERFacade alerFacade;

   public RelativePathCMF(String url, String username, String password, ALERFacade facade)
   {
       this.uri = url;
       this.user = username;
       this.pass = password;
	this.alerFacade = facade;
   }

   public void setRelativePath(String data, long assetId) throws Exception
   {
   				
		  // Removes only this exact declaration text; a declaration with other spacing or quotes
		  // stays in the data. The data must not be null.
		  data = replaceString(data, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>","");
		 
		 
   		FlashlineRegistryTr flashlineRegistry = ALERConnectionCache.getInstance().getFlashlineRegistry(uri);
		org.apache.axis.client.Stub lStub = (org.apache.axis.client.Stub)flashlineRegistry;
				
		// The property is set on the cached stub shared by every user of this URL, so it stays in
		// effect for them too.
		lStub._setProperty("attachment_encapsulation_format", "axis.attachment.style.dime");
	    String entryName = "introspector_store";
		
		createMetadataEntry(lStub, assetId, entryName, MetadataEntryTypes.INTERNAL_INTROSPECTOR_MANIFEST_STORE, null, data);
           
   }

	/**
	 * Each pass rebuilds the text with the first match replaced and repeats until nothing matches.
	 * Example: "aXbXc" with "X" and "" gives "abXc", then "abc". Here the replacement is empty, so
	 * each pass shortens the text.
	 */
	private static final String replaceString(String text, String searchString, String replacementString)
	{
	        StringBuffer sBuffer = new StringBuffer();
	        int startIndex = 0;
	        
	        while(startIndex != -1)
	        {
	            startIndex = text.indexOf(searchString);
	            if (startIndex != -1)
	            {
	                sBuffer.append(text.substring(0,startIndex)).append(replacementString).append(text.substring(startIndex+searchString.length()));
	                text = sBuffer.toString();
	                sBuffer.setLength(0);
	            }
	        }
	        
	        return text;
	}
   
    /**
     * Reads all metadata entry summaries of the asset and deletes each one whose name equals
     * entryName, ignoring case, so duplicates are all removed.
     */
    private void deleteEntryData(long assetID, org.apache.axis.client.Stub lStub, String entryName) throws RemoteException, java.io.FileNotFoundException, Exception
    {
    	FlashlineRegistryTr flashlineRegistry = ALERConnectionCache.getInstance().getFlashlineRegistry(uri);
    	AuthToken authToken = ALERConnectionCache.getInstance().getAuthToken(uri, user, pass, flashlineRegistry);
       
        MetadataEntrySummary[] lSavedEntries = flashlineRegistry.assetMetadataRead(authToken, assetID);
        
		for (int i = 0; i < lSavedEntries.length; i++)
        {
            if (lSavedEntries[i].getName().equalsIgnoreCase(entryName)) {
                flashlineRegistry.assetMetadataEntryDelete(authToken, lSavedEntries[i].getID());
            }
        }
    }

    private MetadataEntrySummary createMetadataEntry(org.apache.axis.client.Stub lStub,
        long assetId, String entryName, String entryType, String[] tags, String data)
        throws Exception, RemoteException
    {
        
        /*
         * If entry already exists then delete it.
         */
        try {
            // A failed lookup or delete is ignored, and the new entry is still created.
            deleteEntryData(assetId, lStub, entryName);
        } catch (Exception e1) {
            // Ignored; the entry is created regardless.
        }
              
        MetadataEntrySummary lEntry = new MetadataEntrySummary();
        lEntry.setID(0);
        lEntry.setEntityTypeDef("asset");
        lEntry.setEntityID(assetId);
        lEntry.setEntryType(entryType);
        lEntry.setName(entryName);
        if (tags != null && tags.length > 0)
            lEntry.setTags(tags);
        lEntry.setSFID(null);
		ByteArrayDataSource lDataSource;

		FlashlineRegistryTr flashlineRegistry = ALERConnectionCache.getInstance().getFlashlineRegistry(uri);
		AuthToken authToken = ALERConnectionCache.getInstance().getAuthToken(uri, user, pass, flashlineRegistry);
		DataHandler lDataHandler;
		try
		{
			// Axis sends queued attachments with the stub's next call, so adding the attachment
			// and making the call under the stub's lock keeps another thread's call from taking
			// this data.
			synchronized (flashlineRegistry)
			{
				lDataSource = new ByteArrayDataSource(data, "application/octet-stream");
		        lDataHandler = new DataHandler(lDataSource);
				lStub.addAttachment(lDataHandler);
				flashlineRegistry.assetMetadataCreateDIME(authToken,lEntry);
			}
		}
		catch (Exception e)
		{
			// A failed type lookup is ignored. The retry rebuilds and re-attaches the data, and
			// its failure propagates to the caller.
			try 
			{ 
				alerFacade.findOrCreateMetadataEntryType(entryType); 
			} 
			catch (Exception e2){}
			synchronized (flashlineRegistry)
			{
				lDataSource = new ByteArrayDataSource(data, "application/octet-stream");
		        lDataHandler = new DataHandler(lDataSource);
				lStub.addAttachment(lDataHandler);
		        flashlineRegistry.assetMetadataCreateDIME(authToken,lEntry);
			}
		}
        // Returns the summary built here, not one read back from the server.
        return lEntry;
    }

}
