/*
 * Harvests metadata from configured files. read() first gets (namespace, FileQuery) pairs, either
 * from a remote delegate or by pairing each configured file query with the configured namespace.
 * For each pair it clears the shared MetadataManager state, sets the namespace and artifact store,
 * and resolves every entry to a URI. Directories are walked and zip archives extracted into the
 * work directory; BPEL files are held back and introspected last. The artifact entities gathered
 * for each pair become one set in the returned list. read() must run before the other methods,
 * because it assigns config and writer, which they use.
 */
package com.oracle.oer.sync.plugin.reader.file;

import com.flashline.registry.openapi.entity.ArtifactStoreBean;
import com.flashline.util.FileUtils;
import com.flashline.util.Pair;
import com.flashline.util.StringUtils;
import com.oracle.oer.integration.harvester.FileQuery;
import com.oracle.oer.integration.harvester.RemoteQuery;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.MetadataIntrospector;
import com.oracle.oer.sync.framework.MetadataLogger;
import com.oracle.oer.sync.framework.MetadataManager;
import com.oracle.oer.sync.framework.MetadataReader;
import com.oracle.oer.sync.framework.ProductReader;
import com.oracle.oer.sync.framework.RemoteReader;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.plugin.writer.oer.OERWriter;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Implements MetadataReader: read() does all the work, and close() only releases the remote
 * delegate if getFilesToRead() obtained one.
 */
public class FileReader implements MetadataReader {

    public static final String DOWNLOAD_SERVLET = "com.flashline.cmee.servlet.enterprisetab.Download";
    public static final String PARAM_TOKEN = "framework.authtoken=";
    public static final String PARAM_PATH = "path=";
    public static final String REP = "rep://";

    /**
     * Compared case-insensitively in isBpelFile, and passed as the file type when the deferred
     * BPEL files are introspected.
     */
    private static final String FILE_EXTENSION_BPEL = ".bpel";

    /**
     * Assigned from the MetadataManager singleton at the start of read(); getFilesToRead,
     * getFileURI and the namespace logic all read it.
     */
    protected MetadataIntrospectionConfig config = null;
    /**
     * Raw list of URIs for the BPEL files found in the current pair. It is recreated at the start
     * of each pair and set to null at its end, so it exists only inside the read() loop.
     */
    private ArrayList bpelFileList = null;

    /**
     * Created in read(); setArtifactStore uses it to look up a store by name, and
     * makeArtifactStoreURI uses it for the auth token.
     */
    private OERWriter writer;
    /**
     * Set only when the remote query names a server type and config returns a reader for it. Once
     * set, it stays set, and close() closes it.
     */
    private RemoteReader delegate;
    private MetadataLogger logger = MetadataManager.getLogger(FileReader.class);


    @Override

