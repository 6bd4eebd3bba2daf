// Working replacement of the city's web service (the real one cannot be had here): the data it
// keeps in memory and the commands of shared/service-protocol.md, each answered from what it was
// sent and what it holds.
package cityservice;

import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers each JSON command through call: findclientidbyname and signin need no token, and any
 * other command needs a token that signIn stored in sessions and that has not passed its 24-hour
 * expiry, else the answer is InvalidToken. command handles the commands open to any signed-in
 * account and passes the rest to citizenCommand only for citizen accounts. Accounts, requests,
 * files and notes take ids from the one nextId counter, starting at 1000. A failure comes back
 * with status Success and its message in errors. createcitizen, sendpasswordresetlink and
 * sendemailresetlink write a link to log, and visit runs that link's action once, such as
 * validating the new account.
 */
public class CityData {
	static final int CLIENT_ID = 308;
	static final long TOKEN_LIFE = 24 * 3600 * 1000L;

	/** The answer of one call: its Data text, SecurityStatus and Errors. */
	public static class Answer {
		public final String data, status, errors;

		Answer(String data, String status, String errors) {
			this.data = data;
			this.status = status;
			this.errors = errors;
		}
	}

	static class Account {
		String userName, password, email, firstName = "", lastName = "", phone = "";
		int id;
		boolean citizen, validated = true;
	}

	static class Session {
		Account account;
		long expires;
	}

	static class WorkType {
		int id;
		String name, color, message;
	}

	static class Address {
		int number;
		String street, city = "ExampleCity", state = "CA", zip = "94577";
		double longitude, latitude;
	}

	static class StoredFile {
		int id;
		String name, extension, data;
	}

	static class Request {
		int id;
		String guid, description, address, status = "Open";
		Account owner;
		long created;
		WorkType type;
		double longitude, latitude;
		final LinkedList<StoredFile> files = new LinkedList<>();
		final List<JSONObject> notes = new ArrayList<>();
	}

	// the client's portal switches and disclaimer
	public boolean citizenSite = true, anonymousRequests = true, disclaimer = false;
	public final List<String> log = new ArrayList<>();

	private final List<Account> accounts = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final List<WorkType> workTypes = new ArrayList<>();
	private final List<Address> addresses = new ArrayList<>();
	private final List<Request> requests = new ArrayList<>();
	private final Map<String, StoredFile> tempFiles = new HashMap<>();
	// link code to what visiting the link does
	private final Map<String, Runnable> links = new HashMap<>();
	private int nextId = 1000;

	public CityData() {
		account("SERVICE_USERNAME", "SERVICE_PASSWORD", "service@city.example", false);
		account("guest", "", "", false);
		workType(1, "Pothole", "#FF0000", "Crews fill potholes within two working days.");
		workType(2, "Streetlight Out", "#FFFF00", "");
		workType(3, "Graffiti", "#0000FF", "");
		address(100, "MAIN ST", -122.1560, 37.7250);
		address(120, "MAIN ST", -122.1556, 37.7251);
		address(200, "OAK AVE", -122.1530, 37.7270);
		address(15, "ELM ST", -122.1600, 37.7230);
		address(300, "PARK BLVD", -122.1500, 37.7300);
	}

	private Account account(String user, String password, String email, boolean citizen) {
		Account a = new Account();
		a.id = nextId++;
		a.userName = user;
		a.password = password;
		a.email = email;
		a.citizen = citizen;
		accounts.add(a);
		return a;
	}

	private void workType(int id, String name, String color, String message) {
		WorkType w = new WorkType();
		w.id = id;
		w.name = name;
		w.color = color;
		w.message = message;
		workTypes.add(w);
	}

	private void address(int number, String street, double longitude, double latitude) {
		Address a = new Address();
		a.number = number;
		a.street = street;
		a.longitude = longitude;
		a.latitude = latitude;
		addresses.add(a);
	}

	/** Runs one command; a missing field or a wrong value answers with its error. */
	public synchronized Answer call(JSONObject in) {
		try {
			String cmd = in.getString("cmd");
			if (cmd.equals("findclientidbyname"))
				return findClientIdByName(in);
			if (cmd.equals("signin"))
				return signIn(in);
			Session session = sessions.get(in.optString("token"));
			if (session == null || session.expires < System.currentTimeMillis())
				return new Answer("", "InvalidToken", "Invalid token");
			return command(cmd, in, session.account);
		} catch (JSONException e) {
			return error("Bad request: " + e.getMessage());
		}
	}

