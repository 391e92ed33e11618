/*
 * Prints the classpath resource whoami.txt line by line, then a version banner built from the last
 * line of version.txt.
 */
package com.lanvovia.version;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class WhoAmI {

	@SuppressWarnings({"resource", "UseOfSystemOutOrSystemErr"})
	public static void main(String... args) throws Exception {
		try(BufferedReader r = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream("whoami.txt")))) {
			
			String s;
			
			while ((s = r.readLine())!=null) {
				System.out.println(s);
			}
		}
		
		String version;
		
		String ver = getVersion();
		 
		// Null only when version.txt is empty.
		if (ver == null) {
			version = "N/A";
		}
		else if (!ver.startsWith("v")) {
			// For example, "1.2" is printed as "v1.2".
			version = "v" + ver;
		}
		else {
			version = ver;
		}
		
		System.out.println("\nVERSION: " + version + "\n");
	}
	
	@SuppressWarnings({"UseSpecificCatch", "UseOfSystemOutOrSystemErr"})
	public static String getVersion() {
		String ver = null;
		
		try (BufferedReader br = new BufferedReader(new InputStreamReader(Thread.currentThread().getContextClassLoader().getResourceAsStream("version.txt")))) {

			String sCurrentLine;

			while ((sCurrentLine = br.readLine()) != null) {
				
				// Each line overwrites ver, so the last line wins.
				ver = sCurrentLine;
				
			}

		}
		catch (Exception e) {
			// A missing version.txt also lands here, so the caller sees "ERROR".
			System.err.println("Error reading version info");
			ver = "ERROR";
		}

		return ver;
	}
	
}
