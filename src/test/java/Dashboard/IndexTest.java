/*
 * Runs the jar in an empty folder. With no argument it prints the usage line but no option list,
 * and both -help and --help print the Options section naming -dashboard, -upload and the tag
 * argument of the two Python runners.
 */
package Dashboard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexTest {

	@Test
	void printsUsageWithoutArgumentAndOptionsOnHelp(@TempDir Path dir) throws Exception {
		String usage = Tool.run(dir, Map.of(), null);
		assertTrue(usage.contains("Usage: java -jar algoQAUtil.jar [options]"), usage);
		assertFalse(usage.contains("Options:"), usage);
		for (String flag : new String[] { "-help", "--help" }) {
			String help = Tool.run(dir, Map.of(), null, flag);
			assertTrue(help.contains("Options:") && help.contains("-dashboard") && help.contains("-upload"), help);
			assertTrue(help.contains("-pythonSelenium <testcase_tag(s)>") && help.contains("-pythonAppium <testcase_tag(s)>"), help);
		}
	}
}
