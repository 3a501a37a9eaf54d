/*
 * Connects over JMX to a WebLogic server's runtime MBean server and turns each web service runtime
 * MBean it finds into WSDL URLs to harvest. getFilesToRead takes the remote URL, credentials and
 * project names from the shared configuration and hands them to read. read opens the connection
 * through initConnection, fills in a missing product name and version in the harvester settings,
 * and selects WseeRuntime MBeans: all of them, or those under the named applications. For each
 * service it builds one URL per server runtime and pairs the service name with a FileQuery holding
 * those URLs; the connection is closed once every pair is built.
 */
package com.oracle.oer.sync.plugin.reader.wls;

import com.flashline.util.Pair;
import com.flashline.util.StringUtils;
import com.oracle.oer.integration.harvester.FileQuery;
import com.oracle.oer.integration.harvester.HarvesterSettings;
import com.oracle.oer.integration.harvester.RemoteQuery;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.RemoteReader;
import com.oracle.oer.sync.plugin.reader.file.FileReader;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.Context;

import weblogic.management.runtime.WseeRuntimeMBean;

/**
 * An implementation of RemoteReader which uses the WebLogic ServerRuntime
 * MBeans to harvest application metdata.
 * 
 * Assumes the current domain is a WebLogic domain
 */
public class WebLogicWSRemoteReader extends FileReader implements RemoteReader{
	private MetadataLogger logger = MetadataManager.getLogger(WebLogicWSRemoteReader.class);

	/**
	 * Stores the config manager in the inherited config field, which read later uses for the
	 * harvester settings, so this must run before read.
	 */
	public List<Pair<String, FileQuery>> getFilesToRead() throws Exception {
		MetadataManager metadataManager = MetadataManager.getInstance();
		config = metadataManager.getConfigManager();
		RemoteQuery remote = config.getRemoteQuery();
		return read(remote.getUri(), remote.getCredentials().getUser(), remote.getCredentials().getPassword(), remote.getProjectNameArray());
	}

	@SuppressWarnings({ "unused", "unchecked", "deprecation" })
	private List<Pair<String,FileQuery>> read(String urlString, String username, String password, String[] projects) throws Exception {
		List<Pair<String, FileQuery>> result = new ArrayList<Pair<String, FileQuery>>();
		JMXConnector jmxConn = initConnection(urlString, username, password);
		MBeanServerConnection mbconn = jmxConn.getMBeanServerConnection();
		HarvesterSettings settings = config.getSettings();
		// A configured product name is kept; the default is set only when none is configured.
		if(StringUtils.isEmpty(settings.getProductName())){
			settings.setProductName("Oracle WebLogic");
		}
		
		if(StringUtils.isEmpty(settings.getProductVersion())){
			//get the version from the domain
			Set<ObjectName> domainNames = mbconn.queryNames(new ObjectName("com.bea:Type=Domain,Name=*"), null);
			// The version is copied from the domain MBean only when exactly one Domain MBean
			// matches; zero or several leave the version unset and only log a warning.
			if(domainNames.size()!= 1){
				logger.warn("Unable to determine version from SOA Suite server");
	        }else{
	        	ObjectName domainName = domainNames.iterator().next();
	        	String version = (String) mbconn.getAttribute(domainName, "DomainVersion");
				settings.setProductVersion(version);
	        }
		}

		// A set, so an MBean matched by more than one project pattern, or by a project listed
		// twice, is harvested once.
		Set<ObjectName> appNames = new HashSet<ObjectName>();
        if(projects.length==0){
        	//don't filter by project name, get all webservices on the server
            String objectName = "com.bea:Type=WseeRuntime,*";
            appNames.addAll( mbconn.queryNames(new ObjectName(objectName), null));
            if(appNames.isEmpty()) throw new MetadataIntrospectionException("Found no Applications on the remote server");
        }else{
	        for (String project : projects){
	        	String objectName = "com.bea:Type=WseeRuntime";
	        	// For a project named orders the pattern becomes
	        	// com.bea:Type=WseeRuntime,ApplicationRuntime=orders,*, where the trailing ,* lets
	        	// the MBean carry other key properties.
	        	objectName = objectName + ",ApplicationRuntime=" + project;
	        	objectName = objectName + ",*";
	            appNames.addAll( mbconn.queryNames(new ObjectName(objectName), null));
	        }
	        // Throws only when no project matched anything; a project with no matches is passed
	        // over when another project matched.
	        if(appNames.isEmpty()) throw new MetadataIntrospectionException("Found no Applications on the remote server matching the specified projects (" + Arrays.toString(projects) + ")");
        }

        for (ObjectName appName : appNames){
            // A fresh FileQuery per service collects one WSDL URL for each server runtime.
            FileQuery fileQuery = FileQuery.Factory.newInstance();

            //proxy to the web service runtime MBean
            WseeRuntimeMBean app = (WseeRuntimeMBean)MBeanServerInvocationHandler.newProxyInstance(mbconn, appName, WseeRuntimeMBean.class, false);
    		
            //get the server properties so we can assemble the endpoint url http://server:port
            //a WSDL url is added for every server runtime found
            ObjectName serverRuntimeName = new ObjectName("com.bea:Type=ServerRuntime,*");
            // The server runtime query gives the same result for every service; an empty result
            // aborts the whole read, not just this service.
            Set<ObjectName> serverRuntimeNamesFound = mbconn.queryNames(serverRuntimeName, null);
            if(serverRuntimeNamesFound.isEmpty()){
    			throw new MetadataIntrospectionException("Unable to find ServletRuntime " + serverRuntimeName);
    		}
                    
            for (ObjectName serverRuntimeNameFound : serverRuntimeNamesFound){
				// The values below are read by position, so indexes 0 to 4 must follow the order
				// of this name array.
				AttributeList attrs = mbconn.getAttributes(serverRuntimeNameFound, new String[]{
					"ListenPortEnabled",
					"SSLListenPortEnabled",
					"ListenAddress",
					"ListenPort",
					"SSLListenPort",
				});
                                    
				Boolean listenPortEnabled = (Boolean)((Attribute)attrs.get(0)).getValue();
				Boolean sslListenPortEnabled = (Boolean)((Attribute)attrs.get(1)).getValue();
                String listenAddress = (String)((Attribute)attrs.get(2)).getValue();
                listenAddress = listenAddress.split("\\/")[0];
                Integer listenPort = (Integer)((Attribute)attrs.get(3)).getValue();
                Integer sslListenPort = (Integer)((Attribute)attrs.get(4)).getValue();
                String protocol;
                int listenPortToUse;
                // Plain HTTP is chosen when both listeners are enabled; HTTPS is used only when
                // the plain port is off, and a server with neither aborts the whole read rather
                // than being skipped.
                if(listenPortEnabled){
                    protocol = "http";
                    listenPortToUse = listenPort;
                }else if(sslListenPortEnabled){
                    protocol = "https";
                    listenPortToUse = sslListenPort;
                }else{
                    throw new MetadataIntrospectionException("No server listen ports enabled");
                }
                
                //now get the app URI, so we can assemble the url http://server:port/appURI
                String appURI = app.getURI();
                //strip a trailing wildcard from the URI:
                //initial:                   /a_context_root/a_service/a_service_port/ValidateAddress/*
                //which becomes:             /a_context_root/a_service/a_service_port/ValidateAddress
                if(appURI.endsWith("/*")){
                	appURI = appURI.substring(0,appURI.length()-2);//remove the trailing "/*"
                }
                // Segments are encoded one at a time so the path separators stay literal; empty
                // segments, such as the one before a leading slash, are skipped.
                String[] appURIParts = appURI.split("\\/");
                StringBuilder encodedAppURI = new StringBuilder();
                for(String appURIPart: appURIParts){
                    if(appURIPart.isEmpty()) continue;
                    encodedAppURI.append("/");
                    // URLEncoder applies form encoding, so a space inside a segment becomes +
                    // rather than %20.
                    encodedAppURI.append(URLEncoder.encode(appURIPart,"UTF-8"));
                }
                String wsdlURL = protocol + "://" + listenAddress + ":" + listenPortToUse + (encodedAppURI) + "?WSDL";
                fileQuery.addFiles(wsdlURL);
            }
            // The pair is keyed by the service MBean's own name, so it can be told apart from
            // other services.
            result.add(new Pair<String, FileQuery>(app.getName(), fileQuery));
        }
        
        jmxConn.close();

        return result;
	}

