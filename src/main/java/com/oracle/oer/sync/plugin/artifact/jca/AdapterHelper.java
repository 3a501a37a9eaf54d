/*
 * Builds adapter-related entities for harvested services from the adapter configuration held in
 * MetadataIntrospectionConfig. createJCAAdapter makes an adapter configuration entity from
 * operation and service attributes and matches it to an adapter map entry. It then links that
 * entity to a shared adapter type, an application and an application deployment.
 * createSOAPApplication does the application and deployment part for a WSDL service whose
 * namespace matches a configured adapter. Adapter types, applications and deployments are cached
 * in per-instance maps keyed by name and used only on the createJCAAdapter path;
 * createSOAPApplication builds fresh entities on every call.
 */
package com.oracle.oer.sync.plugin.artifact.jca;

import com.flashline.util.ObjectUtil;
import com.flashline.util.StringUtils;
import com.oracle.oer.integration.harvester.AdapterAssetType;
import com.oracle.oer.integration.harvester.AdapterMapType;
import com.oracle.oer.sync.framework.MetadataIntrospectionConfig;
import com.oracle.oer.sync.framework.MetadataIntrospectionException;
import com.oracle.oer.sync.framework.impl.MetadataIntrospectorBase;
import com.oracle.oer.sync.model.AbstractEntity;
import com.oracle.oer.sync.model.Entity;
import com.oracle.oer.sync.model.TypeEntity;
import com.oracle.oer.sync.plugin.artifact.wsdl.WSDLIntrospector;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Service;

public class AdapterHelper {

	/**
	 * Source of the adapter map entries and adapter asset entries; getAdapterConfiguration is
	 * called again on each lookup rather than held.
	 */
	MetadataIntrospectionConfig configManager;

	// hash to identify unique adapter types
	private Map<String,TypeEntity> adapterTable = new HashMap<String,TypeEntity>();
    /**
     * Keyed by application name and shared by addApplicationAsset and
     * addApplicationDeploymentAsset, so both link to the same application entity.
     */
    private Map<String,TypeEntity> appTable = new HashMap<String,TypeEntity>();
	/**
	 * Keyed by application name, so every adapter configuration of one application links to the
	 * first deployment created, whose name and URI come from that first call.
	 */
	private Map<String,AbstractEntity> appDeploymentTable = new HashMap<String,AbstractEntity>();
	
	public AdapterHelper(MetadataIntrospectionConfig configManager) throws MetadataIntrospectionException{
		this.configManager = configManager;
	}
	public AbstractEntity createJCAAdapter(
			String adapterJCASpec, 
			String osbAdapterName, 
			String adapterName, 
			String adapterConfigName, 
			String opName,
			Map<String,String> opAttributes,
			Map<String,String> serviceAttributes)
			throws Exception, MetadataIntrospectionException {
		// Short form with no service entity and no endpoints; the configuration name also serves
		// as the port name, so for configuration "Cfg" and operation "read" the entity's last
		// argument becomes "Cfg/read".
		return createJCAAdapter(adapterJCASpec,osbAdapterName,adapterName,null,null,adapterConfigName,adapterConfigName,opName,opAttributes,serviceAttributes);
	}
	public AbstractEntity createJCAAdapter(
			String adapterJCASpec, 
			String osbAdapterName, 
			String adapterName, 
			Entity serviceEntity, 
			List<AbstractEntity> endpointList, 
			String adapterConfigName,
			String portName,
			String opName,
			Map<String,String> opAttributes,
			Map<String,String> serviceAttributes)
			throws Exception, MetadataIntrospectionException {
		AdapterMapType adapterType = null;
		
		// Operation attributes are added first, then service attributes, then the operation name
		// under HP_OPERATION, so a service attribute with the same key as an operation attribute
		// is added after it.
		AbstractEntity adapterEntity = new AbstractEntity(JCAIntrospector.TYPE_ADAPTER_CONFIGURATION ,null,adapterConfigName,null,null,portName + "/" + opName);

		for (Map.Entry<String, String> entry : opAttributes.entrySet()) {
			adapterEntity.addHarvesterProperty(entry.getKey(), entry.getValue());	
		}
		
		for (Map.Entry<String, String> entry : serviceAttributes.entrySet()) {
			adapterEntity.addHarvesterProperty(entry.getKey(), entry.getValue());	
		}
		
		adapterEntity.addHarvesterProperty(JCAIntrospector.HP_OPERATION,opName);
		
		
		// With no matching adapter map entry, the configuration entity is returned bare, with no
		// type, application or relationships.
		adapterType = getAdapterMapType(adapterJCASpec,osbAdapterName,adapterName);
		
		TypeEntity adapterTypeEntity = null;

		if (adapterType != null) {
			// the adapter map name is used as the adapter type name
			String adapterTypeName = adapterType.getName();

			// only create one adapter instance of each type
			if (adapterTable.get(adapterTypeName) != null) {
				adapterTypeEntity = adapterTable.get(adapterTypeName);
			} else {
				
				adapterTypeEntity = new TypeEntity(JCAIntrospector.TYPE_ADAPTER,adapterTypeName,null,null);
				setProperties(adapterTypeEntity);
				AdapterAssetType adAsset = findAdapterAsset(adapterType);
		
				if (adAsset != null){
					adapterTypeEntity.addHarvesterProperty("Application UUID",adAsset.getApplicationAssetUUID());
					adapterTypeEntity.addHarvesterProperty("Application Name",adAsset.getApplicationName());
					adapterTypeEntity.addHarvesterProperty("uuid",adAsset.getAdapterAssetUUID());
				}
		
				adapterTable.put(adapterTypeName, adapterTypeEntity);
			}
			
			// Looked up again because the value found above exists only in the branch that creates
			// a new type.
			AdapterAssetType adAsset = findAdapterAsset(adapterType);
			
			String appName = null;
			String endpointURI = null;
			if (adAsset != null){
				// Only the first endpoint's URI is used for the deployment.
				if (endpointList != null && endpointList.size() > 0){
					AbstractEntity endpointEntity = endpointList.get(0);
					endpointURI = endpointEntity.getCustomDataValue(MetadataIntrospectorBase.CD_ENDPOINT_URI);
				}
				appName = adAsset.getApplicationName();
			}
			
			// Without a matching adapter asset, appName is null and this call returns without
			// linking anything.
			addApplicationDeploymentAsset(adapterEntity,endpointURI,appName,portName);
					
			// Uses the application name stored on the type entity when it was first created, which
			// may come from an earlier call.
			addApplicationAsset(adapterTypeEntity);

			if (adapterTypeEntity != null) {
				adapterEntity.addRelationship(adapterTypeEntity,
						JCAIntrospector.REL_SERVICE_TO_ADAPTER_TYPE, true);
			}
			if (serviceEntity != null) {
				serviceEntity.addRelationship(adapterEntity,
						JCAIntrospector.REL_SERVICE_TO_ADAPTER, false);
			}
		}

		return adapterEntity;
	}

