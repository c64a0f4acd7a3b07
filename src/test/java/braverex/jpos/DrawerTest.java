/*
 * Tests the cash drawer service on a serial port backed by a pseudo-terminal and on the "USB"
 * port, where the drawer counts as open while the file /tmp/jposflex_drawer exists. open points
 * the jpos.xml entry at a port, then opens, claims and enables the drawer, and its
 * StatusUpdateEvents go to a queue that each test reads with a 3-second limit. After each test the
 * drawer is closed if still open and the file is deleted, so the next test starts with the drawer
 * closed.
 */
package braverex.jpos;

import static braverex.jpos.Devices.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.POSPrinter;
import jpos.events.StatusUpdateEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DrawerTest {
    static final Path USB_DRAWER = Path.of("/tmp/jposflex_drawer");
    BlockingQueue<StatusUpdateEvent> events = queue();
    CashDrawer drawer;

    void open(String port) throws JposException {
        entry("CashDrawer").modifyPropertyValue("portName", port);
        drawer = new CashDrawer();
        drawer.addStatusUpdateListener(events::add);
        drawer.open("CashDrawer");
        drawer.claim(1000);
        drawer.setDeviceEnabled(true);
    }

    @AfterEach
    void close() throws Exception {
        if (drawer.getState() != JposConst.JPOS_S_CLOSED) drawer.close();
        Files.deleteIfExists(USB_DRAWER);
    }

    // the printer's port, the drawer alone on it and beside the printer: the kick command goes
    // out, the printer's status bit 2 tells whether the drawer is closed
    @Test
    void printerPort() throws Exception {
        // The first pass has the drawer alone on the port; the second claims the printer on the
        // same port first.
        for (boolean beside : new boolean[] {false, true}) {
            try (Devices.Pty pty = new Devices.Pty("/dev/ttyUSB3")) {
                POSPrinter printer = new POSPrinter();
                if (beside) {
                    printer.open("POSPrinter");
                    printer.claim(1000);
                }
                open("/dev/ttyUSB3");
                drawer.openDrawer();
                // The five bytes of the kick command must reach the other end of the pty.
                assertEquals("\u001bp\0\u0019\u00fa", pty.read(5));
                // A status reply of four bytes: a first byte of 0 leaves bit 2 clear, so the
                // drawer reads open; \4 sets it and the drawer reads closed.
                pty.send("\0\0\0\0");
                assertEquals(CashDrawerConst.CASH_SUE_DRAWEROPEN, next(events).getStatus());
                assertTrue(drawer.getDrawerOpened());
                pty.send("\4\0\0\0");
                assertEquals(CashDrawerConst.CASH_SUE_DRAWERCLOSED, next(events).getStatus());
                assertFalse(drawer.getDrawerOpened());
                drawer.close();
                if (beside) printer.close();
            }
        }
    }

    // the drawer alone on the printer's port: after an error on the port it is opened anew
    @Test
    void portReopenedAfterError() throws Exception {
        try (Devices.Pty pty = new Devices.Pty("/dev/ttyUSB3")) {
            open("/dev/ttyUSB3");
            Serialio.SerialPortLocal port = PortObj.sp[4];
            // Closing the port under the service causes an error; the loop then waits up to 100 ×
            // 50 ms = 5 s for slot 4 to hold a new port, and the status sent afterwards must still
            // arrive.
            port.close();
            for (int i = 0; i < 100 && PortObj.sp[4] == port; i++) Thread.sleep(50);
            pty.send("\0\0\0\0");
            assertEquals(CashDrawerConst.CASH_SUE_DRAWEROPEN, next(events).getStatus());
            drawer.close();
        }
    }

    @Test
    void usbDrawer() throws Exception {
        open("USB");
        // Enabling reports the drawer closed first, since the file does not exist yet.
        assertEquals(CashDrawerConst.CASH_SUE_DRAWERCLOSED, next(events).getStatus());
        drawer.openDrawer();
        assertEquals(CashDrawerConst.CASH_SUE_DRAWEROPEN, next(events).getStatus());
        assertTrue(drawer.getDrawerOpened());
        // Deleting the file is how the drawer gets closed here.
        Files.delete(USB_DRAWER);
        assertEquals(CashDrawerConst.CASH_SUE_DRAWERCLOSED, next(events).getStatus());
        assertFalse(drawer.getDrawerOpened());
    }

    @Test
    void waitForDrawerCloseAndDisabled() throws Exception {
        open("USB");
        drawer.openDrawer();
        while (!drawer.getDrawerOpened()) Thread.sleep(20);
        // A helper thread deletes the file after 200 ms, well inside the 1000 ms that
        // waitForDrawerClose is given.
        new Thread(() -> { DeviceService.waitx(200); USB_DRAWER.toFile().delete(); }).start();
        drawer.waitForDrawerClose(1000, 0, 0, 0);
        assertFalse(drawer.getDrawerOpened());

        // While disabled, openDrawer must fail with JPOS_E_DISABLED and must not create the file.
        drawer.setDeviceEnabled(false);
        JposException e = assertThrows(JposException.class, drawer::openDrawer);
        assertEquals(JposConst.JPOS_E_DISABLED, e.getErrorCode());
        assertFalse(Files.exists(USB_DRAWER));
    }
}
