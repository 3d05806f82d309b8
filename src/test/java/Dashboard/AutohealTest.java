/*
 * Runs the packaged tool with -autoheal in a throwaway git repository whose pushes land in a local
 * bare origin and whose pull-request call reaches a recording loopback server. Each test first
 * writes a linuxAlgoAI script that plays the healing engine. It then checks what reached origin,
 * what the tool printed and which HTTP calls it made.
 */
package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * -autoheal commits and pushes in its working folder, so it runs only in a temporary repository
 * whose origin, reached through url.insteadOf, is a local bare repository.
 */
class AutohealTest {

	@TempDir
	Path root;
	Path repo;
	Path origin;
	List<Tool.Call> calls = Tool.calls();
	HttpServer server;
	Map<String, String> env;
	/**
	 * System.nanoTime makes the marker differ per run, so finding it in the output proves the tool
	 * printed this run's log line, not one left in /tmp/algoQALog.log earlier.
	 */
	String marker = "healed login locator " + System.nanoTime();

	@BeforeEach
	void repository() throws Exception {
		// Any path under /repos/ gets a 201 with a pull request number and html_url; the success
		// test expects that URL echoed as PR URL.
		server = Tool.server(calls, Map.of("/repos/", "201 {\"number\":1,\"html_url\":\"http://127.0.0.1/sample-owner/sample-repo/pull/1\"}"));
		origin = Files.createDirectories(root.resolve("remotes/sample-owner/sample-repo.git"));
		Tool.git(origin, "init", "--bare");
		repo = root.resolve("repo");
		Files.createDirectories(repo.resolve("src/test/java/common"));
		Tool.git(repo, "init", "-b", "main");
		Tool.git(repo, "config", "user.email", "qa@example.com");
		Tool.git(repo, "config", "user.name", "qa");
		// The job sets origin to https://github.com/...
		Tool.git(repo, "config", "url." + root.resolve("remotes") + "/.insteadOf", "https://github.com/");
		// The origin URL stays on github.com and git rewrites it only when it connects, so the
		// pulls call is still expected under /repos/sample-owner/sample-repo while the push lands
		// locally.
		Tool.git(repo, "remote", "add", "origin", "https://github.com/sample-owner/sample-repo.git");
		Files.writeString(repo.resolve("src/test/java/ObjectRepository.yml"), "login: //button[@id='old']\n");
		Files.writeString(repo.resolve("src/test/java/common/HtmlElement.json"), "{}\n");
		Tool.git(repo, "add", ".");
		Tool.git(repo, "commit", "-m", "tests");
		Files.createDirectories(root.resolve("tmp"));
		// The child java launcher reads JDK_JAVA_OPTIONS: it points the API base at the loopback
		// server and moves the tool's temp files under the test root.
		env = Map.of("GITHUB_TOKEN", "secret", "CI", "true",
				"JDK_JAVA_OPTIONS", "-DGITHUB_API_BASE=" + Tool.url(server) + "/repos/ -Djava.io.tmpdir=" + root.resolve("tmp"));
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	/** The engine heals one locator and, as a real one may, prints more than a pipe holds. */
	void engine(String exit) throws Exception {
		// Each seq 30000 writes about 169 KB, more than a 64 KiB Linux pipe buffer, so a tool that
		// read the engine's output only after it exited would stall until Tool.run's 120-second
		// limit failed the test.
		Files.writeString(repo.resolve("linuxAlgoAI"), "#!/bin/bash\necho \"login: //button[@id='new']\" > '"
				+ repo.resolve("src/test/java/ObjectRepository.yml") + "'\necho '" + marker + "' >> /tmp/algoQALog.log\nseq 30000\nseq 30000 >&2\nexit " + exit + "\n");
	}

	@Test
	void healsCommitsPushesAndOpensPullRequest() throws Exception {
		engine("0");
		String out = Tool.run(repo, env, null, "-autoheal");
		assertTrue(out.contains(marker), out);
		assertTrue(out.contains("PR URL: http://127.0.0.1/sample-owner/sample-repo/pull/1"), out);
		assertEquals("login: //button[@id='new']\n", Tool.git(origin, "show", "main:src/test/java/ObjectRepository.yml"));
		assertEquals("https://github.com/sample-owner/sample-repo.git\n", Tool.git(repo, "config", "remote.origin.url"));
		assertFalse(Tool.git(repo, "config", "--list").contains("secret"));
		assertEquals(1, calls.size());
		assertEquals("/repos/sample-owner/sample-repo/pulls", calls.get(0).uri());
		assertEquals("token secret", calls.get(0).auth());
		assertTrue(calls.get(0).text().contains("\"head\":\"main\"") && calls.get(0).text().contains("\"base\":\"review\""), calls.get(0).text());
	}

	@Test
	void failingOrMissingEngineCommitsNothing() throws Exception {
		engine("3");
		String out = Tool.run(repo, env, null, "-autoheal");
		assertTrue(out.contains("Autoheal failed with exit code: 3"), out);
		// An empty branch list means nothing was ever pushed to origin.
		assertEquals("", Tool.git(origin, "branch"));
		assertEquals("1\n", Tool.git(repo, "rev-list", "--count", "HEAD"));

		Files.delete(repo.resolve("linuxAlgoAI"));
		out = Tool.run(repo, env, null, "-autoheal");
		assertTrue(out.contains("linuxAlgoAI file not found: " + repo.resolve("linuxAlgoAI")), out);
		// calls spans both runs, so neither run opened a pull request.
		assertEquals(0, calls.size());
	}

	@Test
	void failedRemoteCommandDoesNotPrintTheToken() throws Exception {
		engine("0");
		// Without an origin remote the tool's git remote set-url fails with exit code 2, and the
		// test checks that this failure line carries no token.
		Tool.git(repo, "remote", "remove", "origin");
		String out = Tool.run(repo, env, null, "-autoheal");
		assertTrue(out.contains("Command failed with exit code 2: git remote set-url origin https://github.com/sample-owner/sample-repo.git"), out);
		assertFalse(out.contains("secret"), out);
		assertEquals(0, calls.size());
	}
}
