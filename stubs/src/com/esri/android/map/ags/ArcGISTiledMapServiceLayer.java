// Stand-in for the map SDK (not the real SDK): a tiled base map layer; no tiles are fetched.
package com.esri.android.map.ags;

public class ArcGISTiledMapServiceLayer {
	private boolean visible = true;

	public ArcGISTiledMapServiceLayer(String url) {
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}
}
