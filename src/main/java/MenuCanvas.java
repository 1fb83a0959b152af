/*
 * Main menu with four items, a background and menu image, background music and a key beep. paint
 * draws the background, then clips the menu image to the selected row, so only that item appears.
 * Keys move the selection or activate it; item 2 switches to a help screen typed out one character
 * at a time. The music plays while the canvas is shown and stops when it is hidden.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends FullCanvas {

    /**
     * Shown one character at a time by drawHelp; each '\n' ends a line.
     */
    private static final String HELP_TEXT = "欢迎来到谜城，\n这里充满谜团，也埋藏着众多的宝藏。\n留心你的每一步。\n留心你能得到的每一颗宝石……\n\n游戏中操纵说明：\n控制杆控制人物行走方向；\n左软键切换菜单；\n按下控制杆确认。";
    /**
     * Range 0 to 3: new game, resume, help and exit, in the order activateSelection handles them.
     */
    private int selectedIndex = 0;
    private Image menuImage = null;
    private Image backgroundImage = null;
    private boolean showingHelp = false;
    /**
     * Number of leading characters of HELP_TEXT drawn so far.
     */
    private int helpIndex = 0;
    private Sound textSound = null;
    private Sound bgMusic = null;

    public MenuCanvas() {
        try {
            this.backgroundImage = Image.createImage("/back.png");
            this.menuImage = Image.createImage("/menu.png");

            // Raw tone data handed to Sound with format 1.
            byte[] toneBuf = {2, 74, 58, 64, 4, 0, 15, 20, -53, -22, 39, 66, 9, 33, 64, 0};

            this.textSound = new Sound(toneBuf, 1);
            this.textSound.init(toneBuf, 1);

            byte[] musicBuf = {2, 74, 58, 80, -60, -64, -64, -32, 4, 30, -81, 28, -94, 109, 73, -120, -102, -119, -56, -88, -116, 73, -75, 38, 26, 97, -86, 42, -46, 49, 39, 18, -79, 47, 19, 13, 73, -122, -104, 106, -120, -76, -100, 72, -59, 39, 34, 106, 39, 26, -94, 49, 73, -56, -102, -119, -120, -102, 105, -120, -102, -119, -56, -104, -119, -58, -102, 105, -94, 40, -101, 82, 98, 38, -94, 114, 42, 35, 18, 109, 73, -122, -104, 106, -118, -76, -116, 73, -60, -84, 75, -60, -61, 82, 97, -90, 26, -94, 45, 39, 18, 49, 73, -56, -102, -119, -58, -88, -116, 82, 114, 38, -94, 98, 38, -102, 114, 38, -94, 98, 37, -30, 97, 32};


            this.bgMusic = new Sound(musicBuf, 1);
            this.bgMusic.init(musicBuf, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseImages() {
        this.backgroundImage = null;
        this.menuImage = null;
    }

    public void paint(Graphics g) {
        if (this.showingHelp) {
            drawHelp(g);
            return;
        }
        g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);


        // Rows are 20 pixels tall from y = 120, so item i shows the band at 120 + 20i of the menu
        // image, drawn at (52, 120). Clip widths differ to fit each item.
        switch (this.selectedIndex) {
            case 0:
                g.setClip(52, 120, 110, 20);

                break;
            case 1:
                g.setClip(52, 140, 90, 20);

                break;
            case 2:
                g.setClip(52, 160, 50, 20);

                break;
            case 3:
                g.setClip(52, 180, 50, 20);

                break;
        }
        g.drawImage(this.menuImage, 52, 120, Graphics.TOP | Graphics.LEFT);


        // Restores a fixed 176 by 208 clip, not the canvas size.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Any key closes the help screen. Key code -5 confirms; game actions UP and DOWN move
     * the selection and wrap, so UP from 0 gives 3 and DOWN from 3 gives 0.
     */
    public void keyPressed(int key) {
        if (this.showingHelp) {
            this.showingHelp = false;
            repaint();

            return;
        }
        if (key == -5) {
            activateSelection();

            return;
        }
        // Other game actions change nothing but still repaint; DOWN wraps with modulo, so 3 + 1
        // gives 0.
        switch (getGameAction(key)) {
            case Canvas.UP:
                this.selectedIndex -= 1;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 3;
                }
                break;
            case Canvas.DOWN:
                this.selectedIndex += 1;

                this.selectedIndex %= 4;
        }

        repaint();
    }

    /**
     * Starts the music each time the menu comes on screen; an error is ignored, and the menu stays
     * silent.
     */
    protected void showNotify() {
        try {
            this.bgMusic.play(1);
        } catch (Exception e) {
        }
    }

    protected void hideNotify() {
        try {
            this.bgMusic.stop();
        } catch (Exception e) {
        }
    }

    /**
     * Each character is clipped to its own cell, so a glyph cannot spill into its neighbours.
     */
    private void drawHelp(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(255, 0, 0);

        int x = 2;
        int y = 3;

        int charW = 0;
        int charH = g.getFont().getHeight();

        String letter = "";

        for (int i = 0; (this.showingHelp) && (i < this.helpIndex); i++) {
            letter = HELP_TEXT.substring(i, i + 1);
            charW = g.getFont().stringWidth(letter);
            g.setClip(x, y, charW, charH);
            if (!letter.equals("\n")) {
                g.drawString(letter, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += charW;
            // Wraps when the next character might not fit or after a newline: at width 176 with
            // 12-pixel glyphs, x = 164 fails 164 < 164 and moves to the next row, 3 pixels below
            // the font height.
            if ((x < getWidth() - charW) && (!letter.equals("\n"))) {
                continue;
            }
            x = 2;
            y += charH + 3;
        }

        // Draws a 1-pixel caret just after the last drawn character.
        g.setClip(x + 1, y + 1, 3, charH);
        g.drawLine(x + 2, y, x + 2, y + charH);
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(0);
    }

    private void activateSelection() {
        switch (this.selectedIndex) {
            case 0:
                Maze.getInstance().startGame();
                break;
            case 1:
                Maze.getInstance().resumeGame();
                break;
            case 2:
                // showingHelp stays true after typing ends, so the next key press returns to the
                // menu.
                this.showingHelp = true;
                this.helpIndex = 0;

                int sleep = 50;
                // Typewriter loop runs on the calling thread, repainting synchronously per
                // character. The pause starts at 50 ms and shrinks by 1 to a 1 ms floor. Counting
                // before each repaint makes the last pass draw the whole text.
                while (this.helpIndex < HELP_TEXT.length()) {
                    this.helpIndex += 1;
                    repaint();
                    serviceRepaints();
                    try {
                        // Stopping first restarts the beep for each character.
                        this.textSound.stop();
                        this.textSound.play(1);
                        Thread.sleep(sleep);
                        sleep--;
                        if (sleep < 1) {
                            sleep = 1;
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            case 3:
                Maze.getInstance().exitGame();
        }
    }
}
