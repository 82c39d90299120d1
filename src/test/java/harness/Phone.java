package harness;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * A phone for tests: runs the real MIDlet inside MicroEmulator 2.0.4 with no display
 * (the parts org.microemu.app.Headless wires up), RMS in memory, app properties from the JAD.
 *
 * Each start() loads the app's classes (target/classes) in a fresh MicroEmulator MIDletClassLoader
 * (as org.microemu.app.Main does, with its instrumentation), so every start begins with clean static
 * state as on a device, while the RMS of this Phone lives on across restart(). Because of that,
 * test code must not use unnamed.* types directly (they would be a second, unused copy): read the
 * app through screen(), screenName(), text(), get(), getStatic() and call().
 * One Phone runs at a time per JVM (MicroEmulator keeps its MIDlet in static state).
 */
public class Phone {

    /** Key codes of MicroEmulator's default device, as the app expects them. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            LEFT_SOFT = -6, RIGHT_SOFT = -7, STAR = '*', POUND = '#';

    /**
     * Used when the JAD has no MIDlet-1.
     */
    public static final String MIDLET = "com.velviria.ow.ri.ui.OWMIDlet";

    /** Where the app's compiled classes and resources are (-Dharness.classes to change). */
    static final String CLASSES = System.getProperty("harness.classes", "target/classes");

    /** The JAD the app properties come from (-Dharness.jad to change). */
    static final String JAD = System.getProperty("harness.jad", "src/main/jad/owmidlet.jad");

    /** How long waitScreen() and friends wait (the first start takes some 8 s to reach home). */
    public static long timeoutMillis = 20000;

    /** The URLs the app handed to MIDlet.platformRequest (calls, browser, downloads), oldest first; none is opened. */
    public static final List<String> platformRequests = new java.util.concurrent.CopyOnWriteArrayList<String>();

    /**
     * Built once per JVM by boot(). running is the Phone whose MIDlet runs now; Emulator answers
     * app properties from it.
     */
    private static Emulator emulator;
    private static Phone running;

    /**
     * Read on every lookup, which is why set() takes effect at once.
     */
    private final Properties props = new Properties();
    /**
     * Owned by this Phone and kept across restart(); start() installs it in the emulator.
     */
    private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private ClassLoader loader;
    private MIDlet midlet;
    private MIDletAccess access;

