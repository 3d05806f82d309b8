package Dashboard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

import javax.crypto.SecretKey;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Parses a Spark HTML report into BSON documents and posts them as one batch payload. State lives
 * in static fields, so batchdetails must run before resultdetails, which reads the parsed doc.
 */
public class mongoServer {
	static int passCount = 0;
	static int failCount=0;
	static int skipCount=0;
	static String filepath = "";
	static String batchName="";
	/**
	 * Set by batchdetails and read by resultdetails; it stays null until batchdetails has parsed a
	 * file.
	 */
	static Document doc;
	/**
	 * Adds one batch summary document to batchExecutions. Any failure, such as a missing badge
	 * element, is logged and rethrown, so nothing is uploaded or sent for this run.
	 */
	public static void batchdetails(List<org.bson.Document> batchExecutions,UserToken userToken, String latestSparkReportFolder) {  
        
        // Get the Spark HTML file from the latest Spark Reports folder
        String sparkHtmlPath = Util.getSparkHtmlPath(latestSparkReportFolder);
        File sparkHtmlFile = new File(sparkHtmlPath);
        // Also stored statically so the path of the last parsed report stays available after the
        // call.
        filepath= sparkHtmlPath;
        String fileName = sparkHtmlFile.getName();
		try {
			InetAddress localhost = InetAddress.getLocalHost(); // Get the local host's InetAddress object
			String machineName = localhost.getHostName(); // Get the host name of the machine
			String IP =localhost.getHostAddress();
			 doc = Jsoup.parse(sparkHtmlFile, "UTF-8");
			Element startTime = doc.selectFirst("div.info > span.badge.badge-success");
			Element endTime = doc.selectFirst("div.info > span.badge.badge-danger");
			Element totalTime = doc.selectFirst("div.info > span.badge.badge-default");
	
			 // Each badge is taken from selectFirst and may be null, so a report without these
			 // badges throws here.
			 String startTimeContent = startTime.text();
            String endTimeContent = endTime.text();
            String totalTimeContent= totalTime.text();
			
            // A name set in main from user input takes precedence; the name is only pulled from
            // the report when none was given.
            if (batchName.isEmpty()) {
            // Select the specific elements containing the batch name
            Element infoDiv = doc.selectFirst(".info");
            // If the report has no .info div, infoDiv is null and this call throws into the
            // catch.
            Element batchNameElement = infoDiv.select("h5.test-status").first();

            // Check if the element exists and has the required classes
            if (batchNameElement != null) {
                String classes = batchNameElement.className();
                if (classes.contains("text-pass") || classes.contains("text-fail")) {
                    // Check if the text contains the required keywords
                    String text = batchNameElement.text();
                    int automationIndex = text.indexOf("Automation");
                    int testCasesIndex = text.indexOf("TestCases_");
                    if (automationIndex != -1 && testCasesIndex != -1) {
                        String beforeAutomation = text.substring(0, automationIndex).trim();
                        // The name keeps the text before "Automation" and after "TestCases_". For
                        // example, "Login Automation Suite TestCases_Smoke" gives "Login Smoke".
                        String afterTestCases = text.substring(testCasesIndex + "TestCases_".length()).trim();
                        batchName = beforeAutomation + " " + afterTestCases;
                        batchName = batchName.trim();
                    } else {
                        batchName = "Batch_Name not found";
                    }
                } else {
                    batchName = "Batch_Name not found";
                }
            }
            }

            // getDetails and its counters are static, so the counts add up across calls in the
            // same JVM; the pass count accumulates.
            statusDetails.getDetails(sparkHtmlPath,doc);
            passCount=statusDetails.passcount;
            failCount=statusDetails.failcount;
            skipCount=statusDetails.skipcount;
            // The total is the sum of the three counts, not a count of the scenario elements in
            // the report.
            int totalExecution = passCount+failCount+skipCount;
			// Create the batch execution data
			org.bson.Document batchExecutionData = createBatchEx(
					userToken.getUser_id(), userToken.getProject_id(), userToken.getUser_name(), startTimeContent, endTimeContent,
			        totalTimeContent, totalExecution, passCount, failCount,skipCount, IP, machineName, fileName,batchName 
			);
			// Add the batch execution data to the list
			batchExecutions.add(batchExecutionData);
			
	        // Documents are changed in place. The reassignment does not reach the caller, but the
	        // removal of _id does.
	        batchExecutions=removeIdField(batchExecutions);
			 
		}
		catch (Exception e) {
	        System.err.println("Error: " + e.getMessage());
	        System.out.println("<<<<<<>>>>>>>>>");
	        e.printStackTrace();
	        throw new RuntimeException(e);
	    }
		
		
		 
	}

	
	/**
	 * Builds one document per test from parallel element lists matched by index. Any list shorter
	 * than testCases throws IndexOutOfBounds, which is logged and rethrown, so partial results are
	 * never sent.
	 */
	public static void resultdetails(List<org.bson.Document> testResults,UserToken userToken) {
		
		try {
			
		 Elements testCases = doc.select("div:containsOwn(@test)");
		 Elements scenarioOutline = doc.select("div.card-title.outline-child .node");
		 Elements status =doc.select("div.card-title.outline-child .node > .mr-2");
		 Elements testStartTime = doc.select("div:containsOwn(Start Time)");
		 Elements testEndTime = doc.select("div:containsOwn(End Time)");
		 Elements tags = doc.select("div:containsOwn([@)"); 
		 Elements failedSteps = doc.select(".step.fail-bg");
		 List<String> testStartTimeContents = testStartTime.eachText();
		 List<String> testEndTimeContents = testEndTime.eachText();
		 List<String> tagsContents = tags.eachText();
		 List<String> tcIDContents = new ArrayList<>();
		 for (Element tcElement : testCases) {
	            String tcText = tcElement.text();
	            int index = tcText.indexOf("@test");
	            if (index != -1) {
	                // Drops the last character of the text from "@test" onward, which is the
	                // closing character after the id.
	                String tcID = tcText.substring(index, tcText.length()-1).trim();
	                tcIDContents.add(tcID);
	            }
	     }
		 
		 List<String> scenarioContents = new ArrayList<>();
		 for (Element scenarioElement : scenarioOutline) {
			    String scenarioText = scenarioElement.ownText();
			    scenarioContents.add(scenarioText);
			}
		 
		 List<String> statusContents = new ArrayList<>();
		 for (Element statusElement : status) {
			    String statusText = statusElement.text();
			    // Any status text other than exactly "Pass" or "Fail" is recorded as "Skip".
			    statusContents.add(statusText.equals("Pass") ? "Pass" : statusText.equals("Fail") ? "Fail" : "Skip");
			}
		 
		 List<String> failContents = failedSteps.eachText();
		 
		 int commentCount=0;
		 for (int i = 0; i < testCases.size(); i++) {
			 String comments="";
			 // Failed steps are handed out in document order, one per failed test. This assumes
			 // each failed test has exactly one fail-bg step.
			 if(statusContents.get(i).equals("Fail")) { 
				 comments=failContents.get(commentCount++);
			 }  
			 org.bson.Document testData =createTestCase (tcIDContents.get(i), tagsContents.get(i), scenarioContents.get(i), statusContents.get(i),
					 testStartTimeContents.get(i), testEndTimeContents.get(i), comments);
		    testResults.add(testData);
		}
		 
        testResults=removeIdField(testResults);
		 

	}
		catch (Exception e) {
	        System.err.println("Error Found: " + e.getMessage());
	        System.out.println("((((((&&&&&&&&)))))))))))");
            e.printStackTrace();
            throw new RuntimeException(e);
	    }
		
	}
	
	
	
	
	/**
	 * Removes any _id key so that the receiving store assigns its own id.
	 */
	private static List<org.bson.Document> removeIdField(List<org.bson.Document> documents) {
	    for (org.bson.Document document : documents) {
	        document.remove("_id");
	    }
	    return documents;
	}
	
	
	
