package Dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardTest {

	@TempDir
	Path dir;
	List<Tool.Call> calls = Tool.calls();
	HttpServer server;

	@BeforeEach
	void project() throws Exception {
		server = Tool.server(calls, Map.of("/algoAF/", "200 {\"message\":\"Report uploaded successfully\",\"path\":\"http://reports/42/r.zip\"}",
				"/project/", "200 {\"ok\":true}"));
		Tool.settings(dir.resolve("src/test/java/ApplicationSettings.xml"), Tool.token(Tool.url(server)), "False", "1");
		// An older report folder that must not be the one sent.
		Files.createDirectories(dir.resolve("output/SparkReport_old"));
		Files.setLastModifiedTime(dir.resolve("output/SparkReport_old"), FileTime.fromMillis(0));
		Path reports = Files.createDirectories(dir.resolve("output/SparkReport_1/ExtentReports"));
		Files.createDirectories(reports.resolve("SparkReport"));
		Files.copy(Tool.fixture("spark.html"), reports.resolve("SparkReport/spark.html"));
		Files.createDirectories(reports.resolve("PdfReport"));
		Files.writeString(reports.resolve("PdfReport/run.pdf"), "%PDF-1.4 report");
	}

	@AfterEach
	void stop() {
		server.stop(0);
	}

	@Test
	void publishesNewestReportWithTypedBatchName() throws Exception {
		String out = Tool.run(dir, Map.of(), new String[] { "BatchName", "Nightly run" }, "-dashboard");
		assertTrue(out.contains("Data inserted into the dashboard successfully!"), out);
		assertEquals(2, calls.size(), out);

		Tool.Call upload = calls.get(0);
		assertTrue(upload.uri().matches("/algoAF/customUploadCodeFile\\?filePath=Report_42_\\d{14}\\.zip&projectId=42&user_id=7&action=upload"), upload.uri());
		byte[] body = upload.body();
		int zipStart = new String(body, StandardCharsets.ISO_8859_1).indexOf("PK\u0003\u0004");
		TreeSet<String> entries = new TreeSet<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, zipStart, body.length - zipStart))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				entries.add(e.getName());
			}
		}
		assertEquals(new TreeSet<>(List.of("run.pdf", "spark.html")), entries);

		assertEquals("/project/addBatchExeAndResult", calls.get(1).uri());
		JsonObject batch = JsonParser.parseString(calls.get(1).text()).getAsJsonObject().getAsJsonArray("batch_executions").get(0).getAsJsonObject();
		assertEquals("Nightly run", batch.get("batch_name").getAsString());
		assertEquals(1, batch.get("total_pass").getAsInt());
		assertEquals(1, batch.get("total_fail").getAsInt());
		assertEquals(0, batch.get("total_skip").getAsInt());
		assertEquals(2, batch.get("total_scenarios").getAsInt());
		assertEquals("2024-01-31 10:05:07", batch.get("execution_start_time").getAsString());
		assertEquals("2024-01-31 10:07:15", batch.get("execution_end_time").getAsString());
		assertEquals("http://reports/42/r.zip", batch.get("batch_report_url").getAsString());
		assertEquals(42, batch.get("project_id").getAsInt());
		JsonArray results = batch.getAsJsonArray("execution_result");
		assertEquals(2, results.size());
		JsonObject passed = results.get(0).getAsJsonObject(), failed = results.get(1).getAsJsonObject();
		assertEquals("@test001", passed.get("testcase_id").getAsString());
		assertEquals("[@smoke, @login]", passed.get("tags").getAsString());
		assertEquals("Pass", passed.get("status").getAsString());
		assertEquals("", passed.get("comments").getAsString());
		assertEquals("@test002", failed.get("testcase_id").getAsString());
		assertEquals("Locked user", failed.get("scenario_outline").getAsString());
		assertEquals("Fail", failed.get("status").getAsString());
		assertEquals("01.31.2024 10:06:01 AM", failed.get("start_time").getAsString());
		assertEquals("Then the error banner shows", failed.get("comments").getAsString());
	}

	@Test
	void blankBatchNameSendsNothing() throws Exception {
		Tool.run(dir, Map.of(), new String[] { "BatchName", "  " }, "-dashboard");
		assertEquals(0, calls.size());
	}
}
