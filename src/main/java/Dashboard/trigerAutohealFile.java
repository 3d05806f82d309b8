/*
 * Runs an auto-heal executable for the current operating system and, if it exits with code 0,
 * commits two test resource files to main, pushes them and opens a GitHub pull request from main
 * into review. main picks the executable by OS name, copies it into the temp directory and runs it
 * with the console as its I/O. It then hands off to raisePullRequest, which chains token lookup,
 * checkout, commit, push and the REST call in that order. Every git command goes through
 * executeCommand, which drains output on two StreamGobbler threads and turns a nonzero exit into a
 * RuntimeException.
 */
package Dashboard;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;

public class trigerAutohealFile {

	/**
	 * A JVM system property of the same name replaces the default; createGitHubPR appends REPO and
	 * "/pulls" directly, so the value must end with a slash.
	 */
	private static final String GITHUB_API_BASE = System.getProperty("GITHUB_API_BASE", "https://api.github.com/repos/");
	private static final String TARGET_BRANCH = "review";
	private static final String MAIN_BRANCH = "main";
	private static final String REPO = "sample-owner/sample-repo";

	/**
	 * Takes no arguments, so the JVM cannot launch it as an entry point and callers invoke it
	 * directly; an OS name containing neither "windows" nor "linux" runs nothing.
	 */
	public static void main() {

		// Determine the operating system
		String os = System.getProperty("os.name").toLowerCase();
		String exeName = null;
		String workingDirectory = null;
		// Set the executable name and directory based on the OS
		if (os.contains("windows")) {
			exeName = "algoAI.exe";
			String tempDir = System.getProperty("java.io.tmpdir"); // Get system temp directory
			workingDirectory = System.getenv("LOCALAPPDATA");
			String autoHealPath = Paths.get(workingDirectory, "AlgoAF", "AutoHeal").toString();

			// The Windows executable is read from the classpath root, so it must be packaged as a
			// resource; each run overwrites any earlier copy in the temp directory.
			try (InputStream in = trigerAutohealFile.class.getResourceAsStream("/" + exeName)) { // Read from resources
				if (in == null) {
					System.err.println("Executable file not found in resources.");
					return;
				}

				System.out.println("Autoheal Running...");

				Path tempExePath = Paths.get(tempDir, exeName);
				Files.copy(in, tempExePath, StandardCopyOption.REPLACE_EXISTING); // Extract to temp dir

				ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
				pb.directory(new File(tempDir)); // Execute from temp directory
				// The child's output goes straight to this console, so it cannot block on a full pipe.
				pb.inheritIO();

				Process p = pb.start();

				// Blocks until the executable exits.
				int exitCode = p.waitFor(); // Wait for the process to finish

				// Only exit code 0 leads to the commit and pull request; any other code is
				// reported and nothing is pushed.
				if (exitCode == 0) {
					System.out.println("Autoheal Completed !!");
					raisePullRequest();
				} else {
					System.err.println("Autoheal failed with exit code: " + exitCode);
				}
				// Runs after either exit code, removing the AutoHeal folder under LOCALAPPDATA; an
				// exception earlier in the try block skips it.
				deleteDirectoryRecursively(new File(autoHealPath));
			} catch (IOException | InterruptedException e) {
				handleException(e);
			}
		} else if (os.contains("linux")) {
			exeName = "linuxAlgoAI";
			String currentDir = System.getProperty("user.dir"); // Get current directory
			Path exePath = Paths.get(currentDir, exeName);

			// On Linux the binary comes from the working directory instead of resources, and the
			// method returns before copying if it is absent.
			if (!Files.exists(exePath)) {
				System.err.println("linuxAlgoAI file not found: " + exePath);
				return;
			}

			try {
				String tempDir = System.getProperty("java.io.tmpdir");
				Path tempExePath = Paths.get(tempDir, exeName);
				Files.copy(exePath, tempExePath, StandardCopyOption.REPLACE_EXISTING);

				File exeFile = tempExePath.toFile();
				if (!exeFile.setExecutable(true)) {
					ProcessBuilder chmodPb = new ProcessBuilder("chmod", "+x", exeFile.getAbsolutePath());
					Process chmodProcess = chmodPb.start();
					chmodProcess.waitFor();
				}

				ProcessBuilder pb = new ProcessBuilder(tempExePath.toString());
				pb.directory(new File(tempDir));
				pb.inheritIO();

				// The file is created in advance so that readAllLines after the run does not fail
				// when the executable wrote nothing there.
				Path logFilePath = Paths.get("/tmp", "algoQALog.log");

				// Ensure the file exists before reading/monitoring
				if (!Files.exists(logFilePath)) {
					Files.createFile(logFilePath);
				}

				Process p = pb.start();

				int exitCode = p.waitFor();

				// The log is read only after waitFor returns, so its lines appear all at once when
				// the process has ended.
				List<String> lines = Files.readAllLines(logFilePath);
				for (String line : lines) {
					System.out.println(line);
				}

				if (exitCode == 0) {
					System.out.println("Autoheal Completed !!");
					raisePullRequest();
				} else {
					System.err.println("Autoheal failed with exit code: " + exitCode);
				}

			} catch (IOException | InterruptedException e) {
				handleException(e);
			}
		}
	}