	/**
	 * Returns the first adapter map entry that matches, in configuration order. A non-null JCA
	 * spec takes priority: the entry's spec binding must equal it, and the adapter name is checked
	 * only when it is non-null. Otherwise the OSB adapter name must match, and the adapter names
	 * are compared with ObjectUtil.equalsWithNull instead of being skipped when adapterName is
	 * null. With both spec and osbAdapterName null, nothing matches.
	 */
	private AdapterMapType getAdapterMapType(String spec, String osbAdapterName, String adapterName) throws Exception {
		AdapterMapType[] adapters = configManager.getAdapterConfiguration().getAdapterArray();

		for (int i = 0; i < adapters.length; i++) {
			
			AdapterMapType adapter = adapters[i];
			
			if (spec != null){
				if (spec.equals(adapter.getJcaSpecBinding())){
					if (adapterName == null || adapterName.equals(adapter.getJcaCSAdapterName())){
						return adapter;
					}
				}
			} else if (osbAdapterName != null){
				if (osbAdapterName.equals(adapter.getOsbAdapterName())){
					if (ObjectUtil.equalsWithNull(adapterName,adapter.getJcaCSAdapterName())){
                        return adapter;
					}
				}
			}
		}
		
		return null;
	}

	/**
	 * Nothing is linked when the type entity has no application name, which is the case when no
	 * adapter asset matched while it was created.
	 */
	private void addApplicationAsset(TypeEntity adapterTypeEntity) throws Exception {
		
		String uuid = adapterTypeEntity.getHarvesterPropertyValue("Application UUID");
		String name = adapterTypeEntity.getHarvesterPropertyValue("Application Name");

		if (name == null){
			return;
		}

		TypeEntity appEntity = null;

        if (appTable.get(name) == null) {
            appEntity = new TypeEntity(JCAIntrospector.TYPE_APPLICATION,name,null,null);
            appEntity.addHarvesterProperty("uuid", uuid);
            appTable.put(name, appEntity);
        } else {
            appEntity = appTable.get(name);
            // An existing application has its uuid set again from this adapter type's value.
            appEntity.addHarvesterProperty("uuid", uuid);
		}
		
		adapterTypeEntity.addRelationship(appEntity,JCAIntrospector.REL_ADAPTER_TO_APPLICATION, false);
		appTable.put(name, appEntity);
	}

