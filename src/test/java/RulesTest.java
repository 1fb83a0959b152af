import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules that play rests on: pushes, gates, keys, undo, restart and the last level's door.
 * A level is opened by GameCanvas.setLevel, as Maze does, and the player is put where a case
 * starts.
 */
public class RulesTest {

    /** The first 22 moves of level 0's solution: the last push fills both targets. */
    private static final String BOTH_TARGETS = "Right Up Right Right Right Right Right Down Left"
            + " Left Up Left Left Left Down Down Right Up Left Up Right Right";

    /** Level 1 from its start: blocks onto targets 1 and 3, the group of gate 1. */
    private static final String TARGETS_1_AND_3 =
            "Right Down Down Down Right Right Right Down Down Left Left Left Left Up Left"
            + " Left Down Down Down Up Up Up Right Right Right Right Right Right Down Down"
            + " Down Left Left Left Left Down Left Left Right Right Right Right Up Right"
            + " Right Up Up Left Left Left Up Up Up Left Down Right Right Right Right Down"
            + " Down Down Down Left Left Left Left Down Left Left Down Left Left Up Right"
            + " Right Right Right Right Left Left Left Up Up Up Up Right Right Left Left"
            + " Down Down Down Down Right Right Right Up Right Down Left Down Right Right"
            + " Left Left Left Up Left Left Up Up Up Up Right Right Down Right Up Up Up Left"
            + " Up Right Right Right";

    private Phone phone;

