/*
 * Keeps one shared cache of SOAP registry stubs keyed by URL, auth tokens keyed by URL, user and
 * password, and heartbeat threads keyed by URL. Callers take the singleton from getInstance, get a
 * stub from getFlashlineRegistry, then pass that stub to getAuthToken, which logs in only on a
 * cache miss. The clear method deletes each cached token on the server through the stub for its
 * URL, closes that URL's heartbeat thread, and then empties all three maps. Only getInstance and
 * clear are synchronized; the other accessors use the plain HashMaps without a lock.
 */
package com.oracle.oer.sync.plugin.writer.oer;

import com.flashline.registry.openapi.entity.AuthToken;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTr;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTrServiceLocator;
import com.flashline.util.ObjectUtil;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Stub;

/**
 *	This class acts as a central place for sharing ALER connection data. Currently
 *	it provides caching of FlashlineRegistryTr stubs, heartbeat threads and AuthTokens. While caching
 *  the AuthTokens, it corresponds the username and password.  Generally this is only 1 pair, but if
 *  multiple connections exist with different user/pwd the table correctly handles that.
 */

public class ALERConnectionCache
{
    static MetadataLogger getLogger()
    {
        return MetadataManager.getLogger(ALERConnectionCache.class);
    }

    private static ALERConnectionCache instance;

    /**
     * Seconds, multiplied by 1000 when applied to a newly built stub; a value of zero or less
     * leaves the stub's own timeout unchanged, and changing it does not affect stubs already
     * cached.
     */
    int timeoutSeconds = 3000;
    Map<String, FlashlineRegistryTr> stubTable = new HashMap<String, FlashlineRegistryTr>();
    Map<String, ALERFacade.ALERHeartBeatThread> heartBeatTable = new HashMap<String, ALERFacade.ALERHeartBeatThread>();
    Map<AuthTokenKey, AuthToken> authTokenTable = new HashMap<AuthTokenKey, AuthToken>();
    boolean cmaConfig = false;

    private ALERConnectionCache()
    {
        // noop
    }

    /**
     * Lazy creation under the class lock, so concurrent first callers all receive the same
     * instance.
     */
    public static synchronized ALERConnectionCache getInstance()
    {
        if (instance == null)
            instance = new ALERConnectionCache();

        return instance;
    }

    public synchronized void clear()
    {
        for (AuthTokenKey key : authTokenTable.keySet())
        {
            AuthToken token = authTokenTable.get(key);
            String url = key.url;
            FlashlineRegistryTr stub = stubTable.get(url);
            
            if (token != null && stub != null)
            {
                try
                {
                    // A failed token delete is swallowed so the remaining tokens and heartbeat
                    // threads are still cleaned up.
                    stub.authTokenDelete(token);
                }
                catch (Exception e)
                {
                }
            }
            
            ALERFacade.ALERHeartBeatThread heartBeatThread = heartBeatTable.get(url);
            if (heartBeatThread != null)
            {
                heartBeatThread.close();
            }
        }
        
        // Once the maps are emptied, the next getFlashlineRegistry builds a new stub and the next
        // getAuthToken logs in again.
        stubTable.clear();
        heartBeatTable.clear();
        authTokenTable.clear();
    }

    public void setTimeoutSeconds(int newTimeoutSeconds)
    {
        this.timeoutSeconds = newTimeoutSeconds;
    }

    /**
     * URIs are matched as exact strings, so two spellings of one endpoint get separate stubs. A
     * new stub keeps its HTTP session across calls; with the default 3000 seconds its timeout
     * becomes 3,000,000 ms.
     */
    public FlashlineRegistryTr getFlashlineRegistry(String URI) throws Exception
    {
        FlashlineRegistryTr registry = stubTable.get(URI);
        if (registry == null)
        {
            registry = new FlashlineRegistryTrServiceLocator().getFlashlineRegistryTr(new URL(URI));
            ((Stub)registry).setMaintainSession(true);
            if (timeoutSeconds > 0)
                ((Stub)registry).setTimeout(timeoutSeconds * 1000);
            stubTable.put(URI, registry);
        }
        return registry;
    }

    /**
     * The stub passed in should come from getFlashlineRegistry for the same URI, because the key
     * does not include the stub.
     */
    public AuthToken getAuthToken(String URI, String user, String password, FlashlineRegistryTr flRegistry) throws Exception
    {
        AuthTokenKey key = new AuthTokenKey(URI, user, password);
        AuthToken authToken = authTokenTable.get(key);

        if (authToken == null)
        {
			try
			{
                authToken = flRegistry.authTokenCreateWithLicense(user, password, "valid");
            }
			// On a 401 response, set the stub's user/pwd and try again
			catch(AxisFault ae)
			{
				// A fault whose text lacks "401" is logged and rethrown. On a 401 the stub gets
				// the credentials for HTTP authentication and the login is tried once more. A
				// second failure propagates and nothing is cached.
				if (ae.getFaultString().indexOf("401") <= -1)
				{
					getLogger().error("Failed to get authToken due to: [" + ae.getFaultCode() + "] [" +
						 			 ae.getFaultString() + "] [" + ae.getFaultReason() + "]", ae);
					throw ae;
				}
				getLogger().debug("Failed to get authToken due to 401-Unauthorized... Trying again with modified stub.");
			    ((Stub)flRegistry).setUsername(user);
			    ((Stub)flRegistry).setPassword(password);

                authToken = flRegistry.authTokenCreateWithLicense(user, password, "valid");
			}

            // Reached only after a login call returns, so a failed login leaves no entry and the
            // next call tries again.
            authTokenTable.put(key, authToken);
        }

        return authToken;
    }

    public int getTimeoutSeconds()
    {
        return this.timeoutSeconds;
    }

    /**
     * Compares URL, user and password field by field, and hashes the same three fields, so equal
     * keys find the same cached token.
     */
    private static class AuthTokenKey
    {
        String url;
        String username;
        String password;

        AuthTokenKey(String url, String username, String password)
        {
            this.url = url;
            this.username = username;
            this.password = password;
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof AuthTokenKey))
                return false;
            AuthTokenKey that = (AuthTokenKey)obj;
            return ObjectUtil.equalsWithNull(this.url, that.url) &&
                   ObjectUtil.equalsWithNull(this.username, that.username) &&
                   ObjectUtil.equalsWithNull(this.password, that.password);
        }

        public int hashCode()
        {
            return ObjectUtil.hashCodeWithNull(new Object[] {url, username, password});
        }
    }
    
    /**
     * Replaces any thread already stored for the URI without closing it.
     */
    public void putHeartBeatThread(String uri, ALERFacade.ALERHeartBeatThread heartBeat)
    {
        heartBeatTable.put(uri, heartBeat);
    }
    
    public ALERFacade.ALERHeartBeatThread getHeartBeatThread(String uri)
    {
        return heartBeatTable.get(uri);
    }
}
