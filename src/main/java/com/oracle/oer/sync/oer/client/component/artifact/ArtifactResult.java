package com.oracle.oer.sync.oer.client.component.artifact;

import com.flashline.registry.openapi.entity.Asset;

import javax.xml.namespace.QName;

/**
 * One artifact asset found or created by an {@link ArtifactSaver}.
 */
public class ArtifactResult {

	private Asset asset;

	public ArtifactResult(Asset asset, byte[] contents, QName discriminator) {
		this.asset = asset;
	}

	public Asset getAsset() {
		return asset;
	}
}
