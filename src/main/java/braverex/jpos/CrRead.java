package braverex.jpos;

import java.io.File;

import jpos.CashDrawerConst;
import jpos.events.StatusUpdateEvent;

//
// Status thread of the stand-alone USB cash drawer: polls its state and fires the drawer's events
//

class CrRead implements Runnable {
	volatile CrService crso;
	PortObj po;
	Thread rThread;
	int pNum;
	boolean d_f;

	public CrRead(PortObj po, CrService crso) {
		File f = new File("jpos.log");
		if (f.exists() && f.isFile()) d_f = true;
		this.po = po;
		this.crso = crso;
		pNum = po.pNum;
		if (d_f) System.err.println(" cr --- CrRead starting... " + pNum);
		rThread = new Thread(this);
		rThread.start();
	}

	public void run() {
		// -1 forces the first state to be fired, as PpRead does
		long last = -1;
		po.start(1);
		while (po.stop_u[pNum] == false) {
			long open = po.getUsbDrawerState(0);
			if (open != last && crso != null && crso.m_Freezed == false) {
				last = open;
				crso.m_crOpen = (open == 1);
				try {
					crso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(crso.ecb.getEventSource(),
							open == 1 ? CashDrawerConst.CASH_SUE_DRAWEROPEN : CashDrawerConst.CASH_SUE_DRAWERCLOSED));
				} catch (Exception e) {
					if (d_f) System.err.println(" CrRead fire error! " + e);
				}
			}
			DeviceService.waitx(100);
		}
		if (d_f) System.err.println(" cr --- CrRead closed! " + pNum);
		po.stop(1);
	}
}
