/*
 * Reads user and project details from the signed token in the settings file, locates Extent Spark
 * report output under <user.dir>/output, and uploads a report file over HTTP. getDetailsOfToken
 * builds the UserToken whose base URL, project id and user id upload_Report puts into its request
 * URL. findLatestSparkReport returns the first spark.html inside the newest "SparkReport*" entry.
 * findLatestSparkReportV1 returns that folder itself, which getSparkHtmlPath can then search.
 * Lookup failures print a message and return null.
 */
package Dashboard;

import com.google.gson.JsonParser;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.crypto.SecretKey;

public class Util {

	public static UserToken getDetailsOfToken() {

		UserToken userToken = new UserToken();

		String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");

		String secretKey = "YOUR_JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES";

		SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));

		// Signature, format or expiry problems throw unchecked exceptions straight to the caller,
		// since nothing here catches them.
		Jws<Claims> claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(tokenId);

		// userId and projectId are unboxed to int, so a missing claim throws NullPointerException;
		// userName and baseUrl are passed on as given, null included.
		int userId = claims.getBody().get("userId", Integer.class);
		int projectId = claims.getBody().get("projectId", Integer.class);
		String userName = claims.getBody().get("userName", String.class);
		String base_url = claims.getBody().get("baseUrl", String.class);

		userToken.setUser_id(userId);
		userToken.setProject_id(projectId);
		userToken.setUser_name(userName);
		userToken.setBase_url(base_url);

		return userToken;

	}

	public static String findLatestSparkReport() {
		// Get the current working directory
		String userWorkingDirectory = System.getProperty("user.dir");
		System.out.println("Work dir: " + userWorkingDirectory);
		// Get the Path object for the output folder
		Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "output");

		// Depth 1 limits the search to direct children of output; a missing output folder throws
		// into the catch below.
		try (Stream<Path> reportFolders = Files.walk(outputFolderPath, 1)) {
			// Walk through the output folder and find the latest "SparkReport" folder based
			// on timestamp
			Path latestSparkReportFolder = reportFolders
					.filter(path -> path.getFileName().toString().startsWith("SparkReport"))
					.max(Comparator.comparingLong(path -> {
						try {
							return Files.getLastModifiedTime(path).toMillis();
						} catch (Exception e) {
							e.printStackTrace();
							// An unreadable timestamp ranks lowest, so such an entry wins only
							// when no other matches.
							return Long.MIN_VALUE;
						}
					})).orElse(null);

			if (latestSparkReportFolder != null) {
				// Now, find the spark.html file anywhere within latestSparkReportFolder
				Path sparkHtmlPath;
				// Searches the chosen folder at any depth and keeps the first exact,
				// case-sensitive match on the name spark.html.
				try (Stream<Path> files = Files.walk(latestSparkReportFolder)) {
					sparkHtmlPath = files
							.filter(path -> path.getFileName().toString().equals("spark.html")).findFirst().orElse(null);
				}

				System.out.println("Spark HTML Path: " + sparkHtmlPath);

				if (sparkHtmlPath != null) {
					return sparkHtmlPath.toString();
				} else {
					System.err.println("Error: Unable to find spark.html in the SparkReport folder.");
				}
			} else {
				System.err.println("Error: Unable to find the latest SparkReport folder.");
			}
		} catch (Exception e) {
			// Covers the output walk and the inner walk alike; the exception itself is discarded.
			System.err.println("Error: Unable to find output folder.");
		}

		return null;
	}
	
	public static String findLatestSparkReportV1() {
		// Get the current working directory
		String userWorkingDirectory = System.getProperty("user.dir");

		// Get the Path object for the output folder
		Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "output");

		try (Stream<Path> reportFolders = Files.walk(outputFolderPath, 1)) {
			// Walk through the output folder and find the latest "SparkReport" folder based
			// on timestamp
			Path latestSparkReportFolder = reportFolders
					.filter(path -> path.getFileName().toString().startsWith("SparkReport"))
					.max(Comparator.comparingLong(path -> {
						try {
							return Files.getLastModifiedTime(path).toMillis();
						} catch (Exception e) {
							e.printStackTrace();
							return Long.MIN_VALUE;
						}
					})).orElse(null);

			if (latestSparkReportFolder != null) {
				// Returns the folder without checking for spark.html; getSparkHtmlPath does that
				// search.
				return latestSparkReportFolder.toString();

			} else {
				System.err.println("Error: Unable to find the latest SparkReport folder.");
			}
		} catch (Exception e) {
			System.err.println("Error: Unable to find output folder.");
		}

		return null;
	}

	public static String upload_Report(String file, UserToken userToken) {
		RequestSpecification request = RestAssured.given();

		request.multiPart("files", new File(file), "multipart/form-data");
		// Splits on either slash. Example: "C:\out\SparkReport_1\Report_42_x.zip" ends in
		// "Report_42_x.zip". With limit -1, a path ending in a separator gives an empty last
		// element.
		String[] folders = file.split("[\\\\/]", -1);

		// Only the file's last path segment goes into filePath; the project and user ids come from
		// the token details.
		Response res = request.post(userToken.getBase_url() + "/algoAF/customUploadCodeFile?filePath="
				+ folders[folders.length-1] + "&projectId=" + userToken.getProject_id() + "&user_id="
				+ userToken.getUser_id() + "&action=upload");

		int statusCode = res.getStatusCode();

		System.out.println("Status code: " + statusCode);

		// Success is judged by the response text rather than the status code, and the method
		// continues either way.
		if (res.asString().contains("Report uploaded successfully")) {
			System.out.println("Report uploaded successfully!");
		} else {
			System.out.println("Failed to upload report");
		}

		// The body is parsed whether or not the upload succeeded, so a non-JSON body, a
		// non-object, or a missing "path" field makes this line throw.
		String path = new JsonParser().parse(res.asString()).getAsJsonObject().get("path").getAsString();

		return path;

	}
	
	public static String getSparkHtmlPath(String latestSparkReportFolder) {

		try {

			if (latestSparkReportFolder != null) {

				// Now, find the spark.html file in the latestSparkReportFolder folder
				Path sparkHtmlPath;
				// A missing folder makes walk throw, which the outer catch reports with its
				// generic message.
				try (Stream<Path> files = Files.walk(new File(latestSparkReportFolder).toPath())) {
					sparkHtmlPath = files
							.filter(path -> path.getFileName().toString().equals("spark.html")).findFirst().orElse(null);
				}

				System.out.println("Spark HTML Path: " + sparkHtmlPath);

				if (sparkHtmlPath != null) {
					return sparkHtmlPath.toString();
				} else {
					System.err.println("Error: Unable to find spark.html in the SparkReport folder.");
				}
			} else {
				System.err.println("Error: Unable to find the latest SparkReport folder.");
			}
		} catch (Exception e) {
			System.err.println("Error: Unable to find output folder.");
		}

		return null;
	}

}
