// Stand-in for the map SDK (not the real SDK): told before and after the map zooms.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnZoomListener extends Serializable {
	void preAction(float pivotX, float pivotY, double factor);

	void postAction(float pivotX, float pivotY, double factor);
}