    public List<Set<Entity>> read() throws Exception {
        MetadataManager metadataManager = MetadataManager.getInstance();
        config = metadataManager.getConfigManager();

        //Create an OER Writer
        writer = new OERWriter(config);

        //Remove all Artifact Entities (if any)
        metadataManager.removeAllArtifactEntities();

        List<Set<Entity>> entityList = new ArrayList<Set<Entity>>();

         //Getting the list of fileQuery only from the setting, this can be a remote delegate.
        List<Pair<String, FileQuery>> queryArray = getFilesToRead();

        // Pairs are processed one after another against the same MetadataManager, so each pass
        // must first reset the state left behind by the previous one.
        for (Pair<String, FileQuery> pair : queryArray) {
            logger.debug("\n==========================================================================");
            bpelFileList = new ArrayList();

            //Remove all WSDL Bindings from MetadataManager
            metadataManager.clearWsdlBindings();
            logger.debug("Removed all WSDL bindings from MetadataManager.");

            //Remove all PartnerLinkTypeWSDL mappings from MetadataManager
            metadataManager.clearPartnerLinkWsdlMap();
            logger.debug("Removed all PartnerLinkTypeWSDL mappings from MetadataManager.");

            //Remove all Artifact Entities (if any)
            metadataManager.removeAllArtifactEntities();

            // Confirms that the removal really emptied the store; otherwise the entities of an
            // earlier pair would be mixed into this pair's set.
            if (metadataManager.getArtifactEntitiesSize() > 0) {
                String errMsg = "Failed to remove existing artifact entities from MetadataManager...";
                logger.error(errMsg);
                throw new MetadataIntrospectionException(errMsg);
            } else {
                logger.debug("Removed all artifact entities from MetadataManager.");
            }

            //Set Namespace for this project
            String namespace = pair.getA();
            FileQuery query = pair.getB();
            setNamespaceToProjectName(namespace);

            //Set Artifact store
            setArtifactStore(query);

            //Get array of files to be introspected
            String[] fileArray = query.getFilesArray();
            // An empty array, or one whose first entry is empty (e.g. [""]), means nothing is
            // configured and is a hard failure.
            if (fileArray.length < 1 || StringUtils.isEmpty(fileArray[0])) {
                String errMsg = "No artifacts / directories configured for Introspection. " +
                        "Please pass the file/directory via -file parameter from the command line or set " +
                        "the values in <fileQuery> of HarvesterSettings.xml";
                logger.error(errMsg);
                throw new MetadataIntrospectionException(errMsg);
            } else {
                logger.debug("Found " + fileArray.length + " files and/or directories");
            }

            //Get file type for the fileQuery
            String fileType = query.getFileType();

            // The exception is only logged here and then rethrown unchanged, so one failing entry
            // stops the whole read.
            try {
                //Get Root Dir
                String rootDir = query.getRootDir();

                //Get work directory
                File workDir = MetadataManager.getInstance().getWorkDir();

                //Introspect files from the file array
                readFromFileArray(rootDir, fileArray, workDir, fileType);
            } catch (Exception e) {
                String errMsg = "Introspection failed due to: " + e.getMessage();
                logger.error(errMsg);
                throw e;
            }

            //Introspect bpel files after introspecting the bpel libraries
            for (int i = 0; i < bpelFileList.size(); i++) {
                URI bpelURI = (URI)bpelFileList.get(i);
                logger.debug("Introspecting BPEL file: [" + bpelURI + "].");
                introspectFile(bpelURI, FILE_EXTENSION_BPEL);
            }

            //Get Artifact entities
            Entity[] artfEntityArray = metadataManager.getAllArtifactEntities();
            logger.debug("Introspection resulted in " + artfEntityArray.length + " artifact entities.");

            // A pair that yields no artifact entities adds nothing, so the returned list can be
            // shorter than the list of pairs.
            if (artfEntityArray.length > 0) {
                //Set the artifact entities to final entity set
                Set<Entity> entitySet = new HashSet<Entity>();
                logger.debug("Adding following " + artfEntityArray.length + " artifact entities to the final list:");
                for (Entity artifactEntity : artfEntityArray) {
                    entitySet.add(artifactEntity);
                    logger.debug("Added Entitiy Name: [" + artifactEntity.getName()
                            + "] Namespace: [" + artifactEntity.getNamespace()
                            + "] ID: [" + artifactEntity.getId() + "].");
                }
                //To WRITER
                entityList.add(entitySet);
            }

            bpelFileList = null;
            logger.debug("==========================================================================\n");
        }

        return entityList;
    }


    /**
     * Getting the list of files to read.
     * @return Array of fileQueries, per project name.
     * @throws Exception
     */
    protected List<Pair<String,FileQuery>> getFilesToRead() throws Exception
    {
        //If <remoteQuery> and <fileQuery> are null, notify the user
        if(config.getRemoteQuery() == null && config.getFileQueryArray() == null)
          throw new MetadataIntrospectionException("No artifacts / directories configured for Introspection. " +
                    "Please pass the file/directory via -file or -remote_xxx parameters from the command line or set " +
                    "the values in <fileQuery> or <remoteQuery> of HarvesterSettings.xml");

        //Get the RemoteQuery
        RemoteQuery remote = config.getRemoteQuery();

        //Get the reference to the remote delegate
        if(remote != null) {
          // The delegate is looked up only when the remote query names a server type; a remote
          // query without one falls through to the local file queries.
          String serverType = remote.getServerType();
          if(serverType != null)
            delegate = config.getRemoteReader(serverType);
        }

        if (delegate != null)
        {
           // The remote reader supplies its own (namespace, FileQuery) pairs, and the local file
           // queries are not consulted.
           return delegate.getFilesToRead();
        }
        else
        {
            String namespace = config.getNamespace();
            List<Pair<String,FileQuery>> results = new ArrayList<Pair<String, FileQuery>>();
            // Each local file query is paired with the single configured namespace. For example,
            // two queries give two pairs with the same namespace.
            for (FileQuery fileQuery : config.getFileQueryArray())
            {
                results.add(new Pair(namespace,fileQuery));
            }
            return results;
        }        
    }

    /**
     * An empty store name clears the store, so a store set for an earlier pair does not carry over
     * to this one.
     */
    private void setArtifactStore(FileQuery query)
            throws MetadataIntrospectionException {

        String artifactStoreName = query.getArtifactStore();
        if (!StringUtils.isEmpty(artifactStoreName)) {
            ArtifactStoreBean artifactStore = writer.getArtifactStore(artifactStoreName);
            MetadataManager.getInstance().setArtifactStore(artifactStore);
        } else {
            MetadataManager.getInstance().setArtifactStore(null);
        }

    }