	private Answer command(String cmd, JSONObject in, Account me) throws JSONException {
		switch (cmd) {
		case "findclient":
			return findClient(in);
		case "dropdowncitizenworktypes":
			JSONArray types = new JSONArray();
			for (WorkType w : workTypes)
				types.put(new JSONObject().put("Text", w.name).put("Value", String.valueOf(w.id)).put("CustomMessage", w.message));
			return ok(types);
		case "createcitizen":
			return createCitizen(in);
		case "usernamereminder":
			Account byEmail = find(null, in.getString("email"));
			if (byEmail == null)
				return error("No account uses that email address");
			log("usernamereminder: user name for " + byEmail.email + " is " + byEmail.userName);
			return result("true");
		case "sendpasswordresetlink":
			Account byName = find(in.getString("username"), null);
			if (byName == null || !byName.citizen)
				return error("No account has that user name");
			log("sendpasswordresetlink: reset link for " + byName.userName + ": "
					+ link(in.getString("validationurl"), () -> { }));
			return result("true");
		case "findaddresses":
			return findAddresses(in.getDouble("longitude"), in.getDouble("latitude"));
		case "findnearbyworkrequest":
			return findNearby(in);
		case "createworkrequest":
			return createWorkRequest(in, me);
		case "createtempfile":
			StoredFile temp = file(in);
			String guid = UUID.randomUUID().toString();
			tempFiles.put(guid, temp);
			return ok(new JSONObject().put("Guid", guid));
		case "findworkrequestfileidsbyguid":
			Request withFiles = request(in.getString("guid"));
			if (withFiles == null)
				return error("No request has that guid");
			JSONArray ids = new JSONArray();
			for (StoredFile f : withFiles.files)
				ids.put(new JSONObject().put("Id", f.id));
			return ok(ids);
		case "findfileminimumresponse":
			return findFile(in.getInt("fileId"));
		case "findworkrequestnotesbyguid":
			Request withNotes = request(in.getString("guid"));
			return withNotes == null ? error("No request has that guid") : ok(new JSONArray(withNotes.notes));
		}
		if (!me.citizen)
			return cmd.matches("findcitizen|updatecitizen|resetpassword|sendemailresetlink|findallcitizenrequests|createfile|createworkrequestnote")
					? error("Sign in as a citizen first") : error("Unknown command " + cmd);
		return citizenCommand(cmd, in, me);
	}

	private Answer citizenCommand(String cmd, JSONObject in, Account me) throws JSONException {
		switch (cmd) {
		case "findcitizen":
			return ok(new JSONObject().put("FirstName", me.firstName).put("LastName", me.lastName)
					.put("PhoneNumber", me.phone).put("Email", me.email));
		case "updatecitizen":
			me.firstName = in.getString("firstname");
			me.lastName = in.getString("lastname");
			me.phone = in.getString("phonenumber");
			return result("true");
		case "resetpassword":
			if (!me.password.equals(in.getString("oldPassword")))
				return result("false");
			me.password = in.getString("newPassword");
			return result("true");
		case "sendemailresetlink":
			final String email = in.getString("newEmail");
			log("sendemailresetlink: link to set " + email + " for " + me.userName + ": "
					+ link(in.getString("validationUrl"), () -> me.email = email));
			return result("true");
		case "findallcitizenrequests":
			JSONArray mine = new JSONArray();
			for (Request r : requests)
				if (r.owner == me)
					mine.put(citizenRequest(r));
			return ok(new JSONObject().put("CitizenRequests", mine));
		case "createfile":
			Request r = request(in.getString("WorkRequestGuid"));
			if (r == null)
				return error("No request has that guid");
			StoredFile f = file(in);
			r.files.addFirst(f);
			return ok(new JSONObject().put("Id", f.id));
		case "createworkrequestnote":
			Request noted = request(in.getString("WorkRequestGuid"));
			if (noted == null)
				return error("No request has that guid");
			int id = nextId++;
			noted.notes.add(new JSONObject().put("Id", id).put("DatePosted", date(System.currentTimeMillis()))
					.put("UserName", me.userName).put("Note", in.getString("note")));
			return ok(new JSONObject().put("Id", id));
		}
		return error("Unknown command " + cmd);
	}

	private Answer findClientIdByName(JSONObject in) throws JSONException {
		if (!in.getString("name").equalsIgnoreCase("ExampleCity"))
			return error("No client has that name");
		return ok(new JSONObject().put("EnableCitizenSite", citizenSite).put("EnableAnonymousRequests", anonymousRequests));
	}

