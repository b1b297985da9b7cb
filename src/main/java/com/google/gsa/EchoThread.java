/*
 * Masks typed console input: run prints a backspace and asterisk roughly each millisecond until
 * another thread calls shutdown.
 */
package com.google.gsa;

import org.apache.log4j.Logger;

class EchoThread implements Runnable {
	private Logger logger = null;
	
	public EchoThread(Logger log) {
		logger = log;
	}
	
	// written by shutdown() from another thread
	private volatile boolean isActive = true;

	public void run() {
		while (isActive) {
			// The backspace steps back over the last echoed character.
			System.out.print("\b*");
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				logger.error(e.getMessage());
			}
		}
	}

	public void shutdown() {
		isActive = false;
	}
}
