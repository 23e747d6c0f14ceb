package com.quatebex;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.TooManyListenersException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

/**
 * The Glove class interfaces the physical glove by either auto-detecting
 * the port on which it is connected or using one specified in the constructor.
 * After a glove is successfully constructed, its specified port is marked
 * as in use with PortManager.markPortInUse().
 */
public class Glove {
    public static final int versionMajor = 1;
    public static final int versionMinor = 0;
    public static final int versionRevision = 1;
    public static final String version = Integer.toString(versionMajor) + "." +
    Integer.toString(versionMinor) + "." + Integer.toString(versionRevision);
    private CommPortIdentifier portId = null;
    private SerialPort serialPort = null;
    private String portName = null;
    private GloveConnectionStatus status;
    private List<GloveConnectionListener> listeners =
        new CopyOnWriteArrayList<GloveConnectionListener>();
    private PortReader portReader = null;
    /**
     * Read once at class load. It is true if either the user preference or the system property
     * com.quatebex.Glove.useDefaultBaud is "true" (case-insensitive).
     */
    private static final boolean useDefaultBaud =
        Preferences.userNodeForPackage
        (Glove.class)
        .getBoolean("useDefaultBaud", false) |
        Boolean.valueOf(System.getProperty
            ("com.quatebex.Glove.useDefaultBaud"));

    /**
     * Ports are tried in the order PortManager lists them, and the first successful connect wins.
     */
    public Glove() throws GloveIOException {
        List<String> portNames = PortManager.getAvailablePorts();
        for (String p : portNames) {
            if (connect(p) == 0) {
                return;
            }
        }
        throw new GloveIOException("Could not find an available glove.");
    }

    public Glove(String preferredPort) throws GloveIOException {
        if (!PortManager.isPortAvailable(preferredPort) ||
                connect(preferredPort) != 0) {
            throw new GloveIOException("Could not connect to the glove.");
        }
    }

    /**
     * Returns 0 on success, 1 if the port does not exist, and 2 if the port is in use or rejects
     * the settings. Failed ports are marked in use so they are not offered again.
     */
    private int connect(String glovePort) {
        try {
            portId = CommPortIdentifier.getPortIdentifier(glovePort);
        } catch (NoSuchPortException e) {
            return 1;
        }
        try {
            serialPort =
                (SerialPort) portId.open("AcceleGlove", 1000); // 1 sec timeout

            // Set the baud rate unless the default one is requested
            if (!useDefaultBaud) {
                try {
                    // 38400 baud, 8 data bits, 1 stop bit, no parity.
                    serialPort.setSerialPortParams(38400, // baud rate
                                                   SerialPort.DATABITS_8, // data bits
                                                   SerialPort.STOPBITS_1, // stop bits
                                                   SerialPort.PARITY_NONE); // parity
                } catch (UnsupportedCommOperationException e) {
                    serialPort.close();
                    PortManager.markPortInUse(glovePort);
                    return 2;
                }
            }
            status = GloveConnectionStatus.CONNECTED;
            portName = glovePort;
            PortManager.markPortInUse(glovePort);
        } catch (PortInUseException e) {
            PortManager.markPortInUse(glovePort);
            return 2;
        }
        portReader = new PortReader(this, serialPort);
        return 0;
    }

    /**
     * The serial port is closed and CLOSED is fired only while the status is not yet CLOSED, so a
     * repeated call fires no second event.
     */
    public void close() {
        if (!PortManager.isPortAvailable(portName)) {
            PortManager.markPortAvailable(portName);
        }
        if (portReader != null &&
                status != GloveConnectionStatus.CLOSED) {
            portReader.getSerialPort().close();
            status = GloveConnectionStatus.CLOSED;
            portReader.fireConnectionEvent();
        }
    }

    public String getGlovePortName() {
        return portName;
    }

    /**
     * This function returns the current sensor values of the glove as
     * a handshape.
     * 
     * @return the captured handshape
     * @throws HandshapeException
     * @throws GloveIOException if the glove is not connected
     */
    public Handshape captureHandshape() throws GloveIOException,
    Handshape.HandshapeException {
        // Blocks until the reader signals a frame or a read error.
        if (status == GloveConnectionStatus.CONNECTED) {
            int[] sensorValues = portReader.getRawData();
            if (status != GloveConnectionStatus.CONNECTED) {
                throw new GloveIOException("Not connected");
            }
            return new Handshape(sensorValues);
        } else {
            throw new GloveIOException("Not connected");
        }
    }

