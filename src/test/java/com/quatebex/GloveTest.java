/*
 * Runs Glove and PortManager against a process started from stubs/glove.py. That process prints
 * its serial port name as its first line and then takes handshape lines on standard input. The
 * port is put into gnu.io.rxtx.SerialPorts so that port lookups see it. Cases that need their own
 * JVM, to apply system properties or to load a broken class, run main in a child started by
 * runJava. Given a port, main opens a Glove and prints the line speed read back with stty; without
 * one, it prints whether COM1 is available.
 */
package com.quatebex;

import static com.quatebex.TestSupport.pose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the library against the glove stand-in in stubs/. */
public class GloveTest {
	private static Process standIn;
	private static String port;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void startStandIn() throws Exception {
		// The process starts out serving pose(10), which connectsCapturesAndCloses expects as the
		// first capture.
		standIn = new ProcessBuilder(("python3 stubs/glove.py " + pose(10)).split(" "))
			.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the first output line arrives, so the port exists before any test runs.
		port = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	private static String speed() throws Exception {
		// Reads the port's current speed with stty; the tests compare it with 38400 to see whether
		// Glove set the line speed.
		Process stty = new ProcessBuilder("stty", "-F", port, "speed").start();
		return new String(stty.getInputStream().readAllBytes()).trim();
	}

	/** In a new JVM: connects to the port and prints its speed; with no port, whether COM1 is offered. */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println(PortManager.isPortAvailable("COM1"));
			return;
		}
		port = args[0];
		Glove glove = new Glove(port);
		System.out.println(speed());
		glove.close();
	}

	@Test
	public void connectsCapturesAndCloses() throws Exception {
		Glove glove = new Glove(port);
		List<GloveConnectionStatus> events = new ArrayList<GloveConnectionStatus>();
		GloveConnectionListener removed = e -> events.add(null);
		glove.addGloveConnectionListener(e -> events.add(e.gloveConnectionStatus()));
		glove.addGloveConnectionListener(removed);
		// Adding and then removing a listener checks removal: the null it would add must never
		// appear in events.
		glove.removeGloveConnectionListener(removed);
		assertEquals(GloveConnectionStatus.CONNECTED, glove.getGloveStatus());
		assertEquals(port, glove.getGlovePortName());
		assertEquals("38400", speed());

		assertEquals(pose(10), glove.captureHandshape());
		OutputStream poses = standIn.getOutputStream();
		poses.write((pose(100) + "\n").getBytes());
		poses.flush();
		Handshape h = glove.captureHandshape();
		// Frames read before the write may still hold pose(10), so up to 20 further captures are
		// allowed before pose(100) must appear.
		for (int frames = 0; frames < 20 && !h.equals(pose(100)); frames++)
			h = glove.captureHandshape();
		assertEquals(pose(100), h);

		glove.close();
		// A second close must not fire another event, so events ends up holding exactly one
		// CLOSED.
		glove.close();
		assertEquals(GloveConnectionStatus.CLOSED, glove.getGloveStatus());
		assertEquals(List.of(GloveConnectionStatus.CLOSED), events);
		assertThrows(Glove.GloveIOException.class, glove::captureHandshape);
		// With useDefaultBaud set in the child, the port is left at a speed other than 38400.
		assertNotEquals("38400", TestSupport.runJava(new File("."), "-Dgnu.io.rxtx.SerialPorts=" + port,
			"-Dcom.quatebex.Glove.useDefaultBaud=true", GloveTest.class.getName(), port));
	}

	@Test
	public void anUnknownPortThrows() {
		assertThrows(Glove.GloveIOException.class, () -> new Glove("/dev/no-such-glove"));
	}

	@Test
	public void aBrokenPlatformPortManagerFallsBackToTheDefault() throws Exception {
		File broken = folder.newFolder("broken");
		new File(broken, "com/quatebex").mkdirs();
		// A Win32PortManager class file holding invalid bytes, placed ahead of the real classes,
		// together with os.name set to Windows, makes the platform lookup fail. main still prints
		// true for COM1.
		Files.write(new File(broken, "com/quatebex/Win32PortManager.class").toPath(), "not a class".getBytes());
		assertEquals("true", TestSupport.runJava(new File("."), "-Dos.name=Windows 10", "-cp",
			broken + File.pathSeparator + System.getProperty("surefire.test.class.path"), GloveTest.class.getName()));
	}

	@Test
	public void findsTheGloveAndOffersAPortInUseOnlyOnceClosed() throws Exception {
		Glove glove = new Glove();
		assertEquals(port, glove.getGlovePortName());
		// While the port is held open, it drops out of getAvailablePorts, and both opening it by
		// name and searching for a glove fail.
		assertFalse(PortManager.getAvailablePorts().contains(port));
		assertThrows(Glove.GloveIOException.class, () -> new Glove(port));
		assertThrows(Glove.GloveIOException.class, () -> new Glove());

		glove.close();
		assertTrue(PortManager.getAvailablePorts().contains(port));
		Glove again = new Glove(port);
		again.close();
	}
}
