package com.calsavex.ads.placements;

import android.content.Context;

import com.calsavex.ads.containers.InlineContainer;

/**
 * Placements that can build an inline container for a given request id.
 */
public interface InlinePlacementInterface {
	public InlineContainer getContainer(Context context, String requestId);
}
