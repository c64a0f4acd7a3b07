package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.KeylockConst;
import jpos.services.EventCallbacks;
import jpos.services.KeylockService17;

//
// JavaPOS Keylock service on the keyboard wedge: each key position sends a pair of raw key codes,
// m_key1[i] then m_key2[i], and stands for position m_keyN[i]; the entry's KeyCode1, KeyCode2 and
// KeyPosition list them
//

public class KlService extends DeviceService implements KeylockService17 {
     static final int BLMT = 64; // constant
     volatile int m_keypos;             // variable
     int m_PositionCount;

     int[] m_key1 = new int[6];
     int[] m_key2 = new int[6];
     int[] m_keyN = new int[6];

     volatile int qEnd;
     volatile int qStart;
     final int[] qBuf = new int[BLMT]; // ring buffer of key positions

     PortObj po;
     DeFire de;

     // add a key position to the queue
     void addQue(int keyN) {
       qBuf[qEnd] = keyN;
       qEnd = (qEnd + 1) % BLMT;
     }

     // take the next key position; an empty queue leaves the position as it is
     void getQue() {
       if (qStart == qEnd) return;
       m_keypos = qBuf[qStart];
       qStart = (qStart + 1) % BLMT;
     }

     boolean isDataOk(int mode) { return qStart != qEnd; }

     // a comma separated list of the entry into 6 slots; a slot not given matches no key
     int[] keys(String name) {
       int[] k = {-1, -1, -1, -1, -1, -1};
       String[] s = prop(name, "").split(",");
       for (int i = 0; i < s.length && i < 6; i++) {
         if (!s[i].trim().isEmpty()) k[i] = Integer.parseInt(s[i].trim());
       }
       return k;
     }

     //------------------- jpos part -----------------------

     // services
     public String getDeviceServiceDescription() throws JposException { return "Braverex JavaPOS Keylock Service"; }
     public int getDeviceServiceVersion() throws JposException { return 1007024; }

     public String getPhysicalDeviceDescription() throws JposException { return "Braverex Keylock"; }
     public String getPhysicalDeviceName() throws JposException { return "Braverex Keylock"; }

     public void open(String logicalName, EventCallbacks cb) throws JposException {
       if (m_Opened) return;
       try {
         m_key1 = keys("KeyCode1");
         m_key2 = keys("KeyCode2");
         m_keyN = keys("KeyPosition");
       } catch (NumberFormatException e) {
         throw new JposException(JposConst.JPOS_E_NOSERVICE, "bad key codes in the entry", e);
       }
       for (int n : m_keyN) m_PositionCount = Math.max(m_PositionCount, n);
       super.open(logicalName, cb);
     }

     public void claim(int timeout) throws JposException {
       if (m_Opened == false) throw new JposException(JposConst.JPOS_E_CLOSED);
       if (m_Claimed) return;
       po = new PortObj(null, null, m_port, m_baud, m_mode);
       de = new DeFire(null, null, this, null);
       po.hookKB(this, 2);
       m_Claimed = true;
     }

     public void release() throws JposException {
       if (m_Claimed == false) throw new JposException(JposConst.JPOS_E_ILLEGAL);
       po.unhookKB(2);
       de.clrsvo(false, false, true, false);
       m_Claimed = false;
       m_Enabled = false;
     }

     public int getKeyPosition() throws JposException { return m_keypos; }
     public int getPositionCount() throws JposException { return m_PositionCount; }

     // waits for the given position, or with LOCK_KP_ANY for any change
     public void waitForKeylockChange(int keyPosition, int timeout) throws JposException {
       if (m_Opened == false) throw new JposException(JposConst.JPOS_E_CLOSED);
       int from = m_keypos;
       long end = System.currentTimeMillis() + timeout;
       while (keyPosition == KeylockConst.LOCK_KP_ANY ? m_keypos == from : m_keypos != keyPosition) {
         if (timeout != JposConst.JPOS_FOREVER && System.currentTimeMillis() >= end)
           throw new JposException(JposConst.JPOS_E_TIMEOUT);
         waitx(20);
       }
     }
}