    /** A phone with empty RMS and the properties of the JAD. */
    public Phone() {
        try {
            for (String line : Files.readAllLines(new File(JAD).toPath(), StandardCharsets.UTF_8)) {
                // Splits at the first colon only, so values such as URLs keep theirs. Lines with
                // no colon, or starting with one, are skipped.
                int colon = line.indexOf(':');
                if (colon > 0) {
                    props.setProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read JAD " + JAD, e);
        }
    }

    /** Sets (or with null removes) an app property; takes effect at once, e.g. before restart(). */
    public Phone set(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        return this;
    }

    /** Sends the app's HTTP to a stand-in on this loopback port (JVM proxy settings; host names stay). */
    public static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** Constructs and starts the MIDlet (MIDlet-1 of the JAD, else OWMIDlet) as the emulator does. */
    public Phone start() {
        boot();
        // Only one MIDlet runs per JVM, so another Phone's MIDlet is stopped first.
        if (running != null) {
            running.stop();
        }
        MIDletBridge.setMicroEmulator(emulator);   // a test may have set another one (TlvCodecTest)
        emulator.setRecordStoreManager(rms);
        // Set before the MIDlet is constructed, so its constructor and startApp already read this
        // Phone's properties.
        running = this;
        String name = props.getProperty("MIDlet-1", MIDLET);
        // MIDlet-1 is "name, icon, class", so only the text after the last comma is kept. For
        // example, "Bank, /i.png, a.B" gives "a.B". With no comma, lastIndexOf gives -1 and the
        // whole value stays.
        name = name.substring(name.lastIndexOf(',') + 1).trim();
        loader = appLoader();
        MIDletContext context = new MIDletContext();
        // getMIDletAccess() is read only after construction, so the MIDlet has to find this
        // context on the constructing thread. The finally clears it from the test thread again.
        MIDletBridge.setThreadMIDletContext(context);
        try {
            midlet = (MIDlet) loader.loadClass(name).getDeclaredConstructor().newInstance();
            access = context.getMIDletAccess();
            access.startApp();
            emulator.getLauncher().setCurrentMIDlet(midlet);
        } catch (InvocationTargetException e) {
            // Unwrapped so the failure shows the constructor's own exception.
            throw new IllegalStateException("MIDlet constructor failed", e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException("MIDlet did not start", e);
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        return this;
    }

    /** Stops the MIDlet and starts it again as a new process would; RMS and properties stay. */
    public Phone restart() {
        stop();
        return start();
    }

    /** Destroys the MIDlet (destroyApp(true)) and closes the record stores it left open. */
    public void stop() {
        // Calling stop twice, or on a Phone that another start() replaced, does nothing.
        if (running != this) {
            return;
        }
        try {
            // Failures here are ignored.
            access.destroyApp(true);
        } catch (Exception e) {
            // a device would kill it anyway
        }
        // Stores left open are marked closed, so the next start finds them as a new process would.
        String[] names = rms.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                ((RecordStoreImpl) rms.openRecordStore(names[i], false)).setOpen(false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        running = null;
        midlet = null;
    }

    /** Presses and releases each key in turn; returns once the app has handled them. */
    public Phone press(int... keys) {
        for (int key : keys) {
            DisplayAccess da = display();
            da.keyPressed(key);
            da.keyReleased(key);
            // Synced after every key, so each key sees the effects of the one before.
            sync();
        }
        return this;
    }

    /** Presses a key that ends the app (its event thread stops with it) and waits until the MIDlet is gone. */
    public Phone pressToEnd(int key) {
        // No sync: the event thread ends with the app, so a callSerially would only run into the
        // timeout. Waits up to 100 × 100 ms = 10 s.
        display().keyPressed(key);
        display().keyReleased(key);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            pause(100);
        }
        return this;
    }

    /** Presses the digit/letter keys of a string of '0'-'9', '*' and '#'. */
    public Phone dial(String digits) {
        for (int i = 0; i < digits.length(); i++) {
            // A char widens to its code as the key, for example '5' gives 53.
            press(digits.charAt(i));
        }
        return this;
    }

    /**
     * Types text into the focused text field: a key opens the field's editor (lcdui TextBox) unless
     * one is already shown, the text is entered and the editor's "Ok" command chosen.
     */
    public Phone type(String text) {
        if (!(current() instanceof TextBox)) {
            // Any key opens the editor; '0' is used.
            press('0');
            waitFor(TextBox.class);
        }
        final TextBox box = (TextBox) current();
        box.setString(text);
        Command ok = null;
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            // Takes the OK-type command or one labelled "Ok"; when several match, the last one
            // wins.
            if (c.getCommandType() == Command.OK || "Ok".equals(c.getLabel())) {
                ok = c;
            }
        }
        if (ok == null) {
            throw new AssertionError("text editor has no Ok command");
        }
        final Command cmd = ok;
        // Chosen on the event thread, as a user's choice would be.
        onEventThread(new Runnable() {
            public void run() {
                display().commandAction(cmd, box);
            }
        });
        long end = System.currentTimeMillis() + timeoutMillis;
        // Waits until the editor is replaced. A timeout here does not fail; the next step will.
        while (current() == box && System.currentTimeMillis() < end) {
            pause(10);
        }
        return this;
    }

    /** The lcdui Displayable shown now (the app's GameDisplay canvas, or a TextBox while editing). */
    public Displayable current() {
        return display().getCurrent();
    }

    /** The app's current Screen: unnamed.ScreenManager.currentScreen(), or null. */
    public Object screen() {
        return call(null, "unnamed.ScreenManager", "currentScreen");
    }

    /** The name of the current Screen (its field "name"), or null. */
    public String screenName() {
        Object s = screen();
        return s == null ? null : (String) get(s, "name");
    }

    /** Waits until the current Screen's name is the given one; fails with what is shown otherwise. */
    public Phone waitScreen(String name) {
        long end = System.currentTimeMillis() + timeoutMillis;
        // Polls every 20 ms until timeoutMillis, then fails showing the current screen and its
        // text.
        while (!name.equals(screenName())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen \"" + name + "\" not reached; showing \""
                        + screenName() + "\": " + text());
            }
            pause(20);
        }
        // let the thread that opened it finish painting, as a user's eye would
        pause(400);
        sync();
        return this;
    }

    /** Waits for the screen and for the painting of the thread that opened it (settle()). */
    public Phone at(String screen) {
        waitScreen(screen);
        settle();
        return this;
    }

    /**
     * Waits until no other thread paints: a screen opened by a background thread is named before that
     * thread has drawn it, holding the GameDisplay while flushGraphics needs the event thread.
     */
    public Phone settle() {
        // The app's GameDisplay is the monitor a painting thread waits on. notifyAll needs that
        // monitor held, hence synchronized; sync() then lets the event thread catch up. Done in
        // three rounds.
        Object display = call(null, "unnamed.GameDisplay", "getInstance");
        for (int i = 0; i < 3; i++) {
            synchronized (display) {
                display.notifyAll();
            }
            sync();
        }
        return this;
    }

    /** The focused widget of the current screen. */
    public Object focused() {
        return call(screen(), "getFocusedWidget");
    }

    /** Moves the focused list (ItemListPanel) straight to the entry with this text and presses FIRE. */
    public Phone choose(String entry) {
        return select(entry).press(FIRE);
    }

    /** Moves the focused list (ItemListPanel) straight to the entry with this text, once the list holds it and no other thread paints. */
    public Phone select(String entry) {
        Object list = null;
        int target = -1;
        // Retries every 20 ms until timeoutMillis, settling each time, since the list may be built
        // or filled late.
        for (long end = System.currentTimeMillis() + timeoutMillis; target < 0 && System.currentTimeMillis() < end; pause(20)) {
            settle();
            String[] texts = null;
            try {
                list = focused();
                texts = (String[]) get(list, "itemTexts");
            } catch (RuntimeException e) {
                // the screen or its list is not built yet
            }
            target = texts == null ? -1 : java.util.Arrays.asList(texts).indexOf(entry);
        }
        if (target < 0) {
            throw new AssertionError("no entry \"" + entry + "\" in " + text());
        }
        // One step per press, at most 20 presses.
        for (int i = 0; i < 20 && (Integer) get(list, "selectedIndex") != target; i++) {
            press((Integer) get(list, "selectedIndex") < target ? DOWN : UP);
        }
        if ((Integer) get(list, "selectedIndex") != target) {
            throw new AssertionError("entry \"" + entry + "\" not reached in " + text());
        }
        return this;
    }

    /** Chooses the soft key with that label: right key for the last one, else the left key (through the Options popup when there are more than two). */
    public Phone soft(String label) {
        // The last label sits on the right key. With two labels the other one is on the left key.
        // With more, the left key opens a popup assumed to list the labels in order: for "About"
        // at index 1 that is LEFT_SOFT, DOWN, FIRE.
        List<?> labels = (List<?>) get(screen(), "softKeys.labels");
        int i = labels.indexOf(label);
        if (i < 0) {
            throw new AssertionError(label + " not in " + labels);
        }
        if (i == labels.size() - 1) {
            return press(RIGHT_SOFT);
        }
        if (labels.size() == 2) {
            return press(LEFT_SOFT);
        }
        press(LEFT_SOFT);
        for (int k = 0; k < i; k++) {
            press(DOWN);
        }
        return press(FIRE);
    }

    /** Runs an action as the app's ActionFactory makes it, with these attributes and inputs. */
    public Phone run(int action, Hashtable<?, ?> attrs, Hashtable<?, ?> inputs) {
        // Creates the action, then runs onAttributes on it.
        call(call(null, "unnamed.ActionFactory", "create", action), "onAttributes", attrs, inputs);
        return this;
    }

    /** A Hashtable of key, value, key, value... */
    public static Hashtable<String, String> table(String... pairs) {
        Hashtable<String, String> t = new Hashtable<String, String>();
        // Odd-length pairs throw ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < pairs.length; i += 2) {
            t.put(pairs[i], pairs[i + 1]);
        }
        return t;
    }