	private Answer signIn(JSONObject in) throws JSONException {
		if (in.getInt("clientid") != CLIENT_ID)
			return error("Unknown client");
		Account a = find(in.getString("username"), null);
		if (a == null || !a.password.equals(in.getString("password")))
			return new Answer("", "InvalidLogin", "Invalid user name or password");
		if (!a.validated)
			return new Answer("", "NotValidated", "The account has not been validated");
		Session s = new Session();
		s.account = a;
		s.expires = System.currentTimeMillis() + TOKEN_LIFE;
		String token = UUID.randomUUID().toString();
		sessions.put(token, s);
		return ok(new JSONObject().put("ClientId", CLIENT_ID).put("LoginId", a.id).put("UserName", a.userName)
				.put("Email", a.email).put("MobileSecurityLevel", a.citizen ? 1 : 5).put("WebSecurityLevel", a.citizen ? 1 : 5)
				.put("Token", token).put("TokenExpiration", date(s.expires)));
	}

	private Answer findClient(JSONObject in) throws JSONException {
		if (in.getInt("id") != CLIENT_ID)
			return error("Unknown client");
		String geocode = "http://geocode.arcgis.com/arcgis/rest/services/World/GeocodeServer";
		double[] extent = extent();
		return ok(new JSONObject().put("Id", CLIENT_ID).put("ClientName", "ExampleCity")
				.put("BasemapUrl", "http://services.arcgisonline.com/ArcGIS/rest/services/World_Street_Map/MapServer")
				.put("SatelliteUrl", "http://services.arcgisonline.com/arcgis/rest/services/World_Imagery/MapServer")
				.put("AgsMapUrl", "").put("AgsMapClientUrl", "").put("GeocodeUrl", geocode).put("GeocodeClientUrl", geocode)
				.put("GeocodeType", 1).put("GeocodeMaxResults", 3).put("GeocodeSearchDistance", 50).put("GeometryUrl", "")
				.put("GeocodeDisplayField", "Match_addr").put("GeocodeAddressField", "Address").put("GeocodeCityField", "City")
				.put("GeocodeStateField", "Region").put("GeocodeZipField", "Postal").put("DefaultCity", "ExampleCity")
				.put("DefaultState", "CA").put("DefaultZip", "94577").put("ExtentXMin", extent[0]).put("ExtentYMin", extent[1])
				.put("ExtentXMax", extent[2]).put("ExtentYMax", extent[3]).put("UniqueWorkRequestFormat", "")
				.put("InputCoordinateSystem", SpatialReference.WKID_WGS84).put("OutputCoordinateSystem", 102100)
				.put("EnableCitizenSite", citizenSite).put("FriendlyName", "Example City").put("Suspended", false)
				.put("DefaultZoomLevel", 15).put("EnableCitizenDisclaimer", disclaimer)
				.put("CitizenDisclaimer", "Requests are public records. Call 911 for emergencies."));
	}

