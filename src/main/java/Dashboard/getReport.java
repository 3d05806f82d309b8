/*
 * Locates spark.html in the newest SparkReport folder under the output folder of the working
 * directory and returns its path string, or null. Both methods have identical bodies. Each lists
 * the entries one level under output whose names start with SparkReport, picks the one with the
 * latest modification time, walks it recursively for the first spark.html, and prints an error on
 * each path that ends in null.
 */
package Dashboard;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class getReport {
	
    public static String findLatestSparkReport()
    {
        String userWorkingDirectory = System.getProperty("user.dir");
        System.out.println("Work dir: "+userWorkingDirectory);

        Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "output");

        // Walking to depth 1 lists only the output folder's direct entries, so SparkReport folders
        // nested deeper are never candidates.
        try (Stream<Path> reportFolders = Files.walk(outputFolderPath, 1)) {

            // Find latest SparkReport folder
            Path latestSparkReportFolder = reportFolders
                    .filter(path -> path.getFileName().toString().startsWith("SparkReport"))
                    .max(Comparator.comparingLong(path -> {
                        // An unreadable timestamp yields Long.MIN_VALUE, which makes that entry
                        // the lowest candidate rather than failing the max.
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Long.MIN_VALUE;
                        }
                    }))
                    .orElse(null);

            if (latestSparkReportFolder != null) {
                // Find spark.html
                Path sparkHtmlPath;
                // The inner stream is closed by its own try block. When more than one spark.html
                // exists, findFirst returns the first one in walk order.
                try (Stream<Path> files = Files.walk(latestSparkReportFolder)) {
                    sparkHtmlPath = files
                        .filter(path -> path.getFileName().toString().equals("spark.html"))
                        .findFirst()
                        .orElse(null);
                }
                System.out.println("Spark HTML Path: "+sparkHtmlPath);

                if (sparkHtmlPath != null) {
                    return sparkHtmlPath.toString();
                } else {
                    System.err.println("Error: Unable to find spark.html in the SparkReport folder.");
                }
            } else {
                System.err.println("Error: Unable to find the latest SparkReport folder.");
            }
        } catch (Exception e) {
            // Any exception from either walk ends here, including a missing output folder, and the
            // method then falls through to return null.
            System.err.println("Error: Unable to find output folder.");
        }

        return null;
    }
	
    /**
     * Performs the same search as findLatestSparkReport step for step, so either method gives the
     * same result for a given folder tree.
     */
    public static String findLatestSparkReportV1()
    {
        String userWorkingDirectory = System.getProperty("user.dir");
        System.out.println("Work dir: "+userWorkingDirectory);

        Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "output");

        try (Stream<Path> reportFolders = Files.walk(outputFolderPath, 1)) {

            // Find latest SparkReport folder
            Path latestSparkReportFolder = reportFolders
                    .filter(path -> path.getFileName().toString().startsWith("SparkReport"))
                    .max(Comparator.comparingLong(path -> {
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Long.MIN_VALUE;
                        }
                    }))
                    .orElse(null);

            if (latestSparkReportFolder != null) {
                // Find spark.html
                Path sparkHtmlPath;
                try (Stream<Path> files = Files.walk(latestSparkReportFolder)) {
                    sparkHtmlPath = files
                        .filter(path -> path.getFileName().toString().equals("spark.html"))
                        .findFirst()
                        .orElse(null);
                }
                System.out.println("Spark HTML Path: "+sparkHtmlPath);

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

        // Callers get null for every failure: no output folder, no SparkReport folder, or no
        // spark.html inside it.
        return null;
    }
	
}
