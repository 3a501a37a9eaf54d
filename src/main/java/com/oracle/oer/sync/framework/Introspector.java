/*
 * Turns command-line options into a HarvesterSettings tree and starts the MetadataManager with it.
 * parseArgs first fills the string fields. The constructor then loads the settings XML, from
 * -settings or from the harvester home, and overlays each non-empty option on it. It sets up
 * either one remote query or one file query, decrypts the repository and remote passwords, and
 * finally calls MetadataManager.init and start. validateRemoteArgs and getRemoteQuery work on the
 * same settings tree and create the query and remote-query nodes when they are missing. main turns
 * a failure recorded by the constructor into exit status 1.
 */
package com.oracle.oer.sync.framework;

import com.flashline.crypto.StringCryptography;
import com.flashline.util.FileUtils;
import com.flashline.util.StringUtils;
import com.oracle.oer.integration.harvester.DeploymentStatus;
import com.oracle.oer.integration.harvester.FileQuery;
import com.oracle.oer.integration.harvester.HarvesterSettings;
import com.oracle.oer.integration.harvester.HarvesterSettingsDocument;
import com.oracle.oer.integration.harvester.ProducingProject;
import com.oracle.oer.integration.harvester.Query;
import com.oracle.oer.integration.harvester.RemoteQuery;

import java.io.File;

/**
 * <code>Introspector</code> is the entry point for this utility.
 * The following represents the program options.
 * 
 * <dl>
 * <dt><code>-harvester_home</code></dt><dd> specifies the location of 
 * harvester installation directory.
 * </dd>
 * <dt><code>-url</code></dt><dd> specifies the artifacts repository URL</dd>
 * <dt><code>-user</code></dt><dd> specifies the artifacts repository user name</dd>
 * <dt><code>-password</code></dt><dd> specifies the artifacts repository password</dd>
 * <dt><code>-artifact_store</code></dt><dd> specifies the artifact store to use</dd>
 * <dt><code>-settings</code></dt><dd> specifies the introspection settings XML file</dd>
 * <dt><code>-file</code></dt><dd> URL to a single file with configuration data to be imported into the repository</dd>
 * <dt><code>-file_type</code></dt><dd> Type of the <code>file</code></dd>
 * <dt><code>-bea_home</code></dt><dd> specifies the weblogic server home directory</dd>
 * <dt><code>-partial</code></dt><dd> specifies if the introspector will support partial introspection</dd>
 * <dt><code>-deployment_status</code></dt><dd> specifies the deployment status to use</dd>
 * <dt><code>-mds_settings</code></dt><dd> specifies the adf-config.xml file used to initialize MDS.</dd>
 * </dl>
 * 
 * When the <code>-settings</code> argument is absent, HarvesterSettings.xml in the
 * harvester home directory is used. The settings can be overridden by supplying the
 * <code>-url</code>,<code>-user</code> and <code>-password</code>.
 * 
 */
@SuppressWarnings({"nls","unchecked"})
public class Introspector {
	// Required; it also locates the default HarvesterSettings.xml when -settings is not given.
	private String introspectorHome;
	private String settingsFile;
	private String url;
	private String user;
	private String password;
	private String beaHome;
	// Converted with DeploymentStatus.Enum.forString only when non-empty; the usage text lists
	// design-time and run-time as the accepted values.
	private String deploymentStatus;	
	private String artifactStore;
	
	/**
	 * Deprecated; use {@link #file} instead.
	 */
	@Deprecated
	private String dir;
	
	private String file;
	private String fileType;
	// Read with Boolean.parseBoolean, so any text other than "true" in any letter case gives
	// false.
	private String partialIntrospection;
	
	// Mutually exclusive with -file and -dir; setting it switches the harvest from file queries to
	// a remote query.
	private String remoteURL;
	
	private String remoteUsername;
	private String remotePassword;
	private String remoteServerType;
	private String remoteProjectName;
	private String remotePartition;
	
	private String mdsSettingsFile;
	// When empty, the preview flag from the settings file is kept.
	private String mPreview;
	private String mProducingProject;
	
	// Assigned only after init succeeds; it stays null when the constructor fails earlier.
	MetadataManager mtdtMngr = null;
	
	// Set when the harvest failed, so main exits with a non-zero status.
	private boolean failed;
	
