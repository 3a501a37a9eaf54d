package com.flashline.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, URL and URI helpers. String and URI arguments may be null.
 */
public final class FileUtils {

    public static final String SYSTEM_TEMP_DIR = System.getProperty("java.io.tmpdir");

    private static final String DOWNLOAD_SERVLET = "com.flashline.cmee.servlet.enterprisetab.Download";
    private static final String PARAM_PATH = "path=";
    private static final String WSDL_QUERY = "?wsdl";
    private static final Set<String> REMOTE_PROTOCOLS = Set.of("http", "https", "ftp");
    private static final Set<String> ARCHIVE_EXTENSIONS = Set.of("zip", "jar", "war", "ear", "sar");
    private static final Pattern SCHEME = Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:");
    private static final Pattern DRIVE = Pattern.compile("^[A-Za-z]:[/\\\\]");

    /**
     * Opens a fresh connection for the URL's string form and sends its user info as Basic
     * authorization. The connection is returned unconnected.
     */
    private static final URLStreamHandler AUTH_HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            URLConnection c = new URL(u.toExternalForm()).openConnection();
            authorize(c, u);
            return c;
        }
    };

    private FileUtils() {
    }

    /**
     * True when java.net.URL accepts the string, so local paths such as "C:\x" or "a.wsdl" are
     * not URLs.
     */
    public static boolean isURL(String s) {
        return toURL(s) != null;
    }

    public static boolean isLocalURL(String s) {
        return s != null && (s.regionMatches(true, 0, "file:", 0, 5) || s.regionMatches(true, 0, "jar:file:", 0, 9));
    }

    /**
     * True for http, https and ftp URLs, which can be downloaded directly.
     */
    public static boolean isRemoteURL(String s) {
        URL u = toURL(s);
        return u != null && REMOTE_PROTOCOLS.contains(u.getProtocol());
    }

    public static URI normalize(URI u) {
        return u == null ? null : u.normalize();
    }

    /**
     * A string that is not valid URI syntax is returned unchanged.
     */
    public static String normalize(String s) {
        if (s == null) {
            return null;
        }
        try {
            return new URI(s).normalize().toString();
        } catch (URISyntaxException e) {
            return s;
        }
    }

    /**
     * Resolves a location, which may be a URI, a relative URI or a file path, against an
     * optional base. Relative locations inside a jar URI are resolved within the jar, and
     * against an artifact store download URL within its path parameter.
     */
    public static URI resolveURI(String location, URI base) throws URISyntaxException {
        String loc = location.trim().replace('\\', '/').replace(" ", "%20");
        if (SCHEME.matcher(loc).find()) {
            return new URI(loc);
        }
        if (DRIVE.matcher(loc).find() || base == null) {
            return new File(location.trim()).getAbsoluteFile().toURI();
        }
        String baseString = base.toString();
        String download = downloadPath(baseString);
        if (download != null) {
            String rep = new URI(download.replace(" ", "%20")).resolve(new URI(loc)).toString().replace("%20", " ");
            return new URI(baseString.substring(0, baseString.lastIndexOf(PARAM_PATH) + PARAM_PATH.length())
                    + URLEncoder.encode(rep, StandardCharsets.UTF_8));
        }
        int inner = baseString.indexOf("!/");
        if (base.isOpaque() && inner >= 0) {
            return new URI(baseString.substring(0, inner + 1)
                    + new URI(baseString.substring(inner + 1)).resolve(new URI(loc)).normalize());
        }
        return base.resolve(new URI(loc));
    }

    /**
     * Returns the URI of the containing directory, without a trailing slash.
     */
    public static URI getBaseURI(URI u) throws URISyntaxException {
        String s = cutQuery(u.toString());
        int slash = s.lastIndexOf('/');
        return new URI(slash < 0 ? "" : s.substring(0, slash));
    }

    /**
     * Gives one spelling for equal absolute URIs with a host: scheme and host lower case, default
     * port dropped, path normalized. Anything else is returned unchanged.
     */
    public static String canonicalizeURI(String s) {
        if (s == null) {
            return null;
        }
        URI u;
        try {
            u = new URI(s).normalize();
        } catch (URISyntaxException e) {
            return s;
        }
        if (!u.isAbsolute() || u.isOpaque() || u.getHost() == null) {
            return s;
        }
        String scheme = u.getScheme().toLowerCase();
        int port = u.getPort();
        if ((scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443)) {
            port = -1;
        }
        StringBuilder b = new StringBuilder(scheme).append("://");
        if (u.getRawUserInfo() != null) {
            b.append(u.getRawUserInfo()).append('@');
        }
        b.append(u.getHost().toLowerCase());
        if (port != -1) {
            b.append(':').append(port);
        }
        b.append(u.getRawPath());
        if (u.getRawQuery() != null) {
            b.append('?').append(u.getRawQuery());
        }
        if (u.getRawFragment() != null) {
            b.append('#').append(u.getRawFragment());
        }
        return b.toString();
    }

    public static String getExtension(URI u) {
        return u == null ? null : getExtension(u.toString());
    }

    /**
     * Returns the extension without the dot, case preserved, or null when there is none. URLs
     * ending in "?wsdl" give "wsdl"; artifact store download URLs use their path parameter.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return null;
        }
        String path = downloadPath(name);
        String s = path != null ? path : name;
        if (isWsdlQuery(s)) {
            return "wsdl";
        }
        s = cutQuery(s);
        s = s.substring(Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\')) + 1);
        int dot = s.lastIndexOf('.');
        return dot < 0 || dot == s.length() - 1 ? null : s.substring(dot + 1);
    }

    /**
     * Returns the last segment of the decoded path. URLs ending in "?wsdl" get ".wsdl" appended;
     * artifact store download URLs use their path parameter.
     */
    public static String getFileName(URI u) {
        if (u == null) {
            return null;
        }
        String s = u.toString();
        String path = downloadPath(s);
        if (path != null) {
            return StringUtils.getShortName(path);
        }
        String name = StringUtils.getShortName(u.isOpaque() ? u.getSchemeSpecificPart() : u.getPath());
        return isWsdlQuery(s) ? name + ".wsdl" : name;
    }

    public static boolean isZipFile(URI u) {
        String extension = getExtension(u);
        return extension != null && ARCHIVE_EXTENSIONS.contains(extension.toLowerCase());
    }

    /**
     * Opens the connection, sending the URL's user info as Basic authorization, and performs the
     * request, so that failures (FileNotFoundException on 404) surface here and getURL() reflects
     * redirects.
     */
    public static URLConnection openConnection(URL u) throws IOException {
        URLConnection c = u.openConnection();
        authorize(c, u);
        c.getInputStream();
        return c;
    }

    public static InputStream openStream(URL u) throws IOException {
        return openConnection(u).getInputStream();
    }

    /**
     * Returns a URL with the same string form that applies the URL's user info as Basic
     * authorization whoever opens it. URLs without user info are returned as they are.
     */
    public static URL convertURL(URL u) {
        if (u == null || u.getUserInfo() == null) {
            return u;
        }
        try {
            return new URL(null, u.toExternalForm(), AUTH_HANDLER);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static byte[] readURLAsBinary(URL u) throws IOException {
        try (InputStream in = openStream(u)) {
            return in.readAllBytes();
        }
    }

    public static byte[] readFileAsBinary(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    /**
     * True if the location can be opened.
     */
    public static boolean exists(URI u) {
        if (u == null) {
            return false;
        }
        try (InputStream in = openStream(u.toURL())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Extracts a zip archive into an existing directory. Entries that would land outside it are
     * skipped.
     */
    public static void extractFromJar(URI archive, File destDir) throws IOException {
        String destPath = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(openStream(archive.toURL()))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Deletes a file or a directory tree without following symbolic links. Returns true if the
     * file no longer exists.
     */
    public static boolean deleteRecursive(File f) {
        if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursive(child);
                }
            }
        }
        f.delete();
        return !f.exists();
    }

    /**
     * Closes quietly; null is ignored.
     */
    public static void close(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException e) {
            // nothing to do
        }
    }

    /**
     * Removes "user[:password]@" from every URL in the text.
     */
    public static String stripUserInfo(String text) {
        return text == null ? null : text.replaceAll("([A-Za-z][A-Za-z0-9+.-]*://)[^/?#@\\s]+@", "$1");
    }

    public static String stripUserInfo(URL u) {
        return u == null ? null : stripUserInfo(u.toExternalForm());
    }

    private static URL toURL(String s) {
        if (s == null) {
            return null;
        }
        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private static void authorize(URLConnection c, URL u) {
        String userInfo = u.getUserInfo();
        if (userInfo != null) {
            String credentials = URLDecoder.decode(userInfo.replace("+", "%2B"), StandardCharsets.UTF_8);
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * For an artifact store download URL, the decoded value of its path parameter; otherwise null.
     */
    static String downloadPath(String s) {
        int query = s.indexOf('?');
        if (query < 0 || !s.substring(0, query).endsWith(DOWNLOAD_SERVLET)) {
            return null;
        }
        for (String param : s.substring(query + 1).split("&")) {
            if (param.startsWith(PARAM_PATH)) {
                return URLDecoder.decode(param.substring(PARAM_PATH.length()), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static boolean isWsdlQuery(String s) {
        return s.regionMatches(true, s.length() - WSDL_QUERY.length(), WSDL_QUERY, 0, WSDL_QUERY.length());
    }

    private static String cutQuery(String s) {
        int query = s.indexOf('?');
        if (query >= 0) {
            s = s.substring(0, query);
        }
        int fragment = s.indexOf('#');
        return fragment < 0 ? s : s.substring(0, fragment);
    }
}
