/*
 * Drives -upload through its prompts against a recording server. Each of two runs with valid
 * paths, one per folder choice, sends both files in a single call, and a run naming a missing file
 * stops before any call.
 */
package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadTest {

	@Test
	void uploadsBothFilesToTheChosenFolderAndRefusesMissingPaths(@TempDir Path dir) throws Exception {
		List<Tool.Call> calls = Tool.calls();
		HttpServer server = Tool.server(calls, Map.of("/algoAF/", "200 {\"message\":\"File uploaded successfully\"}"));
		try {
			Tool.settings(dir.resolve("src/test/java/ApplicationSettings.xml"), Tool.token(Tool.url(server)), "False", "1");
			Files.writeString(dir.resolve("Steps.java"), "class Steps {}");
			Files.writeString(dir.resolve("Pages.java"), "class Pages {}");

			// The spaces around the comma are trimmed, and answering Y to Utility picks the
			// Utility folder.
			String out = Tool.run(dir, Map.of(), new String[] { "file path(s)", "Steps.java , Pages.java", "Utility? (Y/N)", "Y" }, "-upload");
			assertTrue(out.contains("File uploaded successfully!!!"), out);
			// N to Utility leads to the Editor prompt, and Y there picks the common folder of the
			// generated Java Selenium script.
			out = Tool.run(dir, Map.of(), new String[] { "file path(s)", "Steps.java,Pages.java", "Utility? (Y/N)", "N", "Editor? (Y/N)", "Y" }, "-upload");
			assertTrue(out.contains("File uploaded successfully!!!"), out);

			assertEquals(2, calls.size());
			// The query is percent-encoded, so it is decoded before comparing.
			assertEquals("/algoAF/customUploadCodeFile?filePath=Utility&projectId=42&user_id=7", URLDecoder.decode(calls.get(0).uri(), StandardCharsets.UTF_8));
			assertEquals("/algoAF/customUploadCodeFile?filePath=Custom_ScriptGeneration-JAVA selenium/AlgoAFScript/src/test/java/common&projectId=42&user_id=7",
					URLDecoder.decode(calls.get(1).uri(), StandardCharsets.UTF_8));
			for (Tool.Call call : calls) {
				assertTrue(call.text().contains("name=\"files\"; filename=\"Steps.java\"") && call.text().contains("class Steps {}"), call.text());
				assertTrue(call.text().contains("name=\"files\"; filename=\"Pages.java\"") && call.text().contains("class Pages {}"), call.text());
			}

			out = Tool.run(dir, Map.of(), new String[] { "file path(s)", "Steps.java,Missing.java" }, "-upload");
			assertTrue(out.contains("Error: Invalid file path - Missing.java"), out);
			// Still two calls: Steps.java exists but was not sent, so one bad path stops the whole
			// upload.
			assertEquals(2, calls.size());
		} finally {
			server.stop(0);
		}
	}
}
