// Stand-in for the map SDK (not the real SDK): a polygon, only held as a type here.
package com.esri.core.geometry;

public class Polygon extends Geometry {
}
