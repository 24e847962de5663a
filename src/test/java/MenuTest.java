/*
 * Checks the main menu's sliding and selection, Continue and the level menu, the sound and hint
 * options, the help and about pages, and the cheat that finishes the game. Each test starts from
 * startToMenu with empty in-memory record stores, so no save exists at first. Menu entries are
 * ints: item() keeps the low 16 bits as the id, and bit 0x20000 on entry 1 is set while Continue
 * is hidden. Selection goes through choose, which waits for slides and arrows before each key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest
{
    // 4/6 and left/right slide between items; 5, fire and the left soft key select
    @Test
    public void mainMenuSlidesAndSelects() throws Exception {
        GameHarness.startToMenu();
        // Continue is hidden with no save, so the cursor starts on New game.
        assertEquals(2, GameHarness.item());
        // 6 moves one item right, from id 2 to id 3, and menuSlideDir is -1 while the label
        // slides.
        GameHarness.tap('6');
        assertEquals(3, GameHarness.item());
        assertEquals(-1, GameHarness.num("menuSlideDir"));
        // Waiting out the slide means the left tap begins from a settled menu.
        GameHarness.await("the slide", () -> GameHarness.num("menuSlideFrames") == 0, 2000);
        GameHarness.tap(GameHarness.LEFT);
        assertEquals(2, GameHarness.item());
        GameHarness.choose(5);
        GameHarness.await("help", () -> GameHarness.num("screenState") == 11, 3000);
        // The right soft key leaves help, and the arrows must reopen before the left soft key is
        // taken.
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.await("the menu", () -> GameHarness.num("screenState") == 5, 3000);
        GameHarness.await("the arrows", () -> GameHarness.num("scrollStep") == 0, 3000);
        // The left soft key selects the item under the cursor, which is help again.
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.await("help by the soft key", () -> GameHarness.num("screenState") == 11, 3000);
    }

    // Continue appears once a chapter was started and starts it; the level menu lists
    // the chapters reached (all nine after the cheat)
    @Test
    public void continueAndLevelSelect() throws Exception {
        GameHarness.startToMenu();
        // With no save the Continue entry carries the hidden bit.
        assertTrue((((int[]) GameHarness.get("menuItems"))[1] & 0x20000) != 0);
        GameHarness.choose(2);
        GameHarness.await("the press-key screen", () -> GameHarness.num("screenState") == 7, 30000);
        // savedProgress is already 0 at the press-key screen, so starting a chapter records it.
        assertEquals(0, GameHarness.num("savedProgress"));
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.await("the pause menu", () -> GameHarness.num("screenState") == 9, 3000);
        // Id 23 leaves the pause menu for the main menu, and the left soft key confirms.
        GameHarness.choose(23);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.await("the main menu", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 0 && GameHarness.num("logoPhase") == 3, 20000);
        // Now that a chapter is saved, Continue shows and the cursor starts on it.
        assertEquals(1, GameHarness.item());
        GameHarness.choose(1);
        GameHarness.await("chapter 0 again", () -> GameHarness.num("screenState") == 7 && GameHarness.num("chapterIndex") == 0, 30000);
        GameHarness.tap(GameHarness.FIRE);
        // No await for the pause menu is needed here, since choose waits for an idle menu before
        // each tap.
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.choose(23);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.await("the main menu", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 0 && GameHarness.num("logoPhase") == 3, 20000);
        GameHarness.cheat();
        GameHarness.choose(2);
        GameHarness.await("the level menu", () -> GameHarness.num("menuId") == 1, 3000);
        // Nine items cover chapters 0 to 8.
        assertEquals(9, GameHarness.num("visibleItemCount"));
        // Level items have id 8 plus the chapter, so id 13 is chapter 5.
        GameHarness.choose(13);
        GameHarness.await("chapter 5", () -> GameHarness.num("screenState") == 7 && GameHarness.num("chapterIndex") == 5, 30000);
    }

    // Sound off stops the music and on starts it; hints off is saved and hides the panel
    @Test
    public void optionsSwitchSoundAndHints() throws Exception {
        GameHarness.startToMenu();
        GameHarness.await("the title track", () -> ((Number) GameHarness.field("MidiPlayer", "currentIndex")).intValue() == 0, 5000);
        GameHarness.choose(3);
        GameHarness.await("options", () -> GameHarness.num("menuId") == 2, 3000);
        // Id 17 toggles sound; a currentIndex of -1 means no track plays, and a second toggle
        // brings back track 0.
        GameHarness.choose(17);
        GameHarness.await("sound off", () -> !(Boolean) GameHarness.get("soundEnabled"), 3000);
        assertEquals(-1, ((Number) GameHarness.field("MidiPlayer", "currentIndex")).intValue());
        GameHarness.choose(17);
        GameHarness.await("the music again", () -> ((Number) GameHarness.field("MidiPlayer", "currentIndex")).intValue() == 0, 5000);
        // Putting hint 0 up first lets hiding it show as hintId -1.
        GameHarness.call("GameScreen", "showHint", 0, -1);
        GameHarness.choose(19);
        GameHarness.await("hints off", () -> !(Boolean) GameHarness.get("hintsEnabled"), 3000);
        assertEquals(-1, GameHarness.num("hintId"));
        // Opening with false does not create the store; byte 2 of the record read holds the hint
        // setting, saved as 0 here.
        final javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("KK", false);
        assertEquals(0, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())[2]);
        store.closeRecordStore();
    }

    // Help has 5 pages and about 11, paged with previous/next; about page 2 shows
    // MIDlet-Version from the JAD
    @Test
    public void helpAndAboutPages() throws Exception {
        GameHarness.startToMenu();
        GameHarness.choose(5);
        GameHarness.await("help", () -> GameHarness.num("screenState") == 11 && GameHarness.num("textSource") == 23, 3000);
        // Four right taps from page 0 reach textLine 4, the last of the five help pages.
        for (int i = 1; i < 5; ++i) {
            GameHarness.tap(GameHarness.RIGHT);
        }
        assertEquals(4, GameHarness.num("textLine"));
        GameHarness.tap('4');
        assertEquals(3, GameHarness.num("textLine"));
        GameHarness.tap(GameHarness.SOFT_RIGHT);
        GameHarness.await("the menu", () -> GameHarness.num("screenState") == 5, 3000);
        GameHarness.await("the arrows", () -> GameHarness.num("scrollStep") == 0, 3000);
        GameHarness.choose(6);
        GameHarness.await("about", () -> GameHarness.num("screenState") == 11 && GameHarness.num("textSource") == 28, 3000);
        assertEquals(11, GameHarness.num("textLineCount"));
        GameHarness.tap('6');
        assertEquals(1, GameHarness.num("textLine"));
        assertEquals("1.0.0", GameHarness.get("appVersion"));
        // From page 1, nine taps reach page 10, the last of 11, and the tenth goes past it, back
        // to the menu.
        for (int i = 1; i < 11; ++i) {
            GameHarness.tap('6');
        }
        GameHarness.await("the menu after the last page", () -> GameHarness.num("screenState") == 5, 3000);
    }

    // The cheat on the main menu opens every chapter and shows string 21 of table 1; in play
    // 7 refills health and 9 finishes the chapter; after chapter 8 the game is complete
    @Test
    public void cheatOpensChaptersAndFinishesTheGame() throws Exception {
        GameHarness.startToMenu();
        GameHarness.cheat();
        assertEquals(8, GameHarness.num("maxChapter"));
        GameHarness.playChapter(8);
        // 30 damage is enough to move health off 100 before 7 refills it.
        GameHarness.call(GameHarness.get("hero"), "applyDamage", 30, 0);
        assertNotEquals(100, GameHarness.hero("health"));
        GameHarness.tap('7');
        assertEquals(100, GameHarness.hero("health"));
        assertEquals(50, ((int[]) GameHarness.member(GameHarness.get("hero"), "params"))[14]);
        // Chapter 8 is the last, so 9 gives result type 3 instead of a level clear, and
        // savedProgress becomes -2.
        GameHarness.tap('9');
        GameHarness.await("game complete", () -> GameHarness.num("resultType") == 3, 3000);
        assertEquals(-2, GameHarness.num("savedProgress"));
        GameHarness.await("the message", () -> GameHarness.num("resultAnimStep") >= 6, 3000);
        GameHarness.tap(GameHarness.FIRE);
        GameHarness.await("the main menu", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 0 && GameHarness.num("logoPhase") == 3, 20000);
        // After completion Continue is hidden again.
        assertFalse((((int[]) GameHarness.get("menuItems"))[1] & 0x20000) == 0);
    }
}
