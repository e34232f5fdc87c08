// Stand-in for the AMap SDK's MapsInitializer: the vendor SDK is not available to this build. Only
// the offline-map cache folder that RouteReplayActivity sets; nothing reads it here.
package com.amap.api.maps;

public final class MapsInitializer {
	public static String sdcardDir = "";

	private MapsInitializer() {
	}
}
