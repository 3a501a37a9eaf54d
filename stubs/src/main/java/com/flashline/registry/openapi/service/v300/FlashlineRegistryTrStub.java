// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.service.v300;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.activation.DataHandler;

import org.apache.axis.attachments.AttachmentPart;
import org.apache.axis.attachments.OctetStream;
import org.apache.axis.attachments.OctetStreamDataSource;
import org.apache.axis.client.Stub;

import com.flashline.registry.openapi.base.OpenAPIException;
import com.flashline.registry.openapi.entity.ArtifactStoreBean;
import com.flashline.registry.openapi.entity.Asset;
import com.flashline.registry.openapi.entity.AssetSummary;
import com.flashline.registry.openapi.entity.AssetType;
import com.flashline.registry.openapi.entity.AuthToken;
import com.flashline.registry.openapi.entity.Categorization;
import com.flashline.registry.openapi.entity.CategorizationType;
import com.flashline.registry.openapi.entity.Department;
import com.flashline.registry.openapi.entity.ImpExpJob;
import com.flashline.registry.openapi.entity.MetadataEntrySummary;
import com.flashline.registry.openapi.entity.MetadataEntryTypeSummary;
import com.flashline.registry.openapi.entity.NameValue;
import com.flashline.registry.openapi.entity.Project;
import com.flashline.registry.openapi.entity.ProjectEntities;
import com.flashline.registry.openapi.entity.ProjectSummary;
import com.flashline.registry.openapi.entity.RegistryUser;
import com.flashline.registry.openapi.entity.RelationshipType;
import com.flashline.registry.openapi.query.ArtifactStoreCriteria;
import com.flashline.registry.openapi.query.AssetCriteria;
import com.flashline.registry.openapi.query.AssetTypeCriteria;
import com.flashline.registry.openapi.query.CategorizationTypeCriteria;
import com.flashline.registry.openapi.query.DepartmentCriteria;
import com.flashline.registry.openapi.query.MetadataEntryTypeCriteria;
import com.flashline.registry.openapi.query.ProjectCriteria;
import com.flashline.registry.openapi.query.RelationshipTypeCriteria;
import com.flashline.registry.openapi.query.UserCriteria;

/**
 * Client of the repository stand-in: each call is one HTTP POST of a serialized {@link Request}
 * to the endpoint, answered by a serialized {@link Reply}. Every call but the NOOP takes all
 * pending attachments along.
 */
public class FlashlineRegistryTrStub extends Stub implements FlashlineRegistryTr {

	/** A call on the wire. */
	public static class Request implements Serializable {
		private static final long serialVersionUID = 1L;
		public String method;
		public Object[] args;
		public byte[][] attachments;
	}

	/** The answer on the wire: the result, or the error message. */
	public static class Reply implements Serializable {
		private static final long serialVersionUID = 1L;
		public Object result;
		public String error;
		public byte[][] attachments = new byte[0][];
	}

	public FlashlineRegistryTrStub(URL endpoint) {
		cachedEndpoint = endpoint;
	}

