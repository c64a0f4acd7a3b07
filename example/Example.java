import java.io.InputStream;
import java.util.Arrays;

import jpos.*;
import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

// Plays the POS application's part: opens the JavaPOS control of a jpos.xml entry, claims and
// enables it, prints every event with the data that comes with it, and ends when standard input
// ends. A printer prints the text it is given and cuts; a drawer is opened.
// Usage: Example <logical name> [text]
public class Example {
    interface Data { Object[] get() throws JposException; }

    static void say(String event, Object... data) {
        Object[] shown = Arrays.stream(data).map(d -> d instanceof byte[] ? new String((byte[])d) : d).toArray();
        System.out.println(event + " " + Arrays.toString(shown));
    }

    // reports a DataEvent with its data, then asks for the next one
    static void data(Data d, Runnable next) {
        try { say("DataEvent", d.get()); } catch (JposException e) { say("error", e); }
        next.run();
    }

    public static void main(String[] args) throws Exception {
        String name = args[0];
        JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(name);
        String category = (String)entry.getPropertyValue(JposEntry.DEVICE_CATEGORY_PROP_NAME);
        BaseJposControl control;
        switch (category) {
            case "Scanner" -> {
                Scanner s = new Scanner();
                s.addDataListener(e -> data(() -> new Object[] {s.getScanData(), s.getScanDataLabel(), s.getScanDataType()}, () -> enable(s)));
                control = s;
            }
            case "MSR" -> {
                MSR m = new MSR();
                m.addDataListener(e -> data(() -> new Object[] {e.getStatus(), m.getTrack1Data(), m.getTrack2Data(), m.getTrack3Data(),
                        m.getAccountNumber(), m.getExpirationDate(), m.getServiceCode(), m.getSurname(), m.getFirstName()}, () -> enable(m)));
                control = m;
            }
            case "POSKeyboard" -> {
                POSKeyboard k = new POSKeyboard();
                k.addDataListener(e -> data(() -> new Object[] {k.getPOSKeyData()}, () -> enable(k)));
                control = k;
            }
            case "Keylock" -> {
                Keylock l = new Keylock();
                l.addStatusUpdateListener(e -> say("StatusUpdateEvent", e.getStatus()));
                control = l;
            }
            case "POSPrinter" -> {
                POSPrinter p = new POSPrinter();
                p.addStatusUpdateListener(e -> say("StatusUpdateEvent", e.getStatus()));
                p.addOutputCompleteListener(e -> say("OutputCompleteEvent", e.getOutputID()));
                p.addErrorListener(e -> say("ErrorEvent", e.getErrorCode()));
                control = p;
            }
            case "CashDrawer" -> {
                CashDrawer c = new CashDrawer();
                c.addStatusUpdateListener(e -> say("StatusUpdateEvent", e.getStatus()));
                control = c;
            }
            default -> throw new IllegalArgumentException("no example for " + category);
        }
        control.open(name);
        control.claim(1000);
        control.setDeviceEnabled(true);
        enable(control);
        if (control instanceof POSPrinter p) {
            p.printNormal(POSPrinterConst.PTR_S_RECEIPT, (args.length > 1 ? args[1] : "") + "\n");
            p.cutPaper(100);
        }
        if (control instanceof CashDrawer c) c.openDrawer();
        InputStream in = System.in;
        while (in.read() >= 0) { }
        control.close();
        System.exit(0);
    }

    // asks for the next DataEvent of a control that has them
    static void enable(BaseJposControl c) {
        try {
            if (c instanceof Scanner s) { s.setDecodeData(true); s.setDataEventEnabled(true); }
            if (c instanceof MSR m) { m.setParseDecodeData(true); m.setDataEventEnabled(true); }
            if (c instanceof POSKeyboard k) k.setDataEventEnabled(true);
        } catch (JposException e) { say("error", e); }
    }
}
