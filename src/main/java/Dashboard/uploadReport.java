/*
 * Uploads a zipped report for the user held in a static UserToken and returns the server-side path
 * from the JSON response. The constructor creates that UserToken and getUserDetails fills it from
 * the signed token, so both must run before the static upload_Report reads it.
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

import javax.crypto.SecretKey;

public class uploadReport {
	/**
	 * Each new uploadReport replaces it, discarding details set earlier.
	 */
	private static UserToken user;

	public uploadReport()  {
		user = new UserToken();		//Creating object of UserToken
	}

	public static String upload_Report(String file)  {
		new ReportZipper();			//Creating object of ReportZipper
		// The caller's argument is overwritten, so only ReportZipper.zippath is uploaded.
		file = ReportZipper.zippath;
		RequestSpecification request = RestAssured.given();
		request.multiPart("files", new File(file), "multipart/form-data");
		// Splits on slash or backslash to take the file name, e.g. "out\\Run.zip" gives "Run.zip";
		// the -1 limit makes a trailing separator yield "".
		String[] folders = file.split("[\\\\/]",-1);
		Response res = request.post(user.getBase_url()+"/algoAF/customUploadCodeFile?filePath="+folders[folders.length-1]+"&projectId="+user.getProject_id()+"&user_id="+user.getUser_id()+"&action=upload");
		System.out.println(res.prettyPrint());
		int statusCode = res.getStatusCode();
		System.out.println("Status code: "+statusCode);
		if(res.asString().contains("Report uploaded successfully")) {
			System.out.println("Report uploaded successfully!");
		}
		else {
			System.out.println("Failed to upload report");
		}
		// Returns the "path" member whether or not the success text was found.
		return new JsonParser().parse(res.asString()).getAsJsonObject().get("path").getAsString();
	}

	public void getUserDetails()  {
		// Read Token ID from ApplicationSettings.xml
		String tokenId = readXML.readToken("src/test/java/ApplicationSettings.xml", "Token");

		// Define the Secret Key (Must Match JWT Token Generation)
		String secretKey = "YOUR_JWT_SIGNING_SECRET_PLACEHOLDER_AT_LEAST_32_BYTES";
		SecretKey key = Keys.hmacShaKeyFor(secretKey.getBytes(StandardCharsets.UTF_8));

		// Parse JWT Token
		Jws<Claims> claims = Jwts.parserBuilder().setSigningKey(key).build().parseClaimsJws(tokenId);

		// Extract User Details
		int userId = claims.getBody().get("userId", Integer.class);
		int projectId = claims.getBody().get("projectId", Integer.class);
		String baseUrl = claims.getBody().get("baseUrl", String.class);

		System.out.println("userId : " + userId);
		System.out.println("projectId : " + projectId);
		System.out.println("baseUrl : " + baseUrl);

		user.setUser_id(userId);		//Setting values in object of 
		user.setProject_id(projectId);	//UserToken
		user.setBase_url(baseUrl);
		user.setUser_name(claims.getBody().get("userName", String.class));
	}
}
