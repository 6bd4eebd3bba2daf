// Stand-in for the map SDK (not the real SDK): projects points between WGS84 longitude and
// latitude (4326) and spherical Web Mercator metres (102100).
package com.esri.core.geometry;

public class GeometryEngine {
	static final double RADIUS = 6378137.0;

	public static Geometry project(Geometry geometry, SpatialReference from, SpatialReference to) {
		if (from.getID() == to.getID())
			return geometry;
		Point p = (Point) geometry;
		if (from.getID() == SpatialReference.WKID_WGS84)
			return new Point(Math.toRadians(p.getX()) * RADIUS,
					Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.getY()) / 2)) * RADIUS);
		return new Point(Math.toDegrees(p.getX() / RADIUS),
				Math.toDegrees(2 * Math.atan(Math.exp(p.getY() / RADIUS)) - Math.PI / 2));
	}
}