	/**
	 * Any exception aborts the remaining steps: a missing token stops before any git command, and
	 * a failed commit or push means no pull request is requested. Failures are printed, not
	 * rethrown, so the caller carries on.
	 */
	public static void raisePullRequest() {
		try {
			// Get GitHub token from environment
			String githubToken = getGitHubToken();
			// Validate git environment
			validateGitEnvironment();
			// Create a marker file to ensure changes
			createChangeMarker();
			// Commit and push to MAIN branch
			commitAndPushToMain("Automated commit before PR creation");
			// Create PR from MAIN to the target branch
			if (createPRFromMainToTarget(githubToken)) {
				System.out.println("✅ Successfully created PR from" + MAIN_BRANCH + " to " + TARGET_BRANCH);
			} else {
				System.err.println("❌ PR creation failed");
			}
		} catch (Exception e) {
			handleError("🚨 Error in PR workflow", e);
		}
	}

	/**
	 * Both null and "" raise IllegalStateException, which raisePullRequest catches.
	 */
	private static String getGitHubToken() {
		String token = System.getenv("GITHUB_TOKEN");
		if (token != null && !token.isEmpty()) {
			return token;
		}
		throw new IllegalStateException("GITHUB_TOKEN environment variable not set");
	}

	/**
	 * A failed checkout throws from executeCommand before the branch check runs. A nonzero exit
	 * from "git remote -v" reconfigures the remote instead of aborting.
	 */
	private static void validateGitEnvironment() throws IOException, InterruptedException {
		// First checkout MAIN branch
		executeCommand("git", "checkout", MAIN_BRANCH);
		// Verify we're on main branch
		String currentBranch = getCurrentBranchName();
		if (!MAIN_BRANCH.equals(currentBranch)) {
			throw new IllegalStateException("Not on" + MAIN_BRANCH + " branch. Current branch: " + currentBranch);
		}
		// Verify remote exists
		try {
			executeCommand("git", "remote", "-v");
		} catch (Exception e) {
			configureGitRemote();
		}
	}

	private static void createChangeMarker() throws IOException {
		// Writes the current instant as ISO-8601 text to timestamp.txt in the working directory;
		// the commit step stages only two other paths.
		Files.write(Paths.get("timestamp.txt"), Instant.now().toString().getBytes(), StandardOpenOption.CREATE);
	}

	/**
	 * If neither staged path changed, git commit exits nonzero and executeCommand throws, so the
	 * push is skipped.
	 */
	private static void commitAndPushToMain(String commitMessage) throws IOException, InterruptedException {
		try {
			// Stage specific files (not entire repo)
			executeCommand("git", "add", "src/test/java/ObjectRepository.yml");
			executeCommand("git", "add", "src/test/java/common/HtmlElement.json");
			// Commit
			executeCommand("git", "commit", "-m", commitMessage);
			// Push to main (with explicit remote and branch)
			configureGitRemote(); // Ensure remote is properly configured
			executeCommand("git", "push", "origin", MAIN_BRANCH);

			System.out.println("✅ Successfully committed and pushed to" + MAIN_BRANCH);
		} catch (Exception e) {
			// Prints the current and remote branches, then rethrows so raisePullRequest abandons
			// the pull request.
			handleError("❌ Failed to commit and push", e);
			System.err.println("\n[DEBUG] Current branch: " + getCurrentBranchName());
			System.err.println("\n[DEBUG] Remote branches:");
			executeCommand("git", "branch", "-r");
			throw e;
		}
	}

	/**
	 * Runs before every push; git remote set-url fails when no origin remote exists yet.
	 */
	private static void configureGitRemote() throws IOException, InterruptedException {
		String repoUrl = "https://github.com/" + REPO + ".git";
		// When CI is set, push authenticates without prompting: a credential helper hands git the
		// token from GITHUB_TOKEN, so the token is neither stored in the git config nor printed.
		if (System.getenv("CI") != null) { // CI environment
			executeCommand("git", "config", "credential.helper",
					"!f() { echo username=x-access-token; echo \"password=$GITHUB_TOKEN\"; }; f");
		}
		executeCommand("git", "remote", "set-url", "origin", repoUrl);
	}

	private static boolean createPRFromMainToTarget(String githubToken) throws IOException {
		return createGitHubPR(MAIN_BRANCH, githubToken);
	}

