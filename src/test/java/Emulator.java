import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.junit.rules.TemporaryFolder;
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
 * Test helper, a JUnit rule ({@code @Rule public final Emulator phone = new Emulator();}): a temporary folder
 * holding the phone's file system (fs, each sub-folder a root, "E:" here) and its RecordStores (home, so that a
 * restart finds them again); start() runs the MIDlet KDPlayer in MicroEmulator 2.0.4 inside the test's JVM (no
 * window), from the system class loader, so tests reach PlayerMain and its parts directly. The MIDlet ends with the test.
 */
public class Emulator extends TemporaryFolder {

    public File home;
    public File fs;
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
            // The stub is copied only when HOME lies under a "target" folder, so a user's own
            // ~/.asoundrc is never overwritten. With HOME unset, the file has no parent, and the
            // NullPointerException ends as the IllegalStateException, failing the class load.
            if (rc.getParentFile().getAbsolutePath().contains("target")) {
                rc.getParentFile().mkdirs();
                Files.copy(new File("stubs/.asoundrc").toPath(), rc.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void before() throws Throwable {
        super.before();
        home = new File(getRoot(), "home");
        fs = new File(getRoot(), "fs");
        new File(fs, "E:").mkdirs();
    }

    /** The test's end: what KDPlayer still had to do (slides, threads) is done and checked, then it quits; its
     *  threads end before the next test (what they throw after the quit is printed, not charged to a test). */
    @Override
    protected void after() {
        try {
            if (app != null && MIDletBridge.getCurrentMIDlet() instanceof KDPlayer) {
                try {
                    idle();
                } finally {
                    destroy();
                }
            }
            for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end
                    && runs(e -> e.getClassName().indexOf('.') < 0); ) { // KDPlayer: the default package
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            // uncaught is cleared before the temporary folder goes, so a throw from a thread still
            // ending is not charged to the next test.
            uncaught = null;
            super.after();
        }
    }

    /** destroyApp (PlayerMain.stop saves), with PlayerMain's screen thread woken from its 500 ms sleep at once:
     *  PlayerMain.stop waits for it to end. */
    private void destroy() {
        try {
            Field running = PlayerMain.class.getDeclaredField("running");
            Field thread = PlayerMain.class.getDeclaredField("repaintThread");
            running.setAccessible(true);
            thread.setAccessible(true);
            // running is cleared before the interrupt. If the thread were woken first it could
            // find the flag still set and sleep again, and PlayerMain.stop would wait out the 500
            // ms.
            running.setBoolean(app, false);
            // This is null while PlayerMain has no screen thread.
            if (thread.get(app) != null) {
                ((Thread) thread.get(app)).interrupt();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        MIDletBridge.notifyDestroyed();
    }

    /** A file on the phone: path as the program writes it, e.g. "/E:/Music/a.wav". */
    public File file(String path) {
        // An absolute path is joined under fs, so "/E:/Music/a.wav" becomes fs/E:/Music/a.wav.
        return new File(fs, path);
    }

    /** Writes a file on the phone. */
    public File write(String path, byte[] data) throws Exception {
        File f = file(path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    /** A file on the phone, one char per byte. */
    public String read(String path) throws Exception {
        // ISO-8859-1 maps each byte to one char of the same value, so no byte is lost or merged.
        return new String(Files.readAllBytes(file(path).toPath()), "ISO-8859-1");
    }

    /** Starts MicroEmulator and KDPlayer, and waits until PlayerMain.start has shown its first screen. */
    public Emulator start() throws Exception {
        home.mkdirs();
        Field meHome = Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        // With --rms file, RecordStores go under meHome. Pointing it at home keeps them per test
        // and across restart().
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
        // Any thread's uncaught throw is printed and kept, though only the last one. settle() and
        // waitFor() turn it into a test failure.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                e.printStackTrace();
                uncaught = e;
            }
        });
        List<String> params = new ArrayList<String>();
        params.add("--rms");
        params.add("file");
        // KDPlayer is loaded by the system class loader, so PlayerMain and its parts are the very
        // classes the test code names.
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
        destroy();
        common.initMIDlet(true);
        started();
    }

    private void started() throws Exception {
        Field player = KDPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        app = (PlayerMain) player.get(MIDletBridge.getCurrentMIDlet());
        // app.menu is null until PlayerMain.start has built it.
        waitFor(() -> app.menu != null && (shown() == app.menuCanvas || shown() == app.playerCanvas));
        idle();
    }

    /** A key press and release as the phone's keypad gives them (-5 FIRE, -1/-2/-3/-4 arrows, -6/-7 soft keys). */
    public void key(int keyCode) throws Exception {
        hold(keyCode, 0);
    }

    /** A key held down: pressed, repeated n times, released. */
    public void hold(int keyCode, int repeats) throws Exception {
        press(keyCode, repeats);
        idle();
    }

    /** UP or DOWN in a list or the popup: handled at once, no slide follows. */
    private void move(int keyCode) throws Exception {
        press(keyCode, 0);
        settle();
    }

    /**
     * Events go straight to the display with no delay between them, so a handler that counts
     * repeats sees exactly that many.
     */
    private static void press(int keyCode, int repeats) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        for (int i = 0; i < repeats; i++) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyRepeated(keyCode);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Opens the menu screen's popup and chooses the command labelled with string i. */
    public void popup(int i) throws Exception {
        key(-6);
        CommandBar bar = app.commandBar;
        // A popup with no selected command ends the search at once. More than 20 DOWN moves means
        // the label is not there, including when the list wraps round.
        for (int k = 0; bar.getSelectedCommand() != null
                && !StringTable.strings[i].equals(bar.getSelectedCommand().getLabel()); k++) {
            if (k > 20) {
                throw new AssertionError("no command " + StringTable.strings[i]);
            }
            move(-2);
        }
        key(-5);
    }

    /** Moves the menu list to row i and presses FIRE. */
    public void open(int row) throws Exception {
        select(row);
        key(-5);
    }

    public void select(int row) throws Exception {
        while (app.menuScreen.getSelectedIndex() > row) {
            move(-1);
        }
        while (app.menuScreen.getSelectedIndex() < row) {
            move(-2);
        }
    }

    public Displayable shown() {
        return app.display.getCurrent();
    }

    /** Types text (unless null) into the TextBox shown, then chooses the command labelled with string i of the
     *  Form, TextBox or Alert shown, as the user would. */
    public void fire(String text, int i) throws Exception {
        Displayable d = shown();
        if (text != null) {
            ((TextBox) d).setString(text);
        }
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector<?>) m.invoke(d)) {
            if (StringTable.strings[i].equals(((Command) c).getLabel())) {
                command(d, (Command) c);
                return;
            }
        }
        throw new AssertionError("no command " + StringTable.strings[i] + " on " + d);
    }

    private void command(Displayable d, Command c) throws Exception {
        // commandAction runs on the test thread, not through the event queue, hence the idle()
        // afterwards.
        Field f = Displayable.class.getDeclaredField("listener");
        f.setAccessible(true);
        ((CommandListener) f.get(d)).commandAction(c, d);
        idle();
    }

    /** Waits for an Alert; its text. */
    public String alert() throws Exception {
        waitFor(() -> shown() instanceof Alert);
        return ((Alert) shown()).getString();
    }

    /** Waits for an Alert and dismisses it (back to the screen before it); its text. */
    public String dismiss() throws Exception {
        String text = alert();
        command(shown(), Alert.DISMISS_COMMAND);
        return text;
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
        for (int i = 0; i < app.menuScreen.getMenuSize(); i++) {
            rows.add(app.menuScreen.getItemText(i));
        }
        return rows;
    }

    /** The text of the menu screen's text panel (layout 1: info and help panels), lines joined by single spaces
     *  (each line without its mark: '<' a label, '>' its text). */
    public String panel() throws Exception {
        Field f = TextPanel.class.getDeclaredField("lines");
        f.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (Object line : (Vector<?>) f.get(app.menuScreen.textPanel)) {
            String s = (String) line;
            // substring(1) drops the mark, so each line must hold at least one char.
            b.append(' ').append(s.substring(1));
        }
        // Runs of whitespace, line breaks included, become single spaces, and the leading space
        // goes.
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    /** Writes these files into /E:/Music/: "*.mid" by mid(), others a 100 ms wav. */
    public void files(String... files) throws Exception {
        for (String f : files) {
            if (f.endsWith(".mid")) {
                mid("/E:/Music/" + f);
            } else {
                wav("/E:/Music/" + f, 100);
            }
        }
    }

    /** These files (files()) as the library of a started KDPlayer, put there through the program (music()). */
    public Library library(String... files) throws Exception {
        files(files);
        start();
        music();
        return app.library;
    }

    /** The info panel of a row of the list (popup "Info"), then back to the list. */
    public String info(int row) throws Exception {
        select(row);
        popup(24);
        String text = panel();
        key(-7);
        return text;
    }

    /** From the main menu: adds /E:/Music/ as media folder (Options > Media folders > Add folder, the browser),
     *  then updates the library. */
    public void music() throws Exception {
        popup(23);
        open(2);
        popup(153);
        open(0);
        // indexOf gives -1 when there is no Music/ row, so /E:/Music/ must exist before this is
        // called.
        select(rows().indexOf("Music/"));
        popup(43);
        key(-7);
        key(-7);
        update();
    }

    /** From the main menu: popup "Update library", Start; waits until the scan has ended and the menu is back. */
    public void update() throws Exception {
        popup(27);
        key(-6);
        // "PlayerMenu$" matches PlayerMenu's inner and anonymous classes, whose threads do the
        // scan.
        waitFor(() -> app.menu.state == 0 && !running("PlayerMenu$"));
        idle();
    }

    /** Waits until PlayerMenu (maybe from a thread of its own: import, save) reaches this state, screen built. */
    public void reach(int state) throws Exception {
        waitFor(() -> app.menu.state == state);
        idle();
    }

    /** Some thread runs code whose "Class.method" starts with this. */
    public static boolean running(String code) {
        // For example, "Library.rescan" matches a thread inside Library.rescan.
        return runs(e -> (e.getClassName() + "." + e.getMethodName()).startsWith(code));
    }

    /** Some thread but this one runs such code. */
    private static boolean runs(Predicate<StackTraceElement> code) {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement e : t.getValue()) {
                // The calling thread is skipped because its own stack holds Emulator and test
                // classes from the default package, which after() looks for. Without the skip,
                // after() would always wait the full 5 s.
                if (t.getKey() != Thread.currentThread() && code.test(e)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The player is loading a track. */
    public boolean busy() throws Exception {
        Field f = PlaylistPlayer.class.getDeclaredField("busy");
        f.setAccessible(true);
        return f.getBoolean(app.playlistPlayer);
    }

    /** Waits until the player has loaded the track with this file base name. */
    public void loaded(String name) throws Exception {
        waitFor(() -> !busy() && name.equals(app.playlistPlayer.trackName));
    }

    /** Waits until the event queue is empty, no slide or list build of PlayerMenu runs (a slide may start while
     *  another ends: the rescan's way back can start while the slide to its progress screen still runs) and the
     *  player loads no track (it refuses to play another meanwhile). */
    public void idle() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Three quiet checks in a row, at least 30 ms, are needed because a slide can start just
        // as another ends. Any busy check starts the count again.
        for (int quiet = 0; quiet < 3; ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("PlayerMenu still busy");
            }
            settle();
            Thread.sleep(10);
            boolean busy = app != null && app.menuScreen != null
                    && (app.menuScreen.inputLocked || app.menuScreen.loading
                    || runs(e -> e.getMethodName().equals("run") && e.getClassName().matches("PlayerMenu|PlaylistPlayer")));
            quiet = busy ? 0 : quiet + 1;
        }
    }

    private void settle() throws Exception {
        final MIDlet m = MIDletBridge.getCurrentMIDlet();
        final CountDownLatch done = new CountDownLatch(1);
        // The Runnable queues behind every event already waiting, so once it has run, those events
        // have been handled.
        Display.getDisplay(m).callSerially(new Runnable() {
            public void run() { done.countDown(); }
        });
        long end = System.currentTimeMillis() + 5000;
        // The wait stops early when the MIDlet has changed, as its queue may never run the
        // Runnable. The 5 s timeout ends the wait without failing.
        while (!done.await(20, TimeUnit.MILLISECONDS) && MIDletBridge.getCurrentMIDlet() == m) {
            if (uncaught != null || System.currentTimeMillis() > end) {
                break;
            }
        }
        if (uncaught != null) {
            Throwable t = uncaught;
            // uncaught is cleared before throwing, so one throw fails only one call.
            uncaught = null;
            throw new AssertionError("KDPlayer threw " + t, t);
        }
    }

    public void waitFor(Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.call()) {
            if (System.currentTimeMillis() > end || uncaught != null) {
                // settle() runs first so that a throw recorded in KDPlayer is reported as such
                // rather than as a timeout.
                settle();
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The phone screen (176x220) as last painted. */
    public BufferedImage screenshot() throws Exception {
        settle();
        J2SEMutableImage img = (J2SEMutableImage) screen.getDisplayImage();
        BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The copy is drawn while holding the image's lock, and the image returned does not change
        // with later paints.
        synchronized (img) {
            copy.getGraphics().drawImage(img.getImage(), 0, 0, null);
        }
        return copy;
    }

    /** A short PCM wav (8 kHz, 8 bit, mono) of the given length, written on the phone. A started one ends by itself
     *  (END_OF_MEDIA: the queue moves on), as does closing it once started. */
    public File wav(String path, int millis) throws Exception {
        // 8000 one-byte samples a second make 8 bytes per ms, so 100 ms gives n = 800 and an
        // 844-byte file.
        int n = 8 * millis;
        byte[] b = new byte[44 + n];
        byte[] head = ("RIFF\0\0\0\0WAVEfmt " + new String(new char[20]) + "data").getBytes("US-ASCII");
        System.arraycopy(head, 0, b, 0, head.length);
        // The RIFF size counts everything after its own first 8 bytes: 36 header bytes plus the
        // data.
        le(b, 4, 36 + n);
        // The fmt chunk is 16 bytes: format 1 (PCM), 1 channel, 8000 samples and 8000 bytes a
        // second, block align 1, 8 bits.
        le(b, 16, 16);
        b[20] = 1;
        b[22] = 1;
        le(b, 24, 8000);
        le(b, 28, 8000);
        b[32] = 1;
        b[34] = 8;
        le(b, 40, n);
        for (int i = 0; i < n; i++) {
            // 8-bit samples are unsigned around 128, and an amplitude of 60 keeps them in 68 to
            // 188. A step of 0.25 rad gives a period of about 25 samples, near 318 Hz.
            b[44 + i] = (byte) (128 + 60 * Math.sin(i / 4.0));
        }
        return write(path, b);
    }

    /**
     * Bytes are written little-endian, low byte first, so 8000 (0x1F40) gives 40 1F 00 00.
     */
    private static void le(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    /** A silent 10-minute MIDI file on the phone: MicroEmulator's MIDI player plays it without an end and sends
     *  nothing on close, so the queue moves only by the program's rules. */
    public File mid(String path) throws Exception {
        // The division is 96 ticks per quarter note. The track's only event, end of track, has a
        // delta of 115200 ticks (bytes 87 84 00). At the default 120 bpm that is 1200 quarter
        // notes of 0.5 s, which is 600 s.
        return write(path, new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 6, (byte) 0x87, (byte) 0x84, 0, (byte) 0xFF, 0x2F, 0});
    }

    /** Appends a track to a library that no scan fills (rule tests of a bare Library): path, then its tags as the
     *  player read them. */
    public static void track(Library lib, String path, String artist, String album, String title, int sec) {
        // Every parallel vector gets one element so that all keep the track count. -1 means no
        // artist, album or genre yet, and recordPlayed then fills in the new last id.
        lib.paths.addElement(path);
        lib.titles.addElement("");
        lib.durations.addElement(0);
        lib.artistIndexes.addElement(-1);
        lib.albumIndexes.addElement(-1);
        lib.genreIndexes.addElement(-1);
        lib.recordPlayed(lib.paths.size() - 1, title, artist, album, sec);
    }
}
