/*
 * Checks the rules of play in one emulator session that @BeforeClass opens in world 0 through a
 * new game. The tests run in name order and share the game's state: several call restart first to
 * put pickups and killed guards back, and from f on the session moves through the level's end,
 * high scores, continue and codes into worlds 1 to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules of play in world 0 (objects: 3 a guard below the hero at (192, 256), 4 a guard that
 * comes back at (64, 64), 5 the exit at (360, 144), 6..10 the coin, gem, ammo, key and health on
 * the way to it, 11 a quake stone at (330, 232)), then the level's end, continue and the codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends Emulator {

    @BeforeClass
    public static void play() throws Exception {
        newGame();
    }

    static int health() throws Exception {
        return of(hero("hero"), "health");
    }

    /**
     * Byte 3 of the object's level record; its bit 8 is the spawn bit that Sprite.release clears
     * for objects gone for good.
     */
    static int spawnFlags(int index) throws Exception {
        return ((byte[]) game("levelData"))[((int[]) game("objectOffsets"))[index] + 3];
    }

    @Test
    public void a_guardHitsOncePerCooldownUntilDeathThenRetry() throws Exception {
        int[] hitFrames = new int[2];
        // Walking down runs the hero into guard 3; each hit takes 10, so the first leaves 30 and
        // the next two leave 20 and 10.
        walk(DOWN, () -> health() < 40);
        assertEquals(30, health());
        assertTrue(num("flashTimer") > 0);
        // Hits come six frames apart. The walk's press waits two frames before it looks, so the gap
        // is timed between later hits, and a hit may be seen before or after its frame is counted.
        waitFor("the second hit", () -> health() < 30 && (hitFrames[0] = num("frameCount")) > 0, 10);
        waitFor("the third hit", () -> health() < 20 && (hitFrames[1] = num("frameCount")) > 0, 10);
        assertEquals(10, health());
        assertTrue("hits " + hitFrames[0] + ", " + hitFrames[1], hitFrames[1] - hitFrames[0] >= 5);

        // The fourth hit brings health to 0, the hero's death, which leads through the game-over
        // title to the game-over screen, where the right soft key retries the world at full
        // health.
        waitFor("the game-over title", () -> state() == 20 && num("nextScreen") == 49, 20);
        assertEquals(0, health());
        assertEquals(5, num("lastSoundId"));
        press(FIRE);
        waitFor("the game-over screen", () -> state() == 10, 10);
        press(SOFT_RIGHT);
        waitFor("the world intro", () -> state() == 18, 10);
        press(FIRE);
        waitForPlay();
        assertEquals(40, health());
    }

    @Test
    public void b_pickupCountsAndNeverSpawnsAgain() throws Exception {
        walk(RIGHT, () -> (Integer) hero("coins") == 1);
        assertEquals(5, hero("score"));
        assertEquals(1, num("hudMode"));
        waitFor("the coin to go", () -> object(6) == null, 5);
        // The coin's spawn bit is cleared, and three more frames show it does not spawn again.
        assertEquals(0, spawnFlags(6) & 8);
        frames(3);
        assertEquals(null, object(6));
    }

    @Test
    public void c_fireShootsWhileThereIsAmmo() throws Exception {
        walk(RIGHT, () -> of(hero("hero"), "ammo") == 5);
        assertEquals(1, hero("weapon"));
        // The ammo pickup gave 5 shots and weapon 1, so fire now spends one and puts a kind-7
        // sprite in the first free slot at or after objectCount.
        press(FIRE);
        assertEquals(4, of(hero("hero"), "ammo"));
        Object shot = null;
        for (int i = num("objectCount"); shot == null && i < ((Object[]) game("sprites")).length; i++) {
            shot = object(i);
        }
        assertEquals(7, of(shot, "kind"));
    }

    @Test
    public void d_killedGuardComesBackAfterItsTime() throws Exception {
        restart();
        walk(LEFT, () -> x() <= 120);
        walk(UP, () -> y() <= 84);
        waitFor("the guard", () -> object(4) != null, 10);
        Object guard = object(4);
        // The guard has 3 health and each strike takes one, so fire is pressed until its dead
        // field turns 0, with 60 presses as the limit.
        for (int i = 0; i < 60 && of(guard, "dead") == 1; i++) {
            press(FIRE);
        }
        waitFor("the guard to lie in wait", () -> of(guard, "posX") == -10000 && of(guard, "active") == 0, 5);
        // Guard 4 is persistent, so release leaves its spawn bit set and a new sprite with full
        // health later fills its slot.
        assertEquals(8, spawnFlags(4) & 8);
        waitFor("the guard to come back", () -> object(4) != null && object(4) != guard, 10);
        assertEquals(3, of(object(4), "health"));
        assertNotSame(guard, object(4));
    }

    @Test
    public void e_quakeStoneShakesTheView() throws Exception {
        restart();
        // The hero stands above the quake stone at (330, 232) and walks down onto it; its touch
        // sets state 1 and the view starts to shake.
        walk(RIGHT, () -> x() >= 326);
        walk(DOWN, () -> (Integer) hero("shake") > 0);
        assertEquals(1, of(object(11), "state"));
    }

    @Test
    public void f_exitEndsLevelWithScoreRatingAndNextWorld() throws Exception {
        restart();
        walk(RIGHT, () -> state() == 13);
        // Of the pickups on the way only the coin (5), gem (50) and key (20) score, giving 75; all
        // the level's gems were taken, so the rating is 1.
        assertEquals(75, hero("totalScore"));
        assertEquals(1, num("levelRating"));
        waitFor("the level-complete title", () -> state() == 20 && num("nextScreen") == 50, 10);
        press(FIRE);
        waitFor("the score screen", () -> state() == 14, 10);
        press(FIRE);
        waitFor("the next world's intro", () -> state() == 18, 10);
        assertEquals(1, num("worldIndex"));
        assertEquals(1, ((byte[]) game("progressData"))[0]);
    }

    @Test
    public void g_highScoresShowTheNewScoreHighlighted() throws Exception {
        quit();
        choose(4, RIGHT);
        waitFor("the high scores", () -> state() == 6, 10);
        assertEquals(1, num("highlightedScore"));
        assertEquals(75, (int) (Integer) call("readLittleEndian", game("scoreData"), 0, 4));
        back();
    }

    @Test
    public void h_continueResumesSavedWorldAndScore() throws Exception {
        // As after a restart, the score comes from the record when the world loads.
        set(sprite, null, "totalScore", 0);
        choose(1, RIGHT);
        waitFor("the world intro", () -> state() == 18, 10);
        assertEquals(1, num("worldIndex"));
        press(FIRE);
        waitForPlay();
        assertEquals(75, hero("totalScore"));
    }

    @Test
    public void i_codeSkipsTheLevel() throws Exception {
        press(HASH, '5', '4', '4', '4', '2', '6', '6');
        waitFor("the level's end", () -> state() == 13, 10);
        waitFor("the level-complete title", () -> state() == 20, 10);
        // The two fire presses pass the level-complete title and the score screen.
        press(FIRE, FIRE);
        waitFor("the next world's intro", () -> state() == 18, 10);
        assertEquals(2, num("worldIndex"));
    }

    @Test
    public void j_codeOnTheMenuOpensWorldSelect() throws Exception {
        quit();
        press(HASH, '1', '9', '8', '1');
        assertEquals(2, num("menuIdx"));
        choose(3, RIGHT);
        waitFor("the world intro", () -> state() == 18, 10);
        assertEquals(3, num("worldIndex"));
    }

    @Test
    public void k_codeKeepsRefillingTheStats() throws Exception {
        press(FIRE);
        waitForPlay();
        press(HASH, '9', '9', '9', '8', '8');
        assertEquals(10, hero("coins"));
        assertEquals(200, hero("gems"));
        assertEquals(5, of(hero("hero"), "speed"));
        set(sprite, null, "coins", 0);
        frames(2);
        assertEquals(10, hero("coins"));
    }
}
