// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.service.v300;

import java.rmi.Remote;
import java.rmi.RemoteException;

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
 * The repository API. Every method but the first three takes a valid token; the DIME methods carry
 * entry content as attachments of the stub.
 */
public interface FlashlineRegistryTr extends Remote {
	AuthToken authTokenCreateWithLicense(String user, String password, String license) throws RemoteException, OpenAPIException;

	void authTokenDelete(AuthToken token) throws RemoteException, OpenAPIException;

	long getAssetMaxID() throws RemoteException, OpenAPIException;

	AssetType[] assetTypeQuery(AuthToken token, AssetTypeCriteria criteria) throws RemoteException, OpenAPIException;

	AssetType assetTypeRead(AuthToken token, long id) throws RemoteException, OpenAPIException;

	Asset assetCreate(AuthToken token, String name, String version, long assetTypeID) throws RemoteException, OpenAPIException;

	Asset assetRead(AuthToken token, long id) throws RemoteException, OpenAPIException;

	Asset assetUpdate(AuthToken token, Asset asset) throws RemoteException, OpenAPIException;

	String assetReadXml(AuthToken token, long id) throws RemoteException, OpenAPIException;

	Asset[] assetQuery(AuthToken token, AssetCriteria criteria) throws RemoteException, OpenAPIException;

	AssetSummary[] assetQuerySummary(AuthToken token, AssetCriteria criteria) throws RemoteException, OpenAPIException;

	void assetSubmit(AuthToken token, long id) throws RemoteException, OpenAPIException;

	void assetUnSubmit(AuthToken token, long id) throws RemoteException, OpenAPIException;

	void assetAccept(AuthToken token, long id) throws RemoteException, OpenAPIException;

	void assetUnAccept(AuthToken token, long id) throws RemoteException, OpenAPIException;

	void assetRegister(AuthToken token, long id) throws RemoteException, OpenAPIException;

	void assetUnRegister(AuthToken token, long id) throws RemoteException, OpenAPIException;

	void assetActivate(AuthToken token, long id) throws RemoteException, OpenAPIException;

	void assetDeactivate(AuthToken token, long id) throws RemoteException, OpenAPIException;

	void assetRetire(AuthToken token, long id) throws RemoteException, OpenAPIException;

	void assetDelete(AuthToken token, long id) throws RemoteException, OpenAPIException;

	Asset assetUpdateCustomDataString(AuthToken token, long id, String xpath, String value) throws RemoteException, OpenAPIException;

	Asset assetUpdateCustomDataNode(AuthToken token, long id, String xpath, String xml) throws RemoteException, OpenAPIException;

	Asset assetUpdateCustomDataStringArray(AuthToken token, long id, String[] xpaths, String[] values) throws RemoteException, OpenAPIException;

	String assetReadCustomDataString(AuthToken token, long id, String xpath) throws RemoteException, OpenAPIException;

	String assetReadCustomDataNode(AuthToken token, long id, String xpath) throws RemoteException, OpenAPIException;

	RelationshipType[] relationshipTypeQuery(AuthToken token, RelationshipTypeCriteria criteria) throws RemoteException, OpenAPIException;

	CategorizationType[] categorizationTypeQuery(AuthToken token, CategorizationTypeCriteria criteria) throws RemoteException, OpenAPIException;

	Categorization[] categorizationReadByType(AuthToken token, CategorizationType type, boolean sorted, boolean recursive) throws RemoteException, OpenAPIException;

	MetadataEntryTypeSummary[] metadataEntryTypeQuery(AuthToken token, MetadataEntryTypeCriteria criteria) throws RemoteException, OpenAPIException;

	MetadataEntryTypeSummary metadataEntryTypeCreate(AuthToken token, String name) throws RemoteException, OpenAPIException;

	void assetMetadataCreateDIME(AuthToken token, MetadataEntrySummary entry) throws RemoteException, OpenAPIException;

	void assetMetadataUpdateDIME(AuthToken token, MetadataEntrySummary entry) throws RemoteException, OpenAPIException;

	MetadataEntrySummary[] assetMetadataRead(AuthToken token, long assetID) throws RemoteException, OpenAPIException;

	MetadataEntrySummary[] assetMetadataReadDIME(AuthToken token, long assetID) throws RemoteException, OpenAPIException;

	void assetMetadataEntryDelete(AuthToken token, long entryID) throws RemoteException, OpenAPIException;

	ArtifactStoreBean[] artifactStoreQuery(AuthToken token, ArtifactStoreCriteria criteria, boolean create) throws RemoteException, OpenAPIException;

	RegistryUser[] userQuery(AuthToken token, UserCriteria criteria) throws RemoteException, OpenAPIException;

	Department[] departmentQuery(AuthToken token, DepartmentCriteria criteria) throws RemoteException, OpenAPIException;

	ProjectSummary[] projectQuerySummary(AuthToken token, ProjectCriteria criteria) throws RemoteException, OpenAPIException;

	Project projectCreate(AuthToken token, Project project, ProjectEntities entities) throws RemoteException, OpenAPIException;

	ImpExpJob importExecute(AuthToken token, String format, String settings, String description, String fileName) throws RemoteException, OpenAPIException;

	ImpExpJob importStatus(AuthToken token, ImpExpJob job) throws RemoteException, OpenAPIException;

	void importKill(AuthToken token, ImpExpJob job) throws RemoteException, OpenAPIException;

	void importCleanup(AuthToken token, ImpExpJob job) throws RemoteException, OpenAPIException;

	void beginTransaction(AuthToken token, NameValue[] suppression) throws RemoteException, OpenAPIException;

	void commit(AuthToken token) throws RemoteException, OpenAPIException;

	void rollback(AuthToken token) throws RemoteException, OpenAPIException;

	void transactionNOOP(AuthToken token) throws RemoteException, OpenAPIException;
}
