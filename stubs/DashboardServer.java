/*
 * Stand-in for the team's dashboard server and for the GitHub pull-request API, which can't be
 * had here. It runs with the JDK alone, listens on loopback and does the work for real, with files
 * in a folder:
 *   java stubs/DashboardServer.java <port> <folder>
 *   java stubs/DashboardServer.java token <userId> <projectId> <userName> <baseUrl>
 * The second form prints the user's token for ApplicationSettings.xml, signed with the secret that
 * Util verifies.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DashboardServer {

	static final String SECRET = "YOUR_JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES";
	static Path folder;
	static int pulls = 0;

	public static void main(String[] args) throws Exception {
		if (args[0].equals("token")) {
			System.out.println(token(args[1], args[2], args[3], args[4]));
			return;
		}
		folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/algoAF/customUploadCodeFile", DashboardServer::upload);
		server.createContext("/project/addBatchExeAndResult", DashboardServer::batch);
		server.createContext("/repos/", DashboardServer::pull);
		server.createContext("/files/", ex -> {
			Path file = folder.resolve(ex.getRequestURI().getPath().substring("/files/".length()));
			if (Files.isRegularFile(file)) {
				answer(ex, 200, Files.readAllBytes(file));
			} else {
				answer(ex, 404, "{\"message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		System.out.println("Dashboard stand-in on http://127.0.0.1:" + args[0] + ", files in " + folder.toAbsolutePath());
	}

	static String token(String userId, String projectId, String userName, String baseUrl) throws Exception {
		Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
		String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
		String claims = b64.encodeToString(("{\"userId\":" + Integer.parseInt(userId) + ",\"projectId\":"
				+ Integer.parseInt(projectId) + ",\"userName\":\"" + userName + "\",\"baseUrl\":\"" + baseUrl + "\"}")
				.getBytes(StandardCharsets.UTF_8));
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		byte[] signature = mac.doFinal((header + "." + claims).getBytes(StandardCharsets.US_ASCII));
		return header + "." + claims + "." + b64.encodeToString(signature);
	}

	/**
	 * Stores every multipart part named "files" under <folder>/<projectId>/<filePath>/ and answers
	 * with the path at which the last one can be fetched back.
	 */
	static void upload(HttpExchange ex) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String contentType = ex.getRequestHeaders().getFirst("Content-Type");
		// ISO-8859-1 maps each byte to one char, so the parts can be cut as text and written back
		// as the same bytes.
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		String path = null;
		for (String part : body.split(Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
			if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"files\"") || !name.find()) {
				continue;
			}
			String relative = query.get("projectId") + "/" + query.get("filePath") + "/"
					+ Paths.get(name.group(1)).getFileName();
			Path file = folder.resolve(relative);
			Files.createDirectories(file.getParent());
			Files.write(file, part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			path = "http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + relative;
		}
		if (path == null) {
			answer(ex, 400, "{\"message\":\"No files\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String message = "upload".equals(query.get("action")) ? "Report uploaded successfully" : "File uploaded successfully";
		answer(ex, 200, ("{\"message\":\"" + message + "\",\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Stores the payload as sent and accepts it when it is a JSON object with batch_executions.
	 */
	static void batch(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		Path file = folder.resolve("batches/batch_" + System.currentTimeMillis() + ".json");
		Files.createDirectories(file.getParent());
		Files.write(file, body);
		String json = new String(body, StandardCharsets.UTF_8).trim();
		if (json.startsWith("{") && json.endsWith("}") && json.contains("\"batch_executions\"")) {
			answer(ex, 200, "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
		} else {
			answer(ex, 400, "{\"ok\":false,\"message\":\"batch_executions missing\"}".getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * POST /repos/<owner>/<repo>/pulls: records the pull request and answers with its html_url.
	 */
	static void pull(HttpExchange ex) throws IOException {
		String[] segments = ex.getRequestURI().getPath().split("/");
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		// Only POST is served here; GitHub also answers GET on this path with the list of pull
		// requests.
		if (segments.length != 5 || !segments[4].equals("pulls") || !ex.getRequestMethod().equals("POST")) {
			answer(ex, 404, "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Any non-empty value after "token " passes; GitHub checks the token and answers 401 for
		// one it does not know.
		if (auth == null || !auth.startsWith("token ") || auth.length() == 6) {
			answer(ex, 401, "{\"message\":\"Bad credentials\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// Only head and base are checked; GitHub also requires a title unless an issue is given.
		if (!Pattern.compile("\"head\"\\s*:\\s*\"[^\"]+\"").matcher(json).find()
				|| !Pattern.compile("\"base\"\\s*:\\s*\"[^\"]+\"").matcher(json).find()) {
			answer(ex, 422, "{\"message\":\"Validation Failed\"}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Numbers count up from 1 across all repositories for the life of the process, whereas
		// GitHub numbers each repository's pull requests separately, in one sequence with its
		// issues.
		int number = ++pulls;
		Path file = folder.resolve("pulls/" + segments[2] + "_" + segments[3] + "_" + number + ".json");
		Files.createDirectories(file.getParent());
		Files.write(file, json.getBytes(StandardCharsets.UTF_8));
		// The html_url points back at this server's Host header, where GitHub gives a link on
		// github.com.
		String url = "http://" + ex.getRequestHeaders().getFirst("Host") + "/" + segments[2] + "/" + segments[3] + "/pull/" + number;
		answer(ex, 201, ("{\"number\":" + number + ",\"html_url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8));
	}

	static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", status == 200 && ex.getRequestURI().getPath().startsWith("/files/")
				? "application/octet-stream" : "application/json");
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
