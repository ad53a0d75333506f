import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Config;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.cldc.file.FileSystemRegistryDelegate;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.microedition.ImplFactory;

/**
 * Test helper: runs the MIDlet KDPlayer in MicroEmulator 2.0.4 inside the test's JVM (no window:
 * the emulator's no-UI display), with the JSR-75 file system on the folder fs (each sub-folder a
 * root, "E:" here) and RecordStores in files under home, so that a restart finds them again.
 * The MIDlet comes from the system class loader: tests reach PlayerMain and its parts directly.
 */
public class Emulator {

    public final File home;
    public final File fs;
    public PlayerMain app;

    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final J2SEInputMethod inputMethod = new J2SEInputMethod();
    private Common common;
    private volatile Throwable uncaught;

    private final EmulatorContext context = new EmulatorContext() {
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();
        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    /** The sound-device stand-in: alsa-lib reads $HOME/.asoundrc; surefire points HOME at target/emu-home. */
    static {
        try {
            File rc = new File(System.getenv("HOME"), ".asoundrc");
            if (rc.getParentFile().getAbsolutePath().contains("target")) {
                rc.getParentFile().mkdirs();
                Files.copy(new File("stubs/.asoundrc").toPath(), rc.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public Emulator(File dir) {
        home = new File(dir, "home");
        fs = new File(dir, "fs");
        new File(fs, "E:").mkdirs();
    }

    /** A file on the phone: path as the program writes it, e.g. "/E:/Music/a.wav". */
    public File file(String path) {
        return new File(fs, path);
    }

    /** Starts MicroEmulator and KDPlayer, and waits until PlayerMain.start has shown its first screen. */
    public Emulator start() throws Exception {
        home.mkdirs();
        Field meHome = Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, home);
        common = new Common(context);
        Map<String, String> fsParams = new HashMap<String, String>();
        fsParams.put("fsRoot", fs.getAbsolutePath());
        common.registerImplementation("org.microemu.cldc.file.FileSystem", fsParams, true);
        // FileSystemRegistry keeps the delegate of the first emulator in this JVM: point it at ours
        Field registry = javax.microedition.io.file.FileSystemRegistry.class.getDeclaredField("impl");
        registry.setAccessible(true);
        registry.set(null, ImplFactory.getImplementation(javax.microedition.io.file.FileSystemRegistry.class,
                FileSystemRegistryDelegate.class));
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                uncaught = e;
            }
        });
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("file");
        params.add("--usesystemclassloader");
        params.add("KDPlayer");
        common.setDevice(DeviceImpl.create(context, getClass().getClassLoader(), DeviceImpl.DEFAULT_LOCATION,
                J2SEDevice.class));
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        started();
        return this;
    }

    /** quit as the user leaves (destroyApp: PlayerMain.stop saves), then a fresh KDPlayer. */
    public void restart() throws Exception {
        MIDletBridge.notifyDestroyed();
        common.initMIDlet(true);
        started();
    }

    public void stop() {
        if (app != null && MIDletBridge.getCurrentMIDlet() instanceof KDPlayer) {
            MIDletBridge.notifyDestroyed();
        }
    }

    private void started() throws Exception {
        Field player = KDPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        app = (PlayerMain) player.get(MIDletBridge.getCurrentMIDlet());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Displayable d = app.display.getCurrent();
                return app.menu != null && (d == app.mainCanvas || d == app.secondaryCanvas);
            }
        });
        idle();
    }

    /** A key press and release as the phone's keypad gives them (-5 FIRE, -1/-2/-3/-4 arrows, -6/-7 soft keys). */
    public void key(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        idle();
    }

    /** A key held down: pressed, repeated n times, released. */
    public void hold(int keyCode, int repeats) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        for (int i = 0; i < repeats; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(keyCode);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        idle();
    }

    /** Chooses a command of a Form or TextBox as the user would. */
    public void command(Displayable d, Command c) throws Exception {
        Field f = Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((CommandListener) f.get(d)).commandAction(c, d);
        idle();
    }

    /** Opens the menu screen's popup and chooses the command labelled with string i. */
    public void popup(int i) throws Exception {
        key(-6);
        CommandBar bar = app.loader;
        for (int k = 0; bar.getSelectedCommand() != null
                && !StringTable.strings[i].equals(bar.getSelectedCommand().getLabel()); k++) {
            if (k > 20) {
                throw new AssertionError("no command " + StringTable.strings[i]);
            }
            key(-2);
        }
        key(-5);
    }

    /** Moves the menu list to row i and presses FIRE. */
    public void open(int row) throws Exception {
        select(row);
        key(-5);
    }

    public void select(int row) throws Exception {
        while (app.controller.getSelectedIndex() > row) {
            key(-1);
        }
        while (app.controller.getSelectedIndex() < row) {
            key(-2);
        }
    }

    /** What a label of the skin shows. */
    public static String text(TextItem label) throws Exception {
        Field f = TextItem.class.getDeclaredField("text");
        f.setAccessible(true);
        return (String) f.get(label);
    }

    /** The labels of the menu list's rows. */
    public List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < app.controller.getMenuSize(); i++) {
            rows.add(app.controller.getItemText(i));
        }
        return rows;
    }

    /** Waits until the event queue is empty and no slide or list build of PlayerMenu runs. */
    public void idle() throws Exception {
        long quiet = 0;
        while (quiet < 3) {
            settle();
            Thread.sleep(40);
            boolean busy = app != null && app.controller != null && (app.controller.inputLocked || app.controller.loading);
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private void settle() throws Exception {
        final MIDlet m = MIDletBridge.getCurrentMIDlet();
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        long end = System.currentTimeMillis() + 5000;
        while (!done.await(20, TimeUnit.MILLISECONDS) && MIDletBridge.getCurrentMIDlet() == m) {
            if (uncaught != null || System.currentTimeMillis() > end) {
                break;
            }
        }
        if (uncaught != null) {
            Throwable t = uncaught;
            uncaught = null;
            throw new AssertionError("KDPlayer threw " + t, t);
        }
    }

    public void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end || uncaught != null) {
                settle();
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The phone screen (176x220) as last painted. */
    public BufferedImage screenshot() throws Exception {
        settle();
        J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        synchronized (img) {
            copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
        }
        return copy;
    }

    /** A short PCM wav (8 kHz, 8 bit, mono) of the given length, written on the phone. */
    public File wav(String path, int millis) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        int n = 8 * millis;
        byte[] b = new byte[44 + n];
        byte[] head = ("RIFF\0\0\0\0WAVEfmt " + new String(new char[20]) + "data").getBytes("US-ASCII");
        System.arraycopy(head, 0, b, 0, head.length);
        le(b, 4, 36 + n);
        le(b, 16, 16);
        b[20] = 1;
        b[22] = 1;
        le(b, 24, 8000);
        le(b, 28, 8000);
        b[32] = 1;
        b[34] = 8;
        le(b, 40, n);
        for (int i = 0; i < n; i++) {
            b[44 + i] = (byte) (128 + 60 * Math.sin(i / 4.0));
        }
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
        return f;
    }

    private static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    /** The text of the menu screen's text panel (layout 1: info and help panels), lines joined by single spaces. */
    public String panel() throws Exception {
        Field f = TextPanel.class.getDeclaredField("lines");
        f.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (Object line : (java.util.Vector<?>) f.get(app.controller.valueList)) {
            String s = (String) line;
            b.append(' ').append(s.startsWith("<") ? s.substring(1) : s);
        }
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    // --- added by T4: Form/TextBox commands by label, a library from a folder, MIDI files with tags in their names ---

    /** Chooses the command labelled with string i of the Form or TextBox shown, as the user would. */
    public void fire(int i) throws Exception {
        Displayable d = app.display.getCurrent();
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (java.util.Vector<?>) m.invoke(d)) {
            if (StringTable.strings[i].equals(((Command) c).getLabel())) {
                command(d, (Command) c);
                return;
            }
        }
        throw new AssertionError("no command " + StringTable.strings[i] + " on " + d);
    }

    /** From the main menu: adds /E:/name/ as media folder (Options, state 102, browser) and updates the library. */
    public void library(String name) throws Exception {
        popup(23);
        open(2);
        popup(153);
        open(0);
        select(rows().indexOf(name + "/"));
        popup(43);
        key(-7);
        key(-7);
        popup(27);
        key(-6);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return app.menu.state == 0; }
        });
        idle();
    }

    /** A silent 10-minute MIDI file on the phone: MicroEmulator's MIDI player reaches PREFETCHED, so a scan reads tags from file names. */
    public File mid(String path) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 6, (byte) 0x87, (byte) 0x84, 0, (byte) 0xFF, 0x2F, 0});
        return f;
    }
}
