// Stand-in replacing the asset repository server: the repository API over HTTP, its state in memory.
package stubs.repository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import com.flashline.registry.openapi.base.OpenAPIException;
import com.flashline.registry.openapi.entity.ArtifactStoreBean;
import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.AssetSummary;
import com.flashline.registry.openapi.entity.AssetType;
import com.flashline.registry.openapi.entity.AssignedUser;
import com.flashline.registry.openapi.entity.AuthToken;
import com.flashline.registry.openapi.entity.Categorization;
import com.flashline.registry.openapi.entity.CategorizationType;
import com.flashline.registry.openapi.entity.Department;
import com.flashline.registry.openapi.entity.FileInfo;
import com.flashline.registry.openapi.entity.ImpExpJob;
import com.flashline.registry.openapi.entity.MetadataEntrySummary;
import com.flashline.registry.openapi.entity.MetadataEntryTypeSummary;
import com.flashline.registry.openapi.entity.NameValue;
import com.flashline.registry.openapi.entity.Project;
import com.flashline.registry.openapi.entity.ProjectEntities;
import com.flashline.registry.openapi.entity.ProjectSummary;
import com.flashline.registry.openapi.entity.RegistryUser;
import com.flashline.registry.openapi.entity.RelationshipType;
import com.flashline.registry.openapi.entity.SFIDInfo;
import com.flashline.registry.openapi.query.ArtifactStoreCriteria;
import com.flashline.registry.openapi.query.AssetCriteria;
import com.flashline.registry.openapi.query.AssetTypeCriteria;
import com.flashline.registry.openapi.query.CategorizationTypeCriteria;
import com.flashline.registry.openapi.query.DepartmentCriteria;
import com.flashline.registry.openapi.query.MetadataEntryTypeCriteria;
import com.flashline.registry.openapi.query.ProjectCriteria;
import com.flashline.registry.openapi.query.RelationshipTypeCriteria;
import com.flashline.registry.openapi.query.SearchTerm;
import com.flashline.registry.openapi.query.UserCriteria;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTr;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTrStub.Reply;
import com.flashline.registry.openapi.service.v300.FlashlineRegistryTrStub.Request;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * One repository on the loopback address, seeded from a properties file (format: the comment at
 * the top of stubs/seed.properties) and kept in memory while it runs. Any POST is an API call
 * (see FlashlineRegistryTrStub), dispatched by method name and argument count onto this class;
 * a GET of &lt;root&gt;com.flashline.cmee.servlet.enterprisetab.Download?framework.authtoken=&lt;token&gt;&amp;path=rep://&lt;store&gt;/&lt;file&gt;
 * answers a file found in that artifact store with a redirect (302) to &lt;root&gt;store/&lt;store&gt;/&lt;file&gt;,
 * and a GET of such an address streams the file from the base directory of that store (404 when
 * there is none), so that relative references resolve against an address ending in the file's path.
 * <p>
 * Usage: <code>RepositoryStandIn &lt;port&gt; &lt;seed file&gt;</code>; port 0 takes a free port.
 */
public class RepositoryStandIn implements FlashlineRegistryTr {
	private static final String DOWNLOAD = "com.flashline.cmee.servlet.enterprisetab.Download";
	private static final String STORE = "/store/";
	private static final String[] ACTIVE_STATUS_NAMES = {"Active", "Inactive", "Retired"};

	static {
		// Answers go out at once instead of waiting for the client's delayed acknowledgement.
		System.setProperty("sun.net.httpserver.nodelay", "true");
	}

	private static class AssetRec implements Serializable {
		long id, typeID;
		String name, version, description, uuid = UUID.randomUUID().toString(), customData = "<custom-data/>";
		String[] keywords = {};
		long[] categorizations = {}, projects = {}, users = {};
		FileInfo[] files = {};
		SFIDInfo[] sfids = {};
		int active, registration = 10;
		boolean deleted;
		/** Relationship type ID to the targets of the outgoing edges. */
		Map<Long, Set<Long>> edges = new TreeMap<Long, Set<Long>>();
	}

	private static class EntryRec implements Serializable {
		long id, assetID;
		String type, name, sfid;
		String[] tags;
		byte[] content;
	}

	private static class CategorizationRec implements Serializable {
		long id, typeID;
		String name, recursiveName;
	}

	private static class StoreRec implements Serializable {
		String name, type, host, basepath, downloadBasepath, version;
	}

	/** Everything a transaction snapshot covers; one ID counter for all. */
	private static class State implements Serializable {
		long nextID = 1000;
		Map<Long, AssetRec> assets = new TreeMap<Long, AssetRec>();
		Map<Long, EntryRec> entries = new TreeMap<Long, EntryRec>();
		Map<Long, String> entryTypes = new TreeMap<Long, String>();
		/** Name and UUID. */
		Map<Long, String[]> assetTypes = new TreeMap<Long, String[]>();
		Map<Long, String> relationshipTypes = new TreeMap<Long, String>();
		Map<Long, String> categorizationTypes = new TreeMap<Long, String>();
		Map<Long, CategorizationRec> categorizations = new TreeMap<Long, CategorizationRec>();
		/** Login and password. */
		Map<Long, String[]> users = new TreeMap<Long, String[]>();
		Set<Long> departments = new TreeSet<Long>();
		Map<Long, String> projects = new TreeMap<Long, String>();
		Map<Long, StoreRec> stores = new TreeMap<Long, StoreRec>();
		/** State and error message. */
		Map<Long, String[]> jobs = new TreeMap<Long, String[]>();
	}

