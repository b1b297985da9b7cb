package com.google.gsa;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Provides ability to ask for user input using System.in object
 *
 */
public class ConsolePrompter implements InputProvider
{
	Logger logger = Logger.getLogger(ConsolePrompter.class);
	BufferedReader in = null;
	Variable var = null;
	String userInput = null;
	
	public ConsolePrompter()
	{
		in = new BufferedReader(new InputStreamReader(System.in));
	}
	
    public void setLogger(Logger log) {
    	logger = log;
    }
	
	public void requestInput(Variable variable)
	{
		// Reset first so a value read for an earlier variable cannot carry over.
		userInput = "";
		var = variable; 
		System.out.print("Enter new value for variable " + var.getName() +
				", the default value being ["  + var.getValue() + "] and the expected format [" + var.getType() + "]:\n");
		try
		{
			if (var.isProtected()) {    // masking user input
				userInput = maskUserInput();
			}
			else {
				userInput = in.readLine();
			}
			// An empty type skips the format check. Otherwise the type is a regular expression,
			// and String.matches needs the whole input to match, not a part of it.
			if (!var.getType().equals("")) {
				while (userInput != null && !userInput.matches(var.getType())) {
					System.out.print("Incorrect value!!!\n");
					System.out.print("Enter new value for variable " + var.getName() +
							", the default value being ["  + var.getValue() + "] and the expected format [" + var.getType() + "]:\n");
					
					if (var.isProtected()) {    // masking user input
						userInput = maskUserInput();
					}
					else {
						userInput = in.readLine();
					}
				}
			}
			// Empty input keeps the default, so pressing Enter accepts the value shown in
			// brackets. So does the end of the input, when readLine gives null.
			if (userInput != null && !userInput.equals("")) {
				var.setValue(userInput);
			}
		}
		catch (IOException e)
		{
			// setLogger must be called before input is read, since errors are logged here.
			logger.error(e.getMessage());
		}
	}
	
	public String maskUserInput() {
		String userInput = "";
		
		EchoThread inputMaskThread = new EchoThread(logger);
		Thread et = new Thread(inputMaskThread);
		et.start();
		
		try {
			userInput = in.readLine();
		} catch (IOException e) {
			logger.error(e.getMessage());
		}
		// Stop masking only once readLine has returned, so every typed character is hidden until
		// Enter.
		inputMaskThread.shutdown();

		return userInput;
	}

}
