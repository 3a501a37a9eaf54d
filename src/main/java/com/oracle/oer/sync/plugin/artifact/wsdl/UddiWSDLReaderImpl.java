/*
 * Reads a WSDL only after resolving its location. A URL string is opened, and the connection's
 * final, possibly redirected, URL becomes the base, with the content read from that same
 * connection. A plain path is first turned into a file URL. Any IOException is rethrown as a
 * WSDLException with code "INVALID_WSDL".
 */
package com.oracle.oer.sync.plugin.artifact.wsdl;

import com.flashline.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

import com.ibm.wsdl.xml.WSDLReaderImpl;

import org.xml.sax.InputSource;

/**
 * This extension resolves the underlying (possibly redirected) URL before reading the WSDL.
 */
public class UddiWSDLReaderImpl extends WSDLReaderImpl {
	public Definition readWSDL(String url) throws WSDLException {

		URLConnection con = null;
		try {
			if (FileUtils.isURL(url)) {

				url = FileUtils.normalize(url);

				try {
					// If the URL is malformed, con stays null and the normalized string is read
					// directly.
					con = FileUtils.openConnection(new URL(url));
					url = con.getURL().toString();
				} catch (MalformedURLException ex) {
					// fall back to reading the URL directly
				}
			} else {
				// A plain path becomes an absolute file URL, resolved against the working
				// directory.
				url = new File(url).toURI().toURL().toString();
			}

			if (con != null) {
				InputSource source = new InputSource(con.getInputStream());
				return super.readWSDL(url, source);
			} else {
				return super.readWSDL(url);
			}
		} catch (IOException ex) {
			throw new WSDLException("INVALID_WSDL",
					"Unable to redirect to underlying URL", ex);
		}
	}
}//UddiWSDLReaderImpl
