/*
 * Collects its settings from an Ant build file and runs one harvester introspection. Attributes
 * and nested elements (filesets, URIs, one remote-project set, asset sets, categorizations,
 * producing projects, policy locations) are stored in fields during configuration. At run time
 * performRepositoryWork calls getMetadataManager. That method parses a harvester settings XML
 * through initMetadataManager and overlays the task's values on it. It then clears the file
 * queries and appends new queries from the collected elements, in order: filesets, URIs, remote
 * projects, asset sets. Last, it configures the static MetadataManager and starts it.
 * initMetadataManager also fills introspectorDir and settingsURL with defaults that stay set for
 * any later call.
 */
package com.oracle.oer.sync.framework.ant;

import com.flashline.crypto.StringCryptography;
import com.flashline.util.FileUtils;
import com.oracle.oer.integration.harvester.Asset;
import com.oracle.oer.integration.harvester.Categorization;
import com.oracle.oer.integration.harvester.Credentials;
import com.oracle.oer.integration.harvester.DeploymentStatus;
import com.oracle.oer.integration.harvester.FileQuery;
import com.oracle.oer.integration.harvester.HarvesterSettings;
import com.oracle.oer.integration.harvester.HarvesterSettingsDocument;
import com.oracle.oer.integration.harvester.ProducingProject;
import com.oracle.oer.integration.harvester.Query;
import com.oracle.oer.integration.harvester.RemoteQuery;
import com.oracle.oer.integration.harvester.Repository;
import com.oracle.oer.integration.harvester.RepositoryQuery;
import com.oracle.oer.integration.harvester.TypesToMigrate;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.plugin.reader.file.FileReader;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectComponent;
import org.apache.tools.ant.types.Environment;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.PropertySet;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlString;

/**
 * A task that can perform introspections.
 */
public class IntrospectTask extends RepositoryTaskBase {

    /**
     * Each fileset becomes one FileQuery that holds its absolute root directory and the relative
     * names of its included files.
     */
    private List<FileSet> filesets = new ArrayList<FileSet>();
    /**
     * Each URI becomes its own FileQuery that lists only that one URI as a file.
     */
    private List<URIHolder> uris = new ArrayList<URIHolder>();
    private List<AssetSet> assetSets = new ArrayList<AssetSet>();
    /**
     * Task-level categorizations, which convertAssetTypes does not use. They are written as
     * applyCategorization entries in the settings.
     */
    private List<CategorizationHolder> appliedCategorizations = new ArrayList<CategorizationHolder>();
    /**
     * Only holds holders with a usable name, as filtered by addConfiguredProducingProject.
     */
    private List<ProducingProjectHolder> producingProjects = new ArrayList<ProducingProjectHolder>();
    private URL settingsURL = null;
    private File introspectorDir = null;
    private String registrationStatus = null;
    private boolean applyRegistrationStatusToExistingAssets = false;
    private String productName = null;
    private String productVersion = null;
    private String namespace = null;
    /**
     * Null means the attribute was never set, and the settings file's transaction flag is then
     * left as it is.
     */
    private Boolean enableTransaction = null;
    private List<URIHolder> policyLocations = new ArrayList<URIHolder>();
    private String mdsSettingsFile = null;
    /**
     * Defaults to false rather than null, so the settings file's value is overwritten unless the
     * attribute is explicitly set to null.
     */
    private Boolean supportPartialIntrospection = false;
    private Boolean preview = false;
    /**
     * At most one set is allowed. A second nested element makes addRemoteProjects fail.
     */
    private RemoteProjectHolder remoteProjects;
    private String deploymentStatus;
    /**
     * Applied to every repository query created from an asset set.
     */
    private TypesToMigrate typesToMigrate;
    /**
     * When null, initMetadataManager falls back to FileReader.
     */
    private Class readerClass;
    protected List<String> osb10Projects = new ArrayList<String>();
    protected String osbSession = null;
    private File beaHome = null;


    public void addFileSet(FileSet fileset) {
        this.filesets.add(fileset);
    }

    public void addURI(URIHolder uriHolder) {
        this.uris.add(uriHolder);
    }

