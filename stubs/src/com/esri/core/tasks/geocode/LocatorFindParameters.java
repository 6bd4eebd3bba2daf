// Stand-in for the map SDK (not the real SDK): what an address search asks for.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.SpatialReference;

public class LocatorFindParameters {
	final String text;
	String sourceCountry = "";
	int maxLocations = 1;
	SpatialReference outSR = SpatialReference.create(SpatialReference.WKID_WGS84);

	public LocatorFindParameters(String text) {
		this.text = text;
	}

	public void setSourceCountry(String country) {
		sourceCountry = country;
	}

	public void setMaxLocations(int max) {
		maxLocations = max;
	}

	public void setOutSR(SpatialReference sr) {
		outSR = sr;
	}
}
