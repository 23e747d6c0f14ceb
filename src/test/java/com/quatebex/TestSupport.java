package com.quatebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.function.ThrowingRunnable;

/** Handshapes, expected failures and child JVMs for the tests. */
final class TestSupport {
	private TestSupport() {
	}

	/** A handshape whose 18 values count up from base. */
	static Handshape pose(int base) throws Exception {
		int[] values = new int[18];
		for (int i = 0; i < 18; i++)
			values[i] = base + i;
		return new Handshape(values);
	}

	/** Three samples close to pose(base). */
	static List<Handshape> samples(int base) throws Exception {
		return Arrays.asList(pose(base), pose(base + 1), pose(base + 2));
	}

	/** A new library holding one gesture per name, the k-th with samples around 60 * k. */
	static Library libraryWith(String library, String... gestures) throws Exception {
		Library l = Library.createLibrary(library);
		for (int k = 0; k < gestures.length; k++)
			l.addGesture(new Gesture(gestures[k], samples(60 * k)));
		return l;
	}

	/** The same samples, in any order. */
	static void assertSamples(List<Handshape> expected, List<Handshape> actual) {
		assertEquals(expected.toString(), expected.size(), actual.size());
		assertTrue(actual.toString(), actual.containsAll(expected));
	}

	static void assertFails(String message, ThrowingRunnable call) {
		assertEquals(message, assertThrows(Exception.class, call).getMessage());
	}

	/** Runs a class of the tests in a new JVM in dir and gives the last line it printed. */
	static String runJava(File dir, String... args) throws Exception {
		List<String> command = new ArrayList<String>(Arrays.asList(
			System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		String[] lines = new String(p.getInputStream().readAllBytes()).trim().split("\n");
		assertEquals(String.join("\n", lines), 0, p.waitFor());
		return lines[lines.length - 1];
	}
}