	/**
	 * Catching InterruptedException clears the thread's interrupt flag, so it is set again here.
	 */
	private static void handleError(String message, Exception e) {
		System.err.println(message);
		e.printStackTrace();
		if (e instanceof InterruptedException) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns the first stdout line, such as "main", or null if git prints nothing; stderr is not
	 * read.
	 */
	private static String getCurrentBranchName() throws IOException, InterruptedException {
		Process process = new ProcessBuilder("git", "rev-parse", "--abbrev-ref", "HEAD").start();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			process.waitFor();
			return reader.readLine();
		}
	}

	/**
	 * Joining both gobblers before the exit check ensures all output is printed first. A nonzero
	 * exit throws with the command text, e.g. "Command failed with exit code 1: git push origin
	 * main".
	 */
	private static void executeCommand(String... command) throws IOException, InterruptedException {
		Process process = new ProcessBuilder(command).start();
		// Handle stdout and stderr in separate threads to prevent deadlock
		StreamGobbler outputGobbler = new StreamGobbler(process.getInputStream(), "OUTPUT");
		StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream(), "ERROR");
		outputGobbler.start();
		errorGobbler.start();
		int exitCode = process.waitFor();
		outputGobbler.join();
		errorGobbler.join();
		if (exitCode != 0) {
			throw new RuntimeException(
					"Command failed with exit code " + exitCode + ": " + String.join(" ", command));
		}
	}

	private static boolean createGitHubPR(String branchName, String githubToken) throws IOException {
		String apiUrl = GITHUB_API_BASE + REPO + "/pulls";
		// With branchName "main" the body gets title "Merge main into review", head "main" and
		// base "review".
		String jsonPayload = String.format(
				"{\"title\":\"Merge %s into %s\", \"head\":\"%s\", \"base\":\"%s\", \"body\":\"Automated PR\"}",
				branchName, TARGET_BRANCH, branchName, TARGET_BRANCH);

		HttpURLConnection conn = (HttpURLConnection) new URL(apiUrl).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Authorization", "token " + githubToken);
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Accept", "application/vnd.github.v3+json");
			conn.setDoOutput(true);

			try (OutputStream os = conn.getOutputStream()) {
				os.write(jsonPayload.getBytes("utf-8"));
			}

			int responseCode = conn.getResponseCode();
			// Only HTTP 201 counts as success; any other status, including 200, goes to
			// handleGitHubError and returns false.
			if (responseCode == HttpURLConnection.HTTP_CREATED) {
				String prUrl = getPRUrlFromResponse(conn);
				System.out.println("✅ PR created: " + branchName + " → " + TARGET_BRANCH);
				System.out.println("🔗 PR URL: " + prUrl);
				return true;
			} else {
				handleGitHubError(conn, responseCode);
				return false;
			}
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Echoes the error body line by line, adding a hint beneath any line containing the exact text
	 * "message":"Validation Failed".
	 */
	private static void handleGitHubError(HttpURLConnection conn, int responseCode) throws IOException {
		System.err.println("❌ GitHub API Error (" + responseCode + ")");
		try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getErrorStream()))) {
			String line;
			while ((line = br.readLine()) != null) {
				System.err.println(line);
				if (line.contains("\"message\":\"Validation Failed\"")) {
					System.err.println(
							"💡 Hint: Target branch might not exist or there are no changes to merge");
				}
			}
		}
	}

	private static String getPRUrlFromResponse(HttpURLConnection conn) throws IOException {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
			StringBuilder response = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				response.append(line);
			}
			// The search key is 12 characters long, so adding 12 lands on the URL's first
			// character; in {"html_url":"X/pull/7"} urlEnd is the closing quote and the result is
			// X/pull/7.
			int urlStart = response.indexOf("\"html_url\":\"") + 12;
			int urlEnd = response.indexOf("\"", urlStart);
			return response.substring(urlStart, urlEnd);
		}
	}

	/**
	 * Copies one process stream to the console until the stream closes; type "ERROR" goes to
	 * System.err, any other type to System.out.
	 */
	private static class StreamGobbler extends Thread {
		private final InputStream inputStream;
		private final String type;

		StreamGobbler(InputStream inputStream, String type) {
			this.inputStream = inputStream;
			this.type = type;
		}

		@Override
		public void run() {
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if ("ERROR".equals(type)) {
						System.err.println(line);
					} else {
						System.out.println(line);
					}
				}
			} catch (IOException e) {
				System.err.println("Error reading " + type + " stream: " + e.getMessage());
			}
		}
	}

	/**
	 * Prints only the message, not a stack trace, after restoring the interrupt flag.
	 */
	private static void handleException(Exception e) {
		if (e instanceof InterruptedException) {
			Thread.currentThread().interrupt();
		}
		System.err.println("Error: " + e.getMessage());
	}

	/**
	 * Deletes children first so each directory is empty when its own delete runs. listFiles
	 * returns null for a plain file or missing path, so files are deleted directly; failed deletes
	 * are ignored.
	 */
	private static void deleteDirectoryRecursively(File file) {
		File[] contents = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDirectoryRecursively(f);
			}
		}
		file.delete(); // Delete the file or empty directory
	}

}