    public void addGloveConnectionListener(GloveConnectionListener l) {
        listeners.add(l);
    }

    public void removeGloveConnectionListener(GloveConnectionListener l) {
        listeners.remove(l);
    }

    public GloveConnectionStatus getGloveStatus() {
        return status;
    }

    /**
     * Reads the sensor data from the serial port on a background thread.
     */
    private class PortReader implements SerialPortEventListener, Runnable {
        private SerialPort serialPort;
        private InputStream inputStream;
        private OutputStream outputStream;
        private boolean dataAvailable = false;
        private int rawData[];
        private Thread portReaderThread;
        private Glove glove;

        public PortReader(Glove g, SerialPort s) {
            serialPort = s;
            glove = g;
            // The glove sends 26 values per frame; only the first 18 become a handshape.
            rawData = new int[26];
            portReaderThread = new Thread(this);
            portReaderThread.start();
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void run() {
            try {
                serialPort.addEventListener(this);
            } catch (TooManyListenersException e) {
                // Only one listener is registered per port
            }
            serialPort.notifyOnDataAvailable(true);
            try {
                inputStream = serialPort.getInputStream();
                outputStream = serialPort.getOutputStream();
            } catch (IOException ignored) {
            }
            // Each 'b' requests one frame. serialEvent sends the next request after every frame,
            // so the glove is polled continuously.
            write('b');
        }

        @SuppressWarnings("synthetic-access")
        public synchronized void serialEvent(SerialPortEvent event) {
            switch (event.getEventType()) {
                case SerialPortEvent.DATA_AVAILABLE:
                    try {
                        if (inputStream != null) {
                            // read() returns -1 at end of stream, and that value is stored
                            // unchanged.
                            for (int i = 0; i < 26; i++)
                                rawData[i] = inputStream.read();
                            // The flag is cleared again before the monitor is released, so a
                            // waiter in getRawData is freed by notifyAll alone.
                            setDataAvailableFlag(true);
                            notifyAll();
                            setDataAvailableFlag(false);
                            write('b');
                        }
                    }
                    catch (IOException ex)
                    {
                        status = GloveConnectionStatus.DISCONNECTED;
                        notifyAll();
                        fireConnectionEvent();
                    }
                    break;
                default:
            }
        }

        @SuppressWarnings("synthetic-access")
        private void write(char c) {
            try {
                if (outputStream != null) 
                    outputStream.write(c);
            }
            catch (IOException ex) {
                status = GloveConnectionStatus.DISCONNECTED;
                fireConnectionEvent();                
            }
        }

        @SuppressWarnings("synthetic-access")
        private synchronized int[] getRawData() {
            // An interrupt ends the wait early and returns the previous frame; the thread keeps its
            // interrupt status.
            if (!isDataAvailable()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            int[] sensorValues = new int[18];
            for (int i = 0; i < 18; i++)
                sensorValues[i]= rawData[i];
            return sensorValues;
        }

        @SuppressWarnings("synthetic-access")
        private void fireConnectionEvent() {
            GloveConnectionEvent event = null;
            // Iterates over a copy, so listeners may remove themselves during the callback. One
            // event is shared and is built only when a listener exists.
            for (GloveConnectionListener l : 
                listeners.toArray(new GloveConnectionListener[0])) {
                if (event == null) {
                    event = new GloveConnectionEvent(glove, status);
                }
                l.statusReceived(event);
            }
        }

        private SerialPort getSerialPort() {
            return serialPort;
        }

        private boolean isDataAvailable() {
            return dataAvailable;
        }

        private void setDataAvailableFlag(boolean flag) {
            dataAvailable = flag;
        }
    }

    /**
     * The GloveIOException is thrown when the Glove class throws an exception
     * related to I/O. The class extends exception and merely adds the type.
     */
    @SuppressWarnings("serial")
    public class GloveIOException extends Exception {
        public GloveIOException(String msg) {
            super(msg);
        }
    }
}
