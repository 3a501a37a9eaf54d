// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.query;

import java.io.Serializable;

/**
 * One condition of an asset query: key, operator (null = eq), value or values (any of them) and
 * value type (<code>number</code> compares as long). Equality is identity.
 */
public class SearchTerm implements Serializable {
	private static final long serialVersionUID = 1L;

	private String key;
	private String operator;
	private SearchTerm[] subTerms;
	private String value;
	private String valueType;
	private String[] values;

	public SearchTerm() {
	}

	public SearchTerm(String key, String operator, SearchTerm[] subTerms, String value, String valueType, String[] values) {
		this.key = key;
		this.operator = operator;
		this.subTerms = subTerms;
		this.value = value;
		this.valueType = valueType;
		this.values = values;
	}

	public String getKey() { return key; }
	public void setKey(String key) { this.key = key; }
	public String getOperator() { return operator; }
	public void setOperator(String operator) { this.operator = operator; }
	public SearchTerm[] getSubTerms() { return subTerms; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getValueType() { return valueType; }
	public void setValueType(String valueType) { this.valueType = valueType; }
	public String[] getValues() { return values; }
	public void setValues(String[] values) { this.values = values; }
}
