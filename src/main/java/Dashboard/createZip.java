package Dashboard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class createZip {

	/**
	 * Zips a file or a whole folder; names inside the zip start with the source's own name.
	 */
	public static void getZip(String filePath) {
		try {
			File file = new File(filePath);

			// Extract the file name without extension
			String zipFileName;
			if (file.isDirectory()) {
				// If the path is a directory, use the directory path as the zip file name
				zipFileName = filePath + ".zip";
			} else {
				// If the path is a file, use the file name without extension
				String fileName = file.getName();
				int dotIndex = fileName.lastIndexOf('.');
				// A file's zip is placed in the current working directory, not beside the source.
				// For example, report.tar.gz becomes report.tar.zip.
				zipFileName = (dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName) + ".zip";
			}

			// Create a file output stream; both streams are closed on success and on error
			try (FileOutputStream fos = new FileOutputStream(zipFileName);
					ZipOutputStream zos = new ZipOutputStream(fos)) {

				// Add the file to the zip file recursively
				addToZipFile(file, file.getName(), zos);
			}
		} catch (IOException e) {
			System.out.println("Error in creating zip: " + e.getMessage());
		}

	}

	// Recursive method to add files and folders to the zip file
	public static void addToZipFile(File file, String fileName, ZipOutputStream zos) throws IOException {
		if (file.isDirectory()) {
			// If it's a directory, add all files in it recursively
			for (File subFile : file.listFiles()) {
				addToZipFile(subFile, fileName + "/" + subFile.getName(), zos);
			}
		} else {
			// If it's a file, add it to the zip file
			try (FileInputStream fis = new FileInputStream(file)) {
				ZipEntry zipEntry = new ZipEntry(fileName);
				zos.putNextEntry(zipEntry);

				byte[] bytes = new byte[1024];
				int length;
				while ((length = fis.read(bytes)) >= 0) {
					zos.write(bytes, 0, length);
				}
			}
			// Entries are not closed explicitly; the next putNextEntry or close finishes each one.
		}
	}

}