	 private static org.bson.Document createBatchEx(int userId, int projectId,String userName, String StartTime, String EndTime,
	             String Time, int Total, int passCount, int failCount,int skipCount, String ipAddress, String machineName, String fileName,String batchName ) {
		 
	         StartTime=getTimeConverted(StartTime);
	         EndTime=getTimeConverted(EndTime);
	         return new org.bson.Document()
	        .append("execution_end_time", EndTime)
	        .append("execution_start_time", StartTime)
	        .append("elapse_time", Time)
	        .append("total_fail", failCount)
	        .append("total_pass", passCount)
	        .append("total_skip", skipCount)
	        .append("batch_name", batchName)
	        .append("file_name", fileName)
	        .append("ip_address", ipAddress)
	        .append("machine_name", machineName)
	        .append("project_id", projectId)
	        .append("user_id", userId)
            .append("user_name", userName)
            .append("total_scenarios", Total);
	 }
	 
	 
	 /**
	  * Converts a time like "01.31.2024 10:05:07 AM" to "2024-01-31 10:05:07". It returns null
	  * when parsing fails, so the field is then stored as null.
	  */
	 private static String getTimeConverted(String input) {
			
		 String outputFormat = "yyyy-MM-dd HH:mm:ss";
		 
		 SimpleDateFormat inputFormat = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss a");
         SimpleDateFormat outputFormatObj = new SimpleDateFormat(outputFormat);

      // Replace non-time characters directly before the AM/PM marker with a space
         input = input.replaceAll("[^\\d: ]+([APM]{2})$", " $1");

         try {
             // Parse the input date string based on the input format
             Date date = inputFormat.parse(input);
             
             // Format the parsed date into the desired output format
             String output = outputFormatObj.format(date);
             return output;

         } catch (ParseException e) {
        	 e.printStackTrace();
         }
         return null;
		}
	 
	 
	 

