/*
 * Packages the newest Extent report into a zip. The no-argument findLatestSparkReport picks the
 * most recently modified "SparkReport*" entry directly under <user.dir>/output; the one-argument
 * overload takes a folder from the caller instead. Either way, the chosen folder goes to
 * createReportAndZip. That method copies the first PDF and HTML found under the folder's
 * ExtentReports subfolders into a temporary Report folder, zips it, then deletes the folder. The
 * zip name carries the projectId claim from the signed token, read by getprojectid, plus a
 * timestamp down to the second. Failures are printed and surface to callers as null.
 */
package Dashboard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.SecretKey;

public class ReportZipper {
	/**
	 * Set by createReportAndZip just before zipping, so it holds the path chosen by the latest
	 * call that got that far.
	 */
	public static String zippath = "";
	public static String findLatestSparkReport() {
		String userWorkingDirectory = System.getProperty("user.dir");

		// Get the Path object for the output folder
		Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "output");

		// Depth 1 streams only the output folder and its direct children; a missing output folder
		// makes walk throw, which lands in the outer catch.
		try (Stream<Path> reportFolders = Files.walk(outputFolderPath, 1)) {
			// Walk through the output folder and find the latest "SparkReport" folder based
			// on timestamp
			Path latestSparkReportFolder = reportFolders
					.filter(path -> path.getFileName().toString().startsWith("SparkReport"))
					.max(Comparator.comparingLong(path -> {
						try {
							// Example: SparkReport_1 modified at 1000 ms and SparkReport_2 at 2000
							// ms gives SparkReport_2.
							return Files.getLastModifiedTime(path).toMillis();
						} catch (Exception e) {
							e.printStackTrace();
							// An entry whose timestamp cannot be read ranks lowest, so it is
							// picked only when nothing else matches.
							return Long.MIN_VALUE;
						}
					}))
					.orElse(null);

			if (latestSparkReportFolder != null) {
				// Create a report folder and zip the contents
				String zipFilePath = createReportAndZip(latestSparkReportFolder.toString());
				if (zipFilePath != null) {
					return zipFilePath;
				} else {
					System.err.println("Failed to create report folder.");
				}

			} else {
				System.err.println("Error: Unable to find the latest SparkReport folder.");
			}
		} catch (Exception e) {
			// Besides walk failures, this also catches unchecked exceptions that
			// createReportAndZip lets through, such as token parsing errors from getprojectid.
			System.err.println("Error: Unable to find output folder or access is denied.");
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Skips the search and zips the caller's folder; its catch exists for the same unchecked
	 * exceptions from getprojectid.
	 */
	public static String findLatestSparkReport(String latestSparkReportFolder) {

		try {

			if (latestSparkReportFolder != null) {
				// Create a report folder and zip the contents
				String zipFilePath = createReportAndZip(latestSparkReportFolder);
				if (zipFilePath != null) {
					return zipFilePath;
				} else {
					System.err.println("Failed to create report folder.");
				}

			} else {
				System.err.println("Error: Unable to find the latest SparkReport folder.");
			}
		} catch (Exception e) {
			System.err.println("Error: Unable to find output folder or access is denied.");
			e.printStackTrace();
		}

		return null;
	}

	public static String createReportAndZip(String sparkReportFolder) {
		// Create a Report folder
		Path reportDir = Paths.get(sparkReportFolder, "Report");
		try {
			// An existing Report folder is reused; createDirectory needs the parent to exist, so a
			// missing sparkReportFolder throws IOException here.
			if (!Files.exists(reportDir)) {
				Files.createDirectory(reportDir);
			}

			// Find PDF and HTML files in ExtentReports/PdfReport and
			// ExtentReports/SparkReport
			Path pdfFile = findFile(sparkReportFolder, "PdfReport", ".pdf");
			// Both files must be found, otherwise nothing is copied, null is returned and the
			// Report folder created above stays on disk.
			Path htmlFile = findFile(sparkReportFolder, "SparkReport", ".html");

			if (pdfFile != null && htmlFile != null) {
				// Copy the PDF and HTML files into the Report folder
				Path pdfDest = reportDir.resolve(pdfFile.getFileName());
				Path htmlDest = reportDir.resolve(htmlFile.getFileName());

				// REPLACE_EXISTING lets copies left in a reused Report folder be overwritten
				// instead of failing.
				Files.copy(pdfFile, pdfDest, StandardCopyOption.REPLACE_EXISTING);
				Files.copy(htmlFile, htmlDest, StandardCopyOption.REPLACE_EXISTING);

				// Zip the Report folder
				String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
				int project_id = getprojectid();
				// Example: projectId 42 gives Report_42_<14 digits>.zip inside sparkReportFolder,
				// beside the Report folder.
				String zipFilePath = Paths.get(sparkReportFolder, "Report_" + project_id + "_" + timeStamp + ".zip")
						.toString();
				zippath = zipFilePath;
				// Only the direct files of Report are added, under their bare names, so the zip
				// holds the two copies at its root.
				zipFolder(reportDir.toString(), zipFilePath);

				// Delete the original Report folder after zipping
				deleteDirectory(reportDir.toFile());

				return zipFilePath;
			} else {
				System.err.println("Error: PDF or HTML file not found.");
			}
		} catch (IOException e) {
			System.err.println("An I/O error occurred: " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Walks recursively and returns the first path, in walk order, whose text ends with the
	 * extension; the match is case-sensitive. A missing subfolder makes walk throw, which yields
	 * null here.
	 */
	private static Path findFile(String baseFolder, String subFolder, String fileExtension) {
		try (Stream<Path> files = Files.walk(Paths.get(baseFolder, "ExtentReports", subFolder))) {
			return files
					.filter(path -> path.toString().endsWith(fileExtension)).findFirst().orElse(null);
		} catch (Exception e) {
			System.err.println("Error while searching for files in folder: " + subFolder);
			e.printStackTrace();
			return null;
		}
	}
	public static int getprojectid() {
		// The token is the string readXML.readToken returns for the settings file and the "Token"
		// key.
		String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");

		String secretKey = "YOUR_JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES";

		SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));

		// parseClaimsJws verifies the HMAC signature with the key built above; a malformed,
		// wrongly signed or expired token throws an unchecked exception to the caller.
		Jws<Claims> claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(tokenId);

		// The Integer claim is unboxed into an int, so a token without projectId throws
		// NullPointerException.
		int projectId = claims.getBody().get("projectId", Integer.class);
		return projectId;
	}

	private static void zipFolder(String sourceFolder, String zipFilePath) throws IOException {
		try (FileOutputStream fos = new FileOutputStream(zipFilePath);
				ZipOutputStream zos = new ZipOutputStream(fos)) {

			File folder = new File(sourceFolder);
			// listFiles gives only direct children; a subdirectory fails to open as a
			// FileInputStream and is skipped with a message.
			File[] files = folder.listFiles();
			if (files != null) {
				for (File file : files) {
					try (FileInputStream fis = new FileInputStream(file)) {
						ZipEntry zipEntry = new ZipEntry(file.getName());
						zos.putNextEntry(zipEntry);

						byte[] bytes = new byte[1024];
						int length;
						// read returns -1 at end of stream, ending the loop; each pass copies at
						// most 1024 bytes.
						while ((length = fis.read(bytes)) >= 0) {
							zos.write(bytes, 0, length);
						}
						zos.closeEntry();
					} catch (IOException e) {
						System.err.println("Failed to add file to zip: " + file.getName());
						e.printStackTrace();
					}
				}
			}
		}
	}

	// Helper method to delete a directory
	private static void deleteDirectory(File dir) {
		// Children are removed before the folder because File.delete fails on a non-empty
		// directory. For a plain file, listFiles returns null, so only delete runs. The results of
		// delete are ignored, so a file that cannot be removed leaves its folder behind silently.
		File[] allContents = dir.listFiles();
		if (allContents != null) {
			for (File file : allContents) {
				deleteDirectory(file);
			}
		}
		dir.delete();
	}
}
