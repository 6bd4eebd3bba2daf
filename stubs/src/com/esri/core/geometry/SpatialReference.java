// Stand-in for the map SDK (not the real SDK): a coordinate system named by its well-known id.
package com.esri.core.geometry;

public class SpatialReference {
	public static final int WKID_WGS84 = 4326;
	private final int wkid;

	private SpatialReference(int wkid) {
		this.wkid = wkid;
	}

	public static SpatialReference create(int wkid) {
		return new SpatialReference(wkid);
	}

	public int getID() {
		return wkid;
	}
}
