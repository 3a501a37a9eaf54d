/*
 * Holds what was read for one JCA adapter: its name, its type, address properties and
 * per-operation properties. Both maps are LinkedHashMaps, so iteration follows insertion order,
 * and the getters hand out the live maps themselves.
 */
package com.oracle.oer.sync.plugin.artifact.jca;

import java.util.LinkedHashMap;
import java.util.Map;

public class JCAInfo {
	
	private String adapterName;
	private String adapterType;
	private Map<String, String> addressProperties = new LinkedHashMap<String, String>();
	private Map<String, Map<String, String>> operationProperties = new LinkedHashMap<String, Map<String, String>>();
	
	public String getAdapterName() {
		return adapterName;
	}
	public void setAdapterName(String adapterName) {
		this.adapterName = adapterName;
	}
	public String getAdapterType() {
		return adapterType;
	}
	public void setAdapterType(String adapterType) {
		this.adapterType = adapterType;
	}
	public Map<String, String> getAddressProperties() {
		return addressProperties;
	}
	public void setAddressProperty(String key, String value) {
		addressProperties.put(key, value);
	}
	public Map<String, Map<String, String>> getOperationProperties() {
		return operationProperties;
	}
	/**
	 * Creates the inner map the first time a property is set for an operation; setting the same
	 * key again for that operation overwrites the earlier value.
	 */
	public void setOperationProperty(String operationName, String key, String value) {
		Map<String, String> props = operationProperties.get(operationName);
		if (props == null) {
			props = new LinkedHashMap<String, String>();
			operationProperties.put(operationName, props);
		}
		props.put(key, value);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("adapterName=" + adapterName);
		builder.append("\naddressProperties=" + addressProperties);
		builder.append("\noperationProperties=" + operationProperties);
		return builder.toString();
	}
	
	
}