	private final HttpServer httpServer;
	private final long assetMaxID;
	private State state = new State();
	private byte[] snapshot;
	private final Set<String> tokens = new HashSet<String>();
	/** Attachments of the call being served, and those of its answer. */
	private List<byte[]> attachmentsIn;
	private List<byte[]> attachmentsOut;

	private RepositoryStandIn(int port, String seedFile) throws IOException {
		seed(seedFile);
		assetMaxID = state.nextID;
		httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		httpServer.createContext("/", this::serve);
		httpServer.start();
	}

	/** Starts the server on the port (0: a free one) with the seed file. */
	public static RepositoryStandIn start(int port, String seedFile) throws IOException {
		return new RepositoryStandIn(port, seedFile);
	}

	public int getPort() {
		return httpServer.getAddress().getPort();
	}

	public void stop() {
		httpServer.stop(0);
	}

	public static void main(String[] args) throws Exception {
		RepositoryStandIn server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Repository stand-in: port " + server.getPort());
	}

	/**
	 * Keys in sorted order, so the IDs are the same on every start; the metadata entry types the
	 * code knows by ID come first.
	 */
	private void seed(String seedFile) throws IOException {
		Properties seed = new Properties();
		try (InputStream in = new FileInputStream(seedFile)) {
			seed.load(in);
		}
		state.entryTypes.put(100L, "internal.wsdl.summary");
		state.entryTypes.put(111L, "internal.artifact.store");
		state.entryTypes.put(112L, "import.information");
		state.entryTypes.put(113L, "sync.typemap");
		for (String key : new TreeSet<String>(seed.stringPropertyNames())) {
			String kind = key.substring(0, key.indexOf('.'));
			String name = key.substring(kind.length() + 1);
			String value = seed.getProperty(key).trim();
			long id = state.nextID++;
			if (kind.equals("user")) {
				state.users.put(id, new String[] {name, value});
			} else if (kind.equals("department")) {
				state.departments.add(id);
			} else if (kind.equals("assettype")) {
				state.assetTypes.put(id, new String[] {value, name});
			} else if (kind.equals("relationshiptype")) {
				state.relationshipTypes.put(id, value);
			} else if (kind.equals("project")) {
				state.projects.put(id, value);
			} else if (kind.equals("artifactstore")) {
				String[] fields = value.split(",", -1);
				newStore(id, name, fields[0], fields[1], fields[2], fields[3], null);
			} else if (kind.equals("categorizationtype")) {
				state.categorizationTypes.put(id, name);
				for (String path : value.split(",")) {
					String recursiveName = null;
					for (String step : path.trim().split("/")) {
						recursiveName = recursiveName == null ? step : recursiveName + "/" + step;
						if (!step.isEmpty() && findCategorization(id, recursiveName) == null) {
							CategorizationRec c = new CategorizationRec();
							c.id = state.nextID++;
							c.typeID = id;
							c.name = step;
							c.recursiveName = recursiveName;
							state.categorizations.put(c.id, c);
						}
					}
				}
			} else {
				throw new IOException("Unknown seed key " + key);
			}
		}
	}

	private CategorizationRec findCategorization(long typeID, String recursiveName) {
		for (CategorizationRec c : state.categorizations.values()) {
			if (c.typeID == typeID && c.recursiveName.equals(recursiveName)) {
				return c;
			}
		}
		return null;
	}

	private StoreRec newStore(long id, String name, String type, String host, String basepath, String downloadBasepath, String version) {
		StoreRec s = new StoreRec();
		s.name = name;
		s.type = type;
		s.host = host;
		s.basepath = basepath;
		s.downloadBasepath = downloadBasepath;
		s.version = version;
		state.stores.put(id, s);
		return s;
	}

