// Stand-in for the map SDK (not the real SDK): the client id licenses nothing here.
package com.esri.android.runtime;

public class ArcGISRuntime {
	public static void setClientId(String id) {
	}
}
