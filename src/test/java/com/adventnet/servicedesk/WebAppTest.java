package com.adventnet.servicedesk;

import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.*;
import org.eclipse.jetty.webapp.WebAppContext;

/** Starts the webapp of src/main/webapp in-process once per test run and calls it over HTTP. */
public abstract class WebAppTest {
	private static Server server;
	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	protected static synchronized String baseUrl() throws Exception {
		if (server == null) {
			server = new Server(0);
			WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
			webapp.setParentLoaderPriority(true);
			webapp.addServletContainerInitializer(new JettyJasperInitializer());
			server.setHandler(webapp);
			server.start();
		}
		return "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/** The started webapp, for tests that add a test-only servlet. */
	protected static WebAppContext webapp() throws Exception {
		baseUrl();
		return (WebAppContext) server.getHandler();
	}

	/** Form-encodes name, value pairs. */
	protected static String form(String... pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
		}
		return sb.toString();
	}

	/** Calls the webapp as user (password equal to the login name, or none when user is null); body is form-encoded. */
	protected static HttpResponse<String> call(String method, String path, String user, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl() + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/x-www-form-urlencoded");
		if (user != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes(StandardCharsets.UTF_8)));
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
