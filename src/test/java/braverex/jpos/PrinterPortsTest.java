/*
 * Prints "Hello\n" through the JavaPOS POSPrinter on ports other than a serial line: device files
 * for the parallel and USB buses, and a LAN printer on the loopback address. print() sets the
 * "POSPrinter" entry's portName and deviceBus, then opens, claims, enables, prints on the receipt
 * station and closes. The entry keeps whatever was last set, so the @AfterEach method puts back
 * the serial settings that the other printer tests expect.
 */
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.JposException;
import jpos.POSPrinter;
import jpos.POSPrinterConst;
import jpos.events.StatusUpdateEvent;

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
            // Creates /dev/usb for the USB case if it is not there.
            Files.createDirectories(dev.getParent());
            Files.deleteIfExists(dev);
            try {
                // a port that does not open fails the claim, and the next claim opens it anew
                Files.createDirectory(dev);
                assertThrows(JposException.class, () -> print(port[0], port[1]), port[1]);
                Files.delete(dev);
                // With the directory gone, the printed bytes land in a plain file at that path,
                // which the next line reads.
                print(port[0], port[1]);
                // startsWith leaves room for bytes written after the text; the bus name labels any
                // failure.
                assertTrue(Files.readString(dev).startsWith("Hello\n"), port[1]);
            } finally {
                Files.deleteIfExists(dev);
            }
        }
    }

    // a USB printer that sends no status: none is made up
    @Test
    void usbWithoutStatus() throws Exception {
        Path dev = Path.of("/dev/usb/lp0");
        Files.createDirectories(dev.getParent());
        Files.deleteIfExists(dev);
        // Linking to /dev/null means writes vanish and reads hit end of file, so no status byte
        // ever comes back.
        Files.createSymbolicLink(dev, Path.of("/dev/null"));
        BlockingQueue<StatusUpdateEvent> status = queue();
        entry("POSPrinter").modifyPropertyValue("portName", dev.toString());
        entry("POSPrinter").modifyPropertyValue("deviceBus", "USB");
        POSPrinter p = new POSPrinter();
        p.addStatusUpdateListener(status::add);
        p.open("POSPrinter");
        p.claim(1000);
        p.setDeviceEnabled(true);
        try {
            // 1500 ms with no StatusUpdateEvent shows that silence on the port is not turned into
            // a status.
            assertNull(status.poll(1500, TimeUnit.MILLISECONDS));
        } finally {
            p.close();
            Files.delete(dev);
        }
    }

    // a LAN printer on this machine: data on TCP 9100, status asked on UDP 6000
    @Test
    void lan() throws Exception {
        InetAddress local = InetAddress.getLoopbackAddress();
        // no printer listens yet: the claim fails
        assertThrows(JposException.class, () -> print(local.getHostAddress(), "RS232"));
        try (ServerSocket tcp = new ServerSocket(9100, 1, local); DatagramSocket udp = new DatagramSocket(6000, local)) {
            Thread status = new Thread(() -> {
                try {
                    DatagramPacket p = new DatagramPacket(new byte[64], 64);
                    while (true) {
                        // Each status request is answered with two zero bytes sent back to its
                        // sender. The loop ends when the try-with-resources closes the socket and
                        // receive throws.
                        udp.receive(p);
                        udp.send(new DatagramPacket(new byte[2], 2, p.getSocketAddress()));
                    }
                } catch (Exception e) { }
            });
            status.start();
            // print runs on its own thread because accept must run here to take its connection;
            // any failure shows up as missing data.
            Thread printer = new Thread(() -> { try { print(local.getHostAddress(), "RS232"); } catch (Exception e) { } });
            printer.start();
            try (Socket s = tcp.accept(); InputStream in = s.getInputStream()) {
                // The 3-second timeout keeps readNBytes from blocking forever if the printer sends
                // nothing.
                s.setSoTimeout(3000);
                assertEquals("Hello\n", new String(in.readNBytes(6)));
                printer.join();
                // close ends the connection
                assertEquals(-1, in.read());
            }
        }
    }
}