    /**
     * Turns a loosely formatted address into a JMX service URL for WebLogic's runtime MBean server
     * and connects with the given credentials; parse and connect failures are rethrown as
     * MetadataIntrospectionException.
     */
    private JMXConnector initConnection(String urlString, String username, String password) throws MetadataIntrospectionException{
		// Only the host and port of the given URL are used later, so an https URL still connects
		// through t3s, not HTTP; the prefix test ignores case.
		String lProtocol = "t3";
    	//to connect using t3s, the url must start with "https" or "t3s"
    	if(urlString.toLowerCase().startsWith("https") || urlString.toLowerCase().startsWith("t3s")){
			lProtocol = "t3s";
		}
    	
        try{
			URI uri = new URI(urlString);
			//if they do not use a protocol, prefix the chosen t3/t3s protocol
			if(uri.getHost() == null){
				uri = new URI(lProtocol+"://"+urlString);
			}
			
			// URI.getPort returns -1 when no port is written, so a URL without an explicit port is
			// rejected here.
			if(uri.getHost() == null || uri.getPort() < 0){
				throw new MetadataIntrospectionException("Invalid argument: -remote_url.  Expected a URL in the form of <host>:<port>");
			}
			
			JMXServiceURL serviceURL = new JMXServiceURL(lProtocol, uri.getHost(), uri.getPort(), "/jndi/weblogic.management.mbeanservers.runtime");
            System.out.println("Connecting to: " + serviceURL);
            Hashtable env = new Hashtable();
            env.put(Context.SECURITY_PRINCIPAL, username);
            env.put(Context.SECURITY_CREDENTIALS, password);
            // Names WebLogic's client provider package, so the connector factory can resolve the
            // t3 and t3s protocols.
            env.put(JMXConnectorFactory.PROTOCOL_PROVIDER_PACKAGES, "weblogic.management.remote");
            JMXConnector connector = JMXConnectorFactory.newJMXConnector(serviceURL, env);
            // Connecting here means bad credentials or an unreachable host surface as the
            // IOException handled below.
            connector.connect();
            return connector;
		}catch (URISyntaxException e) {
			throw new MetadataIntrospectionException("Unable to parse remote server URL: " + urlString, e);
		} catch (MalformedURLException e) {
			throw new MetadataIntrospectionException("Unable to parse remote server URL: " + urlString, e);
		} catch (IOException e) {
			throw new MetadataIntrospectionException("Unable to connect to remote server: " + urlString + ".  Please make sure the remote URL, username, and password are correct.", e);
		}
	}
}
