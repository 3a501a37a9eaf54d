// Part of the stand-in replacing the asset repository server (which cannot be had here): its client API.
package com.flashline.registry.openapi.service.v300;

import java.net.URL;

/**
 * Gives the client of the repository at a URL.
 */
public class FlashlineRegistryTrServiceLocator {
	/**
	 * The result is an Axis stub: attachments added to it go with the next call, those of the
	 * answer are put back on it.
	 */
	public FlashlineRegistryTr getFlashlineRegistryTr(URL url) {
		return new FlashlineRegistryTrStub(url);
	}
}