	private void serve(HttpExchange exchange) throws IOException {
		if (exchange.getRequestMethod().equals("POST")) {
			Reply reply;
			try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
				reply = call((Request) in.readObject());
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
			ByteArrayOutputStream body = serialize(reply);
			exchange.sendResponseHeaders(200, body.size());
			body.writeTo(exchange.getResponseBody());
		} else {
			String path = exchange.getRequestURI().getPath();
			int store = path.indexOf(STORE);
			String rep = store < 0 ? downloadRep(path, exchange.getRequestURI().getRawQuery()) : path.substring(store + STORE.length());
			File file = rep == null ? null : storeFile(rep);
			if (rep == null) {
				exchange.sendResponseHeaders(403, -1);
			} else if (file == null || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else if (store < 0) {
				exchange.getResponseHeaders().set("Location", path.substring(0, path.length() - DOWNLOAD.length()) + STORE.substring(1) + rep.replace(" ", "%20"));
				exchange.sendResponseHeaders(302, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				Files.copy(file.toPath(), exchange.getResponseBody());
			}
		}
		exchange.close();
	}

	/** null for an invalid token; "&lt;store&gt;/&lt;file&gt;" of the path parameter, or "" when this is no download. */
	private synchronized String downloadRep(String path, String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String param : query == null ? new String[0] : query.split("&")) {
			String[] nameValue = param.split("=", 2);
			params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
		}
		if (!tokens.contains(params.get("framework.authtoken"))) {
			return null;
		}
		String rep = params.get("path");
		return path.endsWith("/" + DOWNLOAD) && rep != null && rep.startsWith("rep://") ? rep.substring("rep://".length()) : "";
	}

	/** The file of "&lt;store&gt;/&lt;file&gt;" in the base directory of that store; null when there is no such store. */
	private synchronized File storeFile(String rep) {
		for (StoreRec s : state.stores.values()) {
			if (rep.startsWith(s.name + "/")) {
				return new File(s.basepath, rep.substring(s.name.length() + 1));
			}
		}
		return null;
	}

	private synchronized Reply call(Request request) {
		Reply reply = new Reply();
		attachmentsIn = Arrays.asList(request.attachments);
		attachmentsOut = new ArrayList<byte[]>();
		try {
			Method method = null;
			for (Method m : FlashlineRegistryTr.class.getMethods()) {
				if (m.getName().equals(request.method) && m.getParameterCount() == request.args.length) {
					method = m;
				}
			}
			if (method == null) {
				throw new OpenAPIException("Unknown method " + request.method);
			}
			if (method.getParameterCount() > 0 && method.getParameterTypes()[0] == AuthToken.class && !request.method.equals("authTokenDelete")) {
				AuthToken token = (AuthToken) request.args[0];
				check(token != null && tokens.contains(token.getToken()), "invalid auth token");
			}
			reply.result = method.invoke(this, request.args);
		} catch (Exception e) {
			Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
			if (!(cause instanceof OpenAPIException)) {
				cause.printStackTrace();
			}
			reply.error = cause instanceof OpenAPIException ? ((OpenAPIException) cause).getFaultString() : cause.toString();
		}
		reply.attachments = attachmentsOut.toArray(new byte[0][]);
		return reply;
	}

	private static ByteArrayOutputStream serialize(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		}
		return bytes;
	}

	private static void check(boolean condition, String message) throws OpenAPIException {
		if (!condition) {
			throw new OpenAPIException(message);
		}
	}

	private static <T> List<T> list(T[] array) {
		return array == null ? Collections.<T>emptyList() : Arrays.asList(array);
	}

	private static long[] ids(long[] ids) {
		return ids == null ? new long[0] : ids;
	}

	private static boolean matchesName(String name, String criteria, String exactMatch) {
		return criteria == null || ("true".equals(exactMatch) ? name.equals(criteria) : name.toLowerCase().contains(criteria.toLowerCase()));
	}

	private AssetRec asset(long id) throws OpenAPIException {
		AssetRec a = state.assets.get(id);
		check(a != null, "Unknown asset " + id);
		return a;
	}

	// ---- XML of custom data, metadata entries, import and export ----

