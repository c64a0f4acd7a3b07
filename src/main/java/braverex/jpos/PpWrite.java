/*
 * Runs a background thread that takes each print job from the current PpService's m_Jobs queue,
 * sends the job's bytes through the PortObj with wComm, and then fires an OutputCompleteEvent with
 * the job's id when wComm returned 0, or an ErrorEvent with the code otherwise. setsvo and clrsvo
 * switch the printer and drawer services on and off through volatile flags, and isInUse reports
 * whether either still uses the thread. The loop runs between po.start(2) and po.stop(2) until
 * PortObj.stop_w for this port is set.
 */
package braverex.jpos;

import java.io.File;

import jpos.JposConst;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;

//
// Printer output thread: writes the queued print requests of PpService in order and fires their
// OutputCompleteEvents; shared by the printer and the drawers of a port, as PpRead is
//

class PpWrite implements Runnable {
	volatile boolean pp_f;
	volatile boolean cr_f;
	volatile PpService ppso = null;
	volatile CrService crso = null;
	PortObj po;
	Thread wThread;
	boolean d_f;
	int pNum;

	public PpWrite(PortObj po, PpService ppso) {
		File f = new File("jpos.log");
		// Debug output to stderr is on only when a jpos.log file exists in the working directory.
		if (f.exists() && f.isFile()) d_f = true;
		this.po = po;
		setsvo(ppso, null);
		pNum = po.pNum;
		if (d_f) System.err.println(" pw --- in PpWrite, pnum=" + pNum);
		wThread = new Thread(this);
		wThread.start();
	}

	boolean isInUse() {
		return pp_f || cr_f;
	}

	void setsvo(PpService ppso, CrService crso) {
		if (ppso != null) {
			this.ppso = ppso;
			pp_f = true;
		}
		if (crso != null) {
			this.crso = crso;
			cr_f = true;
		}
	}

	void clrsvo(boolean pp_F, boolean cr_F) {
		if (pp_F) pp_f = false;
		if (cr_F) cr_f = false;
		DeviceService.waitx(200);
	}

	public void run() {
		po.start(2);
		while (PortObj.stop_w[pNum] == false) {
			// The service is read once into a local, so a concurrent setsvo cannot change it
			// between the poll and the event.
			PpService pp = ppso;
			Object[] job = (pp_f && pp != null) ? pp.m_Jobs.poll() : null;
			if (job == null) {
				DeviceService.waitx(20);
				continue;
			}
			// job[0] is the output id and job[1] the bytes to write.
			int r = po.wComm((byte[])job[1], 0, 1);
			if (d_f) System.err.println(" pw --- output " + job[0] + ", wComm=" + r);
			// events wait while frozen
			while (pp.m_Freezed && PortObj.stop_w[pNum] == false) DeviceService.waitx(100);
			try {
				if (r == 0) pp.ecb.fireOutputCompleteEvent(new OutputCompleteEvent(pp.ecb.getEventSource(), (Integer)job[0]));
				else pp.ecb.fireErrorEvent(new ErrorEvent(pp.ecb.getEventSource(), JposConst.JPOS_E_FAILURE, r,
						JposConst.JPOS_EL_OUTPUT, JposConst.JPOS_ER_CLEAR));
			} catch (Exception e) {
				// Listener exceptions are caught so the loop keeps serving later jobs.
				if (d_f) System.err.println(" pw --- fire error! " + e);
			}
		}
		if (d_f) System.err.println(" pw --- PpWrite closed! " + pNum);
		po.stop(2);
	}
}
