package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;

//
// Base of the services whose readers queue text records for DeFire (MSR and POS keyboard):
// the record queue, the data properties, and claim and release on a serial port or the keyboard
// wedge
//

abstract class QueService extends DeviceService {
     static final int BLMT = 512; // constant

     int m_DataCount;                   // variable
     boolean m_DataEvent;               // variable
     boolean m_AutoDisable;             // variable
     volatile int m_DataOk;             // records added and not yet fired

     volatile StringBuffer kbuf;
     volatile int qEnd;
     volatile int qStart;
     // Ring buffer: addQue writes at qEnd, getQue reads at qStart, and equal indices mean empty.
     final StringBuffer[] qBuf = new StringBuffer[BLMT];

     PortObj po;
     DeFire de;

     // the reader of this service: PortObj.hookKB's type, its serial read thread and its DeFire
     abstract int kbType();
     abstract void startRead();
     abstract void stopRead();
     abstract DeFire newDeFire();

     // add data to queue
     void addQue(StringBuffer buf) {
       if (d_f) System.err.println(" qs --- addQue: " + buf + ", " + qEnd);
       qBuf[qEnd] = new StringBuffer(buf);
       qEnd = (qEnd + 1) % BLMT;
       m_DataCount++;
     }

     // get data from queue into kbuf
     void getQue() {
       if (qStart == qEnd) return;
       kbuf = qBuf[qStart];
       qStart = (qStart + 1) % BLMT;
       m_DataCount--;
     }

     // 1: a record was added, 0: one was fired, 2: ask whether one waits
     boolean isDataOk(int mode) {
       if (mode == 1) m_DataOk++;
       if (mode == 0 && m_DataOk > 0) m_DataOk--;
       return m_DataOk > 0;
     }

     public void claim(int timeout) throws JposException {
       if (d_f) System.err.println(" qs --- in claim : " + this + ", " + m_port);
       if (m_Opened == false) throw new JposException(JposConst.JPOS_E_CLOSED);
       if (m_Claimed) return;

       po = new PortObj(null, null, m_port, m_baud, m_mode);
       po.setflowControl(m_flowControl);
       de = newDeFire();
       if (m_port.compareTo("KB") == 0) {
         po.hookKB(this, kbType());
       } else {
         po.open(4);
         if (po.error()) {
           de.clrsvo(true, false, false, true);
           throw new JposException(JposConst.JPOS_E_TIMEOUT);
         }
         startRead();
         if (po.error()) throw new JposException(JposConst.JPOS_E_FAILURE);
       }
       m_Claimed = true;
     }

     public void release() throws JposException {
       if (m_Claimed == false) throw new JposException(JposConst.JPOS_E_ILLEGAL);
       if (d_f) System.err.println(" qs --- in release : " + this);
       if (m_port.compareTo("KB") == 0) {
         po.unhookKB(kbType());
       } else {
         stopRead();
         po.close(4);
       }
       de.clrsvo(true, false, false, true);
       m_Claimed = false;
       m_Enabled = false;
     }

     public boolean getAutoDisable() throws JposException { return m_AutoDisable; }
     public void setAutoDisable(boolean autoDisable) throws JposException { m_AutoDisable = autoDisable; }

     public int getDataCount() throws JposException { return m_DataCount; }

     public boolean getDataEventEnabled() throws JposException { return m_DataEvent; }
     public void setDataEventEnabled(boolean enabled) throws JposException { m_DataEvent = enabled; }

     public void clearInput() throws JposException {
       qStart = qEnd = 0;
       m_DataCount = 0;
       m_DataOk = 0;
     }
}
