package Dashboard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs the packaged jar as users do, in its own JVM in a working folder, and records the HTTP calls
 * it makes.
 */
class Tool {

	/**
	 * The jar must be packaged before the tests run. The path resolves against the folder the
	 * tests start in.
	 */
	static final String JAR = Paths.get("target/algoQAUtil.jar").toAbsolutePath().toString();

	record Call(String uri, String auth, byte[] body) {
		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/**
	 * dialog holds prompt and answer pairs: each answer is typed once its prompt is on screen, as a
	 * user would. JDK_JAVA_OPTIONS in env passes system properties to the child JVM. The output ends
	 * with a line "exit status N".
	 */
	static String run(Path dir, Map<String, String> env, String[] dialog, String... args) throws Exception {
		// Uses the same JDK as the tests.
		List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-jar", JAR));
		command.addAll(List.of(args));
		// stderr is merged so one reader drains both streams and errors appear in order.
		ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true);
		pb.environment().putAll(env);
		Process p = pb.start();
		// StringBuffer, because the reader thread appends while this thread polls for prompts.
		StringBuffer out = new StringBuffer();
		// The reader runs concurrently, so the child never blocks on a full pipe while a prompt is
		// awaited.
		Thread reader = new Thread(() -> {
			try (InputStream in = p.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				}
			} catch (Exception e) {
				out.append(e);
			}
		});
		reader.start();
		// Closing stdin after the dialog gives the tool end of input at any further prompt.
		try (OutputStream in = p.getOutputStream()) {
			for (int i = 0; dialog != null && i < dialog.length; i += 2) {
				// Waits at most 600 × 50 ms = 30 s for the prompt, then types the answer anyway.
				for (int wait = 0; !out.toString().contains(dialog[i]) && wait < 600; wait++) {
					Thread.sleep(50);
				}
				in.write((dialog[i + 1] + "\n").getBytes(StandardCharsets.UTF_8));
				in.flush();
			}
		}
		// The whole run is limited to 120 s, and the output read so far is shown on failure.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the tool did not finish:\n" + out);
		// join makes sure all output is read before the exit line is added.
		reader.join();
		return out + "exit status " + p.exitValue() + "\n";
	}

	/**
	 * A loopback server that records every call and answers "STATUS BODY" from the first path
	 * prefix in answers that matches.
	 */
	static HttpServer server(List<Call> calls, Map<String, String> answers) throws Exception {
		// Port 0 takes any free port, which url() reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			calls.add(new Call(ex.getRequestURI().toString(), ex.getRequestHeaders().getFirst("Authorization"),
					ex.getRequestBody().readAllBytes()));
			// Map.of has no fixed order, so "first" holds only when no two prefixes match the same
			// path. With no match the answer is 404 {}.
			String[] answer = answers.entrySet().stream().filter(a -> ex.getRequestURI().getPath().startsWith(a.getKey()))
					.map(a -> a.getValue().split(" ", 2)).findFirst().orElse(new String[] { "404", "{}" });
			byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return server;
	}

	static List<Call> calls() {
		// Synchronized because server threads add calls while the test reads them.
		return Collections.synchronizedList(new ArrayList<>());
	}

	static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A token as the dashboard issues it, signed with the secret that Util verifies. */
	static String token(String baseUrl) {
		// The ids 7 and 42 are what the tests expect in upload queries and the batch.
		return Jwts.builder().claim("userId", 7).claim("projectId", 42).claim("userName", "qa").claim("baseUrl", baseUrl)
				.signWith(Keys.hmacShaKeyFor("YOUR_JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES".getBytes(StandardCharsets.UTF_8)),
						SignatureAlgorithm.HS256)
				.compact();
	}

	static void settings(Path file, String token, String autoHealing, String retryCount) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, "<Settings>\n\t<Token>" + token + "</Token>\n\t<AutoHealing>" + autoHealing
				+ "</AutoHealing>\n\t<RetryFailedTestCaseCount>" + retryCount + "</RetryFailedTestCaseCount>\n</Settings>\n");
	}

	static Path fixture(String name) throws Exception {
		// Works only while test resources are plain files on the classpath.
		return Paths.get(Tool.class.getResource("/" + name).toURI());
	}

	static String git(Path dir, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("git"));
		command.addAll(List.of(args));
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// Output is read before waitFor so a long output cannot block git.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		p.waitFor();
		return out;
	}
}