	/**
	 * Each call goes out as one Java-serialized Request in a plain HTTP POST and comes back as one
	 * serialized Reply, whereas the Axis-generated client of the repository sends a SOAP envelope
	 * and carries parts as SOAP attachments; the answering server must therefore deserialize this
	 * Request class, as RepositoryStandIn does.
	 */
	private Object call(String method, Object... args) throws RemoteException {
		Request request = new Request();
		request.method = method;
		request.args = args;
		Reply reply;
		try {
			List<byte[]> parts = new ArrayList<byte[]>();
			// transactionNOOP takes no attachments, so parts added before it wait for the next
			// call, whereas a generated Axis operation hands the pending parts to every call it
			// makes.
			for (Object part : method.equals("transactionNOOP") ? new Object[0] : getAttachments()) {
				DataHandler handler = part instanceof AttachmentPart ? ((AttachmentPart) part).getActivationDataHandler() : (DataHandler) part;
				parts.add(handler.getInputStream().readAllBytes());
			}
			request.attachments = parts.toArray(new byte[0][]);
			HttpURLConnection connection = (HttpURLConnection) cachedEndpoint.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setReadTimeout(getTimeout());
			try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
				out.writeObject(request);
			}
			try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
				reply = (Reply) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new RemoteException("Repository call " + method + " failed", e);
		}
		for (byte[] bytes : reply.attachments) {
			addAttachment(new AttachmentPart(new DataHandler(new OctetStreamDataSource("data", new OctetStream(bytes)))));
		}
		// The server's failure comes back only as a message, so an API error and any other
		// server-side exception alike are raised here as an OpenAPIException with that text,
		// whereas Axis raises a fault it cannot map to a declared exception as an AxisFault;
		// answer parts were already added above, so they are present even when the call fails.
		if (reply.error != null) {
			throw new OpenAPIException(reply.error);
		}
		return reply.result;
	}

	public AuthToken authTokenCreateWithLicense(String user, String password, String license) throws RemoteException { return (AuthToken) call("authTokenCreateWithLicense", user, password, license); }
	public void authTokenDelete(AuthToken token) throws RemoteException { call("authTokenDelete", token); }
	public long getAssetMaxID() throws RemoteException { return (Long) call("getAssetMaxID"); }
	public AssetType[] assetTypeQuery(AuthToken token, AssetTypeCriteria criteria) throws RemoteException { return (AssetType[]) call("assetTypeQuery", token, criteria); }
	public AssetType assetTypeRead(AuthToken token, long id) throws RemoteException { return (AssetType) call("assetTypeRead", token, id); }
	public Asset assetCreate(AuthToken token, String name, String version, long assetTypeID) throws RemoteException { return (Asset) call("assetCreate", token, name, version, assetTypeID); }
	public Asset assetRead(AuthToken token, long id) throws RemoteException { return (Asset) call("assetRead", token, id); }
	public Asset assetUpdate(AuthToken token, Asset asset) throws RemoteException { return (Asset) call("assetUpdate", token, asset); }
	public String assetReadXml(AuthToken token, long id) throws RemoteException { return (String) call("assetReadXml", token, id); }
	public Asset[] assetQuery(AuthToken token, AssetCriteria criteria) throws RemoteException { return (Asset[]) call("assetQuery", token, criteria); }
	public AssetSummary[] assetQuerySummary(AuthToken token, AssetCriteria criteria) throws RemoteException { return (AssetSummary[]) call("assetQuerySummary", token, criteria); }
	public void assetSubmit(AuthToken token, long id) throws RemoteException { call("assetSubmit", token, id); }
	public void assetUnSubmit(AuthToken token, long id) throws RemoteException { call("assetUnSubmit", token, id); }
	public void assetAccept(AuthToken token, long id) throws RemoteException { call("assetAccept", token, id); }
	public void assetUnAccept(AuthToken token, long id) throws RemoteException { call("assetUnAccept", token, id); }
	public void assetRegister(AuthToken token, long id) throws RemoteException { call("assetRegister", token, id); }
	public void assetUnRegister(AuthToken token, long id) throws RemoteException { call("assetUnRegister", token, id); }
	public void assetActivate(AuthToken token, long id) throws RemoteException { call("assetActivate", token, id); }
	public void assetDeactivate(AuthToken token, long id) throws RemoteException { call("assetDeactivate", token, id); }
	public void assetRetire(AuthToken token, long id) throws RemoteException { call("assetRetire", token, id); }
	public void assetDelete(AuthToken token, long id) throws RemoteException { call("assetDelete", token, id); }
	public Asset assetUpdateCustomDataString(AuthToken token, long id, String xpath, String value) throws RemoteException { return (Asset) call("assetUpdateCustomDataString", token, id, xpath, value); }
	public Asset assetUpdateCustomDataNode(AuthToken token, long id, String xpath, String xml) throws RemoteException { return (Asset) call("assetUpdateCustomDataNode", token, id, xpath, xml); }
	public Asset assetUpdateCustomDataStringArray(AuthToken token, long id, String[] xpaths, String[] values) throws RemoteException { return (Asset) call("assetUpdateCustomDataStringArray", token, id, xpaths, values); }
	public String assetReadCustomDataString(AuthToken token, long id, String xpath) throws RemoteException { return (String) call("assetReadCustomDataString", token, id, xpath); }
	public String assetReadCustomDataNode(AuthToken token, long id, String xpath) throws RemoteException { return (String) call("assetReadCustomDataNode", token, id, xpath); }
	public RelationshipType[] relationshipTypeQuery(AuthToken token, RelationshipTypeCriteria criteria) throws RemoteException { return (RelationshipType[]) call("relationshipTypeQuery", token, criteria); }
	public CategorizationType[] categorizationTypeQuery(AuthToken token, CategorizationTypeCriteria criteria) throws RemoteException { return (CategorizationType[]) call("categorizationTypeQuery", token, criteria); }
	public Categorization[] categorizationReadByType(AuthToken token, CategorizationType type, boolean sorted, boolean recursive) throws RemoteException { return (Categorization[]) call("categorizationReadByType", token, type, sorted, recursive); }
	public MetadataEntryTypeSummary[] metadataEntryTypeQuery(AuthToken token, MetadataEntryTypeCriteria criteria) throws RemoteException { return (MetadataEntryTypeSummary[]) call("metadataEntryTypeQuery", token, criteria); }
	public MetadataEntryTypeSummary metadataEntryTypeCreate(AuthToken token, String name) throws RemoteException { return (MetadataEntryTypeSummary) call("metadataEntryTypeCreate", token, name); }
	public void assetMetadataCreateDIME(AuthToken token, MetadataEntrySummary entry) throws RemoteException { call("assetMetadataCreateDIME", token, entry); }
	public void assetMetadataUpdateDIME(AuthToken token, MetadataEntrySummary entry) throws RemoteException { call("assetMetadataUpdateDIME", token, entry); }
	public MetadataEntrySummary[] assetMetadataRead(AuthToken token, long assetID) throws RemoteException { return (MetadataEntrySummary[]) call("assetMetadataRead", token, assetID); }
	public MetadataEntrySummary[] assetMetadataReadDIME(AuthToken token, long assetID) throws RemoteException { return (MetadataEntrySummary[]) call("assetMetadataReadDIME", token, assetID); }
	public void assetMetadataEntryDelete(AuthToken token, long entryID) throws RemoteException { call("assetMetadataEntryDelete", token, entryID); }
	public ArtifactStoreBean[] artifactStoreQuery(AuthToken token, ArtifactStoreCriteria criteria, boolean create) throws RemoteException { return (ArtifactStoreBean[]) call("artifactStoreQuery", token, criteria, create); }
	public RegistryUser[] userQuery(AuthToken token, UserCriteria criteria) throws RemoteException { return (RegistryUser[]) call("userQuery", token, criteria); }
	public Department[] departmentQuery(AuthToken token, DepartmentCriteria criteria) throws RemoteException { return (Department[]) call("departmentQuery", token, criteria); }
	public ProjectSummary[] projectQuerySummary(AuthToken token, ProjectCriteria criteria) throws RemoteException { return (ProjectSummary[]) call("projectQuerySummary", token, criteria); }
	public Project projectCreate(AuthToken token, Project project, ProjectEntities entities) throws RemoteException { return (Project) call("projectCreate", token, project, entities); }
	public ImpExpJob importExecute(AuthToken token, String format, String settings, String description, String fileName) throws RemoteException { return (ImpExpJob) call("importExecute", token, format, settings, description, fileName); }
	public ImpExpJob importStatus(AuthToken token, ImpExpJob job) throws RemoteException { return (ImpExpJob) call("importStatus", token, job); }
	public void importKill(AuthToken token, ImpExpJob job) throws RemoteException { call("importKill", token, job); }
	public void importCleanup(AuthToken token, ImpExpJob job) throws RemoteException { call("importCleanup", token, job); }
	public void beginTransaction(AuthToken token, NameValue[] suppression) throws RemoteException { call("beginTransaction", token, suppression); }
	public void commit(AuthToken token) throws RemoteException { call("commit", token); }
	public void rollback(AuthToken token) throws RemoteException { call("rollback", token); }
	public void transactionNOOP(AuthToken token) throws RemoteException { call("transactionNOOP", token); }
}
