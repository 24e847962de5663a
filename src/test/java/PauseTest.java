/*
 * Checks the pause menu's resume, refused exit, confirmed restart and the continue prompt that
 * follows. It also checks that hiding the game screen, as an incoming call does, pauses it and
 * stops the music, and that each screen picks its own track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest
{
    /**
     * A currentIndex of -1 means no track is playing.
     */
    private static int track() {
        return ((Number) GameHarness.field("MidiPlayer", "currentIndex")).intValue();
    }

    // The left soft key pauses play; resume, restart (confirmed), main menu (confirmed), exit
    // (refused here)
    @Test
    public void pauseMenuResumesRestartsAndLeaves() throws Exception {
        GameHarness.startToMenu();
        GameHarness.playChapter(0);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.await("the pause menu", () -> GameHarness.num("screenState") == 9 && GameHarness.num("menuId") == 3, 3000);
        GameHarness.choose(21);
        GameHarness.await("play", () -> GameHarness.num("screenState") == 8, 3000);
        // Reaching column 6 first lets the restart be seen by the hero's column dropping below 6.
        GameHarness.walkTo(6);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.choose(7);
        GameHarness.await("the exit question", () -> GameHarness.num("menuId") == 4, 3000);
        // The right soft key refuses the exit and returns to pause menu 3.
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.await("the pause menu", () -> GameHarness.num("menuId") == 3, 3000);
        GameHarness.choose(22);
        GameHarness.await("the restart question", () -> GameHarness.num("menuId") == 7, 3000);
        // The left soft key confirms the restart, which replays the chapter's opening cutscene.
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.await("the restarted chapter", () -> (Boolean) GameHarness.get("cutsceneActive"), 3000);
        assertTrue(GameHarness.hero("posX") >> 12 < 6);
        // The restart leaves no pause menu behind: no on the continue prompt goes to the main menu.
        GameHarness.skipCutscene(5000);
        GameHarness.call(GameHarness.get("hero"), "applyDamage", 1000, 0);
        GameHarness.await("the continue prompt", () -> GameHarness.num("resultType") == 1 && GameHarness.num("resultAnimStep") >= 6, 10000);
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.await("the main menu", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 0 && GameHarness.num("logoPhase") == 3, 20000);
        // A menuStackTop of -1 shows an empty menu stack.
        assertEquals(-1, GameHarness.num("menuStackTop"));
    }

    // An interruption stops the music and brings the pause menu back in play; each
    // screen asks for its track: title 0, level 1, the clear jingle 3
    @Test
    public void interruptionAndMusic() throws Exception {
        GameHarness.startToMenu();
        GameHarness.await("the title track", () -> track() == 0, 5000);
        GameHarness.playChapter(0);
        GameHarness.await("the level track", () -> track() == 1, 5000);
        // The game's Displayable is kept so it can be shown again after the interruption.
        final Displayable game = (Displayable) GameHarness.get("instance");
        // Showing another Displayable hides the game, much as a call does, so it pauses and its
        // track stops.
        GameHarness.display().setCurrent(new Form("call"));
        GameHarness.await("the stop", () -> (Boolean) GameHarness.get("paused") && track() == -1, 5000);
        // Coming back opens the pause menu rather than resuming play straight away.
        GameHarness.display().setCurrent(game);
        GameHarness.await("the pause menu", () -> GameHarness.num("screenState") == 9, 5000);
        GameHarness.choose(21);
        // After resuming, the cheat's 9 clears chapter 0, which moves chapterIndex to 1 and plays
        // jingle 3.
        GameHarness.tap('9');
        GameHarness.await("the clear jingle", () -> GameHarness.num("resultType") == 5 && track() == 3, 5000);
        assertEquals(1, GameHarness.num("chapterIndex"));
    }
}
