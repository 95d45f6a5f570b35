/*
 * Runs an external command, times it and echoes its output. Separate threads copy the child's
 * stdout and stderr into execUtilOut.txt and execUtilError.txt in the working directory and, when
 * a stdin file is given, feed that file to the child. Once the child exits and both copiers are
 * joined, the stdout file is printed. Failures are printed rather than thrown.
 */
package edu.ucla.cs.db.prism.backend.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class ProcessExec {

	public static void execUtil(String command, String stdinFile, String timerMsg)
	{		
		Runtime runtime = Runtime.getRuntime();
		Stopwatch timer = new Stopwatch();
		
		String outFileName = "execUtilOut.txt";
		String errFileName = "execUtilError.txt";
		
		BufferedWriter outBW;
		BufferedWriter errBW; 
		BufferedReader inBR;
		try
		{
			outBW = new BufferedWriter(new FileWriter(outFileName));
			errBW = new BufferedWriter(new FileWriter(errFileName)); 
			inBR = null;
			
			if ( stdinFile != null )
				inBR = new BufferedReader(new FileReader(stdinFile));
			// The measured time spans process start up to exit, including stdin feeding.
			timer.start();
			Process p = runtime.exec(command);
			
			StreamHandler outputHandler = new StreamHandler(p.getInputStream(), outBW, "OUTPUT");
			StreamHandler errorHandler = new StreamHandler(p.getErrorStream(), errBW, "ERROR");
			StreamHandlerStdin stdinHandler = null;
			if ( inBR != null )
				stdinHandler = new StreamHandlerStdin(p.getOutputStream(), inBR);
			
			// Readers start right after exec, since an unread pipe can fill and stall the child.
			outputHandler.start();
			errorHandler.start();
			if ( stdinHandler != null )
				stdinHandler.start();
				
			try
			{
				p.waitFor();
			}
			catch (InterruptedException ignore)
			{}
			timer.stop();
			
			if ( timerMsg != null )
				System.out.println(timerMsg + timer.getElapsedTime() + " ms");
			
			// These writers are closed only after the handler threads have been joined, so output
			// still being copied is not missing from the echoed file.
			try
			{
				outputHandler.join();
				errorHandler.join();
			}
			catch (InterruptedException ignore)
			{}
			outBW.close();
			errBW.close();
			if ( inBR != null )
				inBR.close();
			
			System.out.print(ReadWriteTextFile.getContents(new File(outFileName)));
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
}