	/**
	 * The deployment and the application are each looked up by appName and created on first use. A
	 * deployment created here takes portName as its name and the endpoint URI, which may be null.
	 */
	private void addApplicationDeploymentAsset(Entity adapterConfigEntity, String uri, String appName, String portName) throws Exception{
		
		if (appName == null){
			return;
		}

		AbstractEntity deploymentEntity = null;
 
		if (appDeploymentTable.get(appName) != null){		
			deploymentEntity = appDeploymentTable.get(appName);
		} else {
			deploymentEntity = new AbstractEntity(JCAIntrospector.TYPE_APPLICATION_DEPLOYMENT, null, portName,null,null, uri);
			appDeploymentTable.put(appName,deploymentEntity);
		}
		
		TypeEntity appEntity = null;
		if (appTable.get(appName) != null){		
			appEntity = appTable.get(appName);
		} else {
			appEntity = new TypeEntity(JCAIntrospector.TYPE_APPLICATION,appName,null,null);
			appTable.put(appName,appEntity);
		}

		adapterConfigEntity.addRelationship(deploymentEntity,JCAIntrospector.REL_ADAPTER_CONFIGURATION_TO_APPLICATION_DEPLOYMENT, true);
		// The application links to its deployment with the WSDL service-to-endpoint relationship
		// type.
		appEntity.addRelationship(deploymentEntity,WSDLIntrospector.REL_SERVICE_TO_ENDPOINT, false);
	}
	
	private void setProperties(Entity adapterTypeEntity) throws Exception {
		AdapterAssetType[] adAssetArray = configManager.getAdapterConfiguration().getAdapterAssetArray();

		AdapterAssetType adAsset = null;

		for (int i = 0; i < adAssetArray.length; i++) {
			adAsset = adAssetArray[i];
			if (adapterTypeEntity.getName().equals(adAsset.getName())) {
				break;
			}
		}
		
		if (adAsset == null){
			return;
		}
	}
	
	/**
	 * Needs an adapter whose namespace matches and an adapter asset for that adapter; otherwise
	 * nothing happens. The deployment is named after the first endpoint's short name and carries
	 * its URI, or is named after the application when endpointList is empty. endpointList must not
	 * be null.
	 */
	public void createSOAPApplication(
			Service service, 
			AbstractEntity serviceEntity,
			List endpointList)
			throws Exception, MetadataIntrospectionException {
		String namespace = service.getQName().getNamespaceURI();
		AdapterMapType adapterType = getAdapterMapTypeNamespace(namespace);
		
		if (adapterType != null){
			AdapterAssetType adAsset  = findAdapterAsset(adapterType);
			if (adAsset != null){
				TypeEntity appEntity = new TypeEntity(JCAIntrospector.TYPE_APPLICATION,adAsset.getApplicationName(),null,null);
				if (adAsset.getApplicationAssetUUID() != null){
					appEntity.addHarvesterProperty("uuid", adAsset.getApplicationAssetUUID());
				}
				String name = null;
				String endpointURI = null;
				if (endpointList.size() > 0){
					AbstractEntity endpointEntity = (AbstractEntity) endpointList.get(0);
					name = endpointEntity.getShortName();
					endpointURI = endpointEntity.getCustomDataValue(MetadataIntrospectorBase.CD_ENDPOINT_URI);
				} else {
					name = adAsset.getApplicationName();
				}
				AbstractEntity depEntity = new AbstractEntity(JCAIntrospector.TYPE_APPLICATION_DEPLOYMENT, null, name,null,null, endpointURI);
				
				if (endpointList.size() > 0){
					AbstractEntity endpointEntity = (AbstractEntity) endpointList.get(0);
					depEntity.addRelationship(endpointEntity,JCAIntrospector.REL_SERVICE_TO_APPLICATION_DEPLOYMENT, false); 
				}
					
				appEntity.addRelationship(depEntity,WSDLIntrospector.REL_SERVICE_TO_ENDPOINT, false);
				serviceEntity.addRelationship(appEntity,JCAIntrospector.REL_SERVICE_TO_APPLICATION, false);
			}
		}
	}


	/**
	 * First asset whose name equals the adapter map entry's name, or null if none does.
	 */
	private AdapterAssetType findAdapterAsset(AdapterMapType adapterType) throws MetadataIntrospectionException {
		if (adapterType == null){
			return null;
		}
		AdapterAssetType adAsset = null;
		AdapterAssetType[] adAssetArray = configManager.getAdapterConfiguration().getAdapterAssetArray();
		
		for (int i = 0; i < adAssetArray.length; i++) {
			if (adapterType.getName().equals(adAssetArray[i].getName())) {
				adAsset = adAssetArray[i];
				break;
			}
		}
		
		return adAsset;
	}
	
	/**
	 * Substring match: the first entry whose namespace occurs anywhere in the service namespace
	 * wins, so "urn:x" matches "urn:x:orders". Empty namespaces are skipped because indexOf("") is
	 * 0 and would match every service.
	 */
	private AdapterMapType getAdapterMapTypeNamespace(String namespace) throws Exception {
		AdapterMapType[] adapters = configManager.getAdapterConfiguration().getAdapterArray();
		
		for (int i = 0; i < adapters.length; i++) {
			AdapterMapType adapter = adapters[i];
			if (!StringUtils.isEmpty(adapter.getNamespace())){
				if (namespace.indexOf(adapter.getNamespace()) > -1){
					return adapter;
				}
			}
		}
		
		return null;
	}
}
