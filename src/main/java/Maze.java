/*
 * MIDlet that owns the screens and the saved progress. The constructor records the singleton,
 * builds the splash and creates a Loader. The first startApp shows the splash and starts the
 * Loader, which builds the menu and game canvases in the background. showMenu and startLevel wait
 * until the loader is ready before they touch those canvases. Progress lives in record 1 of one
 * RecordStore as two bytes, level and key count.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Maze extends MIDlet {

    static final String LEVEL_STORE_NAME = "RS_LEVEL";

    /**
     * Set on the first startApp; getDisplay returns null before then.
     */
    private static Display display = null;

    private GameCanvas gameScreen = null;
    private static Maze instance = null;
    private LogoCanvas splashScreen = null;
    private MenuCanvas menuScreen = null;

    /**
     * Cleared by startLevel, after which waitForLoader returns at once.
     */
    private Loader loader = null;


    static class Loader extends Thread {
        private final Maze owner;
        /**
         * Set only after both canvases have been assigned, so a waiter that sees true can use
         * either one.
         */
        boolean ready;

        Loader(Maze owner) {
            this.owner = owner;
            this.ready = false;
        }

        public void run() {
            this.owner.menuScreen = new MenuCanvas();
            this.owner.gameScreen = new GameCanvas();
            this.ready = true;
        }

        public void stopLoading() {
        }
    }

    public Maze() {
        instance = this;
        this.splashScreen = new LogoCanvas();
        this.loader = new Loader(this);
    }

    public static Display getDisplay() {
        return display;
    }

    /**
     * Called from the splash thread; it blocks there, not on the event thread, until loading ends.
     */
    public void showMenu() {
        waitForLoader();
        display.setCurrent(menuScreen);
    }

    public void startGame() {
        startLevel((byte) 0, (byte) 0);
    }

    public void resumeGame() {
        byte[] progress = loadProgress();
        startLevel(progress[0], progress[1]);
    }

    public void newGame() {
        startGame();
    }

    /**
     * Waiting comes first because gameScreen is still null until the loader has run.
     */
    private void startLevel(byte level, byte keyCount) {
        waitForLoader();
        if (this.loader != null) {
            this.loader.stopLoading();
        }
        this.loader = null;
        System.out.println("ok");
        this.gameScreen.setLevel(level, keyCount);
        display.setCurrent(this.gameScreen);
    }

    /**
     * Record 1 holds two bytes, level then key count. An empty store or any failure yields {0, 0},
     * so callers always get two bytes.
     */
    public byte[] loadProgress() {
        byte[] info = null;

        try {
            RecordStore store = RecordStore.openRecordStore(LEVEL_STORE_NAME, true);

            // Record IDs start at 1, so the first record added, by saveProgress, is the one read
            // here.
            if (store.getNumRecords() > 0) {
                info = store.getRecord(1);
            } else {
                info = new byte[2];
                info[ 0] = 0;
                info[ 1] = 0;
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());

            info = new byte[2];
            info[ 0] = 0;
            info[ 1] = 0;
        }

        return info;
    }

    public void saveProgress(int level, int keyCount) {
        try {
            byte[] info = new byte[2];
            // Each cast keeps only the low eight bits, so level 300 would be stored as 44.
            info[ 0] = (byte) level;
            info[ 1] = (byte) keyCount;

            RecordStore store = RecordStore.openRecordStore(LEVEL_STORE_NAME, true);

            // Overwrites record 1 once it exists; otherwise adds it, which gives it ID 1 in a new
            // store.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, info, 0, 2);
            } else {
                store.addRecord(info, 0, 2);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    private void waitForLoader() {
        if (this.loader == null) {
            return;
        }

        // Polls every 10 ms with no timeout, so the caller waits as long as the loader runs.
        while (!this.loader.ready) {
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        exitGame();
    }

    public void exitGame() {
        notifyDestroyed();
    }

    public void onIdle() {
    }

    public static Maze getInstance() {
        return instance;
    }

    protected void pauseApp() {
    }

    protected void startApp()
            throws MIDletStateChangeException {
        // A null display marks the first start; later calls, after a pause, show the game screen.
        if (display == null) {
            display = Display.getDisplay(this);
            display.setCurrent(this.splashScreen);
            // Started once the MIDlet runs: MicroEmulator finds no images for a thread that its
            // constructor starts.
            this.loader.start();
        } else {
            display.setCurrent(this.gameScreen);
        }
    }


}