    /**
     * Start and end texts are assumed to read "Label: value"; the value is taken from two
     * characters after the first colon. created_at repeats the start time.
     */
    private static org.bson.Document createTestCase(String id, String tags, String scenarioOutline, String status, String startTime, String endTime, String comments) {
        String startTimeString = startTime.substring(startTime.indexOf(":")+2);
        String  endTimeString = endTime.substring(endTime.indexOf(":")+2);
        return new org.bson.Document()
                .append("testcase_id", id)
                .append("tags", tags)
                .append("scenario_outline", scenarioOutline)
                .append("start_time", startTimeString)
                .append("end_time",  endTimeString)
                .append("status", status)
                .append("created_at", startTimeString)
                .append("comments", comments);
    }
    
    
    
    /**
     * Expects a time such as 00:00:00:000, meaning two-digit hours, minutes and seconds followed
     * by three-digit milliseconds.
     */
    private static boolean isValidTimeFormat(String time) {
        // Expects a time such as 00:00:00:000
        return time.matches("\\d{2}:\\d{2}:\\d{2}:\\d{3}");
    }
    
    
     /**
      * Older flow that sends no report URL and takes its endpoint from a signed token.
      */
     public static void createPayloadOld() {
    	 UserToken userToken = Util.getDetailsOfToken();
    	 String filepath= Util.findLatestSparkReportV1();
        List<org.bson.Document> batchExecutions = new ArrayList<>();
        List<org.bson.Document> testResults = new ArrayList<>();
        // Call the batchdetails method to populate batchExecutions
        batchdetails(batchExecutions,userToken,filepath);

        // Call the resultdetails method to populate testResults
        resultdetails(testResults,userToken);

        // Combine both batchExecutions and testResults into a single Document
        org.bson.Document batchExecution = batchExecutions.get(0);
       List<org.bson.Document> executionResultArray = new ArrayList<>();
       executionResultArray.addAll(testResults);

        // Append the test result details to "execution_result" key
        batchExecution.append("execution_result", executionResultArray);
        System.out.println(batchExecution.toJson());

        List<org.bson.Document> batchExecutionsArray = new ArrayList<>();
        batchExecutionsArray.add(batchExecution);

        // Create a Document with "batch_executions" key containing the Array
        org.bson.Document payload = new org.bson.Document();
        payload.append("batch_executions", batchExecutionsArray);

        // Convert the Document to a JSON string
        String jsonPayload = payload.toJson();
        System.out.println("batchExecution: " + batchExecution.toJson());
        System.out.println("payload: " + jsonPayload);
        sendPayloadToAPI1(jsonPayload) ;


    }

     public static void createPayload() {
    	 UserToken userToken = Util.getDetailsOfToken();
    	 String filepath= Util.findLatestSparkReportV1();
    	 // The zip of the report is located from the latest report folder before parsing starts.
    	 String zippath =ReportZipper.findLatestSparkReport(filepath);
        List<org.bson.Document> batchExecutions = new ArrayList<>();
        List<org.bson.Document> testResults = new ArrayList<>();
        // Call the batchdetails method to populate batchExecutions
        batchdetails(batchExecutions,userToken,filepath);

        // Call the resultdetails method to populate testResults
        resultdetails(testResults,userToken);
        // The report is uploaded before the payload is built; the returned URL is stored as
        // batch_report_url.
        String s3Url = Util.upload_Report(zippath,userToken);
        
        // Combine both batchExecutions and testResults into a single Document
        org.bson.Document batchExecution = batchExecutions.get(0);
        batchExecution.append("batch_report_url",s3Url);
        batchExecution.append("execution_result", testResults);
  
        List<org.bson.Document> batchExecutionsArray = new ArrayList<>();
        batchExecutionsArray.add(batchExecution);

        // Create a Document with "batch_executions" key containing the Array
        org.bson.Document payload = new org.bson.Document();
        payload.append("batch_executions", batchExecutionsArray);

        // Convert the Document to a JSON string
        String jsonPayload = payload.toJson();
        sendPayloadToAPI(jsonPayload,userToken);
        

    }

    
    
