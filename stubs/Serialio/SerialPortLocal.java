// Stand-in for the commercial Serialio library: a serial port opened on the device file that the
// port names (a serial port or a pseudo-terminal), with real byte I/O. A pseudo-terminal has no
// modem lines, so DSR and CTS are reported on while the port is open, and RI off.
package Serialio;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SerialPortLocal {
    final SerialConfig config;
    final FileInputStream in;
    final FileOutputStream out;
    volatile boolean open;
    int timeoutRx, timeoutTx;

    public SerialPortLocal(SerialConfig config) throws IOException {
        this.config = config;
        in = new FileInputStream(config.portName);
        out = new FileOutputStream(config.portName);
        open = true;
    }

    // the library keeps a list of port names; any device file can be opened here
    public static void addPortName(String name) { }

    void check() throws IOException {
        if (!open) throw new IOException("port closed: " + config.portName);
    }

    public int getHandshake() { return config.handshake; }
    public boolean sigDSR() { return open; }
    public boolean sigCTS() { return open; }
    public boolean sigRing() { return false; }
    public void setDTR(boolean on) { }
    public void setRTS(boolean on) { }
    public void setTimeoutRx(int ms) throws IOException { check(); timeoutRx = ms; }
    public void setTimeoutTx(int ms) throws IOException { check(); timeoutTx = ms; }
    public int getTimeoutRx() { return timeoutRx; }
    public int getTimeoutTx() { return timeoutTx; }
    // writes go straight to the device file, so nothing waits in a transmit buffer
    public int txBufCount() throws IOException { check(); return 0; }

    public void close() throws IOException {
        open = false;
        in.close();
        out.close();
    }
}
