package braverex.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.CashDrawerService17;
import jpos.services.EventCallbacks;

//
// JavaPOS Cash Drawer service: on the printer's port (kick command; status from the printer's
// status bits, or from RI when the opening command is one byte), or the stand-alone USB drawer
// (portName USB)
//

public class CrService extends DeviceService implements CashDrawerService17 {
     volatile boolean m_crOpen;         // variable
     String m_opCode;                   // the drawer's opening command
     PortObj po;

     boolean isUsb() { return m_port.equalsIgnoreCase("USB"); }

     //------------------- jpos part -----------------------

     // services
     public String getDeviceServiceDescription() throws JposException { return "Braverex JavaPOS Cash Drawer Service"; }
     public int getDeviceServiceVersion() throws JposException { return 1007024; }

     public String getPhysicalDeviceDescription() throws JposException { return "Braverex Cash Drawer"; }
     public String getPhysicalDeviceName() throws JposException { return "Braverex Cash Drawer"; }

     public void open(String logicalName, EventCallbacks cb) throws JposException {
       if (m_Opened) return;
       // the entry's OpCode lists the command's bytes in hex
       StringBuffer op = new StringBuffer();
       try {
         for (String b : prop("OpCode", "").trim().split("[ ,]+")) {
           if (!b.isEmpty()) op.append((char)Integer.parseInt(b, 16));
         }
       } catch (NumberFormatException e) {
         throw new JposException(JposConst.JPOS_E_NOSERVICE, "bad OpCode in the entry", e);
       }
       m_opCode = op.toString();
       super.open(logicalName, cb);
     }

     public void claim(int timeout) throws JposException {
       if (m_Opened == false) throw new JposException(JposConst.JPOS_E_CLOSED);
       if (m_Claimed) return;
       if (isUsb()) {
         // a port of the stand-alone drawer is made without a service; its status thread needs it
         po = new PortObj(null, null, m_port, 3, m_baud, m_mode);
         po.crso = this;
       } else {
         po = new PortObj(null, this, m_port, portid(), m_baud, m_mode);
         po.setflowControl(m_flowControl);
       }
       po.open(2);
       if (po.error()) throw new JposException(JposConst.JPOS_E_TIMEOUT);
       if (!isUsb()) po.addcr(this);
       po.startAll();
       m_Claimed = true;
     }

     public void release() throws JposException {
       if (m_Claimed == false) throw new JposException(JposConst.JPOS_E_ILLEGAL);
       po.delcr(this);
       po.stopAll(2);
       po.close(2);
       m_Claimed = false;
       m_Enabled = false;
     }

     public boolean getCapStatus() throws JposException { return true; }
     public boolean getCapStatusMultiDrawerDetect() throws JposException { return false; }
     public boolean getDrawerOpened() throws JposException { return m_crOpen; }

     public void openDrawer() throws JposException {
       checkEnabled();
       // the USB drawer is kicked with a pulse of 100
       int r = isUsb() ? (int)po.openUsbDrawer(100) : po.wComm(m_opCode, 1);
       if (r != 0) throw new JposException(JposConst.JPOS_E_FAILURE);
     }

     // no tone: waits until the drawer is closed
     public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
       checkEnabled();
       while (m_crOpen) waitx(50);
     }
}
