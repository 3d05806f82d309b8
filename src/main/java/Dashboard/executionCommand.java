/*
 * Runs a test suite through an external tool chosen by the first argument: Maven with a Cucumber
 * tag filter, npm followed by node report.js, or behave with an Allure formatter. main reads a
 * tag, a comma list of tags or a "retry" marker from the other arguments and reshapes comma lists
 * into the form each runner takes. It then calls the matching execute method, and in retry forms
 * passes the whole args array to retryFailedtestCases.main after that run returns. Each execute
 * method builds a shell command for the current operating system, merges stderr into stdout,
 * echoes the child's output and waits for it to exit. The Maven and behave paths then read the
 * AutoHealing setting from an XML file and call trigerAutohealFile.main when it equals "True".
 */
package Dashboard;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class executionCommand {

	   public static void main(String[] args) {

	        try
	        {
	        // The runner is chosen by an exact, case-sensitive match. When this is reached through
	        // index.main, args[0] exists because index.main returns on an empty array. A first
	        // argument that matches none of the three pairs runs nothing, and main returns
	        // normally.
	        if (args[0].equals("-javaSelenium") || (args[0].equals("-javaAppium"))) {
	        	
	        	 String MultipleTags = "";
	             
	              // With only the flag, the sentinel "no_tag" is passed, and each execute method
	              // compares against it to pick the untagged command. A real tag literally named
	              // no_tag would therefore also run the whole suite.
	              if(args.length == 1) {      
	               
	                 executeJavaCommandLine("no_tag");
	                  
	              }	
	           	 
	            if(args.length == 2) {
	            	
	            	if(args[1].contains(",")) {
		                
	            		// A comma list becomes a Cucumber expression joined by or, so
	            		// "@smoke,@login" becomes "@smoke or @login". Only the ends are trimmed,
	            		// so "@a, @b" gives "@a or  @b" with a double space inside.
	            		MultipleTags=args[1].replace(",", " or ").trim();
	                	
	                	executeJavaCommandLine(MultipleTags);
	            		
	            		}
	            	else {
	  
	            	// A lone "retry" is tested only after the comma check. It runs the full
	            	// untagged suite first, then hands the original two-element args array to
	            	// retryFailedtestCases.main.
	            	if(args[1].equals("retry")) {
	            		
	            		executeJavaCommandLine("no_tag");
	               	
	            		retryFailedtestCases.main(args);
	            	}
	            	else {
	            		
	            		String tag = args[1];
                        executeJavaCommandLine(tag.trim());
	            	}
	            }}
	  		  
	            if(args.length == 3) {
		            // With three arguments, retryFailedtestCases.main is called in both branches
		            // after the Maven run. The or-join applies only when the second argument is
		            // exactly "retry" and the third contains a comma; otherwise the third argument
		            // is passed trimmed and otherwise as given.
		            if(args[1].equals("retry") && args[2].contains(",")) {
			                
		            		MultipleTags=args[2].replace(",", " or ").trim();
			                
		            		executeJavaCommandLine(MultipleTags);
			                
		            		retryFailedtestCases.main(args);
		            	}
		            	else { 
		            		
		            		String tag = args[2];
                            executeJavaCommandLine(tag.trim());
		            		
		            		retryFailedtestCases.main(args);
		            	}
		            }
	           	 
	        }
	        else if (args[0].equals("-playwrightWeb") || (args[0].equals("-playwrightMobile"))) {
	             
	              if(args.length == 1) {      
	               
	                 executePlaywrightCommandLine("no_tag");
	                  
	              }	
	           	 
	            if(args.length == 2) {
	            	
	            	// Playwright tags are not combined. "smoke,login" starts two separate npm
	            	// runs, one for @smoke and one for @login, and each is waited for before the
	            	// next starts.
	            	if(args[1].contains(",")) {
		                
	            		for(String tag : args[1].split(",")) {
		            		
		            		executePlaywrightCommandLine(tag.trim());
		            		
		            }
	            		    return;
	            		}
	            	else {
	            		
	            		String tag = args[1];
                        executePlaywrightCommandLine(tag.trim());
	            	}}
	           	 
	        }
	        else if (args[0].equals("-pythonSelenium") || (args[0].equals("-pythonAppium"))) {
	        	
	        	 String MultipleTags = "";
	        	 
	        	 // The working directory serves both as the path behave reads features from and as
	        	 // the parent of the temp folder that receives its Allure output.
	        	 String currentDir = System.getProperty("user.dir");
	             
	              if(args.length == 1) {      
	               
	                 executePythonCommandLine(currentDir,"no_tag");
	                  
	              }	
	           	 
	            if(args.length == 2) {
	            	
	            	if(args[1].contains(",")) {
		                
	            		// All whitespace is removed, not only at the ends, and the commas are
	            		// kept. So "smoke, login" reaches behave as the single --tags value
	            		// "smoke,login".
	            		MultipleTags=args[1].replaceAll("\\s", "");
	                	
	                	executePythonCommandLine(currentDir,MultipleTags.trim());
	            		
	            		}
	            	else {
	            	if(args[1].equals("retry")) {
	            		
	            		executePythonCommandLine(currentDir,"no_tag");
	               	
	            		retryFailedtestCases.main(args);
	            	}
		            	else {
		            		 String tag = args[1];
                             executePythonCommandLine(currentDir,tag.trim());
		            	}
	            	
	            }}
	  		  
	            if(args.length == 3) {
		            if(args[1].equals("retry") && args[2].contains(",")) {
			                
		            		MultipleTags=args[2].replaceAll("\\s", "");
			                
		            		executePythonCommandLine(currentDir,MultipleTags.trim());
			                
		            		retryFailedtestCases.main(args);
		            	}
		            	
		            	else {
		            		
		            			String tag = args[2];
                                executePythonCommandLine(currentDir,tag.trim());
		            		
		            		retryFailedtestCases.main(args);
		              
		            }
		            }
	           	 
	        }
		  }	
	        
	        catch(Exception e)
	        {
	        	// Every exception from the branches below ends here, including IOException and
	        	// InterruptedException from the child processes. It is shown with the help text, and
	        	// the tool exits with status 1.
	        	System.err.println("Error: " + e);
	        	index.printHelp();
	        	System.exit(1);
	        }
	        
	        
	    }
	    	   
	   public static void executeJavaCommandLine(String tag) throws IOException, InterruptedException {
		       
		        ProcessBuilder processBuilder = new ProcessBuilder();
		      
		        // check the operating System
		        String os = System.getProperty("os.name").toLowerCase();
		        if (os.contains("windows")) { // if its windows
		            // do things to run commands on windows machine 
		            if(tag.equals("no_tag")) {
		            processBuilder.command("cmd", "/c", "mvn test");
		            
		            } else {
		                processBuilder.command("cmd", "/c", "mvn test -Dcucumber.filter.tags=" + '"'+tag+'"');
		            }
		        } else if (os.contains("linux")) {
		            // do things to run commands on linux machine 
		            if(tag.equals("no_tag")) {
		            processBuilder.command("bash", "-c", "mvn test");
		            
		            } else {
		           processBuilder.command("bash", "-c", "mvn test -Dcucumber.filter.tags="+'"'+tag+'"');
		            
		            }	
		        } else {
		        	
		            if(tag.equals("no_tag")) {
			            processBuilder.command("mvn", "test");
			            
			            } else {
			                processBuilder.command("mvn", "test", "-Dcucumber.filter.tags="+tag);
		        } 
		        }

		        processBuilder.redirectErrorStream(true); 
              
                Process process = processBuilder.start();
		      

		        Thread outputThread = new Thread(() -> {
		            try (BufferedReader reader= new BufferedReader(
		            		new InputStreamReader(process.getInputStream()))) {
		                 String line;
		                    while ((line = reader.readLine()) != null) {
		                        System.out.println(line);
		                    }
		                
		            } catch (IOException e) {
		                e.printStackTrace();
		            }
		        });

		        // The reader thread drains the merged output while this thread waits. Joining it
		        // after waitFor makes every line print before the autohealTag message.
		        outputThread.start();
		        process.waitFor();
		        outputThread.join();
		        
		        // The setting is read after every Maven run, whatever its exit status, from a path
		        // relative to the working directory. Only the exact, case-sensitive string "True"
		        // triggers trigerAutohealFile.main.
		        String autohealTag = readXML.readAutohealTag("src/test/java/ApplicationSettings.xml", "AutoHealing");
		        System.out.println("autohealTag : "+autohealTag);
		        if(autohealTag.equals("True")) {
		        	trigerAutohealFile.main();
		        }
	}
	   
	   
	   
	   public static void executePlaywrightCommandLine(String tag) throws IOException, InterruptedException {
		       
		        ProcessBuilder processBuilder = new ProcessBuilder();
		      
		        // check the operating System
		        String os = System.getProperty("os.name").toLowerCase();
		        // On both shells, node report.js runs after the tests whether they pass or fail,
		        // because & in cmd and ; in bash ignore the previous exit status. The -- makes npm
		        // forward --tags to the test script, and @ is prefixed, so the tag "smoke" becomes
		        // --tags @smoke.
		        if (os.contains("windows")) { // if its windows
		           if(tag.equals("no_tag"))
		        	   processBuilder.command("cmd", "/c", "npm run test & node report.js");
		           else
		        	   processBuilder.command("cmd", "/c", "npm run test -- --tags @"+tag+ " & node report.js");
		        } 
		        

		        else {
		        	if(tag.equals("no_tag"))
		        		processBuilder.command("bash", "-c", "npm run test ; node report.js");
		        	else
		        		processBuilder.command("bash", "-c", "npm run test -- --tags @"+tag+ " ; node report.js");
		        } 
              
                // stderr is merged into stdout, so reading stdout drains both and the child
                // cannot block on a full stderr pipe.
                processBuilder.redirectErrorStream(true);
                Process process = processBuilder.start();
		      
                // Output is read on the calling thread until the child closes its stream, and only
                // then does waitFor collect the exit. No autoheal step follows a Playwright run.
                try (BufferedReader reader=new BufferedReader(
	            		new InputStreamReader(process.getInputStream()))) {
               String line;
                  while ((line = reader.readLine()) != null) {
                      System.out.println(line);
                  }
                }
              

		        process.waitFor();
		      
	}
	   
	   
	   public static void executePythonCommandLine(String currentDir,String tag) throws IOException, InterruptedException {
		       
		        ProcessBuilder processBuilder = new ProcessBuilder();
		      
		        // check the operating System
		        String os = System.getProperty("os.name").toLowerCase();
		        // The temp folder is joined with a backslash on Windows and a slash elsewhere.
		        // Inside the shell strings, both paths are quoted so that a working directory
		        // containing spaces stays one argument.
		        if (os.contains("windows")) { // if its windows
		           if(tag.equals("no_tag"))
		        	   processBuilder.command("cmd", "/c", "behave -f allure_behave.formatter:AllureFormatter -o \""+currentDir+"\\temp\" -f pretty \""+currentDir+"\"");
		           else
		        		   processBuilder.command("cmd", "/c", "behave -f allure_behave.formatter:AllureFormatter -o \""+currentDir+"\\temp\" -f pretty \""+currentDir+"\" --tags="+'"'+tag+'"');
		        } 
		        

		        else  if (os.contains("linux")) {
		        	if(tag.equals("no_tag"))
		        		 processBuilder.command("bash", "-c", "behave -f allure_behave.formatter:AllureFormatter -o \""+currentDir+"/temp\" -f pretty \""+currentDir+"\"");
		        	else
		        		processBuilder.command("bash", "-c", "behave -f allure_behave.formatter:AllureFormatter -o \""+currentDir+"/temp\" -f pretty \""+currentDir+"\" --tags="+'"'+tag+'"');
		        } 
		        
		        else {
		        	if(tag.equals("no_tag"))
		        		processBuilder.command("behave", "-f","allure_behave.formatter:AllureFormatter", "-o", currentDir+"/temp","-f","pretty",currentDir);
		        	else
		        		processBuilder.command("behave", "-f","allure_behave.formatter:AllureFormatter", "-o", currentDir+"/temp","-f","pretty",currentDir,"--tags="+tag);
		        } 
		        
		      
                processBuilder.redirectErrorStream(true);
                Process process = processBuilder.start();
		      
                try (BufferedReader reader=new BufferedReader(
	            		new InputStreamReader(process.getInputStream()))) {
               String line;
                  while ((line = reader.readLine()) != null) {
                      System.out.println(line);
                  }
                }

		        process.waitFor();
		        
		        // This path resolves against the JVM working directory and points one folder above
		        // it, unlike the Java runner's path under src/test/java.
		        String autohealTag = readXML.readAutohealTag("../features/ApplicationSettings.xml", "AutoHealing");
		        System.out.println("autohealTag:" +autohealTag);
		        
		        if(autohealTag.equals("True")) {
		        	
		        	trigerAutohealFile.main();
		        }
	}
}