    public static void saveJsonToFile(String jsonPayload, String filePath) {
        try (FileWriter fileWriter = new FileWriter(filePath)) {
            fileWriter.write(jsonPayload);
            System.out.println("JSON payload saved to file: " + filePath);
        } catch (IOException e) {
            System.err.println("Error while saving JSON payload to file: " + e.getMessage());
            e.printStackTrace();
        }
    }
     
    
    public static void sendPayloadToAPI1(String jsonPayload) {
      try {
    	  String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");
    	  
    	// Parse the JWT token and retrieve the baseUrl claim
    	  String secretKey = "YOUR_JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES";
    	  SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));
    	  // The token must carry a valid signature for this key, or parsing throws. JwtException
    	  // is not an IOException, so it is not caught here.
    	  Jws<Claims> claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(tokenId);
    	  String baseUrl = claims.getBody().get("baseUrl", String.class);
    	  
    	  URL url = new URL(baseUrl+"/project/addBatchExeAndResult");
    	  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    	  conn.setRequestMethod("POST");
    	  conn.setRequestProperty("Content-Type", "application/json");
    	  conn.setDoOutput(true);
    	  conn.getOutputStream().write(jsonPayload.getBytes(StandardCharsets.UTF_8));
    	  // getInputStream throws IOException when the server answers with an error status, so the
    	  // else branch only covers successful responses that lack "ok":true.
    	  Scanner scanner = new Scanner(conn.getInputStream());
    	  StringBuilder responseBuilder = new StringBuilder();
    	  while (scanner.hasNextLine()) {
    	  responseBuilder.append(scanner.nextLine());
    	  }
    	  scanner.close();
    	  String response = responseBuilder.toString();
    	  // Check if response contains "ok":true
    	  
    	  if (response.contains("\"ok\":true")) {
    		  
    	  System.out.println("Data inserted to database successfully!");
    	  
    	  } else {
    	  System.out.println("Failed to insert data to database.");
    	  }
    	  conn.disconnect();

      }
      	catch (IOException e) {
      	System.out.println("Error in insertion: " + e.getMessage());
      }
    }
    
    
    public static void sendPayloadToAPI(String jsonPayload,UserToken userToken) {
      try {
    	  
    	  // Get base_url from Token
    	  URL url = new URL(userToken.getBase_url()+"/project/addBatchExeAndResult");
    	  HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    	  conn.setRequestMethod("POST");
    	  conn.setRequestProperty("Content-Type", "application/json");
    	  conn.setDoOutput(true);
    	  conn.getOutputStream().write(jsonPayload.getBytes(StandardCharsets.UTF_8));
    	  Scanner scanner = new Scanner(conn.getInputStream());
    	  StringBuilder responseBuilder = new StringBuilder();
    	  while (scanner.hasNextLine()) {
    	  responseBuilder.append(scanner.nextLine());
    	  }
    	  scanner.close();
    	  String response = responseBuilder.toString();
    	  // Check if response contains "ok":true
    	  
    	  if (response.contains("\"ok\":true")) {
    		  
    	  System.out.println("Data inserted into the dashboard successfully!");
    	  
    	  } else {
    	  System.out.println("Failed to insert data to database.");
    	  }
    	  conn.disconnect();

      }
      	catch (IOException e) {
      	System.out.println("Error in insertion: " + e.getMessage());
      }
    }
    
    /**
     * Sets batchName first so that batchdetails does not pull the name from the report. With blank
     * input, nothing is sent.
     */
    public static void main(String[] args) {
        try {
        	Scanner scanner = new Scanner(System.in);

            // Prompt the user for the BatchName
            System.out.println("Please Enter BatchName: ");
            String input = scanner.nextLine();


            // Check that the input is not blank
            if (input != null && !input.trim().isEmpty()) {
                // Remove any leading/trailing whitespace from the input

            	batchName = input.trim();
                System.out.println("BatchName is: " + batchName);
                createPayload();
         
            } 
        }
        catch (Exception e) {
            System.out.println("Error : " + e.getMessage());
        }
    }
    
}