    /** The colour (0xRRGGBB) drawn at x, y of the app's canvas. */
    public int pixel(int x, int y) {
        Image buffer = (Image) get(call(null, "unnamed.GameDisplay", "getInstance"), "offscreenBuffer");
        int[] rgb = new int[1];
        buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** Waits until the shown Displayable is of the given lcdui type (e.g. TextBox.class). */
    public Phone waitFor(Class<?> type) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(type.getSimpleName() + " not shown; showing " + current());
            }
            pause(20);
        }
        return this;
    }

    /**
     * The texts the current Screen holds, one a line: the strings in its fields, its widgets,
     * soft keys and their lists (a Dialog's message, labels, entered values), depth first.
     */
    public String text() {
        StringBuilder out = new StringBuilder();
        Object s = screen();
        if (s != null) {
            collect(s, s, out, new IdentityHashMap<Object, Object>(), 0);
        }
        return out.toString();
    }

    private void collect(Object root, Object o, StringBuilder out, Map<Object, Object> seen, int depth) {
        // Stops below depth 6. The identity map visits every object only once, which ends cycles;
        // equal but distinct strings are still listed twice.
        if (o == null || depth > 6 || seen.put(o, o) != null) {
            return;
        }
        if (o instanceof String) {
            if (((String) o).length() > 0) {
                out.append(o).append('\n');
            }
        } else if (o instanceof StringBuffer) {
            // Turned into a String at the same depth.
            collect(root, o.toString(), out, seen, depth);
        } else if (o instanceof Object[]) {
            for (Object e : (Object[]) o) {
                collect(root, e, out, seen, depth + 1);
            }
        } else if (o instanceof Collection) {
            // Walks an array copy rather than the live collection.
            for (Object e : ((Collection<?>) o).toArray()) {
                collect(root, e, out, seen, depth + 1);
            }
        } else if (o instanceof Map) {
            for (Object e : ((Map<?, ?>) o).values().toArray()) {
                collect(root, e, out, seen, depth + 1);
            }
        } else if (o.getClass().getClassLoader() == loader && (o == root || !isA(o, "unnamed.Screen"))
                && !isA(o, "unnamed.UiAssets")) {
            // Stops at the first superclass not loaded by the app's loader, so lcdui and Object
            // fields are never read.
            for (Class<?> c = o.getClass(); c != null && c.getClassLoader() == loader; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    // Primitive fields are skipped: numbers never appear in text().
                    if (!Modifier.isStatic(f.getModifiers()) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        try {
                            collect(root, f.get(o), out, seen, depth + 1);
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
    }

    private static boolean isA(Object o, String className) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /** The app's class of that name, as loaded for the running MIDlet. */
    public Class<?> appClass(String className) {
        try {
            // false: the lookup runs no static initializer.
            return Class.forName(className, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Field of an app object, by name, searching its superclasses; a dotted path follows fields. */
    public Object get(Object target, String path) {
        Object o = target;
        for (String name : path.split("\\.")) {
            // A null field partway along a dotted path throws NullPointerException.
            o = read(o.getClass(), o, name);
        }
        return o;
    }

    /** Static field of an app class, e.g. getStatic("unnamed.AppConfig", "startupName"). */
    public Object getStatic(String className, String field) {
        return read(appClass(className), null, field);
    }

    private static Object read(Class<?> c, Object target, String name) {
        // The field nearest the object's own class wins over one of the same name in a superclass.
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    /** Calls a method of an app object, by name and argument count. */
    public Object call(Object target, String method, Object... args) {
        // Uses the target's runtime class, so the target must not be null; static methods need the
        // four-argument form.
        return call(target, target.getClass().getName(), method, args);
    }

    /** Calls a static method of an app class (target null) or an instance method. */
    public Object call(Object target, String className, String method, Object... args) {
        for (Class<?> c = appClass(className); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only. With overloads of the same count,
                // whichever getDeclaredMethods returns first is called. Boxed arguments are
                // unboxed for primitive parameters.
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw new IllegalStateException(method + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    /** The record stores the app has, in no order. */
    public List<String> recordStores() {
        List<String> names = new ArrayList<String>();
        String[] all = rms.listRecordStores();
        for (int i = 0; all != null && i < all.length; i++) {
            names.add(all[i]);
        }
        return names;
    }

    /** The records of a store, by record id (1..n; deleted ids give null). */
    public List<byte[]> records(String store) {
        List<byte[]> out = new ArrayList<byte[]>();
        try {
            // Throws if the store does not exist. Its open state is restored afterwards, so
            // reading leaves it as the app had it.
            RecordStoreImpl rs = (RecordStoreImpl) rms.openRecordStore(store, false);
            boolean wasOpen = rs.isOpen();
            // Index i holds record id i + 1; deleted ids are kept as null so the indices stay
            // aligned.
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    out.add(rs.getRecord(id));
                } catch (javax.microedition.rms.InvalidRecordIDException e) {
                    out.add(null);
                }
            }
            rs.setOpen(wasOpen);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    /** The records a store holds now (records() lists deleted ids as null). */
    public int count(String store) {
        int n = 0;
        for (byte[] r : records(store)) {
            n += r == null ? 0 : 1;
        }
        return n;
    }

    /** Waits (10 s) until the store exists with at least that many record ids, then checks it has exactly that many. */
    public void waitRecords(String store, int ids) {
        // Waits up to 500 × 20 ms = 10 s, then fails if there are more ids than expected as well
        // as fewer.
        for (int i = 0; i < 500 && !(recordStores().contains(store) && records(store).size() >= ids); i++) {
            pause(20);
        }
        if (records(store).size() != ids) {
            throw new AssertionError("expected:<" + ids + "> but was:<" + records(store).size() + ">");
        }
    }

    /** The running MIDlet. */
    public MIDlet midlet() {
        return midlet;
    }

    /** Screen size of the emulated device. */
    public int[] size() {
        DeviceDisplay d = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        return new int[] {d.getFullWidth(), d.getFullHeight()};
    }

    private DisplayAccess display() {
        // access is null before the first start().
        if (access == null || access.getDisplayAccess() == null) {
            throw new IllegalStateException("the MIDlet is not running");
        }
        return access.getDisplayAccess();
    }

    /** Waits until the MIDlet's event thread has handled everything queued so far. */
    public void sync() {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    private void onEventThread(final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        Display d = display().getDisplay();
        // Runs after every event already queued. A failure is handed back to the test thread and
        // rethrown there.
        d.callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
                throw new AssertionError("the app's event thread is busy for over " + timeoutMillis + " ms");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new IllegalStateException("event failed", failure[0]);
        }
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs once per JVM; synchronized so that two first starts cannot build two emulators.
     */
    private static synchronized void boot() {
        if (emulator != null) {
            return;
        }
        // Set before any AWT class is touched.
        System.setProperty("java.awt.headless", "true");
        // MicroEmulator's log (the MIDlet's System.out/err and printStackTrace go there) without its chatter
        Logger.removeAllAppenders();
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                String m = event.getMessage();
                if (event.getLevel() != LoggingEvent.DEBUG && !m.startsWith("Loading MIDlet class")
                        && !m.startsWith("wait thread")) {
                    System.out.println(m + (event.hasData() ? " " + event.getFormatedData() : ""));
                    if (event.getThrowable() != null) {
                        event.getThrowable().printStackTrace(System.out);
                    }
                }
            }
        });
        emulator = new Emulator(new EmulatorContext() {
            private DisplayComponent displayComponent = new NoUiDisplayComponent();
            private InputMethod inputMethod = new J2SEInputMethod();
            private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the running MIDlet's class, so they are read through the
                // app's loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // Only recorded. By MIDP's rule, false means the MIDlet need not exit before the
                // request is handled.
                return false;
            }
        });
        List<String> params = new ArrayList<String>();
        // Memory RMS; start() then swaps in the Phone's own manager.
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    /** MicroEmulator's Common answering app properties from the running Phone. */
    static final class Emulator extends Common {
        Emulator(EmulatorContext context) {
            super(context);
        }

        public String getAppProperty(String key) {
            // microedition.* keys, and every key while no Phone runs, are answered by the
            // emulator.
            if (key.startsWith("microedition.") || running == null) {
                return super.getAppProperty(key);
            }
            // null when neither the JAD nor set() gave the key.
            return running.props.getProperty(key);
        }
    }

    /**
     * A fresh MicroEmulator MIDletClassLoader over the app's classes, set up as Common does it: the
     * classes are instrumented as in the emulator (System.getProperty, Class.getResourceAsStream on
     * system classes, threads and timers go through MicroEmulator).
     */
    private static MIDletClassLoader appLoader() {
        MIDletClassLoader mcl = new MIDletClassLoader(Phone.class.getClassLoader()) {
            // the JVM's reflection accessors for app classes are defined under this loader
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("jdk.") || name.startsWith("sun.")) {
                    return getParent().loadClass(name);
                }
                return super.loadClass(name, resolve);
            }
        };
        try {
            mcl.addURL(new File(CLASSES).toURI().toURL());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // These emulator classes are themselves left uninstrumented.
        mcl.disableClassPreporcessing(Injected.class);
        mcl.disableClassPreporcessing(MIDletThread.class);
        mcl.disableClassPreporcessing(MIDletTimer.class);
        mcl.disableClassPreporcessing(MIDletTimerTask.class);
        // A static field: resources follow the loader of the latest start().
        MIDletResourceLoader.classLoader = mcl;
        return mcl;
    }
}
