package braverex.jpos;

import static braverex.jpos.Devices.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import jpos.POSPrinter;
import jpos.POSPrinterConst;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

// printing on the ports other than serial
class PrinterPortsTest {
    @AfterEach
    void serial() {
        entry("POSPrinter").modifyPropertyValue("portName", "/dev/ttyUSB3");
        entry("POSPrinter").modifyPropertyValue("deviceBus", "RS232");
    }

    void print(String port, String bus) throws Exception {
        entry("POSPrinter").modifyPropertyValue("portName", port);
        entry("POSPrinter").modifyPropertyValue("deviceBus", bus);
        POSPrinter p = new POSPrinter();
        p.open("POSPrinter");
        p.claim(1000);
        p.setDeviceEnabled(true);
        p.printNormal(POSPrinterConst.PTR_S_RECEIPT, "Hello\n");
        p.close();
    }

    // parallel and USB printers are the device files that the port names
    @Test
    void parallelAndUsb() throws Exception {
        for (String[] port : new String[][] {{"/dev/lp0", "Parallel"}, {"/dev/usb/lp0", "USB"}}) {
            Path dev = Path.of(port[0]);
            Files.createDirectories(dev.getParent());
            Files.deleteIfExists(dev);
            try {
                print(port[0], port[1]);
                assertTrue(Files.readString(dev).startsWith("Hello\n"), port[1]);
            } finally {
                Files.delete(dev);
            }
        }
    }

    // a LAN printer on this machine: data on TCP 9100, status asked on UDP 6000
    @Test
    void lan() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        try (ServerSocket tcp = new ServerSocket(9100, 1, local); DatagramSocket udp = new DatagramSocket(6000, local)) {
            Thread status = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    while (true) {
                        udp.receive(p);
                        udp.send(new DatagramPacket(new byte[2], 2, p.getSocketAddress()));
                    }
                } catch (Exception e) { }
            });
            status.start();
            Thread printer = new Thread(() -> { try { print(local.getHostAddress(), "RS232"); } catch (Exception e) { } });
            printer.start();
            try (Socket s = tcp.accept(); InputStream in = s.getInputStream()) {
                s.setSoTimeout(3000);
                assertEquals("Hello\n", new String(in.readNBytes(6)));
            }
            printer.join();
        }
    }
}
