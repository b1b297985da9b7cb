package com.google.gsa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Reads the file named by a variable's value and stores its contents as the variable's data
 *
 */
public class FileInputProvider implements InputProvider
{
	Logger logger = Logger.getLogger(FileInputProvider.class);
	/**
	 * The text of the file last read. Each requestInput call starts a new buffer, as the one
	 * before it is the data of an earlier variable.
	 */
	StringBuffer input = new StringBuffer();
	
	public void requestInput(Variable var)
	{
		BufferedReader in = null;
		String userInput = null;
		File f = new File(var.getValue());

		//Verify if file exists
		if (f.exists()) {
			input = new StringBuffer();
			try
			{
				in = new BufferedReader(new FileReader(f.getAbsolutePath()));
				while ((userInput = in.readLine()) != null) {
					// Each line ends with CRLF here, whatever line endings the file used.
					input.append(userInput + "\r\n");
				}
				in.close();
				
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				System.out.println("no file");
			}  catch (IOException e) {
				e.printStackTrace();
			}
			// Runs even after a read error, so the variable gets whatever was read before it.
			var.setData(input);
		} else {
			logger.error("File " + f.getAbsolutePath() + " is not found");
		}
	}
}