	// Does all the work: parses arguments, builds the settings, applies overrides, decrypts
	// passwords, then starts the MetadataManager. Every failure is caught below and recorded in
	// failed.
	public Introspector(String[] args) {
		try
		{
			parseArgs(args);

			// Checked before any settings are read, because both the default settings path and the
			// MetadataManager home come from this value.
			if (StringUtils.isEmpty(this.introspectorHome))
			{
				throw new MetadataIntrospectionException("Missing required argument: -harvester_home");
			}
			
			MetadataManager.setIntrospectorHome(new File(this.introspectorHome));
			
			HarvesterSettings mtdtSettings = null;
			
			if (this.settingsFile != null)
			{
				HarvesterSettingsDocument settingsDoc = 
						HarvesterSettingsDocument.Factory.parse(new File(this.settingsFile));
			
				mtdtSettings = settingsDoc.getHarvesterSettings();
			}
			else
			{
				// The default settings file is the home directory joined with
				// "/HarvesterSettings.xml".
				HarvesterSettingsDocument settingsDoc = 
						HarvesterSettingsDocument.Factory.parse(
								new File(this.introspectorHome + "/HarvesterSettings.xml"));

				mtdtSettings = settingsDoc.getHarvesterSettings(); 
			}
			
			// The repository and credentials nodes are created when absent, so the overrides and
			// the password decryption below can call getRepository().getCredentials() without null
			// checks.
			if (mtdtSettings.getRepository() == null)
			{
				mtdtSettings.addNewRepository();
			}
			if (mtdtSettings.getRepository().getCredentials() == null)
			{
				mtdtSettings.getRepository().addNewCredentials();
			}

			// Each override applies only when the option is non-empty, so an omitted option keeps
			// the value from the settings file.
			if (!StringUtils.isEmpty(this.url))
			{
				mtdtSettings.getRepository().setUri(this.url);
			}
				
			if (!StringUtils.isEmpty(this.user))
			{
				mtdtSettings.getRepository().getCredentials().setUser(this.user);
			}

			if (!StringUtils.isEmpty(this.password))
			{
				mtdtSettings.getRepository().getCredentials().setPassword(this.password);
			}
			
			if (!StringUtils.isEmpty(this.beaHome))
			{
				mtdtSettings.setBeaHome(this.beaHome);
			}
			
			if (!StringUtils.isEmpty(this.partialIntrospection))
			{
				// getIntrospection() is not created here the way the repository is, so this line
				// expects the settings to already contain an introspection element.
				mtdtSettings.getIntrospection().setSupportPartialIntrospection(Boolean.parseBoolean(this.partialIntrospection));
			}
			
			if (!StringUtils.isEmpty(this.deploymentStatus))
			{
				mtdtSettings.setDeploymentStatus(DeploymentStatus.Enum.forString(this.deploymentStatus));
			}
			
			if (!StringUtils.isEmpty(this.mdsSettingsFile))
			{
				mtdtSettings.setMdsSettingsFile(this.mdsSettingsFile);
			}
			
			if (!StringUtils.isEmpty(this.mPreview))
			{
				mtdtSettings.getIntrospection().setPreview(Boolean.parseBoolean(this.mPreview));
			}
			else
			{
				// With no -preview option, the preview flag keeps the value read from the
				// settings.
				if (mtdtSettings.getIntrospection().getPreview() == true)
				{
					mtdtSettings.getIntrospection().setPreview(true);
				}
			}

			if (!StringUtils.isEmpty(this.mProducingProject))
			{
				// Adds a new producing-project entry next to any that the settings file already
				// lists.
				ProducingProject lProject = mtdtSettings.addNewProducingProject();
				lProject.setName(this.mProducingProject);
			}
			
			if (!StringUtils.isEmpty(this.remoteURL))
			{
				// -remote_url cannot be combined with -file or -dir; this is checked before any
				// remote node is created.
				if (!StringUtils.isEmpty(file) || !StringUtils.isEmpty(dir))
				{
					throw new MetadataIntrospectionException(
							"At most one of the following options can be specified: -file or -remote_url");
				}
				
				// validateRemoteArgs runs again for every remote option. Each required value may
				// come from the command line or from the settings file, so a URL given here can be
				// completed by a username that is stored in the settings.
				validateRemoteArgs(mtdtSettings);
				
				// getRemoteQuery creates the Query and RemoteQuery nodes, including credentials,
				// when they are missing, so setUri always has a target.
				getRemoteQuery(mtdtSettings).setUri(this.remoteURL);
				
				// read a remote server
				mtdtSettings.getQuery().setFileQueryArray(null);
			}

			// For example, -remote_username given without -remote_url, and with no URI in the
			// settings, fails with "Missing argument: -remote_url".
			if (!StringUtils.isEmpty(this.remoteUsername))
			{
				validateRemoteArgs(mtdtSettings);
				
				getRemoteQuery(mtdtSettings).getCredentials().setUser(this.remoteUsername);
			}
	
			if (!StringUtils.isEmpty(this.remotePassword))
			{
				validateRemoteArgs(mtdtSettings);
				
				getRemoteQuery(mtdtSettings).getCredentials().setPassword(this.remotePassword);
			}
	
			if (!StringUtils.isEmpty(this.remoteServerType))
			{
				validateRemoteArgs(mtdtSettings);
				
				getRemoteQuery(mtdtSettings).setServerType(this.remoteServerType);
			}
	
			if (!StringUtils.isEmpty(this.remoteProjectName))
			{
				validateRemoteArgs(mtdtSettings);
				
				getRemoteQuery(mtdtSettings).addProjectName(this.remoteProjectName);
			}
	
			if (!StringUtils.isEmpty(this.remotePartition))
			{
				validateRemoteArgs(mtdtSettings);
				
				getRemoteQuery(mtdtSettings).setSoaPartition(this.remotePartition);
			}

			
			// -dir is the older spelling of -file. Giving both is an error; otherwise -dir is
			// copied into file and follows the same path.
			if (!StringUtils.isEmpty(this.dir)
				&& !StringUtils.isEmpty(this.file))
			{
				throw new MetadataIntrospectionException(
					"At most one of the following options can be specified: -dir or -file");
			}

			if (!StringUtils.isEmpty(this.dir))
			{
				this.file = this.dir;
			}

			if (!StringUtils.isEmpty(this.file))
			{
				FileQuery fileQuery = FileQuery.Factory.newInstance();
				
				// A URL is added whole as the file entry; a local path is split so the query gets
				// a root directory plus a file name.
				if (FileUtils.isURL(this.file))
				{
					fileQuery.addFiles(this.file);
				}
				else
				{
					// calculate the rootdir and files manually from this.file (last token and path delimiters)
					String root = StringUtils.getPath(file);
					String files = StringUtils.getShortName(file);
					
					fileQuery.setRootDir(root);
					fileQuery.addFiles(files);
				}

				if (!StringUtils.isEmpty(this.fileType))
				{
					fileQuery.setFileType(this.fileType);
				}
				
				if (!StringUtils.isEmpty(this.artifactStore))
				{
					fileQuery.setArtifactStore(this.artifactStore);
				}
				
				if (mtdtSettings.getQuery() == null)
				{
					mtdtSettings.addNewQuery();
				}
				
				// Replaces any file queries from the settings file with this single one.
				mtdtSettings.getQuery().setFileQueryArray(new FileQuery[] {fileQuery});

				// can't have a remote query and file query
				if (mtdtSettings.getQuery().isSetRemoteQuery())
				{
					// A remote query that came from the settings file is dropped whenever -file or
					// -dir is given.
					mtdtSettings.getQuery().unsetRemoteQuery();
				}
			}

			//decrypt the password	
			StringCryptography lStringCryptography = new StringCryptography();
			// The repository password, whether from the settings or from -password, must already
			// be in encrypted form; an empty password skips the check but is still passed to
			// decrypt.
			String lTmpPassword = mtdtSettings.getRepository().getCredentials().getPassword();

			// A plain-text password is rejected with a generic Exception; the catch below handles
			// it like any other failure.
			if ((!StringUtils.isEmpty(lTmpPassword))&&(!lStringCryptography.isEncrypted(lTmpPassword)) )
				throw new Exception("password must be encrypted");
			mtdtSettings.getRepository().getCredentials().setPassword(
					lStringCryptography.decrypt(lTmpPassword));
				
			// The remote password is checked and decrypted only when the query, remote query and
			// credentials nodes all exist.
			if (mtdtSettings.getQuery() != null
					&& mtdtSettings.getQuery().getRemoteQuery() != null
					&& mtdtSettings.getQuery().getRemoteQuery().getCredentials() != null)
			{
		 		lTmpPassword = mtdtSettings.getQuery().getRemoteQuery().getCredentials().getPassword();
		 		if ((!StringUtils.isEmpty(lTmpPassword))&&(!lStringCryptography.isEncrypted(lTmpPassword)) )
		 				throw new Exception("remote password must be encrypted");
				mtdtSettings.getQuery().getRemoteQuery().getCredentials().setPassword(
						lStringCryptography.decrypt(lTmpPassword));
			}
			
			//end decrypting our password
			
	 	    MetadataManager.init(mtdtSettings);
	 	    // init receives the finished settings before the instance is fetched and started.
	 	    this.mtdtMngr = MetadataManager.getInstance();
	 	    mtdtMngr.start();
		}
		catch (Exception e)
		{
			// Failures are printed and recorded. The constructor returns normally; main exits with
			// status 1.
			e.printStackTrace();
			failed = true;
		}
	}
	
	
	// Requires four remote values in this order: URL, username, password and server type. Each one
	// is satisfied either by its command-line field or by the value already in the remote query,
	// and the first missing one raises the exception. Project name and partition are optional.
	// Because it calls getRemoteQuery, it may add empty query nodes to the settings even when it
	// throws.
	private void validateRemoteArgs(HarvesterSettings settings) throws MetadataIntrospectionException {
		RemoteQuery remote = getRemoteQuery(settings);
		
		if (StringUtils.isEmpty(this.remoteURL)
			&& StringUtils.isEmpty(remote.getUri()))
		{
			throw new MetadataIntrospectionException(
					"Missing argument: -remote_url, which is required when specifying other remote arguments");
		}
		
		
		if (StringUtils.isEmpty(this.remoteUsername)
			&& StringUtils.isEmpty(remote.getCredentials().getUser()))
		{
			throw new MetadataIntrospectionException(
					"Missing argument: -remote_username, which is required when specifying other remote arguments");
		}

		if (StringUtils.isEmpty(this.remotePassword)
			&&StringUtils.isEmpty(remote.getCredentials().getPassword()))
		{
			throw new MetadataIntrospectionException(
					"Missing argument: -remote_password, which is required when specifying other remote arguments");
		}

		if (StringUtils.isEmpty(this.remoteServerType) 
			&& StringUtils.isEmpty(remote.getServerType()))
		{
			throw new MetadataIntrospectionException(
					"Missing argument: -remote_server_type, which is required when specifying other remote arguments");
		}
	}