    public void addApplyCategorization(CategorizationHolder catHolder) {
        this.appliedCategorizations.add(catHolder);
    }

    /**
     * Skips holders whose name is null, empty, or the literal text "${producingproject.name}". Ant
     * leaves that literal text in place when the property is undefined.
     */
    public void addConfiguredProducingProject(ProducingProjectHolder pHolder) {
        if(!(pHolder.getName() == null || pHolder.getName().length() <= 0 || pHolder.getName().equals("${producingproject.name}"))) {
            this.producingProjects.add(pHolder);
        }
    }

    /**
     * Fails the build on a second remoteProjects element instead of replacing or merging the
     * first.
     */
    public void addRemoteProjects(RemoteProjectHolder projects) {
        if (this.remoteProjects != null) {
            throw new BuildException("Harvester only supports one set of remote projects");
        }
        this.remoteProjects = projects;
    }

    public void addOsbProject(String osbProject) {
       this.osb10Projects.add(osbProject);
    }

    public void addAssetSet(AssetSet assetSet) {
        this.assetSets.add(assetSet);
    }

    public void setOsbSession(String osbSession) {
        this.osbSession = osbSession;
    }

    /**
     * Sets a JVM-wide system property at the moment Ant configures this element, before the task
     * runs. Everything else running in the same JVM sees the new value.
     */
    public void addConfiguredSysproperty(Environment.Variable props) {
        System.setProperty(props.getKey(), props.getValue());
    }

    /**
     * Copies every property of the set into the JVM system properties. A key already present is
     * overwritten.
     */
    public void addConfiguredSyspropertyset(PropertySet propSet) {
        Properties props = propSet.getProperties();
        for(String key : props.stringPropertyNames()) {
            System.setProperty(key, props.getProperty(key));
        }
    }

    public void setBeaHome(File beaHome) {
        this.beaHome = beaHome;
    }

    public void setDeploymentStatus(String deploymentStatus) {
        this.deploymentStatus = deploymentStatus;
    }

    public void addPolicyLocation(URIHolder uriHolder) {
        this.policyLocations.add(uriHolder);
    }

    public List<URIHolder> getPolicyLocations() {
        return this.policyLocations;
    }

    /**
     * This setter and setSettingsURL write the same field, so whichever attribute Ant applies last
     * wins.
     */
    public void setSettingsFile(File settingsFile) throws MalformedURLException
    {
        this.settingsURL = settingsFile.toURL();
    }

    public void setSettingsURL(URL settingsURL)
    {
        this.settingsURL = settingsURL;
    }

    public void setIntrospectorDir(File introspectorDir) throws MalformedURLException {
        this.introspectorDir = introspectorDir;
    }

    /**
     * Keeps only the URL's path part. For example, file:/opt/harvester becomes the directory
     * /opt/harvester.
     */
    public void setIntrospectorURL(URL introspectorURL) {
        this.introspectorDir = new File(introspectorURL.getFile());
    }

    public void setRegistrationStatus(String registrationStatus) {
        this.registrationStatus = registrationStatus;
    }

    public void setApplyRegistrationStatusToExistingAssets(boolean flag) {
        this.applyRegistrationStatusToExistingAssets = flag;
    }

    /**
     * Writes the description field inherited from the base task. initMetadataManager copies it
     * into the settings when it is non-null.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductVersion(String productVersion) {
        this.productVersion = productVersion;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    /**
     * Boxed into a Boolean so that null can mean the attribute was not set.
     */
    public void setEnableTransaction(boolean enableTransaction) {
        this.enableTransaction = Boolean.valueOf(enableTransaction);
    }

    public void setSupportPartialIntrospection(Boolean supportPartialIntrospection) {
        this.supportPartialIntrospection = supportPartialIntrospection;
    }

    public void setPreview(Boolean preview) {
        this.preview = preview;
    }

    public void setMDSSettingsFile(String mdsSettingsLocation) { mdsSettingsFile = mdsSettingsLocation; }

