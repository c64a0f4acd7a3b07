// Stand-in for the commercial Serialio library: the settings of a serial port, as PortObj sets them.
package Serialio;

public class SerialConfig {
    String portName;
    int bitRate, dataBits, stopBits, parity, handshake;

    public SerialConfig(String portName) { this.portName = portName; }

    public void setBitRate(int bitRate) { this.bitRate = bitRate; }
    public void setDataBits(int dataBits) { this.dataBits = dataBits; }
    public void setStopBits(int stopBits) { this.stopBits = stopBits; }
    public void setParity(int parity) { this.parity = parity; }
    public void setHandshake(int handshake) { this.handshake = handshake; }
}