    /**
     * Lists the directory's names and recurses with the directory's absolute path as root and a
     * null file type, so each child's type comes from its own extension.
     */
    private void readFromDirectory(File inDir, File workDir) throws Exception {
        logger.debug("Introspecting files from dir: " + inDir.getAbsolutePath());
        String[] fileArray = inDir.list();
        readFromFileArray(inDir.getAbsolutePath(), fileArray, workDir, null);
    }

    /**
     * Each entry is checked in a fixed order: a matching product reader, then a directory, then a
     * zip archive, then a BPEL file, and otherwise plain introspection. An entry that a product
     * reader claims is therefore never treated as a directory or an archive.
     */
    private void readFromFileArray(String rootDir, String[] fileArray, File workDir, String fileType) throws Exception {
        for (int i = 0; i < fileArray.length; i++)
        {
            String fileName = fileArray[i];
            URI fileURI = getFileURI(rootDir, fileName);
            File file = getFile(rootDir, fileName);

           ProductReader productReader = config.getProductReader(fileURI);

           if (productReader != null) {
                productReader.read(fileURI);
            }
            else if (file != null && file.isDirectory()) {
                logger.debug("Introspecting directory: [" + fileName + "]");
                readFromDirectory(file, workDir);
            }
            else if (FileUtils.isZipFile(fileURI))
            {
                //Extract and introspect zip files, except bpelclasses.jar under BPEL-INF/lib
                String fileURIString = fileURI.toString();
                logger.debug("Introspecting zip file: [" + fileURIString + "]");
                // Skips only an archive whose URI contains BPEL-INF/lib and ends with
                // bpelclasses.jar; every other archive is extracted.
                if (!(fileURIString.contains("BPEL-INF/lib") && fileURIString.endsWith("bpelclasses.jar")))
                {
                  // The millisecond suffix keeps extraction folders apart. For example, two
                  // archives named lib.jar extract into lib.jar<millis1> and lib.jar<millis2>.
                  String jarFolderName = FileUtils.getFileName(fileURI) + System.currentTimeMillis();
                  File jarFolder = new File(workDir, jarFolderName);
                  jarFolder.mkdir();
                  FileUtils.extractFromJar(fileURI, jarFolder);
                  readFromDirectory(jarFolder, workDir);
                  // The folder is marked for deletion only after its contents have been read, so
                  // the files exist while they are introspected.
                  MetadataManager.getInstance().markFileDirForDeletion(jarFolder);
                }
            }
            else if (isBpelFile(fileURI, fileType)) {

                //Skip the bpel files and add them to bpelFileList
                logger.debug("File: [" + fileURI + "] is BPEL file. Adding it to BPEL file list.");
                bpelFileList.add(fileURI);
            }
            else
            {
                introspectFile(fileURI, fileType);
            }
        }
    }


    private URI getFileURI(String rootDir, String fileName) throws Exception {

        if (FileUtils.isURL(fileName)) {
            return new URI(fileName);
        }
        else if (FileUtils.isURL(rootDir))
        {
            return URI.create(rootDir + "/" + fileName).normalize();
        }
        else
        {
            //Search the file in the artifact store
            ArtifactStoreBean artifactStore = MetadataManager.getInstance().getArtifactStore();

            if (artifactStore != null)
            {
               return makeArtifactStoreURI(rootDir, fileName, artifactStore);
                
            }
            else
            {
                File file = new File(rootDir, fileName);
                return file.getAbsoluteFile().toURI();
            }
        }
    }

    private URI makeArtifactStoreURI(String rootDir,
                                     String fileName,
                                     ArtifactStoreBean artifactStore)
            throws UnsupportedEncodingException, Exception {

        // A non-null root is prefixed, so the path inside the store is relative to the configured
        // root.
        if (rootDir != null)
        {
            fileName = rootDir + "/" + fileName;
        }

        //Create path to rep (resource) in the artifact store
        StringBuilder reppath = new StringBuilder();
        reppath.append(REP);
        reppath.append(artifactStore.getName());

        while (fileName.startsWith("/"))
        {
            fileName = fileName.substring(1, fileName.length());
        }
        reppath.append("/").append(fileName);
        String path = URLEncoder.encode(reppath.toString(), "UTF-8");
        String root = config.getRepository().getUri();
        // The repository's service URI is cut back to its web root, which the servlet name is then
        // appended to.
        root = getOERURIRoot(root);
        String token = writer.getAuthToken().getToken();
        token = URLEncoder.encode(token, "UTF-8");

        StringBuilder artFileURL = new StringBuilder();
        artFileURL.append(root);
        artFileURL.append(DOWNLOAD_SERVLET);
        artFileURL.append("?");
        artFileURL.append(PARAM_TOKEN);
        artFileURL.append(token);
        artFileURL.append("&");
        artFileURL.append(PARAM_PATH);
        artFileURL.append(path);

        return URI.create(artFileURL.toString());
    }

