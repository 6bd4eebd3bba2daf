// Stand-in for the map SDK (not the real SDK): told when a layer of the map has loaded.
package com.esri.android.map.event;

import java.io.Serializable;

public interface OnStatusChangedListener extends Serializable {
	enum STATUS { LAYER_LOADED }

	void onStatusChanged(Object source, STATUS status);
}
