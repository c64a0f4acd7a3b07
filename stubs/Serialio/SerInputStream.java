// Stand-in for the commercial Serialio library: the input of a SerialPortLocal. A read waits up to
// the receive timeout for data and answers 0 when none came.
package Serialio;

import java.io.IOException;
import java.io.InputStream;

public class SerInputStream extends InputStream {
    final SerialPortLocal port;
    int rcvTimeout;

    public SerInputStream(SerialPortLocal port) throws IOException {
        port.check();
        this.port = port;
    }

    public void setRcvTimeout(int ms) { rcvTimeout = ms; }
    public int getRcvTimeout() { return rcvTimeout; }

    @Override
    public int available() throws IOException {
        port.check();
        return port.in.available();
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) > 0 ? b[0] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        long end = System.currentTimeMillis() + rcvTimeout;
        int n;
        while ((n = available()) < 1) {
            if (System.currentTimeMillis() >= end) return 0;
            try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
        }
        return port.in.read(b, off, Math.min(n, len));
    }
}
