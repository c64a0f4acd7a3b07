package braverex.jpos;

import java.io.File;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.EventCallbacks;

//
// Base of every JavaPOS service: the JavaPOS properties and methods they share, and the port's
// settings from the jpos.xml entry
//

abstract class DeviceService implements JposServiceInstance {
     boolean m_Claimed;                 // variable
     boolean m_Enabled;                 // variable
     volatile boolean m_Freezed;        // variable
     boolean m_Opened;
     String m_Health;
     int m_State;                       // variable
     String m_CheckHealthText;

     // port settings
     String m_port;
     String m_baud;
     String m_mode;
     boolean m_flowControl;

     boolean d_f;                       // debug flag
     EventCallbacks ecb;
     JposEntry jposEntry;               // handed in by ServiceFactory

     DeviceService() {
       File log = new File("jpos.log");
       // Debug output is on only when a regular file named jpos.log exists in the working
       // directory.
       if (log.exists() && log.isFile()) d_f = true;
     }

     // pause the calling thread
     static void waitx(int ms) {
       try { Thread.sleep(ms); } catch (InterruptedException e) { }
     }

     // entry property as a string, or the default when the entry lacks it
     String prop(String name, String def) {
       Object v = jposEntry.getPropertyValue(name);
       return v == null ? def : v.toString();
     }

     // PortObj's port type from the entry's deviceBus: 2 parallel, 3 USB, else serial or LAN
     int portid() {
       String bus = prop("deviceBus", "");
       if (bus.equalsIgnoreCase("Parallel")) return 2;
       return bus.equalsIgnoreCase("USB") ? 3 : 1;
     }

     // takes the port's settings from the entry
     public void open(String logicalName, EventCallbacks cb) throws JposException {
       if (d_f) System.err.println(" ds --- open: " + logicalName);
       if (m_Opened) return;
       m_port = prop("portName", "");
       m_baud = prop("baudRate", "9600");
       m_flowControl = prop("flowControl", "Hardware").equalsIgnoreCase("Hardware");
       m_State = JposConst.JPOS_S_IDLE;
       ecb = cb;
       m_Opened = true;
     }

     public boolean getClaimed() throws JposException { return m_Claimed; }
     public int getState() throws JposException { return m_State; }
     public String getCheckHealthText() throws JposException { return m_CheckHealthText; }

     public boolean getDeviceEnabled() throws JposException { return m_Enabled; }
     public void setDeviceEnabled(boolean enable) throws JposException {
       if (d_f) System.err.println(" ds --- set deviceEnabled:" + enable);
       // Enabling before claim is ignored without an exception.
       if (m_Claimed == false) return;
       m_Enabled = enable;
     }

     public boolean getFreezeEvents() throws JposException { return m_Freezed; }
     public void setFreezeEvents(boolean freeze) throws JposException { m_Freezed = freeze; }

     public void close() throws JposException {
       if (d_f) System.err.println(" ds --- in close : " + this);
       // Closing while claimed releases first, so the port and read thread are shut down.
       if (m_Claimed) release();
       m_Opened = false;
       if (d_f) System.err.println(" ds --- closed : " + this);
     }

     public void checkHealth(int level) throws JposException {
       // Set before the checks, so a thrown exception leaves the "Not Complete" text.
       m_CheckHealthText = "External Health Check: Not Complete";
       checkEnabled();
       m_CheckHealthText = "External Health Check: Complete";
     }

     // methods that need an enabled device
     void checkEnabled() throws JposException {
       if (m_Opened == false) throw new JposException(JposConst.JPOS_E_CLOSED);
       if (m_Claimed == false) throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
       if (m_Enabled == false) throw new JposException(JposConst.JPOS_E_DISABLED);
     }

     public void directIO(int command, int[] data, Object obj) throws JposException { }

     public abstract void release() throws JposException;

     public void deleteInstance() throws JposException { }

     // no power support
     public int getCapPowerReporting() throws JposException { return JposConst.JPOS_PR_NONE; }
     public int getPowerNotify() throws JposException { return JposConst.JPOS_PN_DISABLED; }
     public void setPowerNotify(int pn) throws JposException { }
     public int getPowerState() throws JposException { return 0; }
}
