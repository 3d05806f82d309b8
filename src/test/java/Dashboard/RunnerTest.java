/*
 * Checks the exact commands each runner flag launches, with no real build tools, by reading the
 * lines the fake scripts log. run clears the log before each call, so every assertion sees one
 * run's commands in order. Retry cases get the failed scenario's tag from the report fixtures that
 * the fake mvn and behave copy: @t2 from spark.html and @t6 from report.html.
 */
package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The tool runs in a project folder whose name has a space. Its PATH starts with scripts named
 * mvn, npm, node and behave that record their command line in ../calls.log; mvn and behave also
 * write a fresh report, as a real run does.
 */
class RunnerTest {

	static final String FAKE = "#!/bin/bash\n"
			+ "{ printf '%s' \"$(basename \"$0\")\"; printf ' [%s]' \"$@\"; echo; } >> ../calls.log\n"
			+ "case $(basename \"$0\") in\n"
			+ "mvn) d=output/SparkReport_$(date +%s%N)/ExtentReports/SparkReport; mkdir -p $d; cp ../spark.html $d 2>/dev/null;;\n"
			+ "behave) d=TestReports/TestReport_$(date +%s%N); mkdir -p $d; cp ../report.html $d;;\n"
			+ "esac\n";

	@TempDir
	Path root;
	Path project;
	Map<String, String> env;

	@BeforeEach
	void project() throws Exception {
		Path bin = Files.createDirectories(root.resolve("bin"));
		for (String name : new String[] { "mvn", "npm", "node", "behave" }) {
			Files.writeString(bin.resolve(name), FAKE);
			bin.resolve(name).toFile().setExecutable(true);
		}
		Files.copy(Tool.fixture("spark.html"), root.resolve("spark.html"));
		Files.copy(Tool.fixture("report.html"), root.resolve("report.html"));
		project = Files.createDirectories(root.resolve("test project"));
		settings("2");
		// bin goes first on PATH so the fakes shadow any installed mvn, npm, node or behave.
		env = Map.of("PATH", bin + ":" + System.getenv("PATH"));
	}

	void settings(String retryCount) throws Exception {
		// The runners never read the token; both copies get the same retry count.
		Tool.settings(project.resolve("src/test/java/ApplicationSettings.xml"), "unused", "False", retryCount);
		Tool.settings(root.resolve("features/ApplicationSettings.xml"), "unused", "False", retryCount);
	}

	List<String> run(Map<String, String> env, String... args) throws Exception {
		Files.deleteIfExists(root.resolve("calls.log"));
		String out = Tool.run(project, env, null, args);
		// When no command ran, the tool's own output comes back as the list, so a failed assertion
		// shows what it printed.
		return Files.exists(root.resolve("calls.log")) ? Files.readAllLines(root.resolve("calls.log")) : List.of(out);
	}

	@Test
	void javaRunsMavenWithTagExpression() throws Exception {
		assertEquals(List.of("mvn [test]"), run(env, "-javaSelenium"));
		assertEquals(List.of("mvn [test] [-Dcucumber.filter.tags=@smoke]"), run(env, "-javaSelenium", "@smoke"));
		// A comma-separated list becomes one Cucumber expression joined with or.
		assertEquals(List.of("mvn [test] [-Dcucumber.filter.tags=@a or @b]"), run(env, "-javaAppium", "@a,@b"));
		// Other systems, such as macOS, run Maven without a shell.
		Map<String, String> mac = Map.of("PATH", env.get("PATH"), "JDK_JAVA_OPTIONS", "-Dos.name=\"Mac OS X\"");
		// The same logged line shows the tag argument reaches mvn intact on the shell-free path
		// too.
		assertEquals(List.of("mvn [test] [-Dcucumber.filter.tags=@smoke]"), run(mac, "-javaSelenium", "@smoke"));
	}

	@Test
	void javaRetryRerunsFailedTestsFirstTagEachAttempt() throws Exception {
		// Retry count 2 gives one full run and two reruns filtered to @t2.
		assertEquals(List.of("mvn [test]", "mvn [test] [-Dcucumber.filter.tags=@t2]", "mvn [test] [-Dcucumber.filter.tags=@t2]"),
				run(env, "-javaSelenium", "retry"));
		assertEquals(List.of("mvn [test] [-Dcucumber.filter.tags=@a or @b]", "mvn [test] [-Dcucumber.filter.tags=@t2]",
				"mvn [test] [-Dcucumber.filter.tags=@t2]"), run(env, "-javaAppium", "retry", "@a,@b"));
	}

	@Test
	void playwrightRunsEachTagThenTheReport() throws Exception {
		assertEquals(List.of("npm [run] [test]", "node [report.js]"), run(env, "-playwrightWeb"));
		// Each tag is trimmed and prefixed with @, and gets its own npm run followed by the report
		// step.
		assertEquals(List.of("npm [run] [test] [--] [--tags] [@a]", "node [report.js]", "npm [run] [test] [--] [--tags] [@b]", "node [report.js]"),
				run(env, "-playwrightMobile", "a, b"));
	}

	@Test
	void pythonRunsBehaveWithTagsAndRetriesFailedTests() throws Exception {
		String behave = "behave [-f] [allure_behave.formatter:AllureFormatter] [-o] [" + project + "/temp] [-f] [pretty] [" + project + "]";
		assertEquals(List.of(behave + " [--tags=@a,@b]"), run(env, "-pythonSelenium", "@a, @b"));
		settings("1");
		assertEquals(List.of(behave, behave + " [--tags=@t6]"), run(env, "-pythonAppium", "retry"));
	}

	@Test
	void retryStopsOnCountBelowOneAndErrorsExitWithStatusOne() throws Exception {
		// Count 0 leaves Java retry at one run, while Python retry refuses with a message.
		settings("0");
		assertEquals(List.of("mvn [test]"), run(env, "-javaSelenium", "retry"));
		String out = Tool.run(project, env, null, "-pythonSelenium", "retry");
		assertTrue(out.contains("Please provide RetryFailedTestCaseCount tag with >=1 !!"), out);

		settings("1");
		// With spark.html gone the fake mvn writes no report, so the tool cannot find the failed
		// tests and exits with status 1 after the help text.
		Files.delete(root.resolve("spark.html"));
		out = Tool.run(project, env, null, "-javaSelenium", "retry");
		assertTrue(out.contains("Unable to find spark.html") && out.contains("Options:") && out.endsWith("exit status 1\n"), out);

		// PATH holds no mvn, so on the shell-free path the IOException from starting the process
		// reaches the output.
		Map<String, String> macWithoutMaven = Map.of("PATH", root.toString(), "JDK_JAVA_OPTIONS", "-Dos.name=\"Mac OS X\"");
		out = Tool.run(project, macWithoutMaven, null, "-javaSelenium", "@smoke");
		assertTrue(out.contains("Error: java.io.IOException: Cannot run program \"mvn\"") && out.endsWith("exit status 1\n"), out);
	}
}
