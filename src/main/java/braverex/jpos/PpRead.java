package braverex.jpos;

import java.io.File;

import jpos.events.StatusUpdateEvent;

class PpRead implements Runnable {
	volatile boolean pp_f;
	volatile boolean cr_f;
	volatile PpService ppso = null; 
	volatile CrService crso = null;
	PortObj po;
	Thread rThread;
	boolean d_f;
	boolean ppChanged;
	boolean crChanged;
	boolean m_error;
	boolean m_cro;
	boolean linux_f;
	int pNum;
	// the status bytes last reported to the printer and to the drawers; a non-zero [1] forces the
	// first status report to be fired
	byte[] ppStatus = {0, 0x01, 0, 0};
	byte[] crStatus = {0, 0x01, 0, 0};

	
	public PpRead() {
		File f = new File("jpos.log");
		if (f.exists() && f.isFile())
				d_f = true;
		if (d_f) System.err.println(" pr --- PpRead cntr (don't use this one) ");
	}
	
	public PpRead(PortObj po, PpService ppso, CrService crso) {
		File f = new File("jpos.log");
		if (f.exists() && f.isFile())
				d_f = true;
		
		this.po = po;
		this.ppso = ppso;
		this.crso = crso;
		if (this.ppso != null) this.pp_f = true;
		if (this.crso != null) this.cr_f = true;
		
		pNum = this.po.pNum;
		linux_f = false;

		ThreadGroup tg = Thread.currentThread().getThreadGroup();
		if (d_f) System.err.println(" pr --- group: " + tg.getName());
		if (d_f) System.err.println(" pr --- in PpRead, pnum=" + pNum);

		rThread = new Thread(this);
		rThread.start(); 
	}

	void toAll(int closed) {
		for (int i=0 ; i<64 ; i++) {
			if (po.crsos[pNum][i] == null) continue;
			if (closed == 1) {
				po.crsos[pNum][i].m_crOpen = false;
				try {
					po.crsos[pNum][i].ecb.fireStatusUpdateEvent(new StatusUpdateEvent(
								po.crsos[pNum][i].ecb.getEventSource(), jpos.CashDrawerConst.CASH_SUE_DRAWERCLOSED));
				} catch (Exception e) {
					if (d_f) System.err.println(" toAll error (dc)! " + e);
				}
			}
			else {
				po.crsos[pNum][i].m_crOpen = true;
				try {
					po.crsos[pNum][i].ecb.fireStatusUpdateEvent(new StatusUpdateEvent(
				                po.crsos[pNum][i].ecb.getEventSource(), jpos.CashDrawerConst.CASH_SUE_DRAWEROPEN));
				} catch (Exception e) {
					if (d_f) System.err.println(" toAll error (do)! " + e);
				}
			}
		}
	}

	boolean isInUse() {
		if (pp_f == false && cr_f == false) return false;
		else return true;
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
		if (pp_F == true) pp_f = false;
		if (cr_F == true) { 
			cr_f = false;
			for (int i=0 ; i<64 ; i++) {
				if (po.crsos[pNum][i] != null) {
					cr_f = true;
					break;
				}
			}
		}
		DeviceService.waitx(200);
	}

	void setlx(boolean linux_f) {
		if (d_f) System.err.println(" pr --- in setlx: " + linux_f);
		this.linux_f = linux_f;
	}

	void fireCRO(boolean open) {
		if (d_f && open != m_cro) {
			System.err.println(" pr ---> in fireCRO: open=" + open + ", cr_f=" + cr_f + ", crso=" + crso +
						", pnum=" + pNum + ", dt=" + new java.util.Date());
		}
		if (cr_f == false || crso == null) return;
		if (open == true && m_cro == false) {
			toAll(0);
		}
		else if (open == false && m_cro == true){
			toAll(1);
		}
		m_cro = open;
		if (d_f) System.err.println(" pr ---> out fireCRO at " + new java.util.Date());
	}

