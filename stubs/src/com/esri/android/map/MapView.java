// Stand-in for the map SDK (not the real SDK): a view that keeps a centre and a scale in Web
// Mercator (102100) and reports each added layer as loaded on the main thread. It draws nothing.
package com.esri.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.esri.android.map.ags.ArcGISTiledMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no map and fetches no tiles in this stub, unlike the SDK's view: it only keeps a centre
 * and a scale and reports each layer as loaded on the main thread.
 */
public class MapView extends View {
	// map units (metres) per screen pixel at scale 1: 96 pixels to the inch
	static final double PIXELS_PER_METRE = 96 / 0.0254;

	private final List<ArcGISTiledMapServiceLayer> layers = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnStatusChangedListener statusListener;
	private OnZoomListener zoomListener;
	private boolean loaded;
	private Point center = new Point(0, 0);
	private double scale = 591657527.59;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addLayer(ArcGISTiledMapServiceLayer layer) {
		layers.add(layer);
		if (statusListener != null)
			reportLoaded(layer);
	}

	public void setOnStatusChangedListener(OnStatusChangedListener listener) {
		statusListener = listener;
		for (ArcGISTiledMapServiceLayer layer : layers)
			reportLoaded(layer);
	}

	private void reportLoaded(final ArcGISTiledMapServiceLayer layer) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loaded = true;
				statusListener.onStatusChanged(layer, OnStatusChangedListener.STATUS.LAYER_LOADED);
			}
		});
	}

	public void setOnZoomListener(OnZoomListener listener) {
		zoomListener = listener;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Always Web Mercator in this stub, whatever layers were added.
	 */
	public SpatialReference getSpatialReference() {
		return SpatialReference.create(102100);
	}

	public Point getCenter() {
		return center;
	}

	public double getScale() {
		return scale;
	}

	public double getResolution() {
		return scale / PIXELS_PER_METRE;
	}

	public void zoomToScale(Point centre, double scale) {
		center = centre;
		this.scale = scale;
	}

	public void zoomToResolution(Point centre, double resolution) {
		zoomToScale(centre, resolution * PIXELS_PER_METRE);
	}

	public void centerAt(Point centre, boolean animated) {
		center = centre;
	}

	public void zoomin() {
		zoom(0.5);
	}

	public void zoomout() {
		zoom(2);
	}

	private void zoom(double factor) {
		if (zoomListener != null)
			zoomListener.preAction(0, 0, factor);
		scale *= factor;
		if (zoomListener != null)
			zoomListener.postAction(0, 0, factor);
	}

	// moves the map with a drag of dx, dy pixels
	void pan(float dx, float dy) {
		center = new Point(center.getX() - dx * getResolution(), center.getY() + dy * getResolution());
	}

	public String retainState() {
		return center.getX() + "," + center.getY() + "," + scale;
	}

	public void restoreState(String state) {
		if (state == null || state.isEmpty())
			return;
		String[] s = state.split(",");
		zoomToScale(new Point(Double.parseDouble(s[0]), Double.parseDouble(s[1])), Double.parseDouble(s[2]));
	}

	/**
	 * Empty in this stub, so the map never wraps around the date line as the SDK's does.
	 */
	public void enableWrapAround(boolean enable) {
	}

	public void setEsriLogoVisible(boolean visible) {
	}
}
