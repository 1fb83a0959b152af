/*
 * Plays level 0 from New game through Phone and checks GameCanvas's static fields, read by
 * reflection. Each test starts the MIDlet, which waits for the menu, then selects New game and
 * closes the MIDlet afterwards. The static helpers read a block's cell from pushData and a
 * target's state from targetFilled, both for the current level, so the other tests reuse them with
 * their own Phone. press waits until each move has ended; send returns at once, so a later key can
 * reach the game while a push still slides.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Playing a level from New game: jobs 7 to 9 of JOBS.md.
 */
public class GameTest {

    /** JOBS.md's solution of level 0. */
    static final String LEVEL_0 = "Right Up Right Right Right Right Right Down Left Left Up Left"
            + " Left Left Down Down Right Up Left Up Right Right Left Down Down Down Down Down Down"
            + " Down Right Right Right Right Right Down Down Down";

    private Phone phone;

    @Before
    public void startNewGame() throws Exception {
        phone = new Phone();
        // The menu opens on index 0, New game, so Select starts level 0 with the player at (0, 2).
        phone.press(Phone.SELECT);
    }

    @After
    public void stop() throws Exception {
        // close ends the MIDlet through stopGame only if it is still running, so tests that exit
        // by the menu are covered too.
        phone.close();
    }

    static void assertCell(int col, int row, byte[] cell) {
        assertEquals("column", col, cell[0]);
        assertEquals("row", row, cell[1]);
    }

    static void assertPlayer(Phone phone, int col, int row) throws Exception {
        // The player's two fields are packed into the same column-then-row shape that a block
        // uses, so one check serves both.
        assertCell(col, row, new byte[] {(byte) phone.number("playerCol"),
                (byte) phone.number("playerRow")});
    }

    static byte[] block(Phone phone, int index) throws Exception {
        // pushData is indexed by level and then by block, and the current level is read on each
        // call, so the result follows setLevel and level changes.
        return ((byte[][][]) phone.field("pushData"))[phone.number("level")][index];
    }

    static boolean filled(Phone phone, int target) throws Exception {
        return ((boolean[]) phone.field("targetFilled"))[target];
    }

    @Test
    public void walkingAndPushingAreCountedInTheSteps() throws Exception {
        // From the start at (0, 2), one Right walks to (1, 2) and counts one step; the push that
        // follows counts as the second.
        phone.press(Phone.RIGHT);
        assertPlayer(phone, 1, 2);
        assertEquals(1, phone.number("stepCount"));
        // A held key repeats: the block ahead goes onto target 1 at (3, 2).
        phone.repeat(Phone.RIGHT);
        assertPlayer(phone, 2, 2);
        assertCell(3, 2, block(phone, 0));
        assertTrue(filled(phone, 1));
        assertEquals(2, phone.number("stepCount"));
    }

    @Test
    public void aKeyPressedWhileAPushSlidesLeavesItAlone() throws Exception {
        // This press settles, so the player stands at (1, 2) before the push begins.
        phone.press(Phone.RIGHT);
        // Up comes while the push slides: it is dropped, and the push ends as it began.
        phone.send(Phone.RIGHT);
        phone.send(Phone.UP);
        phone.settle();
        assertPlayer(phone, 2, 2);
        assertCell(3, 2, block(phone, 0));
        assertTrue(filled(phone, 1));
        // Facing 2 is what the push to the right leaves, which shows the dropped Up did not turn
        // the player.
        assertEquals(2, phone.number("facing"));
    }

    @Test
    public void finishingLevelZeroSavesAndOpensLevelOne() throws Exception {
        // Every move but the final Down is walked, because the final Down must be sent without
        // waiting so the loop can sample the fade.
        phone.walk(LEVEL_0.substring(0, LEVEL_0.lastIndexOf(' ')));
        // The fades are seen: target 0's cell, (4, 1), goes through their shades.
        Set shades = new HashSet();
        phone.send(Phone.DOWN);
        long end = System.currentTimeMillis() + 10000;
        // Sampling stops once level 1 is open and mode is back at 0, or after ten seconds; (72,
        // 24) is the centre of cell (4, 1) on 16-pixel cells.
        while ((phone.number("level") == 0 || phone.number("mode") != 0)
                && System.currentTimeMillis() < end) {
            shades.add(new Integer(phone.screenPixel(4 * 16 + 8, 16 + 8)));
            Thread.sleep(1);
        }
        phone.settle();
        // Seven frames out, seven in, and the boards before and after.
        assertTrue(shades.size() >= 12);
        assertEquals("GameCanvas", phone.screen());
        assertEquals(1, phone.number("level"));
        assertPlayer(phone, 6, 0);
        // loadProgress returns the level and then the key count: level 1 with no keys.
        byte[] saved = (byte[]) phone.call(phone.maze, "loadProgress", new Object[0]);
        assertEquals(1, saved[0]);
        assertEquals(0, saved[1]);
    }

    @Test
    public void undoPutsTheLastPushBack() throws Exception {
        phone.walk("Right Right");
        // Before the walk the player is at (2, 2) and the block fills target 1 at (3, 2); the menu
        // opens on Undo, at 0.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, phone.number("menuSelection"));
        phone.press(Phone.SELECT);
        assertFalse(phone.menuOpen());
        assertPlayer(phone, 1, 2);
        assertCell(2, 2, block(phone, 0));
        assertFalse(filled(phone, 1));
    }

    @Test
    public void restartPutsTheLevelBack() throws Exception {
        phone.walk("Right Right");
        // Right moves the menu from Undo to Restart, which puts back the player, the block and the
        // step count.
        phone.press(new int[] {Phone.SOFT_LEFT, Phone.RIGHT, Phone.SELECT});
        assertFalse(phone.menuOpen());
        assertPlayer(phone, 0, 2);
        assertCell(2, 2, block(phone, 0));
        assertEquals(0, phone.number("stepCount"));
    }

    @Test
    public void exitInTheGameMenuEndsTheMidlet() throws Exception {
        // Without an undo, Left from Restart wraps round to Exit.
        phone.press(new int[] {Phone.SOFT_LEFT, Phone.LEFT});
        // Index 2 is Exit in the game menu.
        assertEquals(2, phone.number("menuSelection"));
        phone.press(Phone.SELECT);
        assertTrue(phone.ended());
    }

    @Test
    public void softKeysOpenAndCloseTheMenuAndTheRightOneExitsOnlyWhileItIsOpen() throws Exception {
        phone.press(Phone.SOFT_RIGHT);
        // With the menu closed, the right soft key does nothing.
        assertEquals("GameCanvas", phone.screen());
        phone.press(Phone.SOFT_LEFT);
        assertTrue(phone.menuOpen());
        phone.press(Phone.SOFT_LEFT);
        assertFalse(phone.menuOpen());
        // The right soft key ends the MIDlet only while the menu is open.
        phone.press(new int[] {Phone.SOFT_LEFT, Phone.SOFT_RIGHT});
        assertTrue(phone.ended());
    }
}