	void fireSUE(byte[] bb) {
		if (d_f == true) System.err.println(" pr ---> in fireSUE: pp_f=" + pp_f + ", ppso=" + ppso + ", cr_f=" + cr_f +
							", crso=" + crso + ", pnum=" + pNum + ", bb=" + (bb[0]) +
							", dt=" + new java.util.Date());
		isTruePowerOff = false;
		if (cr_f == true && crso != null && (bb[0] & 0x0004) == 4 && ((crStatus[0] & 0x0004) != 4 || crStatus[1] != 0)) {
			toAll(1);
			crChanged = true;
		}
		if (cr_f == true && crso != null && (bb[0] & 0x0004) != 4 && ((crStatus[0] & 0x0004) == 4 || crStatus[1] != 0)) {
			toAll(0);
			crChanged = true;
		}
		if (crChanged == true) {
			crStatus[0] = bb[0]; crStatus[2] = bb[2];
			crStatus[1] = 0;
			crChanged = false;
		}

		if (pp_f == true && ppso != null && (bb[0] & 0x0020) != 0 && ((ppStatus[0] & 0x0020) == 0 || ppStatus[1] != 0)) {
			ppso.m_CoverOpen = true;
	
			try {
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(
								ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_COVER_OPEN));
			} catch (Exception e) {
				if (d_f) System.err.println(" pr ---> fireSUE error (co)! " + e);
			}
			ppChanged = true;
		}
		if (pp_f == true && ppso != null && (bb[0] & 0x0020) == 0 && ((ppStatus[0] & 0x0020) != 0 || ppStatus[1] != 0)) {
			ppso.m_CoverOpen = false;
	
			try {
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(
                                	ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_COVER_OK));
			} catch (Exception e) {
				if (d_f) System.err.println(" pr ---> fireSUE error (cc)! " + e);
			}
			ppChanged = true;
		}
		if (pp_f == true && ppso != null && (bb[2] & 0x0003) != 0 && ((ppStatus[2] & 0x0003) == 0 || ppStatus[1] != 0)) {
			try {
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(
						ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_REC_NEAREMPTY));
			} catch (Exception e) {
				if (d_f) System.err.println(" pr ---> fireSUE error (ne)! " + e);
			}
			ppChanged = true;
		}
		if (pp_f == true && ppso != null && (bb[2] & 0x000c) != 0 && ((ppStatus[2] & 0x000c) == 0 || ppStatus[1] != 0)) {
			ppso.m_RecEmpty = true;
			try {
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(
						ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_REC_EMPTY));
			} catch (Exception e) {
				if (d_f) System.err.println(" pr ---> fireSUE error (re)! " + e);
			}
			ppChanged = true;
		}
		if (pp_f == true && ppso != null && (bb[2] & 0x000f) == 0 && ((ppStatus[2] & 0x000f) != 0 || ppStatus[1] != 0)) {
			ppso.m_RecEmpty = false;

			try {
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(
					ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_REC_PAPEROK));
			} catch (Exception e) {
				if (d_f) System.err.println(" pr ---> fireSUE error (pg)! " + e);
			}
			ppChanged = true;
		}
		if (ppChanged == true) {
			ppStatus[0] = bb[0]; ppStatus[2] = bb[2];
			ppStatus[1] = 0;
			ppChanged = false;
		}

		if (d_f) System.err.println(" pr ---> out fireSUE at " + new java.util.Date());
	}

	boolean pp_power_on = false;
	void fireErrorCode(int nob) {
		if (d_f) System.err.println(" pr ---> in fireErrorCode(), nob = " + nob + " at " + new java.util.Date());
		if (pp_f == true && ppso != null && nob == -1 && pp_power_on == true) {
			if (d_f) System.err.println(" pr ---> in fireErrorCode(), 1");
			pp_power_on = false;
			ppso.m_PPPowerOn = false;
			ppso.m_State = jpos.JposConst.JPOS_S_BUSY;
			try {
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent( 
							ppso.ecb.getEventSource(), jpos.JposConst.JPOS_SUE_POWER_OFFLINE));
			} catch (Exception e) {};
		}
		if (pp_f == true && ppso != null && nob == 4 && pp_power_on == false) {
			if (d_f) System.err.println(" pr ---> in fireErrorCode(), 2");
			pp_power_on = true;
			ppso.m_PPPowerOn = true;
			ppso.m_State = jpos.JposConst.JPOS_S_IDLE;
			try {
				ppso.ecb.fireStatusUpdateEvent(new StatusUpdateEvent(
						ppso.ecb.getEventSource(), jpos.JposConst.JPOS_SUE_POWER_ONLINE));
			} catch (Exception e) {};
		}
		if (d_f) System.err.println(" pr ---> out fireErrorCode() at " + new java.util.Date());
	}

	boolean isTruePowerOff = true;
	public void run() {
		byte[] buf = new byte[64];		
		int nob, retry;
		retry = 0;

		if (d_f) System.err.println(" pr --- in run, pnum=" + pNum + ", stop_r=" + po.stop_r[pNum] + 
					", dt=" + new java.util.Date());
		if (d_f && crso != null) System.err.println(" cr opcodelen=" + crso.m_opCode.length()); 
		if (d_f) System.err.println(" pr --- pp_f=" + pp_f + ", cr_f=" + cr_f);
		if (d_f) System.err.println(" pr --- ppso=" + ppso + ", crso=" + crso);
		if (d_f) System.err.println(" pr --- gsn_f=" + po.gsn_f +  ", gsn_g=" + po.gsn_g);
		po.start(1);
		while (po.stop_r[pNum] == false) {
			if (po.hold_f[pNum] != 0) {
				po.hold_f[pNum] = 2;
				try { Thread.sleep(100); } catch (Exception e) {}
				continue;
			}
			nob = 0;
			try {
				Thread.sleep(100);
				if (pp_f == true && ppso != null && pNum < PortObj.COMEND) {
					try {
						if (po.sp[pNum].sigDSR() == false) {
							try {
								nob = po.sis[pNum].available();
							} catch (Exception e) {
								if (ppso.m_vcom == false) fireErrorCode(-1);
								if (ppso.m_vcom == true) { 
									Thread.sleep(300);
	                po.reConn();
									Thread.sleep(300);
									continue;
								}	

               	Thread.sleep(300);
                po.close(1);
                Thread.sleep(2000);
                po.open(1);
                Thread.sleep(300);
								continue;
							}

							if (d_f == true) System.err.println(" pr --- sigDSR: error1, nob=" + nob);
							if (m_error == true && nob < 1) nob= -1;
							m_error = true;
							ppso.m_State = jpos.JposConst.JPOS_S_BUSY;
							if (nob == 0) {
								if (ppso.m_vcom == false) isTruePowerOff = true;
								if (ppso.m_vcom == true) { 
									Thread.sleep(300);
									po.reConn();
									Thread.sleep(300);
									continue;
								}	
								
                Thread.sleep(300);
                po.close(1);
                Thread.sleep(2000);
                po.open(1);
                Thread.sleep(300);
                continue;
              }
							if (ppso.m_vcom == false && isTruePowerOff == true) fireErrorCode(-1);
						}
						else {
							if (m_error == true) {
    						m_error = false;
								ppso.m_State = jpos.JposConst.JPOS_S_IDLE;
								ppso.wComm("\u001da\u000f\u001da\u000f");
								if (d_f == true) System.err.println(" pr --- printer ready at " + new java.util.Date());
								fireErrorCode(4);
							}
						}
					} catch (Exception e) {
						if (d_f == true) System.err.println(" pr --- sigDSR: error2, " + e);
						m_error = true;
						ppso.m_State = jpos.JposConst.JPOS_S_BUSY;
						if (ppso.m_vcom == true) { 
							Thread.sleep(300);
              po.reConn();
							Thread.sleep(300);
						}	
						else {	
              Thread.sleep(300);
              po.close(1);
              Thread.sleep(2000);
              po.open(1);
              Thread.sleep(300);
            }
						fireErrorCode(-1);
						continue;
					}
				}

				if (ppso != null && ppso.m_rpp300 == true) {
					ppso.wComm("\u001da\u000f");
					if (po.isLan() == true) Thread.sleep(300);
					else Thread.sleep(200);
				}
				po.gsn_g = false;
			 	if (po.stop_r[pNum] == false && po.gsn_f == true) {
					po.gsn_g = true;
					Thread.sleep(100);
				}
				if (po.isLan() == true && ppso != null) {
					nob = po.rLan(buf);

					if (ppso.m_rpp300) {
						if (ppso != null && nob == 4) {
							if (retry < 0) retry = 0;
							if (++retry > 2) {
								fireErrorCode(4);
								retry = 2;
							}
							else continue;
						}
						else if (ppso != null && nob == 0) {
							if (retry > 0) retry = 0;
							if (--retry < -2) {
								fireErrorCode(-1);
								retry = -2;
								String sys = System.getProperties().getProperty("os.name");
								if (sys.regionMatches(true, 0, "Windo", 0, 5) == false) {
									po.closeLan();
									Thread.sleep(100);
								}
								int lanret = po.openLan();
								if (d_f) System.err.println(" pr --- PpRead -- po.openLan() = " + String.valueOf(lanret));
							}
							continue;
						}
						else { retry = 0; continue; }
					}

					else if (ppso != null) {
						// 0: no power report, 1: power off, 2: power on
						int power_s = 0;
						for (int i=0; i<(nob-1); i++) {
							if (nob >= 4 && buf[i] == 0x003b && buf[i+1] == 0x0030) power_s = 1;
							else if (nob >= 4 && buf[i] == 0x003b && buf[i+1] == 0x0031) power_s = 2;
						}
						if (power_s == 1) {
								fireErrorCode(-1);
    						continue;
						}
						if (power_s == 2 || ppso.m_PPPowerFirst == true) {
							ppso.m_PPPowerFirst = false;
							fireErrorCode(4);
							continue;
						}
					}
				}
				else if (pNum < PortObj.COMEND) {
					if (cr_f == true && crso != null && crso.m_opCode.length() == 1) {
  					while (cr_f == true && crso != null && crso.m_Freezed == true && po.stop_r[pNum] == false) {
		    		  Thread.sleep(100);
						}
						if (po.sp[pNum].sigRing() == false) fireCRO(false);
						else fireCRO(true);
					}
					else if (pp_f == true || cr_f == true) {
						if (po.sis[pNum].available() > 0) {
							buf[3] = 0; buf[2] = 0;
							buf[1] = 0; buf[0] = 0;
							buf[7] = 0; buf[6] = 0;
							buf[5] = 0; buf[4] = 0;

							synchronized (po.sis[pNum]) {
								nob = po.sis[pNum].read(buf);
							}	
						
							// 0: no power report, 1: power off, 2: power on
							int power_s = 0;
							for (int i=0; i<(nob-1); i++) {
								if (nob >= 4 && buf[i] == 0x003b && buf[i+1] == 0x0030)  power_s = 1;
								else if (nob >= 4 && buf[i] == 0x003b && buf[i+1] == 0x0031)  power_s = 2;
							}
							if (nob > 4) {
								for (int j=nob; j>=4; j--)
								if (buf[j-4] == 0x003b || buf[j-3] == 0x0030 || buf[j-3] == 0x0031) {}
								else {
									buf[0] = buf[nob-4];
									buf[1] = buf[nob-3];
									buf[2] = buf[nob-2];
									buf[3] = buf[nob-1];
									nob = 4;
									j = 0;
								}
							}
							if (ppso != null) {
								if (power_s == 1) { 
									fireErrorCode(-1);
								}
								else if (power_s == 2 || ppso.m_PPPowerFirst == true) {
									ppso.m_PPPowerFirst = false;
									fireErrorCode(4);
								}
							}
						}
					}
				}
				else if (pNum >= 61 && pNum < PortObj.USBEND) {
					nob = po.rComm(buf);
					fireErrorCode(nob);
					}
				else {
					if (linux_f == true) nob = 0;
					else nob = po.rComm(buf);
					fireErrorCode(nob);
				}

				if (nob   < 1) continue;
				if (d_f) System.err.println(" pr --- nob=" + nob + ", buf[0-3]=" + buf[0] + " " + buf[1] + " " + buf[2] + " " + buf[3] + ", dt=" + new java.util.Date());
				if ((pp_f == true || (cr_f == true && crso.m_opCode.length() > 1)) == false) continue;
				while (pp_f == true && ppso != null && ppso.m_Freezed == true && po.stop_r[pNum] == false) {
          Thread.sleep(100);
				}
				while (cr_f == true && crso != null && crso.m_Freezed == true && po.stop_r[pNum] == false) {
          Thread.sleep(100);
				}
				if (nob == 4) {
					if (buf[1] == 0x0030 || buf[1] == 0x0031) continue;
					fireSUE(buf);
					continue;
				}
				
				if (nob > 0) System.err.println(" pr --- data?: " + nob + " = " + new String(buf)); 			
			} catch (Exception e) {
				StackTraceElement[]	ste = e.getStackTrace();
				System.err.println(" PpRead run error! " + pNum + ": " + e + "\n " + (ste.length > 1 ? ste[0] + " " + ste[1] : ""));
				try {
					if (ppso != null && ppso.m_vcom == true) {
						Thread.sleep(300);
            po.reConn();
						Thread.sleep(300);
					}
					else {
            Thread.sleep(300);
            po.close(1);
            Thread.sleep(2000);
            po.open(1);
            Thread.sleep(300);
          }
				} catch (Exception ex) {}
			}
		}
		if (d_f) System.err.println(" pr --- PpRead closing... " + pNum);
		po.stop(1);
		if (d_f) System.err.println(" pr --- PpRead closed! " + pNum + ", dt=" + new java.util.Date());
	}
}
