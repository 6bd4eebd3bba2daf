// Working replacement of the city's web service (the real one cannot be had here): an HTTPS server
// on 127.0.0.1 port 443 that answers the app's SOAP calls to /ws7/t.asmx from CityData, and an HTTP
// server on port 80 for the map screen's findAddressCandidates search and the account links it
// logged. The names the app uses reach it through the hosts file stubs/hosts
// (-Djdk.net.hosts.file); its certificate, for map.provider.example, is in city.p12 beside this
// folder, which the test JVM trusts (-Djavax.net.ssl.trustStore).
package cityservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class CityService {
	private static CityService running;
	public volatile CityData data = new CityData();

	/** Starts the service once for this process and returns it. */
	public static synchronized CityService start() throws IOException {
		if (running == null) {
			CityService service = new CityService();
			HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
			secure.createContext("/ws7/t.asmx", service::soap);
			secure.start();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/arcgis/rest/services/World/GeocodeServer/findAddressCandidates", service::geocode);
			server.createContext("/Account/", service::link);
			server.start();
			running = service;
		}
		return running;
	}

	private static SSLContext tls() throws IOException {
		char[] password = "cityservice".toCharArray();
		try (FileInputStream in = new FileInputStream("stubs/service/city.p12")) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(managers.getKeyManagers(), null, null);
			return context;
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private void soap(HttpExchange exchange) throws IOException {
		long start = System.currentTimeMillis();
		String body;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			String json = request.getElementsByTagNameNS("*", "f").item(0).getTextContent();
			CityData.Answer a = data.call(new JSONObject(json));
			body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
					+ "<soap:Body><fResponse xmlns=\"http://tempuri.org/\"><fResult><Data>" + escape(a.data) + "</Data>"
					+ "<SecurityStatus>" + a.status + "</SecurityStatus><HasErrors>" + !a.errors.isEmpty() + "</HasErrors>"
					+ "<Errors>" + escape(a.errors) + "</Errors><EllapsedTime>" + (System.currentTimeMillis() - start)
					+ "</EllapsedTime></fResult></fResponse></soap:Body></soap:Envelope>";
		} catch (Exception e) {
			send(exchange, 400, "text/plain", "Bad request: " + e);
			return;
		}
		send(exchange, 200, "application/soap+xml; charset=utf-8", body);
	}

	private void geocode(HttpExchange exchange) throws IOException {
		Map<String, String> q = query(exchange);
		try {
			send(exchange, 200, "application/json", data.findAddressCandidates(q.getOrDefault("SingleLine", ""),
					Integer.parseInt(q.getOrDefault("maxLocations", "1")), Integer.parseInt(q.getOrDefault("outSR", "4326"))).toString());
		} catch (Exception e) {
			// Errors come back here as HTTP 400 whose "error" field is a flat string holding the
			// exception message, unlike the ArcGIS REST geocoding service, which reports an error
			// as an "error" object carrying a numeric code and a message.
			send(exchange, 400, "application/json", "{\"error\":\"" + e.getMessage() + "\"}");
		}
	}

	private void link(HttpExchange exchange) throws IOException {
		boolean done = data.visit(query(exchange).getOrDefault("code", ""));
		send(exchange, done ? 200 : 404, "text/html", done ? "<p>Done. You may return to the app.</p>" : "<p>This link is not valid.</p>");
	}

	private static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> q = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				String[] kv = pair.split("=", 2);
				q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		return q;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
