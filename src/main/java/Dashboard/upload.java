/*
 * Reads comma-separated file paths from the console, checks that each is an existing regular file,
 * takes user id, project id and base URL from a signed JWT token, then asks where to upload.
 * multipleFileUpload routes to uploadToUtility or uploadToCommonFolder. Both send every file as a
 * "files" multipart part in one POST to the same endpoint, differing only in the filePath query
 * value.
 */
package Dashboard;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.restassured.RestAssured;
import io.restassured.response.Response;
import io.restassured.specification.RequestSpecification;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import javax.crypto.SecretKey;

public class upload {
	
	/**
	 * The first answer is lowercased but not trimmed, so "Y" matches while " y" counts as invalid;
	 * the second answer is also trimmed. Answering N then Y reaches uploadToCommonFolder.
	 */
	public static void multipleFileUpload(String[] filePaths, int user_id, int project_id, String url) {
	    Scanner scanner = new Scanner(System.in);
	    System.out.println("Do you want to upload to Utility? (Y/N)");
	    String choice = scanner.nextLine(); 
	    if(choice.toLowerCase().equals("y")) {
	        uploadToUtility(filePaths, user_id, project_id, url); 
	    }
	    else if(choice.toLowerCase().equals("n")) {
	        System.out.println("Do you want to upload to Customized Framework Editor? (Y/N)");
	        choice = scanner.nextLine().trim().toLowerCase();
	        if( choice.toLowerCase().equals("y")) {
	            uploadToCommonFolder(filePaths, url, user_id, project_id);
	        }
	        else if(choice.toLowerCase().equals("n")) {
	            System.out.println("User can either upload to Utility or Customizes Framework Editor");
	        }
	        else {
	            System.out.println("Invalid input. Please enter Y or N.");      
	        }
	    }
	    else {
	        System.out.println("Invalid input. Please enter Y or N.");
	    }
	    scanner.close();
	}

	// FOR UTILITY
	public static void uploadToUtility(String[] filePaths, int user_id, int project_id, String url) {
		System.out.println("Uploading to Utility...");
		String uploadURL = "/algoAF/customUploadCodeFile?filePath=Utility";
		RequestSpecification request = RestAssured.given();
			// Each path adds another part under the same field name, so all files travel in one
			// request.
			for (String filePath : filePaths) {
				request.multiPart("files", new File(filePath), "multipart/form-data");
			}
			// Values are joined by plain concatenation: base "B", project 3 and user 9 give
			// "B/algoAF/customUploadCodeFile?filePath=Utility&projectId=3&user_id=9".
			String requestURL = url+uploadURL+"&projectId="+project_id+"&user_id="+user_id;
			Response response = request.post(requestURL);
			int statusCode = response.getStatusCode(); // Variable to verify the status code
	        // Any status other than 200 prints the response body for diagnosis.
	        if (statusCode == 200) {
	            System.out.println("File uploaded successfully!!!");
	        } else {
	            System.out.println("Error: File upload unsuccessful. Status code: " + statusCode);
	            System.out.println(response.prettyPrint());
	        }
	}

	// FOR CUSTOMIZED FRAMEWORK EDITOR
	public static void uploadToCommonFolder(String[] filePaths, String url, int user_id, int project_id) {
		System.out.println("Uploading in progress...");
			RequestSpecification request = RestAssured.given();
			for (String filePath : filePaths) {
				request.multiPart("files", new File(filePath), "multipart/form-data");
			}
			// Same request as uploadToUtility except that filePath names the common test folder.
			Response response = request.post(url+"/algoAF/customUploadCodeFile?filePath=Custom_ScriptGeneration-JAVA "
					+ "selenium/AlgoAFScript/src/test/java/common&projectId="+project_id+"&user_id="+user_id);
			int statusCode = response.getStatusCode(); // Variable to verify the status code
	        if (statusCode == 200) {
	            System.out.println("File uploaded successfully!!!");
	        } else {
	            System.out.println("Error: File upload unsuccessful, Status code: " + statusCode);
	            System.out.println(response.prettyPrint());
	        }
	}
	

	public static void main(String[] args) {

		Scanner scanner = new Scanner(System.in);
		System.out.println("Enter file path(s):");
		String input = scanner.nextLine();
		input = input.trim();	
		if (input.isEmpty()) {
	        System.out.println("Error: No file paths provided.");
	        return;
	    }
		// The input is already trimmed and the pattern also removes spaces around each comma, so
		// "a.txt , b.txt" yields "a.txt" and "b.txt".
		String[] filePaths = input.split("\\s*,\\s*"); // Split by commas, ignoring spaces
		
		for (String filePath : filePaths) {
	        File file = new File(filePath);
	        // Stops at the first missing path or directory, before the token is read or anything
	        // is uploaded.
	        if (!file.exists() || file.isDirectory()) {
	            System.out.println("Error: Invalid file path - " + filePath);
	            return;
	        }
	    }
		
		// Read Token ID ApplicationSettings.xml
		String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");
		
		// SECRET KEY
		String secretKey = "YOUR_JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES";
		// hmacShaKeyFor throws WeakKeyException for key material shorter than 256 bits.
		SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));

		// Parse JWT Token
		Jws<Claims> claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(tokenId);

		// User Details
		int userId = claims.getBody().get("userId", Integer.class);
		int projectId = claims.getBody().get("projectId", Integer.class);
		String baseUrl = claims.getBody().get("baseUrl", String.class);
		
		multipleFileUpload(filePaths, userId, projectId, baseUrl);
	}
}
