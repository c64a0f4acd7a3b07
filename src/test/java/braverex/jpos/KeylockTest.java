/*
 * Tests the keylock service, fed by raw key codes dispatched to the AWT listeners and by the file
 * jpos_kl_keypos.ini under user.home. Each test points user.home at a fresh temporary folder
 * before opening, claiming and enabling the lock, and restores it after closing.
 * StatusUpdateEvents go to a queue read with a 3-second limit. The tests cover a key turn that
 * fires an event and writes the file, a position written to the file from outside, and
 * waitForKeylockChange.
 */
package braverex.jpos;

import static braverex.jpos.Devices.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;

import jpos.JposConst;
import jpos.JposException;
import jpos.Keylock;
import jpos.KeylockConst;
import jpos.events.StatusUpdateEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeylockTest {
    BlockingQueue<StatusUpdateEvent> events = queue();
    Keylock lock = new Keylock();
    @TempDir Path home;
    /**
     * The real user.home is kept here so the after-each step can restore it.
     */
    String userHome = System.getProperty("user.home");

    @BeforeEach
    void open() throws JposException {
        System.setProperty("user.home", home.toString());
        lock.addStatusUpdateListener(events::add);
        lock.open("Keylock");
        lock.claim(1000);
        lock.setDeviceEnabled(true);
    }

    @AfterEach
    void close() throws JposException {
        lock.close();
        System.setProperty("user.home", userHome);
    }

    // the key turned to a position of jpos.xml's entry: its two raw key codes
    void turn(int position) {
        // Each position is two raw codes taken from row position - 1: turn(LOCK_KP_NORM) uses row
        // 1, so it sends 91 then 82, each pressed and released.
        int[][] codes = {{91, 81}, {91, 82}, {91, 83}};
        for (int code : codes[position - 1]) {
            raw(KeyEvent.KEY_PRESSED, code);
            raw(KeyEvent.KEY_RELEASED, code);
        }
    }

    void turnLater(int position) {
        new Thread(() -> { DeviceService.waitx(100); turn(position); }).start();
    }

    @Test
    void keyTurn() throws Exception {
        assertEquals(3, lock.getPositionCount());
        turn(KeylockConst.LOCK_KP_NORM);
        assertEquals(KeylockConst.LOCK_KP_NORM, next(events).getStatus());
        assertEquals(KeylockConst.LOCK_KP_NORM, lock.getKeyPosition());
        Thread.sleep(100);
        // After 100 ms the file must hold eight digits, '=', and the new position 2.
        assertTrue(Files.readString(home.resolve("jpos_kl_keypos.ini")).matches("\\d{8}=2"));
    }

    @Test
    void positionFromAnotherProcess() throws Exception {
        Path ini = home.resolve("jpos_kl_keypos.ini");
        // A line with position 1 brings no event within 200 ms; the line with position 3 that
        // follows must bring one.
        Files.writeString(ini, "11111111=1");
        Thread.sleep(200);
        assertTrue(events.isEmpty());
        Files.writeString(ini, "22222222=3");
        assertEquals(KeylockConst.LOCK_KP_SUPR, next(events).getStatus());
        assertEquals(KeylockConst.LOCK_KP_SUPR, lock.getKeyPosition());
    }

    @Test
    void waitForKeylockChange() throws Exception {
        // The turn comes from another thread after 100 ms while waitForKeylockChange blocks for up
        // to 3000 ms.
        turnLater(KeylockConst.LOCK_KP_SUPR);
        lock.waitForKeylockChange(KeylockConst.LOCK_KP_SUPR, 3000);
        assertEquals(KeylockConst.LOCK_KP_SUPR, lock.getKeyPosition());

        // at the position already, it returns at once
        lock.waitForKeylockChange(KeylockConst.LOCK_KP_SUPR, 0);

        turnLater(KeylockConst.LOCK_KP_LOCK);
        // LOCK_KP_ANY with JPOS_FOREVER returns on any change, here the later turn to
        // LOCK_KP_LOCK.
        lock.waitForKeylockChange(KeylockConst.LOCK_KP_ANY, JposConst.JPOS_FOREVER);
        assertEquals(KeylockConst.LOCK_KP_LOCK, lock.getKeyPosition());

        // No turn is scheduled, so waiting 100 ms for LOCK_KP_NORM must end with JPOS_E_TIMEOUT.
        JposException e = assertThrows(JposException.class, () -> lock.waitForKeylockChange(KeylockConst.LOCK_KP_NORM, 100));
        assertEquals(JposConst.JPOS_E_TIMEOUT, e.getErrorCode());
    }
}
