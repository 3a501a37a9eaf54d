package com.oracle.oer.sync.deployment;

import com.flashline.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class DeploymentReaderBase implements DeploymentReader {
	/**
	 * Get the input stream from the <code>fileURLString</code>
	 * @param fileURLString a URL or a local file path
	 * @return the input stream from the <code>fileURLString</code>
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws FileNotFoundException
	 */
	protected static InputStream getInputStream(String fileURLString) throws IOException, MalformedURLException, FileNotFoundException {
		InputStream stream = null;
		// Anything FileUtils.isURL accepts is opened through FileUtils. Anything else is treated
		// as a local path, so a missing file throws FileNotFoundException here.
		if (FileUtils.isURL(fileURLString)) {
			stream = FileUtils.openStream(new URL(fileURLString));
		} else {
			stream = new FileInputStream(new File(fileURLString));
		}
		return stream;
	}
}
