/*
 * Checks the splash and the main menu through Phone. Each test starts the MIDlet afresh, and Phone
 * has already waited until the menu shows. Menu state is read from the current screen object, and
 * game state from GameCanvas's static fields. The menu's order, as traced here, is New game at 0,
 * Resume at 1, Help at 2 and Exit at 3. Progress for Resume is written by calling saveProgress on
 * the MIDlet directly, so no level has to be played first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The splash and the main menu: jobs 1 to 6 of JOBS.md, and what Resume reads back.
 */
public class MenuTest {

    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    private int menuField(String name) throws Exception {
        // This reads an int field of whatever screen is current, so it works only while that
        // screen declares the named field.
        return ((Number) phone.get(phone.current(), name)).intValue();
    }

    @Test
    public void splashFadesTheLogoInThenTheMenuShows() throws Exception {
        // screensSeen records each distinct screen in order until the menu appears.
        assertEquals("LogoCanvas MenuCanvas", phone.screensSeen);
        short[] pixels = (short[]) phone.get(phone.get(phone.maze, "splashScreen"), "pixels");
        // The top four bits of a 4444 ARGB pixel are alpha; 15 means the logo's first pixel has
        // faded fully in.
        assertEquals(15, pixels[0] >> 12 & 0xF);
    }

    @Test
    public void upAndDownWrapAtBothEnds() throws Exception {
        phone.press(Phone.UP);
        // Up from 0 wraps to 3, Down from 3 wraps to 0, and two more Downs reach 2.
        assertEquals(3, menuField("selectedIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, menuField("selectedIndex"));
        phone.press(new int[] {Phone.DOWN, Phone.DOWN});
        assertEquals(2, menuField("selectedIndex"));
    }

    @Test
    public void newGameOpensLevelZero() throws Exception {
        phone.press(Phone.SELECT);
        assertEquals("GameCanvas", phone.screen());
        assertEquals(0, phone.number("level"));
        assertEquals(2, phone.number("playerRow"));
        // The board is drawn: target 0's image shows in its cell, (4, 1).
        phone.settle();
        int[] pixel = new int[1];
        ((Image[]) phone.field("targetImages"))[0].getRGB(pixel, 0, 1, 8, 8, 1, 1);
        // Pixel (8, 8) is the centre of the 16-pixel image, which is drawn at cell (4, 1) with its
        // centre at (72, 24); alpha is masked off.
        assertEquals(pixel[0] & 0xFFFFFF, phone.screenPixel(4 * 16 + 8, 16 + 8) & 0xFFFFFF);
    }

    @Test
    public void aSecondSelectOnTheMenuDoesNotStopTheGame() throws Exception {
        // Both Selects are queued without waiting, so the second one arrives while the menu is
        // handing over to the game.
        phone.send(Phone.SELECT);
        phone.send(Phone.SELECT);
        phone.settle();
        assertEquals("GameCanvas", phone.screen());
        phone.press(Phone.RIGHT);
        GameTest.assertPlayer(phone, 1, 2);
    }

    @Test
    public void resumeOpensTheSavedLevelWithItsKeys() throws Exception {
        phone.call(phone.maze, "saveProgress", new Object[] {new Integer(3), new Integer(2)});
        phone.press(new int[] {Phone.DOWN, Phone.SELECT});
        assertEquals("GameCanvas", phone.screen());
        assertEquals(3, phone.number("level"));
        assertEquals(2, phone.number("keyCount"));
    }

    @Test
    public void resumeFromAnEmptyStoreOrAnUnknownLevelOpensLevelZero() throws Exception {
        byte[] empty = (byte[]) phone.call(phone.maze, "loadProgress", new Object[0]);
        assertEquals(0, empty[0]);
        assertEquals(0, empty[1]);
        // Level 6 is beyond the last level, so Resume falls back to level 0 but keeps the saved
        // single key.
        phone.call(phone.maze, "saveProgress", new Object[] {new Integer(6), new Integer(1)});
        phone.press(new int[] {Phone.DOWN, Phone.SELECT});
        assertEquals(0, phone.number("level"));
        assertEquals(1, phone.number("keyCount"));
    }

    @Test
    public void helpIsTypedOutAndAnyKeyReturnsToTheMenu() throws Exception {
        Object menu = phone.current();
        // Help is at index 2. Because press settles, the typing has finished, and helpIndex equals
        // the text's length.
        phone.press(new int[] {Phone.DOWN, Phone.DOWN, Phone.SELECT});
        assertTrue(((Boolean) phone.get(menu, "showingHelp")).booleanValue());
        String text = (String) phone.get(menu, "HELP_TEXT");
        assertEquals(text.length(), menuField("helpIndex"));
        // A later paint of the help screen draws the whole text and its cursor.
        phone.call(menu, "paint", new Object[] {Image.createImage(176, 208).getGraphics()});
        phone.press(Phone.LEFT);
        assertFalse(((Boolean) phone.get(menu, "showingHelp")).booleanValue());
        assertEquals("MenuCanvas", phone.screen());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        phone.press(new int[] {Phone.UP, Phone.SELECT});
        assertTrue(phone.ended());
    }
}