	private static Document parse(InputSource source) throws OpenAPIException {
		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(source);
		} catch (Exception e) {
			throw new OpenAPIException("Not well-formed XML: " + e.getMessage());
		}
	}

	private static Document parse(String xml) throws OpenAPIException {
		return parse(new InputSource(new StringReader(xml)));
	}

	private static String xml(Node node) throws OpenAPIException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new OpenAPIException(e.getMessage());
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				children.add((Element) n);
			}
		}
		return children;
	}

	/** The element at the path below &lt;custom-data&gt;, created if asked, else null if missing. */
	private static Element customDataElement(Document doc, String xpath, boolean create) {
		String path = xpath.replaceFirst("^/+", "").replaceFirst("^custom-data/", "");
		Element element = doc.getDocumentElement();
		for (String step : path.split("/")) {
			List<Element> found = children(element, step);
			if (found.isEmpty() && !create) {
				return null;
			}
			element = found.isEmpty() ? (Element) element.appendChild(doc.createElement(step)) : found.get(0);
		}
		return element;
	}

	/** Texts at the path (first step = root element) in every entry of the type. */
	private List<String> entryTexts(AssetRec a, String entryType, String[] path) {
		List<String> texts = new ArrayList<String>();
		for (EntryRec e : state.entries.values()) {
			if (e.assetID != a.id || !e.type.equals(entryType)) {
				continue;
			}
			List<Element> elements = new ArrayList<Element>();
			try {
				Element root = parse(new InputSource(new ByteArrayInputStream(e.content))).getDocumentElement();
				if (root.getNodeName().equals(path[0])) {
					elements.add(root);
				}
			} catch (OpenAPIException notXml) {
				continue;
			}
			for (int i = 1; i < path.length; i++) {
				List<Element> next = new ArrayList<Element>();
				for (Element element : elements) {
					next.addAll(children(element, path[i]));
				}
				elements = next;
			}
			for (Element element : elements) {
				texts.add(element.getTextContent());
			}
		}
		return texts;
	}

	// ---- search terms ----

	private List<String> searchValues(AssetRec a, String key) throws OpenAPIException {
		// Only these keys can be searched here: metadata.<entry type>/<path> over the XML of the
		// asset's entries, categorization.<type ID> over the IDs of its categorizations, and the
		// fixed keys of the switch below; any other key fails with "Unsupported search key", where
		// the repository accepts a wider set.
		if (key.startsWith("metadata.") && key.indexOf('/') > 0) {
			String[] typeAndPath = key.substring("metadata.".length()).split("/", 2);
			return entryTexts(a, typeAndPath[0], typeAndPath[1].split("/"));
		}
		if (key.startsWith("categorization.")) {
			long typeID = Long.parseLong(key.substring("categorization.".length()));
			List<String> values = new ArrayList<String>();
			for (long id : a.categorizations) {
				if (state.categorizations.get(id).typeID == typeID) {
					values.add(String.valueOf(id));
				}
			}
			return values;
		}
		switch (key) {
		case "assettypeid":
			return Arrays.asList(String.valueOf(a.typeID));
		case "status":
			return Arrays.asList(String.valueOf(a.active));
		case "id":
			return Arrays.asList(String.valueOf(a.id));
		case "name":
		case "/asset/mandatory-data/name":
			return Arrays.asList(a.name);
		case "/asset/mandatory-data/version":
			return Arrays.asList(a.version);
		case "/asset/mandatory-data/uuid":
			return Arrays.asList(a.uuid);
		case "search.assets.registrationstatus":
			return a.registration == 51 || a.registration == 52 ? Arrays.asList(String.valueOf(a.registration), "50") : Arrays.asList(String.valueOf(a.registration));
		default:
			throw new OpenAPIException("Unsupported search key " + key);
		}
	}

	private boolean matches(AssetRec a, SearchTerm term) throws OpenAPIException {
		String operator = term.getOperator() == null ? "eq" : term.getOperator().toLowerCase();
		// Nested sub-terms fail here, and so does any operator but eq and like (a null operator
		// counts as eq), although the repository's SearchTerm can carry sub-terms.
		check(term.getSubTerms() == null, "Sub-terms are not supported");
		check(operator.equals("eq") || operator.equals("like"), "Unsupported operator " + term.getOperator());
		for (String have : searchValues(a, term.getKey())) {
			for (String want : wanted(term)) {
				if (have != null && want != null && (operator.equals("like") ? like(have, want) : "number".equalsIgnoreCase(term.getValueType()) ? sameNumber(have, want) : have.equals(want))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The term's values if it has any, else its value. */
	private static List<String> wanted(SearchTerm term) {
		return term.getValues() != null && term.getValues().length > 0 ? Arrays.asList(term.getValues()) : Arrays.asList(term.getValue());
	}

	private static boolean like(String value, String pattern) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
	}

	private static boolean sameNumber(String a, String b) {
		try {
			return Long.parseLong(a.trim()) == Long.parseLong(b.trim());
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private List<AssetRec> query(AssetCriteria c) throws OpenAPIException {
		List<AssetRec> found = new ArrayList<AssetRec>();
		next: for (AssetRec a : state.assets.values()) {
			if (a.deleted || c.getAssetTypeCriteria() > 0 && a.typeID != c.getAssetTypeCriteria()
					|| !matchesName(a.name, c.getNameCriteria(), c.getExactMatchCriteria())
					|| c.getUUIDCriteria() != null && !c.getUUIDCriteria().equals(a.uuid)) {
				continue;
			}
			if (c.getSFIDCriteria() != null && Arrays.stream(a.sfids).noneMatch(s -> Arrays.asList(c.getSFIDCriteria()).contains(s.getSFIDValue()))) {
				continue;
			}
			for (SearchTerm term : list(c.getSearchTerms())) {
				if (!matches(a, term)) {
					continue next;
				}
			}
			found.add(a);
		}
		return found;
	}

	// ---- beans ----

	private Asset assetBean(AssetRec a) {
		Asset b = new Asset();
		b.setID(a.id);
		b.setName(a.name);
		b.setVersion(a.version);
		b.setTypeID(a.typeID);
		b.setDescription(a.description);
		b.setKeywords(a.keywords);
		List<Categorization> categorizations = new ArrayList<Categorization>();
		for (long id : a.categorizations) {
			categorizations.add(categorizationBean(state.categorizations.get(id)));
		}
		b.setCategorizations(categorizations.toArray(new Categorization[0]));
		b.setFiles(a.files);
		b.setSFIDInfos(a.sfids);
		b.setProducingProjectIDs(a.projects);
		AssignedUser[] users = new AssignedUser[a.users.length];
		for (int i = 0; i < users.length; i++) {
			users[i] = new AssignedUser();
			users[i].setUserID(a.users[i]);
		}
		b.setAssignedUsers(users);
		List<RelationshipType> types = new ArrayList<RelationshipType>();
		for (Map.Entry<Long, String> t : state.relationshipTypes.entrySet()) {
			Set<Long> primary = a.edges.containsKey(t.getKey()) ? a.edges.get(t.getKey()) : Collections.<Long>emptySet();
			List<Long> secondary = new ArrayList<Long>();
			for (AssetRec source : state.assets.values()) {
				if (source.edges.containsKey(t.getKey()) && source.edges.get(t.getKey()).contains(a.id)) {
					secondary.add(source.id);
				}
			}
			if (!primary.isEmpty() || !secondary.isEmpty()) {
				RelationshipType type = relationshipTypeBean(t.getValue());
				type.setPrimaryIDs(primary.stream().mapToLong(Long::longValue).toArray());
				type.setSecondaryIDs(secondary.stream().mapToLong(Long::longValue).toArray());
				types.add(type);
			}
		}
		b.setRelationshipTypes(types.toArray(new RelationshipType[0]));
		b.setDeleted(a.deleted);
		b.setActiveStatus(a.active);
		b.setActiveStatusBaseName(a.deleted ? "Deleted" : ACTIVE_STATUS_NAMES[a.active]);
		b.setRegistrationStatus(a.registration);
		return b;
	}

	private static RelationshipType relationshipTypeBean(String name) {
		RelationshipType b = new RelationshipType();
		b.setName(name);
		b.setPrimaryIDs(new long[0]);
		b.setSecondaryIDs(new long[0]);
		return b;
	}

	private static Categorization categorizationBean(CategorizationRec c) {
		Categorization b = new Categorization();
		b.setID(c.id);
		b.setTypeID(c.typeID);
		b.setName(c.name);
		b.setRecursiveName(c.recursiveName);
		return b;
	}

	private AssetType assetTypeBean(long id) {
		AssetType b = new AssetType();
		b.setID(id);
		b.setName(state.assetTypes.get(id)[0]);
		b.setUUID(state.assetTypes.get(id)[1]);
		return b;
	}

	private static MetadataEntrySummary entryBean(EntryRec e) {
		MetadataEntrySummary b = new MetadataEntrySummary();
		b.setID(e.id);
		b.setEntityTypeDef("asset");
		b.setEntityID(e.assetID);
		b.setEntryType(e.type);
		b.setName(e.name);
		b.setSFID(e.sfid);
		b.setTags(e.tags);
		return b;
	}

	private static MetadataEntryTypeSummary entryTypeBean(long id, String name) {
		MetadataEntryTypeSummary b = new MetadataEntryTypeSummary();
		b.setID(id);
		b.setName(name);
		return b;
	}

	private static ArtifactStoreBean storeBean(StoreRec s) {
		ArtifactStoreBean b = new ArtifactStoreBean();
		b.setName(s.name);
		return b;
	}

	private ImpExpJob jobBean(long id) throws OpenAPIException {
		check(state.jobs.containsKey(id), "Unknown import job " + id);
		ImpExpJob b = new ImpExpJob();
		b.setID(id);
		b.setState(state.jobs.get(id)[0]);
		b.setErrorMsg(state.jobs.get(id)[1]);
		return b;
	}

	// ---- the API ----

	public AuthToken authTokenCreateWithLicense(String user, String password, String license) throws OpenAPIException {
		check(state.users.values().stream().anyMatch(u -> u[0].equals(user) && u[1].equals(password)), "Invalid user name or password");
		AuthToken token = new AuthToken();
		token.setToken(UUID.randomUUID().toString());
		tokens.add(token.getToken());
		return token;
	}

	public void authTokenDelete(AuthToken token) {
		if (token != null) {
			tokens.remove(token.getToken());
		}
	}

	public long getAssetMaxID() {
		return assetMaxID;
	}

	public AssetType[] assetTypeQuery(AuthToken token, AssetTypeCriteria criteria) throws OpenAPIException {
		// Archetype criteria fail, and the only search term taken is uuid with eq (or no
		// operator), although the repository's AssetTypeCriteria offers both; the name criterion
		// is always an exact match here.
		check(criteria.getArcheTypeCriteria() == null, "Archetype criteria are unsupported");
		List<AssetType> found = new ArrayList<AssetType>();
		next: for (long id : state.assetTypes.keySet()) {
			AssetType type = assetTypeBean(id);
			if (!matchesName(type.getName(), criteria.getNameCriteria(), "true")) {
				continue;
			}
			for (SearchTerm term : list(criteria.getSearchTerms())) {
				check("uuid".equals(term.getKey()) && (term.getOperator() == null || term.getOperator().equalsIgnoreCase("eq")), "Unsupported asset type search term " + term.getKey());
				if (!wanted(term).contains(type.getUUID())) {
					continue next;
				}
			}
			found.add(type);
		}
		return found.toArray(new AssetType[0]);
	}

	public AssetType assetTypeRead(AuthToken token, long id) {
		return state.assetTypes.containsKey(id) ? assetTypeBean(id) : null;
	}

	public Asset assetCreate(AuthToken token, String name, String version, long assetTypeID) throws OpenAPIException {
		check(state.assetTypes.containsKey(assetTypeID), "Unknown asset type " + assetTypeID);
		AssetRec a = new AssetRec();
		a.id = state.nextID++;
		a.name = name;
		a.version = version;
		a.typeID = assetTypeID;
		state.assets.put(a.id, a);
		return assetBean(a);
	}

	public Asset assetRead(AuthToken token, long id) throws OpenAPIException {
		return assetBean(asset(id));
	}

	public Asset assetUpdate(AuthToken token, Asset asset) throws OpenAPIException {
		AssetRec a = asset(asset.getID());
		List<Long> categorizations = new ArrayList<Long>();
		for (Categorization c : list(asset.getCategorizations())) {
			check(state.categorizations.containsKey(c.getID()), "Unknown categorization " + c.getID());
			categorizations.add(c.getID());
		}
		for (long id : ids(asset.getProducingProjectIDs())) {
			check(state.projects.containsKey(id), "Unknown project " + id);
		}
		List<Long> users = new ArrayList<Long>();
		for (AssignedUser u : list(asset.getAssignedUsers())) {
			check(state.users.containsKey(u.getUserID()), "Unknown user " + u.getUserID());
			users.add(u.getUserID());
		}
		Map<Long, Set<Long>> edges = new TreeMap<Long, Set<Long>>(a.edges);
		for (RelationshipType type : list(asset.getRelationshipTypes())) {
			Long typeID = state.relationshipTypes.entrySet().stream().filter(t -> t.getValue().equals(type.getName())).map(Map.Entry::getKey).findFirst().orElse(null);
			check(typeID != null, "Unknown relationship type " + type.getName());
			Set<Long> targets = new TreeSet<Long>();
			for (long target : ids(type.getPrimaryIDs())) {
				targets.add(asset(target).id);
			}
			edges.put(typeID, targets);
		}
		a.name = asset.getName();
		a.version = asset.getVersion();
		a.description = asset.getDescription();
		a.keywords = asset.getKeywords() == null ? new String[0] : asset.getKeywords();
		a.categorizations = categorizations.stream().mapToLong(Long::longValue).toArray();
		a.files = asset.getFiles() == null ? new FileInfo[0] : asset.getFiles();
		a.sfids = asset.getSFIDInfos() == null ? new SFIDInfo[0] : asset.getSFIDInfos();
		a.projects = ids(asset.getProducingProjectIDs());
		a.users = users.stream().mapToLong(Long::longValue).toArray();
		a.edges = edges;
		return assetBean(a);
	}

	public String assetReadXml(AuthToken token, long id) throws OpenAPIException {
		AssetRec a = asset(id);
		Document doc = parse("<asset/>");
		Element root = doc.getDocumentElement();
		root.setAttribute("id", String.valueOf(a.id));
		root.setAttribute("type", state.assetTypes.get(a.typeID)[0]);
		root.setAttribute("typeID", String.valueOf(a.typeID));
		root.setAttribute("name", a.name);
		root.setAttribute("version", a.version);
		root.setAttribute("uuid", a.uuid);
		root.appendChild(doc.createElement("description")).setTextContent(a.description);
		root.appendChild(doc.importNode(parse(a.customData).getDocumentElement(), true));
		return xml(root);
	}

	public Asset[] assetQuery(AuthToken token, AssetCriteria criteria) throws OpenAPIException {
		List<Asset> found = new ArrayList<Asset>();
		for (AssetRec a : query(criteria)) {
			found.add(assetBean(a));
		}
		return found.toArray(new Asset[0]);
	}

	public AssetSummary[] assetQuerySummary(AuthToken token, AssetCriteria criteria) throws OpenAPIException {
		List<AssetSummary> found = new ArrayList<AssetSummary>();
		for (AssetRec a : query(criteria)) {
			AssetSummary s = new AssetSummary();
			s.setID(a.id);
			s.setName(a.name);
			s.setTypeID(a.typeID);
			found.add(s);
		}
		return found.toArray(new AssetSummary[0]);
	}

	public void assetSubmit(AuthToken token, long id) throws OpenAPIException {
		AssetRec a = asset(id);
		a.registration = Math.max(a.registration, 51);
	}

	public void assetUnSubmit(AuthToken token, long id) throws OpenAPIException {
		asset(id).registration = 10;
	}

	public void assetAccept(AuthToken token, long id) throws OpenAPIException {
		AssetRec a = asset(id);
		check(a.registration >= 51, "Asset " + id + " is not submitted");
		a.registration = Math.max(a.registration, 52);
	}

	public void assetUnAccept(AuthToken token, long id) throws OpenAPIException {
		AssetRec a = asset(id);
		if (a.registration >= 52) {
			a.registration = 51;
		}
	}

	public void assetRegister(AuthToken token, long id) throws OpenAPIException {
		AssetRec a = asset(id);
		check(a.registration >= 52, "Asset " + id + " is not accepted");
		a.registration = 100;
	}

	public void assetUnRegister(AuthToken token, long id) throws OpenAPIException {
		AssetRec a = asset(id);
		if (a.registration == 100) {
			a.registration = 52;
		}
	}

	public void assetActivate(AuthToken token, long id) throws OpenAPIException {
		asset(id).active = 0;
	}

	public void assetDeactivate(AuthToken token, long id) throws OpenAPIException {
		asset(id).active = 1;
	}

	public void assetRetire(AuthToken token, long id) throws OpenAPIException {
		asset(id).active = 2;
	}

	public void assetDelete(AuthToken token, long id) throws OpenAPIException {
		AssetRec a = asset(id);
		a.deleted = true;
		a.edges.clear();
		for (AssetRec source : state.assets.values()) {
			source.edges.values().forEach(targets -> targets.remove(id));
		}
	}

	public Asset assetUpdateCustomDataString(AuthToken token, long id, String xpath, String value) throws OpenAPIException {
		return assetUpdateCustomDataStringArray(token, id, new String[] {xpath}, new String[] {value});
	}

	public Asset assetUpdateCustomDataNode(AuthToken token, long id, String xpath, String xml) throws OpenAPIException {
		AssetRec a = asset(id);
		Document doc = parse(a.customData);
		Element old = customDataElement(doc, xpath, true);
		old.getParentNode().replaceChild(doc.importNode(parse(xml).getDocumentElement(), true), old);
		a.customData = xml(doc.getDocumentElement());
		return assetBean(a);
	}

	public Asset assetUpdateCustomDataStringArray(AuthToken token, long id, String[] xpaths, String[] values) throws OpenAPIException {
		AssetRec a = asset(id);
		check(xpaths.length == values.length, "Paths and values differ in number");
		Document doc = parse(a.customData);
		for (int i = 0; i < xpaths.length; i++) {
			customDataElement(doc, xpaths[i], true).setTextContent(values[i]);
		}
		a.customData = xml(doc.getDocumentElement());
		return assetBean(a);
	}

	public String assetReadCustomDataString(AuthToken token, long id, String xpath) throws OpenAPIException {
		Element element = customDataElement(parse(asset(id).customData), xpath, false);
		return element == null ? null : element.getTextContent();
	}

	public String assetReadCustomDataNode(AuthToken token, long id, String xpath) throws OpenAPIException {
		Element element = customDataElement(parse(asset(id).customData), xpath, false);
		return element == null ? null : xml(element);
	}

	public RelationshipType[] relationshipTypeQuery(AuthToken token, RelationshipTypeCriteria criteria) {
		List<RelationshipType> found = new ArrayList<RelationshipType>();
		state.relationshipTypes.forEach((id, name) -> {
			if (matchesName(name, criteria.getNameCriteria(), "true")) {
				found.add(relationshipTypeBean(name));
			}
		});
		return found.toArray(new RelationshipType[0]);
	}

	public CategorizationType[] categorizationTypeQuery(AuthToken token, CategorizationTypeCriteria criteria) {
		List<CategorizationType> found = new ArrayList<CategorizationType>();
		state.categorizationTypes.forEach((id, name) -> {
			if (matchesName(name, criteria.getNameCriteria(), "true")) {
				CategorizationType type = new CategorizationType();
				type.setID(id);
				found.add(type);
			}
		});
		return found.toArray(new CategorizationType[0]);
	}

	public Categorization[] categorizationReadByType(AuthToken token, CategorizationType type, boolean sorted, boolean recursive) {
		List<Categorization> found = new ArrayList<Categorization>();
		for (CategorizationRec c : state.categorizations.values()) {
			if (c.typeID == type.getID()) {
				found.add(categorizationBean(c));
			}
		}
		return found.toArray(new Categorization[0]);
	}

	public MetadataEntryTypeSummary[] metadataEntryTypeQuery(AuthToken token, MetadataEntryTypeCriteria criteria) {
		List<MetadataEntryTypeSummary> found = new ArrayList<MetadataEntryTypeSummary>();
		state.entryTypes.forEach((id, name) -> {
			if (matchesName(name, criteria.getNameCriteria(), "true")) {
				found.add(entryTypeBean(id, name));
			}
		});
		return found.toArray(new MetadataEntryTypeSummary[0]);
	}

	public MetadataEntryTypeSummary metadataEntryTypeCreate(AuthToken token, String name) throws OpenAPIException {
		check(!state.entryTypes.containsValue(name), "Metadata entry type " + name + " exists");
		long id = state.nextID++;
		state.entryTypes.put(id, name);
		return entryTypeBean(id, name);
	}

	public void assetMetadataCreateDIME(AuthToken token, MetadataEntrySummary entry) throws OpenAPIException {
		asset(entry.getEntityID());
		check("asset".equals(entry.getEntityTypeDef()), "Unsupported entity type " + entry.getEntityTypeDef());
		check(state.entryTypes.containsValue(entry.getEntryType()), "Unknown metadata entry type " + entry.getEntryType());
		EntryRec e = new EntryRec();
		e.content = attachmentsIn.get(0);
		e.id = state.nextID++;
		e.assetID = entry.getEntityID();
		e.type = entry.getEntryType();
		e.name = entry.getName();
		e.sfid = entry.getSFID();
		e.tags = entry.getTags();
		state.entries.put(e.id, e);
	}

	public void assetMetadataUpdateDIME(AuthToken token, MetadataEntrySummary entry) throws OpenAPIException {
		EntryRec e = state.entries.get(entry.getID());
		check(e != null, "Unknown metadata entry " + entry.getID());
		e.content = attachmentsIn.get(0);
		e.name = entry.getName() != null ? entry.getName() : e.name;
		e.sfid = entry.getSFID() != null ? entry.getSFID() : e.sfid;
		e.tags = entry.getTags() != null ? entry.getTags() : e.tags;
	}

	public MetadataEntrySummary[] assetMetadataRead(AuthToken token, long assetID) {
		List<MetadataEntrySummary> found = new ArrayList<MetadataEntrySummary>();
		for (EntryRec e : state.entries.values()) {
			if (e.assetID == assetID) {
				found.add(entryBean(e));
			}
		}
		return found.toArray(new MetadataEntrySummary[0]);
	}

	public MetadataEntrySummary[] assetMetadataReadDIME(AuthToken token, long assetID) {
		MetadataEntrySummary[] found = assetMetadataRead(token, assetID);
		for (MetadataEntrySummary entry : found) {
			attachmentsOut.add(state.entries.get(entry.getID()).content);
		}
		return found;
	}

	public void assetMetadataEntryDelete(AuthToken token, long entryID) throws OpenAPIException {
		check(state.entries.remove(entryID) != null, "Unknown metadata entry " + entryID);
	}

	public ArtifactStoreBean[] artifactStoreQuery(AuthToken token, ArtifactStoreCriteria c, boolean create) {
		List<ArtifactStoreBean> found = new ArrayList<ArtifactStoreBean>();
		for (StoreRec s : state.stores.values()) {
			if ((c.getTypeCriteria() == null || c.getTypeCriteria().equalsIgnoreCase(s.type))
					&& (c.getHostCriteria() == null || c.getHostCriteria().equals(s.host))
					&& (c.getBasepathCriteria() == null || c.getBasepathCriteria().equals(s.basepath))
					&& (c.getDownloadBasepathCriteria() == null || c.getDownloadBasepathCriteria().equals(s.downloadBasepath))
					&& (c.getVersionSpecifier() == null || c.getVersionSpecifier().equals(s.version))) {
				found.add(storeBean(s));
			}
		}
		if (found.isEmpty() && create) {
			String name = c.getHostCriteria() == null && c.getBasepathCriteria() == null ? c.getTypeCriteria()
					: (c.getHostCriteria() == null ? "" : c.getHostCriteria()) + (c.getBasepathCriteria() == null ? "" : c.getBasepathCriteria());
			found.add(storeBean(newStore(state.nextID++, name, c.getTypeCriteria(), c.getHostCriteria(), c.getBasepathCriteria(), c.getDownloadBasepathCriteria(), c.getVersionSpecifier())));
		}
		return found.toArray(new ArtifactStoreBean[0]);
	}

	public RegistryUser[] userQuery(AuthToken token, UserCriteria criteria) {
		List<RegistryUser> found = new ArrayList<RegistryUser>();
		state.users.forEach((id, user) -> {
			if (matchesName(user[0], criteria.getNameCriteria(), "true")) {
				RegistryUser b = new RegistryUser();
				b.setID(id);
				found.add(b);
			}
		});
		return found.toArray(new RegistryUser[0]);
	}

	public Department[] departmentQuery(AuthToken token, DepartmentCriteria criteria) {
		List<Department> found = new ArrayList<Department>();
		for (long id : state.departments) {
			Department b = new Department();
			b.setID(id);
			found.add(b);
		}
		return found.toArray(new Department[0]);
	}

	public ProjectSummary[] projectQuerySummary(AuthToken token, ProjectCriteria criteria) {
		List<ProjectSummary> found = new ArrayList<ProjectSummary>();
		state.projects.forEach((id, name) -> {
			if (matchesName(name, criteria.getNameCriteria(), criteria.getExactMatchCriteria())) {
				ProjectSummary b = new ProjectSummary();
				b.setID(id);
				b.setName(name);
				found.add(b);
			}
		});
		return found.toArray(new ProjectSummary[0]);
	}

	public Project projectCreate(AuthToken token, Project project, ProjectEntities entities) throws OpenAPIException {
		check(project.getName() != null && !project.getName().isEmpty(), "A project needs a name");
		check(state.departments.contains(project.getDepartmentID()), "Unknown department " + project.getDepartmentID());
		for (String leader : list(entities.getLeaderIDs())) {
			check(state.users.containsKey(Long.valueOf(leader)), "Unknown user " + leader);
		}
		state.projects.put(state.nextID++, project.getName());
		return project;
	}

	/** Each &lt;asset&gt; (as assetReadXml gives) updates the asset of the same type, name and version, or makes one. */
	public ImpExpJob importExecute(AuthToken token, String format, String settings, String description, String fileName) throws OpenAPIException {
		// The whole import runs inside this call, so the job returned is already completed or
		// failed and importStatus only rereads it, whereas the repository runs an import as a job
		// the caller polls; settings, description and file name are not read, and the document
		// comes from the first attachment of the call.
		long id = state.nextID++;
		String[] job = {"completed", null};
		state.jobs.put(id, job);
		try {
			check("flashline".equals(format), "Unsupported import format " + format);
			Element root = parse(new InputSource(new ByteArrayInputStream(attachmentsIn.get(0)))).getDocumentElement();
			for (Element e : root.getNodeName().equals("assets") ? children(root, "asset") : Arrays.asList(root)) {
				long typeID = Long.parseLong(e.getAttribute("typeID"));
				AssetRec a = null;
				for (AssetRec candidate : state.assets.values()) {
					if (!candidate.deleted && candidate.typeID == typeID && candidate.name.equals(e.getAttribute("name")) && candidate.version.equals(e.getAttribute("version"))) {
						a = candidate;
					}
				}
				if (a == null) {
					a = asset(assetCreate(token, e.getAttribute("name"), e.getAttribute("version"), typeID).getID());
				}
				for (Element d : children(e, "description")) {
					a.description = d.getTextContent();
				}
				for (Element c : children(e, "custom-data")) {
					a.customData = xml(c);
				}
			}
		} catch (Exception e) {
			job[0] = "failed";
			job[1] = e instanceof OpenAPIException ? ((OpenAPIException) e).getFaultString() : e.toString();
		}
		return jobBean(id);
	}

	public ImpExpJob importStatus(AuthToken token, ImpExpJob job) throws OpenAPIException {
		return jobBean(job.getID());
	}

	public void importKill(AuthToken token, ImpExpJob job) throws OpenAPIException {
		jobBean(job.getID());
		// No job is left running to stop: the state is simply overwritten, even for a job that
		// already completed or failed, and whatever the import changed stays.
		state.jobs.get(job.getID())[0] = "cancelled";
	}

	public void importCleanup(AuthToken token, ImpExpJob job) {
		state.jobs.remove(job.getID());
	}

	public void beginTransaction(AuthToken token, NameValue[] suppression) throws OpenAPIException {
		// One snapshot of the whole State serves the entire server rather than one transaction per
		// auth token, so a second beginTransaction fails until some client commits or rolls back,
		// and rollback undoes what every client changed since; the suppression argument is not
		// read, and tokens sit outside State, so they survive a rollback.
		check(snapshot == null, "A transaction is open");
		try {
			snapshot = serialize(state).toByteArray();
		} catch (IOException e) {
			throw new OpenAPIException(e.toString());
		}
	}

	public void commit(AuthToken token) throws OpenAPIException {
		check(snapshot != null, "No transaction is open");
		snapshot = null;
	}

	public void rollback(AuthToken token) throws OpenAPIException {
		check(snapshot != null, "No transaction is open");
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(snapshot))) {
			state = (State) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new OpenAPIException(e.toString());
		}
		snapshot = null;
	}

	public void transactionNOOP(AuthToken token) {
	}
}