    /**
     * Wraps each checked failure from building or starting the manager in a BuildException, so
     * that Ant reports the task as failed.
     */
    protected void performRepositoryWork() throws BuildException {
        try {
            getMetadataManager().start();
        } catch (MetadataIntrospectionException e) {
            throw new BuildException(e);
        } catch (IOException e) {
            throw new BuildException(e);
        } catch (XmlException e) {
            throw new BuildException(e);
        }
    }

    /**
     * Only the file queries already in the settings document are removed. Remote and repository
     * queries from the settings file stay in place, and the task's queries are appended after
     * them.
     */
    public MetadataManager getMetadataManager()
            throws IOException, MetadataIntrospectionException, XmlException {

        HarvesterSettings settings = initMetadataManager();

        Query q = settings.getQuery();

        if (q == null) {
            q = settings.addNewQuery();
        } else {
            // remove from the end so that shifting indexes do not skip entries
            for (int i = q.getFileQueryArray().length - 1; i >= 0; i--) {
                q.removeFileQuery(i);
            }
        }

        // The order of these calls sets the order of the queries. Fileset-based file queries come
        // before URI-based ones.
        convertFileQueries(settings, q);
        convertURIQueries(settings, q);
        convertRemoteQueries(settings, q);
        convertAssetTypes(settings, q);

        return createMetadataManager(settings);

    }

    /**
     * Sets the introspector home and an Ant-backed logger on MetadataManager's static state before
     * calling init(settings), then returns getInstance(). The configuration is global, not
     * specific to this task.
     */
    protected MetadataManager createMetadataManager(HarvesterSettings settings)
            throws MetadataIntrospectionException {
        log("Setting introspectorDir: " + introspectorDir, Project.MSG_DEBUG);
        MetadataManager.setIntrospectorHome(introspectorDir);
        // Routes the harvester's logging into this task's Ant log through AntMetadataLogger.
        MetadataManager.setLoggerToUse(new AntMetadataLogger(this));
        MetadataManager.init(settings);
        return MetadataManager.getInstance();
    }

