// Stand-in for the map SDK (not the real SDK): the base type of the geometries below.
package com.esri.core.geometry;

public abstract class Geometry {
}
