/* Stand-in for the IDE platform: an asset of the asset store (from IAssetService.getAsset). */
package com.pelnelio.ss.platform.api.content.core.asset;

public interface IAsset {
}
