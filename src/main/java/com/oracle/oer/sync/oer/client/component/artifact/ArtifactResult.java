package com.oracle.oer.sync.oer.client.component.artifact;

import com.flashline.registry.openapi.entity.Asset;

import javax.xml.namespace.QName;

/**
 * One artifact asset found or created by an {@link ArtifactSaver}, with the transformed content
 * it was fingerprinted from and the discriminator of that transform result (may be null).
 */
public class ArtifactResult {

	private Asset asset;
	private byte[] contents;
	private QName discriminator;

	public ArtifactResult(Asset asset, byte[] contents, QName discriminator) {
		this.asset = asset;
		this.contents = contents;
		this.discriminator = discriminator;
	}

	public Asset getAsset() {
		return asset;
	}

	public byte[] getContents() {
		return contents;
	}

	public QName getDiscriminator() {
		return discriminator;
	}
}