    /**
     * Loads the settings document and overlays the task's attributes on it. Each value is copied
     * only when the task has it set, except for the registration-status flag, the reader and the
     * work dir, which are always written.
     */
    protected HarvesterSettings initMetadataManager()
            throws MalformedURLException, XmlException, IOException, MetadataIntrospectionException {

        String lRepositoryPassword = null;

        // Without an explicit directory, looks up the "plugins" resource on this class's loader
        // and uses its parent directory. For example, a resource at /opt/h/plugins gives /opt/h.
        if (introspectorDir == null) {
            URL pluginsURL = this.getClass().getClassLoader().getResource("plugins");
            introspectorDir = new File(pluginsURL.getFile()).getParentFile();
        }
        // The default settings file is HarvesterSettings.xml inside introspectorDir, for example
        // /opt/h/HarvesterSettings.xml. The field keeps this value for later calls.
        if (settingsURL == null) {
            settingsURL = new File(introspectorDir.getAbsolutePath() + "/HarvesterSettings.xml").toURL();
            debug("using default harvester settings: " + settingsURL);
        }

        // read settings xml
        HarvesterSettingsDocument settingsDoc =
                HarvesterSettingsDocument.Factory.parse(settingsURL);
        HarvesterSettings settings = settingsDoc.getHarvesterSettings();

        // the work dir is the system temp dir
        settings.setWorkDir(FileUtils.SYSTEM_TEMP_DIR);

        // The repository section is touched only when a non-empty repository URL is configured.
        // Otherwise the settings file's repository element stays unchanged.
        if (getRepositoryURL() != null && !getRepositoryURL().equals("")) {
            Repository r = null;
            // Reuses an existing Repository element and Credentials element rather than adding a
            // second one.
            if (settings.getRepository() != null) {
                r = settings.getRepository();
            }
            else {
                r = settings.addNewRepository();
            }

            r.setUri(getRepositoryURL());
            r.setTimeout(getTimeoutSeconds());

            Credentials c = null;
            if (r.getCredentials() != null) {
                c = r.getCredentials();
            }
            else {
                c = r.addNewCredentials();
            }

            c.setUser(getRepositoryUsername());

            StringCryptography lStringCryptography = new StringCryptography();

            // The task's password must already be in StringCryptography's encrypted form. A plain
            // value is rejected, and the decrypted result is written only into the in-memory
            // settings.
            if (!lStringCryptography.isEncrypted(getRepositoryPassword())) {
                    throw new MetadataIntrospectionException("password must be encrypted");
            }

            try
            {
                lRepositoryPassword = lStringCryptography.decrypt(getRepositoryPassword());
            }
            catch (StringCryptography.CryptographyException e)
            {
                throw new MetadataIntrospectionException("password could not be decrypted");

            }
            c.setPassword(lRepositoryPassword);
        }

        // update description if one on task is present
        if (this.description != null) {
            settings.setHarvesterDescription(this.description);
        }

        if (this.productName != null) {
            settings.setProductName(this.productName);
        }
        if (this.productVersion != null) {
            settings.setProductVersion(this.productVersion);
        }
        if (this.registrationStatus != null) {
            settings.setRegistrationStatus(this.registrationStatus);
        }

        // Always written, so the task's default of false replaces whatever the settings file
        // contains.
        settings.setApplyRegistrationStatusToExistingAssets(this.applyRegistrationStatusToExistingAssets);

        if (this.appliedCategorizations != null) {
            // Appended after any applyCategorization entries already present in the settings file.
            for (CategorizationHolder holder : appliedCategorizations) {
                Categorization cat = settings.addNewApplyCategorization();
                cat.setType(holder.type);
                cat.setValue(holder.value);
                cat.setApplyCategorizationToExistingAssets(holder.applyCategorizationToExistingAssets);
            }
        }
        
        if (this.producingProjects != null) {
            for (ProducingProjectHolder lHolder : producingProjects) {
                ProducingProject lProject = settings.addNewProducingProject();
                lProject.setName(lHolder.getName());
            }
        }

        if (namespace != null){
            settings.setNamespace(namespace);
        }

        if (enableTransaction != null) {
            // The value is inverted. enableTransaction=true writes disableTransaction=false.
            settings.setDisableTransaction(!this.enableTransaction.booleanValue());
        }

        if (beaHome != null) {
            settings.setBeaHome(beaHome.getAbsolutePath());
        }

        if (deploymentStatus != null) {
            // The string must match one of the DeploymentStatus enumeration values.
            settings.setDeploymentStatus(DeploymentStatus.Enum.forString(deploymentStatus));
        }

        if (policyLocations != null) {
            for (URIHolder policyLocation : this.policyLocations) {
                XmlString policyLocationString = settings.addNewPolicyLocation();
                policyLocationString.setStringValue(policyLocation.uri);
            }
        }

        if (this.supportPartialIntrospection != null) {
            // These calls go through settings.getIntrospection(), so the settings document must
            // contain an introspection element.
            settings.getIntrospection().setSupportPartialIntrospection(this.supportPartialIntrospection);
        }
        if (this.preview != null) {
            settings.getIntrospection().setPreview(this.preview);
        }
        if (this.mdsSettingsFile != null) {
            settings.setMdsSettingsFile(this.mdsSettingsFile);
        }
        if (readerClass != null) {
            // Stores only the class name. The settings consumer resolves the class later from that
            // name.
            settings.getIntrospection().setReader(readerClass.getName());
        }
        else {
            //default to the file reader
            settings.getIntrospection().setReader(FileReader.class.getName());
        }

        return settings;

    }

    /**
     * For example, a fileset with dir=/src whose scan matches a/b.wsdl gives rootDir /src and the
     * file entry a/b.wsdl. The DirectoryScanner returns names relative to the fileset directory.
     */
    protected void convertFileQueries(HarvesterSettings settings, Query q) {
        if (!filesets.isEmpty()) {
            for (Iterator it = filesets.iterator(); it.hasNext();) {
                FileSet fileset = (FileSet) it.next();
                FileQuery fq = q.addNewFileQuery();
                File dir = fileset.getDir(fileset.getProject());
                fq.setRootDir(dir.getAbsolutePath());
                debug("root dir = " + dir.getAbsolutePath());
                DirectoryScanner ds = fileset.getDirectoryScanner(fileset.getProject());
                String[] includedFiles = ds.getIncludedFiles();
                for (int i = 0; i < includedFiles.length; i++) {
                    debug("file = " + includedFiles[i]);
                    fq.addFiles(includedFiles[i]);
                }
            }
        }
    }

