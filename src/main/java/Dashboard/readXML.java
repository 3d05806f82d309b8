package Dashboard;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads one element of the user's ApplicationSettings.xml. The path is relative to the folder the
 * jar runs in. A missing file or element throws, which the callers turn into the help text or an
 * error line.
 */
public class readXML {

	public static String readToken(String path, String tagName) {
		try {
			// Only the first element with the tag counts, and its text is trimmed. With no such
			// element, item(0) is null, and the call on it throws below.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
					.getElementsByTagName(tagName).item(0).getTextContent().trim();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * All three wrappers read exactly as readToken does.
	 */
	public static String readAutohealTag(String path, String tagName) {
		return readToken(path, tagName);
	}

	public static String readRetryCountTag(String path, String tagName) {
		return readToken(path, tagName);
	}

	public static String readRetryCountTagPythonSelenium(String path, String tagName) {
		return readToken(path, tagName);
	}
}
