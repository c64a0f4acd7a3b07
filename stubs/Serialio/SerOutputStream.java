// Stand-in for the commercial Serialio library: the output of a SerialPortLocal.
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

public class SerOutputStream extends OutputStream {
    final SerialPortLocal port;
    int writeTimeout;

    public SerOutputStream(SerialPortLocal port) throws IOException {
        port.check();
        this.port = port;
    }

    public void setWriteTimeout(int ms) { writeTimeout = ms; }
    public int getWriteTimeout() { return writeTimeout; }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] {(byte)b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        port.check();
        port.out.write(b, off, len);
    }
}
