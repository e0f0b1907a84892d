/*
 * Plays world 0's story objects in a single new game that all tests share in name order, calling
 * restart() where a test needs the starting position again. The hero is moved with walk, which
 * holds a direction until a condition holds. Tests a to d cover a paged dialog, a person's speech,
 * a sign that pauses play and the partner taking over from the hero, and each checks the HUD
 * fields and whether sprites are drawn. Test e hides the canvas behind a Form to reach the pause
 * menu. Test f jumps to world 5, completes it with a set score and follows the ending world to the
 * end title and the high score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Dialogs, people, signs and the partner in world 0 (objects: 0 the partner at (96, 144), 2 a
 * person at (264, 176), 13 a sign at (240, 120), 14 a talker at (144, 120) whose pages are strings
 * 0, 1 and 2), an interruption, and the ending world.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends Emulator {

    @BeforeClass
    public static void play() throws Exception {
        // A single new game serves every test in the class.
        newGame();
    }

    @Test
    public void a_dialogTurnsPagesThenPlayResumes() throws Exception {
        // Reaches row 120, the talker's row, and then walks left until the talker at (144, 120)
        // opens its dialog.
        walk(UP, () -> y() <= 120);
        walk(LEFT, () -> game("activeDialog") != null);
        // While the dialog is open, sprites are not drawn, the target is object 14 and hudValue
        // shows page 0, which is string 0.
        assertFalse((Boolean) game("drawSprites"));
        assertEquals(2, hero("introStep"));
        assertEquals(14, num("targetSprite"));
        assertEquals(0, num("hudValue"));
        // SOFT_RIGHT does not leave the dialog: the state stays 4, play.
        press(SOFT_RIGHT);
        assertEquals(4, state());
        // Each FIRE turns one page, from 0 to 1 and then to 2, and on the last page introStep
        // drops to 0. The third FIRE closes the dialog.
        press(FIRE);
        assertEquals(1, num("hudValue"));
        press(FIRE);
        assertEquals(2, num("hudValue"));
        assertEquals(0, hero("introStep"));
        press(FIRE);
        waitFor("the dialog to end", () -> game("activeDialog") == null && (Boolean) game("drawSprites"), 5);
        int x = x();
        // Moving left again shows that the hero takes input once the dialog has gone.
        walk(LEFT, () -> x() < x);
    }

    @Test
    public void b_personSpeaksWhenTheHeroIsNear() throws Exception {
        restart();
        walk(RIGHT, () -> x() >= 262);
        // The pickup messages must run out first, or the person's bubble could not take the HUD.
        waitFor("the pickup messages to end", () -> num("hudTimer") == 0, 10);
        // x >= 262 and y >= 160 put the hero next to the person at (264, 176), which is object 2.
        walk(DOWN, () -> y() >= 160);
        waitFor("the speech bubble", () -> num("hudMode") >= 4 && num("hudTimer") > 0, 5);
        assertEquals(2, num("targetSprite"));
        assertEquals(3, num("hudValue"));
    }

    @Test
    public void c_signHoldsPlayUntilFire() throws Exception {
        restart();
        walk(UP, () -> y() <= 120);
        // Walks along row 120 toward the sign at (240, 120) until hudMode 2 shows string 4.
        walk(RIGHT, () -> num("hudMode") == 2);
        assertEquals(call("getString", 4), game("hudText"));
        // Two frames give the game time to hide the sprites and set paused.
        frames(2);
        assertFalse((Boolean) game("drawSprites"));
        assertTrue((Boolean) game("paused"));
        press(FIRE);
        waitFor("the message to end", () -> num("hudTimer") == 0 && (Boolean) game("drawSprites"), 5);
        // Once read, the sign, object 13, is gone from the world.
        assertEquals(null, object(13));
    }

    @Test
    public void d_heroTakesOverThePartnerUntilItsLastLife() throws Exception {
        restart();
        // Walking left to the partner at (96, 144) hands control to it, and the partner object
        // becomes the sidekick.
        walk(LEFT, () -> (Boolean) hero("sidekickActive"));
        Object partner = hero("partner");
        assertSame(partner, hero("sidekick"));
        assertEquals(2, hero("lives"));
        walk(UP, () -> of(partner, "health") < 90);
        frames(2);
        // After two frames, the health bar shows the partner's health.
        assertEquals(of(partner, "health"), num("lastBarValue"));
        // A life lost drops lives from 2 to 1 and restores the partner to health 90. Later the
        // hero returns with health 40.
        waitFor("a life lost", () -> (Integer) hero("lives") == 1 && of(partner, "health") == 90, 30);
        waitFor("the hero's return", () -> !(Boolean) hero("sidekickActive"), 30);
        assertEquals(40, of(hero("hero"), "health"));
        int x = x();
        walk(RIGHT, () -> x() > x);
    }

    @Test
    public void e_hidingThePlayOpensThePauseMenu() throws Exception {
        Display display = Display.getDisplay(midlet);
        Displayable canvas = display.getCurrent();
        // Covering the canvas with a Form stands for an incoming call. Showing the canvas again
        // must open the pause menu, state 11, and FIRE resumes play.
        display.setCurrent(new Form("call"));
        waitFor("the game to hide", () -> (Boolean) game("hidden"), 5);
        display.setCurrent(canvas);
        waitFor("the pause menu", () -> state() == 11, 5);
        press(FIRE);
        waitFor("play", () -> state() == 4, 5);
    }

    @Test
    public void f_endingWorldScrollsCreditsThenTheEnd() throws Exception {
        quit();
        // This key sequence, followed by menu entry 5, leads to world 5's intro, state 18.
        press(HASH, '1', '9', '8', '1');
        choose(5, RIGHT);
        waitFor("world 5's intro", () -> state() == 18, 10);
        press(FIRE);
        waitForPlay();
        set(sprite, null, "totalScore", 500);
        press(HASH, '5', '4', '4', '4', '2', '6', '6');
        waitFor("the level-complete title", () -> state() == 20, 10);
        // Two FIREs pass the level-complete title into world 6, which opens with a dialog and ends
        // in state 13 once the credits are shown.
        press(FIRE, FIRE);

        waitFor("the ending world", () -> state() == 4 && num("worldIndex") == 6, 20);
        assertTrue(game("activeDialog") != null);
        waitFor("the credits to end the world", () -> state() == 13, 30);
        assertTrue((Boolean) game("creditsShown"));
        waitFor("the level-complete title", () -> state() == 20, 10);
        press(FIRE, FIRE);
        // The end title is the state 20 screen whose nextScreen is 51, and by then worldIndex has
        // been reset to 0.
        waitFor("the end title", () -> state() == 20 && num("nextScreen") == 51, 10);
        assertEquals(0, num("worldIndex"));
        press(FIRE);
        waitFor("the high scores", () -> state() == 6 && num("infoKind") == 0, 10);
        int entries = 0;
        for (int i = 0; i < 10; i++) {
            // Counts the entries whose 4-byte score at i*10 equals 500. The count must be exactly
            // one, so the finished game was entered once, and it is the entry marked by
            // highlightedScore 1.
            entries += (Integer) call("readLittleEndian", game("scoreData"), i * 10, 4) == 500 ? 1 : 0;
        }
        assertEquals("the game's score, entered once", 1, entries);
        assertEquals(1, num("highlightedScore"));
        back();
    }
}
