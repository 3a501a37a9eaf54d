package com.bea.aler.util.xml;

import org.jdom.Verifier;

/**
 * XML name helpers.
 */
public final class XmlUtil {

    private XmlUtil() {
    }

    /**
     * Replaces every character that is not allowed in an XML name (":" included) with "_", so
     * "Entity Type" becomes "Entity_Type". No character is added.
     */
    public static String toXMLElementName(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        StringBuilder b = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean valid = i == 0 ? Verifier.isXMLNameStartCharacter(c) : Verifier.isXMLNameCharacter(c);
            b.append(valid && c != ':' ? c : '_');
        }
        return b.toString();
    }
}
