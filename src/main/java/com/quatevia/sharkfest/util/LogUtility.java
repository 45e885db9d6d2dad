/*
 * Appends text lines to a log.txt file at the root of external storage; the file is opened once,
 * in append mode, when the class loads, and each write is flushed at once.
 */
package com.quatevia.sharkfest.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogUtility {
	
	private static BufferedWriter out = null;
	
	static{
		createFileOnDevice();
	}
	
	private static void createFileOnDevice(){
		File root = Environment.getExternalStorageDirectory();
		// If storage is not writable, or opening fails, out stays null and logToFile does nothing.
		if (root.canWrite()){
	           final File LogFile = new File(root, "log.txt");
	           FileWriter LogWriter;
			try {
				LogWriter = new FileWriter(LogFile, true);
				out = new BufferedWriter(LogWriter);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}  
	}
	
	
	public static void logToFile(String stringToLog){
		// No log file could be opened
		if (out == null) {
			return;
		}
		try {
			out.write(stringToLog + "\n");
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
