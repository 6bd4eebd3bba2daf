// Stand-in for the map SDK (not the real SDK): a bounding box.
package com.esri.core.geometry;

public class Envelope extends Geometry {
	final double xmin, ymin, xmax, ymax;

	public Envelope(double xmin, double ymin, double xmax, double ymax) {
		this.xmin = xmin;
		this.ymin = ymin;
		this.xmax = xmax;
		this.ymax = ymax;
	}
}
