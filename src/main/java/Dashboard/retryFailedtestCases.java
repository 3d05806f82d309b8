package Dashboard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class retryFailedtestCases {

    static String filepath = "";

    /**
     * Returns the first tag of each failed test in the latest Spark report. Status and tag lists
     * are matched by index, so they must line up one to one; an error yields the tags collected so
     * far.
     */
    public static List<String> getJavaFailedTestCase() {
        List<String> FailedTags = new ArrayList<>();
        filepath = getReport.findLatestSparkReport();
        File extentReportFile = new File(filepath);

        try {
            Document doc = Jsoup.parse(extentReportFile, "UTF-8");

            // Select the status elements and the tag elements of each test.
            Elements status = doc.select("div.card-title.outline-child .node > .mr-2");
            Elements tags = doc.select("div:containsOwn([@)");

            // Convert the elements' text content to lists.
            List<String> tagsContents = tags.eachText();
            List<String> statusContents = status.eachText();

            // Create a list of indices to keep track of "Failed" status positions.
            List<Integer> filteredTagsIndex = new ArrayList<>();
            
            List<String> filteredTags = new ArrayList<>();
            
            // Iterate through statusContents and find "Failed" statuses.
            for (int i = 0; i < statusContents.size(); i++) {
                String tagstatus = statusContents.get(i);
                // Matching is case-insensitive and by substring, so any status containing "fail"
                // counts.
                if (tagstatus.toLowerCase().contains("fail")) {
                    filteredTagsIndex.add(i); // Store the index for later use.
                }
            }

         // Filter tagsContents based on the filterIndexes.
            for (int index : filteredTagsIndex) {
                filteredTags.add(tagsContents.get(index));
            }

            // Keep the first tag of each failed test.
            for (String tag : filteredTags) {
                // Replace "[" and "]" with an empty string.
                String[] tagsArray = tag.replace("[", "").replace("]", "").split(", ");
                FailedTags.add(tagsArray[0]);
            }
            
            return FailedTags;

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
		return FailedTags;
    }
    
    
    /**
     * Same approach for the Python report. Here a step summary counts as failed when its text
     * contains "failed", and the tags are read from description divs.
     */
    public static List<String> getPythonFailedTestCase() {
        List<String> FailedTags = new ArrayList<>();
        filepath = getPythonReport.findLatestTestReport();
        File testReportFile = new File(filepath);

        try {
            Document doc = Jsoup.parse(testReportFile, "UTF-8");

            // Select the step summaries and the description elements holding the tags.
            Elements status = doc.select("ul.ul_stepsummary");
            Elements tags = doc.select("div.description");

            // Convert the elements' text content to lists.
            List<String> tagsContents = tags.eachText();
            List<String> statusContents = status.eachText();

            // Create a list of indices to keep track of "Failed" status positions.
            List<Integer> filteredTagsIndex = new ArrayList<>();
            
            List<String> filteredTags = new ArrayList<>();
            
            // Iterate through statusContents and find "Failed" statuses.
            for (int i = 0; i < statusContents.size(); i++) {
                String tagstatus = statusContents.get(i);
                if (tagstatus.toLowerCase().contains("failed")) {
                    filteredTagsIndex.add(i); // Store the index for later use.
                }
            }

         // Filter tagsContents based on the filterIndexes.
            for (int index : filteredTagsIndex) {
                filteredTags.add(tagsContents.get(index));
            }

            // Keep the first tag of each failed test.
            for (String tag : filteredTags) {
                // Strip the "tags: " prefix.
                String[] tagsArray = tag.replace("tags: ", "").split(",");
                FailedTags.add(tagsArray[0]);
            }
            
            return FailedTags;

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
		return FailedTags;
    }

    /**
     * args[0] chooses the language. A missing argument, an unreadable retry count or any other
     * error is shown with the help text, and the tool exits with status 1.
     */
    public static void main(String[] args) {
        List<String> failedTC = new ArrayList<>();
        String failedTCString="";
        String javaFailedTCString="";
        try {
        	
        
        if (args[0].equals("-javaSelenium")||args[0].equals("-javaAppium")) {
			int RetryCount = Integer.parseInt(
				readXML.readRetryCountTag("src/test/java/ApplicationSettings.xml", "RetryFailedTestCaseCount"));

			if (RetryCount >= 1) {
				// Each attempt parses the latest report again, so the reruns are expected to write
				// a new report that the next attempt reads.
				for (int i = 0; i < RetryCount; i++) {
					failedTC = getJavaFailedTestCase();
					// Tags are joined with " or " to form a single tag expression, for example
					// "@t1 or @t2".
					javaFailedTCString=String.join(" or ", failedTC);
					if((!javaFailedTCString.isEmpty())) {
						executionCommand.executeJavaCommandLine(javaFailedTCString);
						
					}
					else {
						System.out.println("No failed test cases found on attempt " + (i + 1));
					}
				}
			}
			else {
				System.out.println("Please provide RetryFailedTestCaseCount tag with >=1 !!");
			}
		}
			else if(args[0].equals("-pythonSelenium")||args[0].equals("-pythonAppium")) {
				int RetryCountPS = Integer.parseInt(
						readXML.readRetryCountTagPythonSelenium("../features/ApplicationSettings.xml", "RetryFailedTestCaseCount"));
				if (RetryCountPS >= 1) {
					for (int i = 0; i < RetryCountPS; i++) {
						failedTC = getPythonFailedTestCase();
						// Tags are joined with commas and all whitespace is removed, so " @t1" and
						// "@t2 " become "@t1,@t2".
						failedTCString=String.join(",", failedTC).replaceAll("\\s", "");
						if((!failedTCString.isEmpty())) {
							String currentDir = System.getProperty("user.dir");
							executionCommand.executePythonCommandLine(currentDir,failedTCString.trim());
						}
						else {
							System.out.println("No failed test cases found on attempt " + (i + 1));
						}
					}
				}
				else {
					System.out.println("Please provide RetryFailedTestCaseCount tag with >=1 !!");
				}
			}
		} catch (Exception e) {
			System.err.println("Error: " + e);
			index.printHelp();
			System.exit(1);
		}
    }

}
