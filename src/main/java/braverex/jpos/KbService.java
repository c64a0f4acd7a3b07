/*
 * Serves JavaPOS POS Keyboard requests from the key records that KbRead queues through addQue.
 * allTracks turns a record into the integer kept in m_POSKeyData, which getPOSKeyData returns.
 * Only key-down events are offered: getCapKeyUp answers false, getEventTypes answers KBD_ET_DOWN,
 * and setEventTypes rejects anything else.
 */
package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.POSKeyboardConst;
import jpos.services.POSKeyboardService17;

//
// JavaPOS POS Keyboard service, key down events only
//

public class KbService extends QueService implements POSKeyboardService17 {
     int m_POSKeyData;                  // variable

     int kbType() { return 4; }
     void startRead() { po.startKB(this); }
     void stopRead() { po.stopKB(); }
     DeFire newDeFire() { return new DeFire(null, null, null, this); }

     // the key's code from a queued record: its number, or else its first character
     int allTracks(StringBuffer buf) {
       // Trimming drops the CR that KbRead keeps at the end of the record, so "13\r" parses as 13.
       // "A\r" does not parse and gives 65, the code of 'A'. A record of only blanks gives 0.
       String s = buf.toString().trim();
       try {
         m_POSKeyData = Integer.parseInt(s);
       } catch (NumberFormatException e) {
         m_POSKeyData = s.isEmpty() ? 0 : s.charAt(0);
       }
       return m_POSKeyData;
     }

     //------------------- jpos part -----------------------

     // services
     public String getDeviceServiceDescription() throws JposException { return "Braverex JavaPOS POS Keyboard Service"; }
     public int getDeviceServiceVersion() throws JposException { return 1007024; }

     public String getPhysicalDeviceDescription() throws JposException { return "Braverex POS Keyboard"; }
     public String getPhysicalDeviceName() throws JposException { return "Braverex POS Keyboard"; }

     public boolean getCapKeyUp() throws JposException { return false; }
     public int getEventTypes() throws JposException { return POSKeyboardConst.KBD_ET_DOWN; }
     public void setEventTypes(int types) throws JposException {
       // Any other value is rejected, including ones that ask for key-up events.
       if (types != POSKeyboardConst.KBD_ET_DOWN) throw new JposException(JposConst.JPOS_E_ILLEGAL);
     }
     public int getPOSKeyData() throws JposException { return m_POSKeyData; }
     public int getPOSKeyEventType() throws JposException { return POSKeyboardConst.KBD_KET_KEYDOWN; }
}
