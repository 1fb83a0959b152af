/*
 * Resumes level 5 from a saved key count, walks its solution to (5, 8) above the door, and checks
 * both endings: winning by walking out through the door, and losing by bumping it with no key.
 * Each test builds its own Phone in resumeAndReachTheDoor, because progress has to be saved before
 * Resume is chosen. In both endings gameFinished is set, the credits scroll, and the MIDlet ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The last level's door and the two endings: job 10 of JOBS.md.
 */
public class LastLevelTest {

    /**
     * Fills level 5's eight targets, which opens the gate at (6, 7), and ends at (5, 8), above
     * the door.
     */
    static final String LEVEL_5 = "Up Left Up Right Right Left Down Down Down Left Up Left Up"
            + " Right Down Right Right Left Left Down Down Left Up Right Up Up Up Right Right Down"
            + " Right Down Down Left Down Left Left Right Right Up Right Up Up Left Up Left Left"
            + " Down Down Right Up Down Down Up Right Down Down Down Down Left";

    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.close();
    }

    private void resumeAndReachTheDoor(int keyCount) throws Exception {
        phone = new Phone();
        // The save is written before Down, Select chooses Resume, so level 5 opens with this key
        // count.
        phone.call(phone.maze, "saveProgress",
                new Object[] {new Integer(5), new Integer(keyCount)});
        phone.press(new int[] {Phone.DOWN, Phone.SELECT});
        phone.walk(LEVEL_5);
        GameTest.assertPlayer(phone, 5, 8);
    }

    private void assertTheCreditsScrolledAndTheMidletEnded() throws Exception {
        assertTrue(((Boolean) phone.field("gameFinished")).booleanValue());
        // textY at 15 or below means the credits text has scrolled up the screen before the end.
        assertTrue(phone.number("textY") <= 15);
        assertTrue(phone.ended());
    }

    @Test
    public void threeKeysOpenTheDoorAndWalkingOutWins() throws Exception {
        resumeAndReachTheDoor(3);
        // Each of the three keys buys one stage and the fourth bump opens the door, so four Downs
        // reach stage 4.
        phone.walk("Down Down Down Down");
        assertEquals(4, phone.number("doorStage"));
        phone.walk("Down Down");
        assertEquals(4, phone.number("doorStage"));
        assertTheCreditsScrolledAndTheMidletEnded();
    }

    @Test
    public void bumpingTheDoorWithNoKeyLoses() throws Exception {
        resumeAndReachTheDoor(0);
        // With no key, the first bump leaves doorStage at 0 and ends the game as a loss.
        phone.walk("Down");
        assertEquals(0, phone.number("doorStage"));
        assertTheCreditsScrolledAndTheMidletEnded();
    }
}
