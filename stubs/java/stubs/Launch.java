package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * The start command: starts the stand-ins of stubs/ in this JVM on loopback, points the app's
 * HTTP at the bank stand-in by JVM settings (http.proxyHost / http.proxyPort, so the bank's host
 * name in the app stays), then starts the MIDlet of the built JAD in MicroEmulator's window
 * (org.microemu.app.Main, with the JAD's properties and the jar it names).
 *
 * Usage: stubs.Launch [JAD file, default target/owmidlet.jad]
 */
public class Launch {

    public static void main(String[] args) throws Exception {
        File jad = new File(args.length > 0 ? args[0] : "target/owmidlet.jad");

        // stand-ins: each one starts here
        int port = stubs.bank.BankServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // what the bank pushes on the first replies to a device not yet activated (Alerts & ads > Refresh):
        // an alert, a banner ad whose click calls the bank, an ad for start, home and exit
        stubs.bank.Bank bank = stubs.bank.BankServer.bank();
        bank.pushAlert(null, "info", "Welcome", "Alerts from OW Bank show here. Save keeps them under Alerts & ads.", "2");
        java.util.Hashtable call = new java.util.Hashtable();
        call.put("PHONE_NUMBER", "18001234567");
        unnamed.DataList click = new unnamed.DataList();
        click.addInt(0);
        click.addInt(9);
        click.addElement(call);
        click.addShort((short) 0);
        bank.pushAd(null, 1, 2, 128, click);
        bank.pushAd(null, 2, 3, 1 | 2 | 8, null);

        String midlet = null;
        String jar = null;
        BufferedReader in = new BufferedReader(new FileReader(jad));
        for (String line; (line = in.readLine()) != null;) {
            if (line.startsWith("MIDlet-1:")) {
                midlet = line.substring(line.lastIndexOf(',') + 1).trim();
            } else if (line.startsWith("MIDlet-Jar-URL:")) {
                jar = new File(jad.getParentFile(), line.substring(15).trim()).getPath();
            }
        }
        in.close();
        // Main opening the JAD itself would stop at its launcher list; naming the class starts it
        org.microemu.app.Main.main(new String[] {"--propertiesjad", jad.getPath(), "--appclasspath", jar, midlet});
    }
}
