/*
 * Resolves policy URLs to their content: a path registered through registerPolicy opens its mapped
 * URL, otherwise the path is turned into an .xml resource under weblogic/wsee/policy/runtime/ and
 * loaded from the thread's context classloader. The registry is static, so every instance shares
 * it.
 */
package com.oracle.oer.sync.framework.handler.policy;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

public class Handler extends URLStreamHandler {

    private static Map<String, URL> policiesByID = new HashMap<String, URL>();

    /**
     * Opens a registered policy, or else a classloader resource under weblogic/wsee/policy/runtime/.
     */
    @Override
    protected URLConnection openConnection(final URL url) throws IOException {

        final ClassLoader cl = Thread.currentThread().getContextClassLoader();
        String path = url.getPath();

        // Lookup uses the raw path before normalization, so "/wsat" and "wsat" are different keys.
        URL contents = policiesByID.get(path);
        if (contents != null) {
            return contents.openConnection();
        }

        if (path.indexOf("/") == 0) {
            path = path.substring(1);
        }

        // allows us to call these: policy:wsat.xml or policy:weblogic/wsee/policy/runtime/wsat.xml or even
        // policy:weblogic/wsee/policy/runtime/atomic_transactions.xml
        if (!path.startsWith("weblogic/wsee/policy/runtime/")) {
            path = "weblogic/wsee/policy/runtime/" + path;
        }

        // Example: "/wsat" becomes "wsat", then "weblogic/wsee/policy/runtime/wsat", then
        // "weblogic/wsee/policy/runtime/wsat.xml".
        if (!path.endsWith(".xml")) {
            path = path + ".xml";
        }

        contents = cl.getResource(path);
        if (contents == null) {
            throw new IOException("Classloader resource not found: " + path);
        }
        return contents.openConnection();
    }

    public static void registerPolicy(String policyID, URL policyContent) {
        // Registering an ID again replaces its earlier URL.
        policiesByID.put(policyID, policyContent);
    }

    public static void clearRegisteredPolicies() {
        policiesByID.clear();
    }

}
