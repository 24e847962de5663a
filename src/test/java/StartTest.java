import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
    // Splashes, flame intro, promo, the sound prompt, loading, the title over chapter 0, menu
    @Test
    public void startsFromTheSplashesToTheMainMenu() throws Exception {
        GameHarness.start();
        GameHarness.await("splash /m.png", () -> GameHarness.num("screenState") == 20 && GameHarness.get("splashImage") != null, 10000);
        GameHarness.await("the flame intro", () -> GameHarness.num("screenState") == 1, 10000);
        assertNotNull(GameHarness.get("logoSprite"));
        GameHarness.await("the sound prompt", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 5, 20000);
        GameHarness.tap(GameHarness.SOFT_LEFT);
        GameHarness.await("the title logo", () -> GameHarness.num("screenState") == 4, 20000);
        assertEquals(0, GameHarness.num("levelIndex"));
        GameHarness.await("the main menu", () -> GameHarness.num("screenState") == 5 && GameHarness.num("menuId") == 0, 20000);
        // the title's looping script 0 runs over chapter 0's world
        assertEquals(true, GameHarness.get("cutsceneActive"));
        assertEquals(0, GameHarness.num("scriptIndex"));
    }

    // Exit, confirmed with the left soft key, saves progress and destroys the MIDlet
    @Test
    public void exitSavesAndDestroysTheMidlet() throws Exception {
        GameHarness.startToMenu();
        final Object midlet = MIDletBridge.getCurrentMIDlet();
        GameHarness.choose(7);
        GameHarness.await("the exit question", () -> GameHarness.num("menuId") == 4, 5000);
        // no release: the key ends the MIDlet and its display
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.await("the MIDlet to go", () -> MIDletBridge.getCurrentMIDlet() != midlet, 10000);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        final RecordStore store = RecordStore.openRecordStore("KK", false);
        // maxChapter 0, savedProgress -1 (no chapter started), hints on
        assertArrayEquals(new byte[] { 0, -1, 1 }, store.getRecord(store.enumerateRecords(null, null, false).nextRecordId()));
        store.closeRecordStore();
    }
}
