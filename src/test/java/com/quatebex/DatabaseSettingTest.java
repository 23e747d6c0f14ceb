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

	/** In a new JVM: stores a library and prints the database URL. */
	public static void main(String[] args) throws Exception {
		Library.createLibrary("setting");
		System.out.println(Library.getAvailableLibraries() + " " + Library.getDBInterface().getDataBaseURL());
	}

	@Test
	public void theDatabaseIsTheDefaultThePropsFileOrTheSystemProperty() throws Exception {
		File plain = folder.newFolder("plain");
		assertTrue(runJava(plain, MAIN).startsWith("[setting] jdbc:h2:db/"));
		assertTrue(new File(plain, "db").isDirectory());

		File configured = folder.newFolder("configured");
		Files.write(new File(configured, "DatabaseUtils.props").toPath(), "jdbcURL=jdbc:h2:props/glove\n".getBytes());
		assertEquals("[setting] jdbc:h2:props/glove", runJava(configured, MAIN));
		assertEquals("[setting] jdbc:h2:system/glove", runJava(configured, "-DjdbcURL=jdbc:h2:system/glove", MAIN));
		assertTrue(new File(configured, "props").isDirectory());
		assertTrue(new File(configured, "system").isDirectory());
		assertFalse(new File(configured, "db").exists());
	}
}