    private String getOERURIRoot(String oerURI) {
        oerURI = oerURI.replace("services/FlashlineRegistryTr", "");
        oerURI = oerURI.replace("services/FlashlineRegistry", "");

        if(!oerURI.endsWith("/")){
            oerURI = oerURI + "/";
        }

        return oerURI;
    }

    /**
     * Used by readFromFileArray only for its directory check. For a URL name it takes the URL's
     * file part (path and any query), and any other name is resolved against rootDir.
     */
    private File getFile(String rootDir, String fileName) throws Exception {

        if (FileUtils.isURL(fileName)) {
            URI fileURI = new URI(fileName);
            String uriFilename = fileURI.toURL().getFile();
            if (uriFilename != null) {
                if (fileURI.isAbsolute()) {
                    return new File(uriFilename);
                }
                else {
                    return new File(rootDir, uriFilename);
                }

            } else {
                return null;
            }

        } else {
            return new File(rootDir, fileName);
        }

    }


    /**
     * With no configured type, the type comes from the extension, e.g. "Proc.BPEL" gives ".BPEL",
     * which matches because the comparison ignores case.
     */
    private boolean isBpelFile(URI fileURI, String fileType) {

        if (fileType == null) {
            fileType = "." + FileUtils.getExtension(fileURI);
        }
        return (FILE_EXTENSION_BPEL.equalsIgnoreCase(fileType));
    }

    /**
     * Opens and closes a connection first, so an unreachable file fails with a
     * MetadataIntrospectionException. The message is built with stripUserInfo so the URL's user
     * info is left out.
     */
    private void introspectFile(URI fileURI, String fileType) throws Exception {

        //Try to get connection to the file URL
        try {
            URLConnection conn = FileUtils.openConnection(fileURI.toURL());
            conn.connect();
            conn.getInputStream().close();
        } catch (Exception ex) {
            String errMsg = "The specified file " + FileUtils.stripUserInfo(fileURI.toURL())
                    + " cannot be reached.";
            throw new MetadataIntrospectionException(errMsg, ex);
        }

        // A file with neither a configured type nor an extension is skipped without error.
        if (fileType == null ) {
            String fileExtension = FileUtils.getExtension(fileURI);
            if (fileExtension == null) {
                logger.debug("Skipping Introspection of file: ["
                        + fileURI + "] as there is no extension available.");
                return;
            } else {
                fileType = "." + fileExtension;
            }
        }

        logger.debug("Introspecting file: [" + fileURI+"]");

        logger.debug("Trying to get introspector for file type: " + fileType);
        MetadataIntrospector introspector = MetadataManager.getInstance()
                .getMetadataIntrospectorByFileType(fileType);

        // The introspector is looked up by file type, then by the full URI, then by file name; the
        // first one found is used.
        if (introspector == null) {
            //No introspector for the file type, so try getting one for the URI and then for the file name.

            introspector = MetadataManager.getInstance().getMetadataIntrospector(fileURI);

            if (introspector == null) {
                logger.debug("Trying to get introspector for file name: " + FileUtils.getFileName(fileURI));

                introspector = MetadataManager.getInstance().getMetadataIntrospectorByFileName(
                        FileUtils.getFileName(fileURI));
            }
        }

        if (introspector != null) {
            logger.debug("Introspecting file: " + fileURI);
            Entity e = introspector.introspect(fileURI);
            // A null entity is only logged. Entities reach read() through the MetadataManager
            // artifact store, not through this return value.
            if (e != null) {
                logger.debug("Introspection of file: [" + fileURI +
                        "] resulted in entity - ID: [" + e.getId() +
                        "] Name: [" + e.getName() +
                        "] Namespace: [" + e.getNamespace() + "]");
            } else {
                logger.debug("Introspection of file: [" + fileURI + "] resulted in NULL entity.");
            }
        } else {
            // A file that no introspector handles is skipped with a warning, and reading continues
            // with the next entry.
            logger.warn("Skipping introspecting of file: " + fileURI
                    + " as no introspection configuration found.");
        }
    }

    /**
     * A namespace given on the command line takes precedence; otherwise each pair's namespace
     * replaces the setting, and a null namespace leaves it unchanged.
     */
    private void setNamespaceToProjectName(String namespace) {
        //If namespace is overridden / set from command line then don't change it at the time of introspection,
        //else set namespace to project name.
        if (!config.isNamespaceOverridden() && namespace != null) {
            config.getSettings().setNamespace(namespace);
        }
    }

    /**
     * Only the remote delegate is closed; local reading holds no open resources here.
     */
    @Override
    public void close() throws IOException {
      if(delegate != null)
        delegate.close();
    }
}
