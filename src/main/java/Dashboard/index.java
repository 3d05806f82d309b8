/*
 * Entry point that routes on the first argument to help text, the dashboard, upload or autoheal
 * commands, or, for anything else, the test runners in executionCommand. The dashboard, upload and
 * runner handlers receive the full args array with the flag still included, while
 * trigerAutohealFile.main takes no arguments.
 */
package Dashboard;

public class index 
{
	 public static void main(String[] args) {
	        // Returning here on no arguments also keeps executionCommand from reading args[0] of
	        // an empty array.
	        if (args.length == 0) {
	            printUsage();
	            return;
	        }

	        if (args[0].equals("-help")||args[0].equals("--help")) {
	            printHelp();
	        } else if(args[0].equals("-dashboard")) {
	        	mongoServer.main(args);
	        } else if(args[0].equals("-upload")) {
	        	upload.main(args);
	        } else if(args[0].equals("-autoheal")) {
	        	trigerAutohealFile.main();
	        } else if(args.length>0) {
	        	executionCommand.main(args);
	        }
	    }

	    public static void printUsage() {
	        System.out.println("Usage: java -jar algoQAUtil.jar [options]");
	        System.out.println("Use 'java -jar algoQAUtil.jar -help' for more information.");
	    }

	    /**
	     * Shared with executionCommand's error path, so the option list appears both on -help and
	     * after a failed run.
	     */
	    public static void printHelp() {
	        System.out.println("algoQAUtil - A tool for dashboard.");
	        System.out.println();
	        System.out.println("Options:");
	        System.out.println("  -dashboard    :- user will be able to save the details to the dashboard "
	        		+ "\n  -upload  file_path(s)   :- user will be able to upload the file to custom script generation"
	        		+ ", \n replace file_path with actual file path \n here, if we have multiple files then we can seperate the file paths by comma, "
	        		+ "\n-javaSelenium <testcase_tag(s)>   :- user will be able to execute specified testcase tag(s) for java selenium script"
	        		+ ", \n-javaAppium <testcase_tag(s)>   :- user will be able to execute specified testcase tag(s) for java appium script,"
	        		+ " \n-playwrightWeb <testcase_tag(s)>:-   user will be able to execute specified testcase tag(s) for playwright typescript Web script"
	        		+ ", \n-playwrightMobile <testcase_tag(s)>:-   user will be able to execute specified testcase tag(s) for playwright typescript Mobile script, "
	        		+ "\n-pythonSelenium <testcase_tag(s)>:-   user will be able to execute specified testcase tag(s) for python Mobile script"
	        		+ ", \n-pythonAppium <testcase_tag(s)>:-   user will be able to execute specified testcase tag(s) for python Mobile script,"
	        		+ " \njavaSelenium retry: - Giving a retry for failed testcases of batch execution in javaSelenium,"
	        		+ " \npythonAppium retry: - Giving a retry for failed testcases of batch execution in pythonApppium,"
	        		+ " \npythonSelenium retry: - Giving a retry for failed testcases of batch execution in pythonSelenium");
	    }
}