    @Before
    public void startNewGame() throws Exception {
        phone = new Phone();
        phone.press(Phone.SELECT);
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    private void level(int level, int keyCount) throws Exception {
        phone.call(phone.get(phone.maze, "gameScreen"), "setLevel",
                new Object[] {new Byte((byte) level), new Byte((byte) keyCount)});
    }

    private void from(int col, int row) throws Exception {
        phone.set("playerCol", new Byte((byte) col));
        phone.set("playerRow", new Byte((byte) row));
    }

    private byte[] block(int index) throws Exception {
        return GameTest.block(phone, index);
    }

    private byte[] gate(int index) throws Exception {
        return ((byte[][][]) phone.field("gateData"))[phone.number("level")][index];
    }

    private byte[] key(int index) throws Exception {
        return ((byte[][][]) phone.field("keyInfo"))[phone.number("level")][index];
    }

    private void assertPlayer(int col, int row) throws Exception {
        GameTest.assertPlayer(phone, col, row);
    }

    @Test
    public void aPushIsStoppedByAWallAGateAnotherBlockTheEdgeAndAKey() throws Exception {
        // A wall: block 0 goes up to (2, 1) and stops below the wall at (2, 0).
        from(2, 3);
        phone.walk("Up Up");
        GameTest.assertCell(2, 1, block(0));
        assertPlayer(2, 2);
        // A gate: pushed down from (2, 1), it stops at (2, 3), above the gate at (2, 4).
        level(0, 0);
        from(2, 1);
        phone.walk("Down Down");
        GameTest.assertCell(2, 3, block(0));
        assertPlayer(2, 2);
        // An open gate: on level 5, a block at (3, 3) can't go left onto the open gate at (2, 3).
        level(5, 0);
        gate(0)[2] = (byte) 0x82;
        block(0)[0] = 3;
        from(4, 3);
        phone.walk("Left");
        GameTest.assertCell(3, 3, block(0));
        assertPlayer(4, 3);
        // Another block: pushed right from the start, it stops beside block 1 at (5, 2).
        level(0, 0);
        phone.walk("Right Right Right Right");
        GameTest.assertCell(4, 2, block(0));
        GameTest.assertCell(5, 2, block(1));
        assertPlayer(3, 2);
        // The board's edge: pushed left, it stops in column 0.
        level(0, 0);
        from(3, 2);
        phone.walk("Left Left Left");
        GameTest.assertCell(0, 2, block(0));
        assertPlayer(1, 2);
        assertEquals(2, phone.number("stepCount"));
        // A key on the board: on level 2 a block at (1, 1) can't go up onto the key at (1, 0).
        level(2, 0);
        block(0)[0] = 1;
        block(0)[1] = 1;
        from(1, 2);
        phone.walk("Up");
        GameTest.assertCell(1, 1, block(0));
        assertPlayer(1, 2);
    }

    @Test
    public void aGateOpensWhileItsGroupIsFilledAndClosesWhenABlockLeaves() throws Exception {
        // Level 1 has two groups: gate 1 opens on targets 1 and 3 while gate 0 stays closed.
        level(1, 0);
        phone.walk(TARGETS_1_AND_3);
        assertEquals((byte) 0x82, gate(1)[2]);
        assertEquals(1, gate(0)[2]);
        // On level 0 the closed gate stops the player; pushing block 0 on from target 0, once
        // both are filled, closes the gate again.
        level(0, 0);
        from(2, 3);
        phone.walk("Down");
        assertPlayer(2, 3);
        level(0, 0);
        phone.walk(BOTH_TARGETS + " Right");
        assertFalse(GameTest.filled(phone, 0));
        assertEquals(1, gate(0)[2]);
    }

    @Test
    public void aKeyAddsToKeyCountBelowTheLastLevelOnly() throws Exception {
        level(2, 1);
        from(0, 0);
        phone.walk("Right");
        assertEquals(1, key(0)[0]);
        assertEquals(2, phone.number("keyCount"));
        level(5, 1);
        from(0, 5);
        phone.walk("Right");
        assertEquals(1, key(2)[0]);
        assertEquals(1, phone.number("keyCount"));
    }

    @Test
    public void undoIsSingleStepAndPutsBlockPlayerTargetsAndGateBack() throws Exception {
        phone.walk(BOTH_TARGETS);
        assertEquals((byte) 0x82, gate(0)[2]);
        phone.press(new int[] {Phone.SOFT_LEFT, Phone.SELECT});
        GameTest.assertCell(3, 1, block(0));
        assertPlayer(2, 1);
        assertFalse(GameTest.filled(phone, 0));
        assertTrue(GameTest.filled(phone, 1));
        assertEquals(1, gate(0)[2]);
        // Pushed on again and then off target 0, which closes the gate: undo fills the target
        // and opens the gate again.
        phone.walk("Right Right");
        phone.press(new int[] {Phone.SOFT_LEFT, Phone.SELECT});
        GameTest.assertCell(4, 1, block(0));
        assertPlayer(3, 1);
        assertTrue(GameTest.filled(phone, 0));
        assertEquals((byte) 0x82, gate(0)[2]);
        // Nothing is left to undo: the menu opens on Restart.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, phone.number("menuSelection"));
    }

    @Test
    public void restartPutsBlocksAndKeysBack() throws Exception {
        level(2, 0);
        from(0, 0);
        phone.walk("Right");
        from(3, 5);
        phone.walk("Right");
        GameTest.assertCell(5, 5, block(2));
        // The menu opens on Undo; Right moves to Restart.
        phone.press(new int[] {Phone.SOFT_LEFT, Phone.RIGHT, Phone.SELECT});
        assertEquals(0, key(0)[0]);
        GameTest.assertCell(4, 5, block(2));
        assertPlayer(2, 5);
    }

    @Test
    public void theLastDoorTakesAKeyAStageAndRestartRefundsThem() throws Exception {
        // At most three keys count on the last level.
        level(5, 5);
        assertEquals(3, phone.number("keyCount"));
        from(5, 8);
        phone.walk("Down Down");
        assertEquals(2, phone.number("doorStage"));
        assertEquals(1, phone.number("keyCount"));
        assertPlayer(5, 8);
        phone.press(new int[] {Phone.SOFT_LEFT, Phone.SELECT});
        assertEquals(0, phone.number("doorStage"));
        assertEquals(3, phone.number("keyCount"));
        // Three keys give three stages; the fourth bump opens the door without one.
        from(5, 8);
        phone.walk("Down Down Down Down");
        assertEquals(4, phone.number("doorStage"));
        assertEquals(0, phone.number("keyCount"));
        phone.walk("Down");
        assertPlayer(5, 9);
    }
}
