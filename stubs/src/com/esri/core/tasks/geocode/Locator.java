// Stand-in for the map SDK (not the real SDK): asks an online geocode service's
// findAddressCandidates for the search text and reads its JSON candidates.
package com.esri.core.tasks.geocode;

import com.esri.core.geometry.Point;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Locator {
	private final String url;

	private Locator(String url) {
		this.url = url;
	}

	public static Locator createOnlineLocator(String url) {
		return new Locator(url);
	}

	public List<LocatorGeocodeResult> find(LocatorFindParameters p) throws Exception {
		String query = "SingleLine=" + URLEncoder.encode(p.text, "UTF-8") + "&maxLocations=" + p.maxLocations
				+ "&sourceCountry=" + URLEncoder.encode(p.sourceCountry, "UTF-8") + "&outSR=" + p.outSR.getID() + "&f=json";
		String body;
		try (InputStream in = new URL(url + "/findAddressCandidates?" + query).openStream()) {
			body = new String(in.readAllBytes(), "UTF-8");
		}
		JSONArray candidates = new JSONObject(body).getJSONArray("candidates");
		List<LocatorGeocodeResult> results = new ArrayList<>();
		for (int i = 0; i < candidates.length(); i++) {
			JSONObject c = candidates.getJSONObject(i);
			JSONObject loc = c.getJSONObject("location");
			// Only the address and point of each candidate are kept; the SDK's results also carry
			// a score and attributes, which this stub drops.
			results.add(new LocatorGeocodeResult(c.getString("address"), new Point(loc.getDouble("x"), loc.getDouble("y"))));
		}
		return results;
	}
}
