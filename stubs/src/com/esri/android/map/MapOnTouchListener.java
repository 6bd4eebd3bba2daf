// Stand-in for the map SDK (not the real SDK): a drag pans the map by its pixel movement.
package com.esri.android.map;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Only drags pan here; onTouch never calls onFling, unlike the SDK listener, which also zooms on
 * pinches.
 */
public class MapOnTouchListener implements View.OnTouchListener {
	private final MapView map;
	private MotionEvent last;

	public MapOnTouchListener(Context context, MapView map) {
		this.map = map;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			last = MotionEvent.obtain(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (last != null) {
				map.pan(event.getX() - last.getX(), event.getY() - last.getY());
				onDragPointerMove(last, event);
				last = MotionEvent.obtain(event);
			}
			break;
		case MotionEvent.ACTION_UP:
			last = null;
			break;
		}
		return true;
	}

	public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
		return true;
	}

	public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
		return true;
	}
}
