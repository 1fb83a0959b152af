/*
 * Splash screen that decodes a PNG resource into native-format short pixels when it is built, then
 * fades the logo in and hands over to the menu. Each showNotify starts a thread running run, which
 * rewrites the alpha bits of every pixel, repaints synchronously and sleeps. When the fade and a
 * 500 ms pause are over, a thread that is still current calls Maze.getInstance().showMenu(). paint
 * fills the screen white and draws the buffer centred.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoCanvas extends FullCanvas implements Runnable {

    int imageWidth;
    int imageHeight;
    int drawWidth;
    int drawHeight;
    /**
     * Row-major pixels with stride imageWidth, in DirectGraphics' native format; null if loading
     * failed and after release.
     */
    short[] pixels;

    /**
     * The one thread allowed to run the fade; run compares it with the current thread on each
     * step.
     */
    Thread animThread;
    int frame;
    char marker;

    public LogoCanvas() {
        try {
            loadLogo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void paint(Graphics graphics) {
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Centring uses integer halves, so a 176-pixel screen and a 100-pixel logo give x = 38.
        // Passing true lets the alpha bits from setAlpha blend the logo over the white fill.
        directGraphics.drawPixels(this.pixels, true, 0, this.drawWidth, (getWidth() - this.drawWidth) / 2, (getHeight() - this.drawHeight) / 2, this.drawWidth, this.drawHeight, 0, directGraphics.getNativePixelFormat());
    }

    public void onMessage(String message) {
    }

    private void loadLogo() throws Exception {
        Image img = null;

        // Read in 3642-byte pieces to the end of the stream, however few bytes each read gives.
        byte[] imgData = new byte[3642];
        try {

            InputStream inputStream = Runtime.getRuntime().getClass().getResourceAsStream("/DownGame_LOGO.png");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            int count;
            // A read may return fewer bytes than asked, so each count is copied as given; the loop
            // ends once read returns -1 or 0.
            while ((count = inputStream.read(imgData, 0, imgData.length)) > 0) {
                outputStream.write(imgData, 0, count);
            }
            imgData = outputStream.toByteArray();
            inputStream.close();
        } catch (Exception e) {
            // Any failure, including a missing resource whose null stream throws
            // NullPointerException, becomes this exception, which the constructor only prints.
            throw new IllegalArgumentException("IOException!");
        }
        img = DirectUtils.createImage(imgData, 0, imgData.length);
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(img.getGraphics());
        this.drawWidth = this.imageWidth = img.getWidth();
        this.drawHeight = this.imageHeight = img.getHeight();

        this.pixels = new short[ this.imageWidth * this.imageHeight];
        directGraphics.getPixels(this.pixels, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight, directGraphics.getNativePixelFormat());



    }

    public void run() {
        // Eight 100 ms steps with alpha 0, 2, 4, …, 12 and then 15, fully opaque. Clearing
        // animThread ends the loop early, but the menu still opens; a thread that a later
        // showNotify has replaced ends and leaves the menu to the new one.
        for (int i = 0; i < 8 && this.animThread == Thread.currentThread(); i++) {
            setAlpha(i * 15 / 7);
            repaint();
            // serviceRepaints blocks until paint has run, so each alpha step is on screen before
            // the sleep.
            serviceRepaints();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }
        try {
            Thread.sleep(500L);
        } catch (InterruptedException e) {
        }
        if (this.animThread != null && this.animThread != Thread.currentThread()) {
            return;
        }
        serviceRepaints();
        Maze.getInstance().showMenu();
    }

    protected void showNotify() {
        this.animThread = new Thread(this);
        this.animThread.start();
    }

    protected void hideNotify() {
        this.animThread = null;
    }

    /**
     * Keeps the low 12 bits of each pixel and puts alpha in the top four, so 0xFABC with alpha 2
     * becomes 0x2ABC. Alpha 16 would shift past the short and leave alpha 0.
     */
    private void setAlpha(int alpha) {
        int pointer = 0;
        for (int row = 0; row < this.imageHeight; row++) {
            for (int col = 0; col < this.imageWidth; col++) {
                pointer = row * this.imageWidth + col;
                this.pixels[ pointer] = ((short) (this.pixels[ pointer] & 0xFFF));
                this.pixels[ pointer] = ((short) (this.pixels[ pointer] | alpha << 12));
            }
        }
    }

    void release() {
        this.pixels = null;
        this.animThread = null;
    }
}
