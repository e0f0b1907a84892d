/*
 * Plays one emulated session through every screen outside play, from boot to the MIDlet's end, by
 * sending keys and reading the game's fields and methods through the Emulator helpers. The tests
 * run in name order against the same running game, so each one starts on the screen the previous
 * one left. Test a ends on the main menu, the middle tests open a menu entry and go back to it,
 * and test h exits. The sound and vibration checks also read the static state of SoundServer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The screens outside play, from the boot to the exit, in the order a player meets them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Emulator {

    @Test
    public void a_bootReachesSoundPromptThenMenuWithSound() throws Exception {
        // Waits for state 1 with the audio object created; the long limit covers the whole boot.
        waitFor("the sound prompt", () -> state() == 1 && game("audio") != null, 60);
        assertNotNull(call("getString", 52));
        press(SOFT_LEFT);
        waitFor("the main menu", () -> state() == 3, 10);
        assertTrue((Boolean) game("soundEnabled"));
    }

    @Test
    public void b_menuSkipsContinueWithoutSavedWorld() throws Exception {
        // The menu has 8 entries, and entry 1 is skipped with no saved world, so RIGHT moves from
        // 0 to 2 and LEFT moves back to 0. A second LEFT wraps from 0 to 7.
        assertEquals(8, num("menuSize"));
        press(RIGHT);
        assertEquals(2, num("menuSel"));
        press(LEFT);
        assertEquals(0, num("menuSel"));
        press(LEFT);
        assertEquals(7, num("menuSel"));
        // Steps from 7 back to 0, so the later tests' choose calls start on the first entry.
        press(RIGHT);
    }

    @Test
    public void c_menuPlaysItsTrack() throws Exception {
        waitFor("track 7", () -> num("lastSoundId") == 7, 10);
        // SoundServer is loaded through the screen's class loader, so its static fields, read with
        // a null target, belong to the running game.
        Class<?> server = screen.getClassLoader().loadClass("SoundServer");
        waitFor("the player to start", () -> get(server, null, "player") != null
                && ((Player) get(server, null, "player")).getState() == Player.STARTED, 20);
        assertEquals(7, ((Number) get(server, null, "currentTrack")).intValue());
    }

    @Test
    public void d_optionsStopSoundAndSaveVibration() throws Exception {
        // Entry 2 opens the options, shown as menuIdx 1, and the first FIRE there switches sound
        // off and must leave the player stopped.
        choose(2, RIGHT);
        waitFor("the options", () -> num("menuIdx") == 1, 10);
        Class<?> server = screen.getClassLoader().loadClass("SoundServer");
        press(FIRE);
        assertFalse((Boolean) game("soundEnabled"));
        assertNotEquals(Player.STARTED, ((Player) get(server, null, "player")).getState());

        // RIGHT moves to the vibration line and FIRE switches it off.
        press(RIGHT, FIRE);
        assertFalse((Boolean) game("vibrationEnabled"));
        // A stale copy in memory is overwritten by the record when the scores are read again.
        ((byte[]) game("scoreData"))[100] = 1;
        press(SOFT_RIGHT);
        choose(4, RIGHT);
        waitFor("the high scores", () -> state() == 6, 10);
        assertFalse((Boolean) game("vibrationEnabled"));
        back();
    }

    @Test
    public void e_emptyHighScoreTableHasTenEntries() throws Exception {
        choose(4, RIGHT);
        waitFor("the high scores", () -> state() == 6, 10);
        assertEquals(0, num("infoKind"));
        byte[] scores = (byte[]) game("scoreData");
        // Each entry takes 10 bytes: a 4-byte little-endian score at i*10 and a 3-letter
        // ISO-8859-1 name at i*10+4. For entry 3, the score is in bytes 30 to 33 and the name in
        // bytes 34 to 36.
        for (int i = 0; i < 10; i++) {
            assertEquals("AAA", new String(scores, i * 10 + 4, 3, "ISO-8859-1"));
            assertEquals(0, (int) (Integer) call("readLittleEndian", scores, i * 10, 4));
        }
        back();
    }

    @Test
    public void f_helpHasTwoPages() throws Exception {
        choose(5, RIGHT);
        waitFor("the help", () -> state() == 6, 10);
        // SOFT_LEFT turns to page 1, and a second press stays there because page 1 is the last.
        // SOFT_RIGHT on page 1 returns to page 0 and stays on state 6.
        press(SOFT_LEFT);
        assertEquals(1, num("infoPage"));
        press(SOFT_LEFT);
        assertEquals(1, num("infoPage"));
        press(SOFT_RIGHT);
        assertEquals(6, state());
        assertEquals(0, num("infoPage"));
        back();
    }

    @Test
    public void g_aboutScrollsWithVersion() throws Exception {
        String about = (String) call("getString", 26);
        // String 26 is the about text, which must carry the version and no '|' separator.
        assertTrue(about, about.contains("1.0.0") && !about.contains("|"));
        choose(6, RIGHT);
        waitFor("the about screen", () -> state() == 6 && num("infoKind") == 2, 10);
        int start = num("infoStartFrame");
        // infoStartFrame changes only when the scrolled text starts over.
        waitFor("the text to scroll past and restart", () -> num("infoStartFrame") != start, 20);
        back();
    }

    @Test
    public void h_exitAsksThenEndsTheMidlet() throws Exception {
        choose(7, RIGHT);
        waitFor("the exit question", () -> state() == 7, 10);
        // The frame loop ends with this press, so no frame follows it.
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(SOFT_LEFT);
        waitFor("the MIDlet to end", () -> !(Boolean) game("running") && game("midlet") == null, 10);
        // After the MIDlet ends, running is false, midlet is null and exitRequested is cleared.
        assertFalse((Boolean) game("exitRequested"));
    }
}
