package com.quatebex;

import gnu.io.CommPortIdentifier;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static front for one PortManagerInstance, chosen once at class load; every public method
 * delegates to it.
 */
class PortManager {
	private static PortManagerInstance instance;

	static {
		// Find which instance of the PortManager to use
		String os = System.getProperty("os.name").toLowerCase();
		instance = null;
		try {
			// Platform classes are loaded by name, so this class still loads when their jars are
			// absent; a class that is missing or fails to instantiate falls back to the default.
			if (os.startsWith("mac os x")) {
				instance = (PortManagerInstance)Class.forName("com.quatebex.OSXPortManager").newInstance();
			} else if (os.startsWith("linux")) {
				instance = (PortManagerInstance)Class.forName("com.quatebex.LinuxPortManager").newInstance();
			} else if (os.startsWith("windows")) {
				instance = (PortManagerInstance)Class.forName("com.quatebex.Win32PortManager").newInstance();
			} else { 
				instance = new DefaultPortManagerInstance();
			}
		} catch (ClassNotFoundException e) {
			System.err.println("Could not find preferred PortManager class");
			System.err.println("Exception: " + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (Exception | LinkageError e) {
			System.err.println("Error instantiating preferred PortManager");
			System.err.println("Exception: " + e.getLocalizedMessage());
			e.printStackTrace();
		} finally {		
			// Runs after any caught failure, so instance is never null once class initialization
			// completes.
			if (instance == null) {
				instance = new DefaultPortManagerInstance();
			}
		}
	}
	/**
	 * Get a list of all of the ports on the system which appear to be the right type of USB serial port.
	 * The default PortManager may not detect gloves which were NOT present at static initialization time
	 * and won't be able to verify that the abitrary serial ports used as a default were not used for something else 
	 * such as Serial over Bluetooth.
	 * @return
	 */
	public static List<String> getAvailablePorts() {
		return instance.getAvailablePorts();
	}
	
	/**
	 * Mark the supplied port name as unavailable in case the PortManager can't detect a newly inserted device.
	 * @param name
	 */
	public static void markPortInUse(String name) {
		instance.markPortInUse(name);
	}
	
	/**
	 * Mark the supplied port name as available in case the PortManager can't detect a newly inserted device.
	 * @param name
	 */
	public static void markPortAvailable(String name) {
		instance.markPortAvailable(name);
	}
	
	/**
	 * Determine if the PortManager believes that a serial port is available
	 * @param name
	 * @return
	 */
	public static boolean isPortAvailable(String name) {
		return instance.isPortAvailable(name);
	}
	
	interface PortManagerInstance {
		List<String> getAvailablePorts();
		void markPortInUse(String name);
		void markPortAvailable(String name);
		boolean isPortAvailable(String name);
	}
	
	//Default instance PortManager
	private static class DefaultPortManagerInstance implements PortManagerInstance {
		
		/**
		 * Names marked in use; a name counts as available exactly when it is absent from this
		 * list.
		 */
		private Vector<String> usedPorts;
		
		public DefaultPortManagerInstance() {
			usedPorts = new Vector<String>();
			System.err.println("Warning, using DefaultPortManagerInstance for detection of AcceleGlove Serial Ports.");
			System.err.println("This is probably not what you want, this port manager is unable to detect gloves connected after startup.");
			System.err.println("This port manager is also unable to tell if a serial port is the correct type of USB serial port.");
			System.err.println("Please make sure that the correct OS specific jar files are available on the classpath.");
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, "Platform specific PortManager not found, using DefaultPortManagerInstance");
		}
		
		public List<String> getAvailablePorts() {
			@SuppressWarnings("unchecked")
			Enumeration<CommPortIdentifier> e = CommPortIdentifier.getPortIdentifiers();
			Vector<String> result = new Vector<String>();
			while (e.hasMoreElements()) {
				CommPortIdentifier id = e.nextElement();
				// Lists only serial ports not marked in use; the kind of USB serial device is not
				// checked.
				if (id.getPortType() == CommPortIdentifier.PORT_SERIAL && isPortAvailable(id.getName())) {
					result.add(id.getName());
				}
			}
			return result;
		}
		
		public void markPortInUse(String name) {
			// The guard keeps each name in the list at most once, so a single remove later clears
			// it.
			if (isPortAvailable(name)) {
				usedPorts.add(name);
			}
		}
		public void markPortAvailable(String name) {
			if (!isPortAvailable(name)) {
				usedPorts.remove(name);
			}
		}
		/**
		 * Returns false if markPortInUse has been called with this name since markPortAvailable was last called.
		 */
		public boolean isPortAvailable(String name) {
			return !usedPorts.contains(name);
		}

	}
}
