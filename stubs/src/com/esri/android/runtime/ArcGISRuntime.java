// Stand-in for the map SDK (not the real SDK): the licence client id is only kept.
package com.esri.android.runtime;

public class ArcGISRuntime {
	static String clientId;

	public static void setClientId(String id) {
		clientId = id;
	}
}
