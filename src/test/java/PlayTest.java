import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game and the hero walking world 0: the map is 384 x 288 px, the hero starts at (192, 144)
 * below a wall whose lowest row is y 103, and the exit (object 5) lies at (360, 144).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Emulator {

    @Test
    public void a_newGameTakesNameAndLoadsWorld0() throws Exception {
        toMenu();
        choose(0, RIGHT);
        waitFor("the name entry", () -> state() == 16, 10);
        press(DOWN, RIGHT, UP, SOFT_LEFT);
        waitFor("the world intro", () -> state() == 18, 10);
        assertEquals("AABZ", game("playerName"));
        assertEquals('A', ((byte[]) game("progressData"))[5]);
        assertEquals('Z', ((byte[]) game("progressData"))[8]);
        press(FIRE);
        waitFor("the loading screen", () -> state() == 12, 10);
        waitForPlay();
        assertEquals(0, num("worldIndex"));
        assertEquals(40, of(hero("hero"), "health"));
        assertEquals(192, x());
    }

    @Test
    public void b_heroWalksCameraScrollsObjectsComeAndGo() throws Exception {
        int cameraX = (Integer) hero("camX");
        assertNull(object(5));
        walk(RIGHT, () -> x() >= 242);
        waitFor("the exit to come into view", () -> object(5) != null, 5);
        assertTrue((Integer) hero("camX") > cameraX);
        // The coin and the gem on the way are counted on the status bar.
        assertEquals(1, ((int[]) game("statCache"))[2]);
        assertEquals(1, ((int[]) game("statCache"))[4]);
        assertEquals(40, num("lastBarValue"));

        walk(LEFT, () -> x() <= 192);
        waitFor("the exit to leave the view", () -> object(5) == null, 5);

        down(UP);
        int last;
        do {
            last = y();
            frames(3);
        } while (y() != last);
        up(UP);
        assertTrue("stopped at " + last, last >= 104 && last < 107);
    }

    @Test
    public void c_pauseMenuResumesPlay() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> state() == 11, 10);
        assertEquals(3, num("menuIdx"));
        press(FIRE);
        waitFor("play", () -> state() == 4, 10);
    }
}
