package com.oracle.oer.sync.oer.client.component.name;

/**
 * Joins a (wrapped) namespace prefix and a local name. Callers pass the prefix first. Neither
 * method throws, so the entity name generators can call it without a throws clause.
 */
public class DefaultAssetNamer implements AssetNamer {

    /**
     * Null parts count as empty; control characters become spaces and the result is trimmed.
     * Other characters, such as '?', '/' and braces, are kept.
     */
    public String makeValid(String prefix, String localName) {
        String name = (prefix == null ? "" : prefix) + (localName == null ? "" : localName);
        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            builder.append(Character.isISOControl(c) ? ' ' : c);
        }
        return builder.toString().trim();
    }

    public String makeUnique(String prefix, String localName) {
        return makeValid(prefix, localName);
    }
}
