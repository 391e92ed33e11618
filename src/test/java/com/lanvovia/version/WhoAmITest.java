/*
 * Checks that WhoAmI.main prints the banner file's text and then a version line, by capturing
 * standard output in a buffer.
 */
package com.lanvovia.version;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class WhoAmITest {

	@Test
	public void printsBannerThenVersion() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			WhoAmI.main();
		} finally {
			// Restoring in finally keeps later tests on the real standard output even if main
			// throws.
			System.setOut(stdout);
		}
		String banner = new String(Files.readAllBytes(Paths.get("src/main/resources/whoami.txt")), StandardCharsets.UTF_8);
		// If project.version is unset, getProperty returns null and the expected line reads
		// "VERSION: vnull".
		String expected = banner + "\nVERSION: v" + System.getProperty("project.version") + "\n\n";
		// The expected text is built with \n, and this converts every \n, including any inside the
		// banner, to the platform separator to match the captured output.
		assertEquals(expected.replace("\n", System.lineSeparator()), out.toString("UTF-8"));
	}
}