	// Returns the existing remote query unchanged. Otherwise it creates Query and RemoteQuery as
	// needed and gives a new remote query empty credentials, so callers can chain
	// getCredentials().setUser(...) safely.
	private RemoteQuery getRemoteQuery(HarvesterSettings mtdtSettings) {
		Query query = mtdtSettings.getQuery();
		if (query == null) {
			query = mtdtSettings.addNewQuery();
		}
		
		RemoteQuery remote = query.getRemoteQuery();
		if (remote == null)
		{
			remote = query.addNewRemoteQuery();
			remote.addNewCredentials();
		}
		
		return remote;
	}

	// Each option takes the next element as its value, and a repeated option overwrites the
	// earlier value. Values are not checked for a leading dash. For example, "-url -user bob"
	// stores "-user" as the URL and then fails on "bob" as an unexpected argument. A missing final
	// value makes args[i+1] throw ArrayIndexOutOfBoundsException, which the catch below converts.
	private void parseArgs(String[] args) throws MetadataIntrospectionException {
		try
		{
			for (int i = 0; i < args.length; ++i)
			{
				if (args[i].equals("-harvester_home"))
				{
					this.introspectorHome = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-preview"))
				{
					this.mPreview = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-producing_project"))
				{
					this.mProducingProject = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				
				if (args[i].equals("-settings"))
				{
					this.settingsFile = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-url"))
				{
					this.url = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-user"))
				{
					this.user = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-password"))
				{
					this.password = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-bea_home"))
				{
					this.beaHome = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-artifact_store"))
				{
					this.artifactStore = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-dir"))
				{
					this.dir = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-file"))
				{
					this.file = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-file_type"))
				{
					this.fileType = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-partial"))
				{
					this.partialIntrospection = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-deployment_status"))
				{
					this.deploymentStatus = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-mds_settings"))
				{
					this.mdsSettingsFile = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-remote_project"))
				{
					this.remoteProjectName = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-soa_partition"))
				{
					this.remotePartition = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-remote_url"))
				{
					this.remoteURL = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-remote_username"))
				{
					this.remoteUsername = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-remote_password"))
				{
					this.remotePassword = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-remote_server_type"))
				{
					this.remoteServerType = args[i+1];
					++i;
					if (i >= args.length) {
						return;
					}
				}
				else
				if (args[i].equals("-version") || args[i].equals("-v"))
				{
					// Exits the JVM with status 0 while parsing, so later options are ignored and
					// no settings are loaded.
					printVersion();
					System.exit(0);
				}
				else
				if (args[i].equals("-help") || args[i].equals("-h")
					|| args[i].equals("-?") || args[i].equals("?"))
				{
					printUsage();
					System.exit(0);
				}
				else
				{
					// Any option not matched above, including a bare value, stops parsing with a
					// pointer to -help.
					throw new MetadataIntrospectionException("Unexpected argument: " + args[i] + " .  Run harvester with the -help flag for usage information.");
				}
			}
			return;
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			// Only the last option can lack a following value, so the message names
			// args[args.length-1]. For example, "-harvester_home /h -url" reports "Missing value
			// for argument: -url".
			throw new MetadataIntrospectionException("Missing value for argument: " + args[args.length-1] + " .  Run harvester with the -help flag for usage information.");
		}
	}

	
	public static void printVersion()
	{
		// MetadataManager.getBuildInfo supplies the text; it is also printed at the top of the
		// usage output.
		System.out.println(MetadataManager.getBuildInfo());
	}
	 
	 // Plain text that is not derived from parseArgs, so any option change must be mirrored here
	 // by hand; the -dir alias is not listed.
	 public static void printUsage() {
		 printVersion();
		 System.out.println("usage: ");
		 System.out.println("harvest <-settings |-url -user -password | (other params)> ");
		 System.out.println("-settings < file>                 : Configuration Settings XML file");
		 System.out.println("-url <URL>                       : OER URL");
		 System.out.println("-user <OER User Name>            : OER User Name");
		 System.out.println("-password <OER Password>         : OER Password");
		 System.out.println("-artifact_store <store>          : Name of OER Artifact Store to look in.  ");
		 System.out.println("                                   If specified, the -file argument will be");
		 System.out.println("                                   resolved relative to the");
		 System.out.println("                                   artifact store URL");
		 System.out.println("-file <filename or URL>          : File or directory to be harvested.");
		 System.out.println("                                   This can be a filename or URL to the file.");
		 System.out.println("-file_type <type>                : File type of the file to be harvested.  ");
		 System.out.println("                                   If not specified, it will be derived from");
		 System.out.println("                                   the file extension.");
		 System.out.println("-remote_url <URL>                : Running server from which to harvest the");
		 System.out.println("                                   remote project, instead of from a file.");
		 System.out.println("-remote_username <username>      : Username to connect to the remote server");
		 System.out.println("-remote_password <password>      : Password to connect to the remote server");
		 System.out.println("-remote_server_type <type>       : Type of remote server.");
		 System.out.println("                                   One of: {SOASuite, OSB, WLS}");
		 System.out.println("-remote_project <type>           : Name of remote project to harvest from the");
		 System.out.println("                                   remote server.  If omitted, all of the");
		 System.out.println("                                   projects on the server will be harvested.");
		 System.out.println("-soa_partition <type>            : Name of partition for SOASuite.");
		 System.out.println("-mds_settings < file>             : Location of an adf-config.xml file to initialize MDS.");
		 System.out.println("                                   If omitted, will default to the adf-config.xml");
		 System.out.println("                                   that comes with Harvester");
		 System.out.println("-deployment_status <status>      : Deployment status to set on created assets");
		 System.out.println("                                   Must be one of {design-time, run-time}.");
		 System.out.println("-version <version>               : Print version information.");
		 System.out.println("-preview <preview>       : If true: run harvester in preview mode.  ");
		 System.out.println("                           Detailed information about successes and failures");
		 System.out.println("                           will be logged, and");
		 System.out.println("                           no changes will be committed to OER.");
		 System.out.println("                           If false or not specified: run harvester in production mode.  ");
		 System.out.println("                           Detailed information about successes and failures");
		 System.out.println("                           will be logged, and");
		 System.out.println("                           the changes WILL be committed to OER.");
		 
		 System.out.println("-producing_project <project>     : Will apply all assets created from the harvest to this producing project.");
		 System.out.println("                                    The project must already exist in OER.");
		 
		 System.out.println("-help                            : Harvester Help.");
	 }
	 // Running is a side effect of construction; a failed run exits with status 1.
	 public static void main(String[] args) {
		if (new Introspector(args).failed) {
			System.exit(1);
		}
	}
}