	// the Web Mercator box around the address table
	private double[] extent() {
		double[] e = { Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
		for (Address a : addresses) {
			Point p = webMercator(a.longitude, a.latitude);
			e[0] = Math.min(e[0], p.getX());
			e[1] = Math.min(e[1], p.getY());
			e[2] = Math.max(e[2], p.getX());
			e[3] = Math.max(e[3], p.getY());
		}
		return e;
	}

	private Answer createCitizen(JSONObject in) throws JSONException {
		if (find(in.getString("username"), null) != null)
			return error("That user name is taken");
		final Account a = account(in.getString("username"), in.getString("password"), in.getString("email"), true);
		a.firstName = in.getString("firstName");
		a.lastName = in.getString("lastName");
		a.phone = in.getString("phoneNumber");
		a.validated = false;
		log("createcitizen: validation link for " + a.userName + ": " + link(in.getString("validationurl"), () -> a.validated = true));
		return ok(new JSONObject().put("UserId", String.valueOf(a.id)));
	}

	private Answer findAddresses(double longitude, double latitude) throws JSONException {
		List<Address> sorted = new ArrayList<>(addresses);
		sorted.sort((a, b) -> Double.compare(metres(a, longitude, latitude), metres(b, longitude, latitude)));
		JSONArray list = new JSONArray();
		for (int i = 0; i < 3 && i < sorted.size(); i++) {
			Address a = sorted.get(i);
			list.put(new JSONObject().put("AddressNumber", a.number).put("Street", a.street).put("City", a.city)
					.put("State", a.state).put("Zip", a.zip).put("Score", i == 0 ? -1 : (int) metres(a, longitude, latitude)));
		}
		return ok(new JSONObject().put("Addresses", list));
	}

	private Answer findNearby(JSONObject in) throws JSONException {
		boolean found = false;
		for (Request r : requests)
			found |= r.type.id == in.getInt("workTypeId") && r.status.equals("Open")
					&& metres(r.longitude, r.latitude, in.getDouble("longitude"), in.getDouble("latitude")) <= in.getDouble("searchDistance");
		return result(String.valueOf(found));
	}

	private Answer createWorkRequest(JSONObject in, Account me) throws JSONException {
		WorkType type = null;
		for (WorkType w : workTypes)
			if (String.valueOf(w.id).equals(in.getString("worktypeid")))
				type = w;
		if (type == null)
			return error("Unknown work type");
		if (request(in.getString("guid")) != null)
			return error("A request with that guid exists");
		Request r = new Request();
		r.id = nextId++;
		r.guid = in.getString("guid");
		r.owner = me;
		r.created = System.currentTimeMillis();
		r.type = type;
		r.longitude = in.getDouble("longitude");
		r.latitude = in.getDouble("latitude");
		r.description = in.getString("description");
		JSONObject nearest = new JSONObject(findAddresses(r.longitude, r.latitude).data).getJSONArray("Addresses").getJSONObject(0);
		r.address = nearest.getInt("AddressNumber") + " " + nearest.getString("Street");
		StoredFile photo = tempFiles.remove(in.optString("fileguid"));
		if (photo != null)
			r.files.add(photo);
		requests.add(r);
		return ok(new JSONObject().put("Id", r.id).put("Guid", r.guid));
	}

	private JSONObject citizenRequest(Request r) throws JSONException {
		Point p = webMercator(r.longitude, r.latitude);
		return new JSONObject().put("Id", String.valueOf(r.id)).put("Guid", r.guid).put("CreatedUserName", r.owner.userName)
				.put("ModifiedUserName", r.owner.userName).put("CreatedDate", date(r.created)).put("ModifiedDate", date(r.created))
				.put("WorkTypeName", r.type.name).put("WorkTypeColor", r.type.color).put("StatusName", r.status)
				.put("WebX", String.valueOf(p.getX())).put("WebY", String.valueOf(p.getY()))
				.put("Description", r.description).put("Address", r.address);
	}

	private Answer findFile(int id) throws JSONException {
		for (Request r : requests)
			for (StoredFile f : r.files)
				if (f.id == id)
					return ok(new JSONObject().put("Id", f.id).put("Name", f.name).put("Extension", f.extension).put("Data", f.data));
		return error("No file has that id");
	}

	private StoredFile file(JSONObject in) throws JSONException {
		StoredFile f = new StoredFile();
		f.id = nextId++;
		f.name = in.getString("name");
		f.extension = in.getString("extension");
		f.data = in.getString("data");
		return f;
	}

	/** The candidates of the map screen's address search, in the given spatial reference. */
	public synchronized JSONObject findAddressCandidates(String text, int max, int outSR) throws JSONException {
		String wanted = text.split(",")[0].trim();
		JSONArray candidates = new JSONArray();
		for (Address a : addresses) {
			if (candidates.length() < max && (a.number + " " + a.street).equalsIgnoreCase(wanted)) {
				Point p = (Point) GeometryEngine.project(new Point(a.longitude, a.latitude),
						SpatialReference.create(SpatialReference.WKID_WGS84), SpatialReference.create(outSR));
				candidates.put(new JSONObject().put("address", a.number + " " + a.street + ", " + a.city + ", " + a.state + ", " + a.zip)
						.put("location", new JSONObject().put("x", p.getX()).put("y", p.getY())).put("score", 100));
			}
		}
		return new JSONObject().put("candidates", candidates);
	}

	/** Visits a link that was logged; false when its code is unknown or used. */
	public synchronized boolean visit(String code) {
		Runnable action = links.remove(code);
		if (action != null)
			action.run();
		return action != null;
	}

	private String link(String url, Runnable action) {
		String code = UUID.randomUUID().toString().replace("-", "");
		links.put(code, action);
		return url + "?code=" + code;
	}

	private void log(String line) {
		log.add(line);
		System.out.println("cityservice: " + line);
	}

	private Account find(String userName, String email) {
		for (Account a : accounts)
			if ((userName != null && a.userName.equalsIgnoreCase(userName)) || (email != null && a.email.equalsIgnoreCase(email)))
				return a;
		return null;
	}

	private Request request(String guid) {
		for (Request r : requests)
			if (r.guid.equals(guid))
				return r;
		return null;
	}

	private static Point webMercator(double longitude, double latitude) {
		return (Point) GeometryEngine.project(new Point(longitude, latitude), SpatialReference.create(SpatialReference.WKID_WGS84),
				SpatialReference.create(102100));
	}

	private static double metres(Address a, double longitude, double latitude) {
		return metres(a.longitude, a.latitude, longitude, latitude);
	}

	// great-circle distance
	private static double metres(double lon1, double lat1, double lon2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	private static String date(long millis) {
		return "/Date(" + millis + ")/";
	}

	private static Answer ok(Object data) {
		return new Answer(data.toString(), "Success", "");
	}

	private static Answer result(String value) throws JSONException {
		return ok(new JSONObject().put("Result", value));
	}

	private static Answer error(String message) {
		return new Answer("", "Success", message);
	}
}
