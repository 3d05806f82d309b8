/*
 * Finds report.html in the most recently modified TestReport folder under the working directory's
 * TestReports folder and returns its path as a string, or null after printing an error. Candidates
 * are the entries one level down whose names start with TestReport, ranked by last-modified time,
 * and the winning folder is then searched recursively.
 */
package Dashboard;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class getPythonReport 
{
    public static String findLatestTestReport()
    {
        String userWorkingDirectory = System.getProperty("user.dir");
        System.out.println("Work dir: "+userWorkingDirectory);

        Path outputFolderPath = FileSystems.getDefault().getPath(userWorkingDirectory, "TestReports");

        try (Stream<Path> reportFolders = Files.walk(outputFolderPath, 1)) {

            // Find latest TestReport folder
            Path latestTestReportFolder = reportFolders
                    .filter(path -> path.getFileName().toString().startsWith("TestReport"))
                    .max(Comparator.comparingLong(path -> {
                        // A path whose time cannot be read scores Long.MIN_VALUE, so it ranks last
                        // instead of aborting the search.
                        try {
                            return Files.getLastModifiedTime(path).toMillis();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return Long.MIN_VALUE;
                        }
                    }))
                    .orElse(null);
            System.out.println("Latest Report folder: "+latestTestReportFolder);
            
            if (latestTestReportFolder != null) {
                

                // Find report.html
                Path reportHtmlPath;
                // If several report.html files exist, the first one met in walk order is returned.
                try (Stream<Path> files = Files.walk(latestTestReportFolder)) {
                    reportHtmlPath = files
                        .filter(path -> path.getFileName().toString().equals("report.html"))
                        .findFirst()
                        .orElse(null);
                }
                System.out.println("HTML Path: "+reportHtmlPath);

                if (reportHtmlPath != null) {
                    
                    return reportHtmlPath.toString();
                } else {
                    System.err.println("Error: Unable to find report.html in the TestReport folder.");
                }
            } else {
                System.err.println("Error: Unable to find the latest Report folder.");
            }
        } catch (Exception e) {
            // A missing TestReports folder makes Files.walk throw, and that exception lands here.
            System.err.println("Error: Unable to find TestReport folder.");
        }

        return null;
    }
}
