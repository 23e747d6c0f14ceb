/*
 * Checks, each in a fresh JVM started by runJava in its own directory, where the library database
 * lives and what a build does once the database is closed. The class's own main is the child
 * program. With no arguments it creates a library and prints the library list and the database
 * URL. With any argument it closes the database interface and prints either built or the first
 * line of the LibraryException message.
 */
package com.quatebex;

import static com.quatebex.TestSupport.runJava;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseSettingTest {
	private static final String MAIN = DatabaseSettingTest.class.getName();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** In a new JVM: stores a library and prints the database URL; with "closed", builds a model after the database is closed. */
	public static void main(String[] args) throws Exception {
		if (args.length > 0) {
			Library l = TestSupport.libraryWith("closed", "closed-fist", "closed-open");
			// Closing after the gestures are stored makes the build fail when it saves the
			// classifier object.
			Library.getDBInterface().close();
			try {
				l.buildModel((c, p) -> { });
				System.out.println("built");
			} catch (Library.LibraryException e) {
				// Only the first line is printed, because runJava returns just the last line of
				// output.
				System.out.println(e.getMessage().split("\n")[0]);
			}
			return;
		}
		Library.createLibrary("setting");
		System.out.println(Library.getAvailableLibraries() + " " + Library.getDBInterface().getDataBaseURL());
	}

	@Test
	public void theDatabaseIsTheDefaultThePropsFileOrTheSystemProperty() throws Exception {
		File plain = folder.newFolder("plain");
		// With no props file and no property, the URL starts with jdbc:h2:db/ and a db directory
		// appears in the working directory.
		assertTrue(runJava(plain, MAIN).startsWith("[setting] jdbc:h2:db/"));
		assertTrue(new File(plain, "db").isDirectory());

		File configured = folder.newFolder("configured");
		Files.write(new File(configured, "DatabaseUtils.props").toPath(), "jdbcURL=jdbc:h2:props/glove\n".getBytes());
		assertEquals("[setting] jdbc:h2:props/glove", runJava(configured, MAIN));
		// The -D system property wins over the props file in the same directory.
		assertEquals("[setting] jdbc:h2:system/glove", runJava(configured, "-DjdbcURL=jdbc:h2:system/glove", MAIN));
		assertTrue(new File(configured, "props").isDirectory());
		assertTrue(new File(configured, "system").isDirectory());
		assertFalse(new File(configured, "db").exists());
	}

	@Test
	public void aModelThatCannotBeStoredFailsTheBuild() throws Exception {
		assertEquals("Error during saving the classifier object :", runJava(folder.newFolder("closed"), MAIN, "closed"));
	}
}
