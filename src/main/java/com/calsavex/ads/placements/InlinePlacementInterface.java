/*
 * Contract for placements that can create an inline container for a given request id.
 */
package com.calsavex.ads.placements;

import com.calsavex.ads.containers.InlineContainer;

public interface InlinePlacementInterface {
	public InlineContainer getContainer(String requestId);
}