    /**
     * URI queries set no root directory. The URI itself is the single file entry, together with
     * that holder's artifact store and file type, either of which may be null.
     */
    protected void convertURIQueries(HarvesterSettings settings, Query q) {
        if (!uris.isEmpty()) {
            for (Iterator it = uris.iterator(); it.hasNext();) {
                URIHolder uriHolder = (URIHolder) it.next();
                FileQuery fq = q.addNewFileQuery();
                fq.addFiles(uriHolder.uri);
                fq.setArtifactStore(uriHolder.artifactStore);
                fq.setFileType(uriHolder.fileType);
            }
        }
    }

    /**
     * Produces at most one RemoteQuery, because only one RemoteProjectHolder can be configured.
     * Its password must be encrypted and is stored decrypted in the query.
     */
    protected void convertRemoteQueries(HarvesterSettings settings, Query q) throws MetadataIntrospectionException {
        if (this.remoteProjects != null) {

            StringCryptography lStringCryptography = new StringCryptography();

            String lRemotePassword = null;

            RemoteQuery rq = q.addNewRemoteQuery();
            rq.setArtifactStore(this.remoteProjects.artifactStore);
            rq.setSoaPartition(this.remoteProjects.soaPartition);
            rq.setServerType(this.remoteProjects.serverType);
            rq.setUri(this.remoteProjects.uri);
            // A freshly added RemoteQuery may have no credentials element yet, so one is created
            // before the user and password are set.
            if (rq.getCredentials() == null) {
                rq.addNewCredentials();
            }
            rq.getCredentials().setUser(this.remoteProjects.username);

            if (!lStringCryptography.isEncrypted(this.remoteProjects.password)) {
                throw new MetadataIntrospectionException("remote password must be encrypted");
            }

            try {
                lRemotePassword = lStringCryptography.decrypt(this.remoteProjects.password);
            }
            catch (StringCryptography.CryptographyException e) {
                throw new MetadataIntrospectionException("remote password could not be decrypted");
            }
            rq.getCredentials().setPassword(lRemotePassword);
            // Names from nested projectName elements come first, followed by the names split from
            // the projectNames attribute.
            for (String projectName : remoteProjects.getProjectNames()) {
                rq.addProjectName(projectName);
            }
        }
    }

    /**
     * Each AssetSet becomes one RepositoryQuery that lists assets by id and name and
     * categorizations by type and value. The holder's applyCategorizationToExistingAssets flag is
     * not used here.
     */
    protected void convertAssetTypes(HarvesterSettings settings, Query q) {
        if (!assetSets.isEmpty()) {
            for (Iterator it = assetSets.iterator(); it.hasNext();) {

                AssetSet set = (AssetSet) it.next();
                RepositoryQuery rq = q.addNewRepositoryQuery();

                if (!set.assets.isEmpty()) {
                    for (Iterator it2 = set.assets.iterator(); it2.hasNext();) {
                        AssetHolder holder = (AssetHolder) it2.next();
                        Asset asset = rq.addNewAsset();
                        asset.setId(holder.id);
                        asset.setName(holder.name);
                    }
                }
                if (!set.categorizations.isEmpty()) {
                    for (Iterator it2 = set.categorizations.iterator(); it2.hasNext();) {
                        CategorizationHolder holder = (CategorizationHolder) it2.next();
                        Categorization categorization = rq.addNewCategorization();
                        categorization.setType(holder.type);
                        categorization.setValue(holder.value);
                    }
                }

                rq.setAssetType(set.assetType);
                rq.setRegistrationStatus(set.registrationStatus);
                // The same task-level typesToMigrate value, possibly null, is set on every
                // repository query.
                rq.setTypesToMigrate(typesToMigrate);
            }
        }
    }

    /**
     * The URI comes either from the URI attribute or from nested text with ${...} properties
     * expanded. Whichever Ant applies last is kept.
     */
    public static class URIHolder extends ProjectComponent {

        String artifactStore = null;
        String fileType = null;
        private String uri = null;

        public URIHolder(Project project) {
            setProject(project);
        }

        public void setArtifactStore(String artifactStore) {
            this.artifactStore = artifactStore;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public void setURI(String uri) {
            this.uri = uri;
        }

        /**
         * Expands property references through the owning Project, which the constructor has to set
         * for getProject() to work.
         */
        public void addText(String text) {
            this.uri = getProject().replaceProperties(text);
        }
    }

    /**
     * Holds the connection data for a single remote server. The password must be supplied in
     * encrypted form, because convertRemoteQueries rejects plain values.
     */
    public static class RemoteProjectHolder extends ProjectComponent {

        String artifactStore;
        String serverType;
        String username;
        String password;
        String uri;
        String soaPartition;
        private String projectNameString;
        private String projectNameDelimiter = ",";

        private List<String> projectNames = new ArrayList<String>();

        public RemoteProjectHolder(Project project)
        {
            super.setProject(project);
        }

        public void setArtifactStore(String artifactStore) {
            this.artifactStore = artifactStore;
        }

        /**
         * Returns a new list on each call. For example, the nested names [x] plus projectNames "a,
         * b,,c" with delimiter "," give [x, a, b, c], after trimming and skipping empty pieces.
         * String.split treats the delimiter as a regular expression, so characters such as | or .
         * must be escaped.
         */
        List<String> getProjectNames() {
            List<String> results = new ArrayList<String>();
            results.addAll(projectNames);
            if (projectNameString != null) {
                for (String projectName : projectNameString.split(projectNameDelimiter)) {
                    projectName = projectName.trim();
                    if (!projectName.isEmpty()) {
                        results.add(projectName);
                    }
                }
            }
            return results;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void addConfiguredProjectName(ProjectNameHolder projectName) {
            this.projectNames.add(projectName.name);
        }
        
        public void setProjectNames(String projectNames) {
            this.projectNameString = projectNames;
        }

        public void setProjectNameDelimiter(String projectNameDelimiter) {
            this.projectNameDelimiter = projectNameDelimiter;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public void setServerType(String serverType) {
            this.serverType = serverType;
        }

        public void setSoaPartition(String pPartition) {
            this.soaPartition = pPartition;
        }
    }

    /**
     * Carries a single remote project name taken from the element's text, with ${...} properties
     * expanded.
     */
    public static class ProjectNameHolder extends ProjectComponent {

        String name;

        public ProjectNameHolder(Project project)
        {
            super.setProject(project);
        }

        public void addText(String text) {
            this.name = getProject().replaceProperties(text);
        }
    }

    /**
     * The raw lists hold AssetHolder and CategorizationHolder objects, and convertAssetTypes casts
     * them back when it reads them.
     */
    public static class AssetSet {

        List assets = new ArrayList();
        List categorizations = new ArrayList();
        String assetType;
        String registrationStatus;

        public void addAsset(AssetHolder asset) {
            assets.add(asset);
        }

        public void addCategorization(CategorizationHolder cat) {
            categorizations.add(cat);
        }

        public void setAssetType(String assetType) {
            this.assetType = assetType;
        }

        public void setRegistrationStatus(String registrationStatus) {
            this.registrationStatus = registrationStatus;
        }

    }

    public static class AssetHolder {

        String name;
        String id;

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }



    public static class ProducingProjectHolder {

        String name;

        public void setName(String pName) {
            this.name = pName;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Used both for task-level applyCategorization elements and inside asset sets. Only the
     * task-level use reads applyCategorizationToExistingAssets.
     */
    public static class CategorizationHolder {

        String type;
        String value;
        boolean applyCategorizationToExistingAssets;

        public void setApplyCategorizationToExistingAssets(boolean apply) {
            this.applyCategorizationToExistingAssets = apply;
        }

        public void setType(String type) {
            this.type = type;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public void setTypesToMigrate(TypesToMigrate typesToMigrate) {
        this.typesToMigrate = typesToMigrate;
    }


    /**
     * Ant resolves the attribute to a Class, and initMetadataManager records its name as the
     * introspection reader.
     */
    public void setReaderClass(Class readerClass) {
       this.readerClass = readerClass;
    }
}
