/*
 * Drives the main menu through Phone, by the same key path a player uses. It checks cursor wrap,
 * the sound setting in the record store, quitting, and choosing entry 2 with no save.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class MenuTest
{
    /**
     * From entry 0, UP wraps to 4 and DOWN wraps back; FIRE on entry 0 then builds a game on level
     * 1.
     */
    @Test
    public void theMenuShowsAndItsCursorMovesAndChooses()
    {
        MenuCanvas menu = Phone.start();
        assertEquals(0, menu.selectedIndex);
        // An image whose path is shorter than the packs' prefixes loads as well.
        assertTrue(GameMidlet.loadImage("/t.png") != null);
        Phone.press(Phone.UP);
        Phone.waitUntil("the cursor wraps to quit", () -> menu.selectedIndex == 4);
        Phone.press(Phone.DOWN);
        Phone.waitUntil("the cursor comes back to new game", () -> menu.selectedIndex == 0);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("a new game shows", () -> Phone.current() instanceof GameCanvas);
        assertEquals(1, ((GameCanvas)Phone.current()).level);
    }

    @Test
    public void soundCanBeTurnedOffAndStaysOff()
    {
        MenuCanvas menu = Phone.start();
        assertTrue(GameMidlet.soundEnabled);
        Phone.choose(3);
        // Waiting for chosen to clear as well makes sure the menu thread has finished the entry
        // before the record store is read.
        Phone.waitUntil("sound goes off", () -> !GameMidlet.soundEnabled && menu.chosen < 0);
        assertEquals(0, GameMidlet.readRmsByte(true, 1, "soundEnable"));
        // The cursor stays on entry 3, so FIRE alone toggles sound back on.
        Phone.press(Phone.FIRE);
        Phone.waitUntil("sound comes on", () -> GameMidlet.soundEnabled && menu.chosen < 0);
        assertEquals(1, GameMidlet.readRmsByte(true, 0, "soundEnable"));
    }

    @Test
    public void quitEndsTheGame()
    {
        Phone.start();
        Phone.choose(4);
        // Quitting leaves the emulator with some other MIDlet current.
        Phone.waitUntil("the game is gone", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != GameMidlet.instance);
    }

    @Test
    public void continuingWithoutASaveStaysOnTheMenu() throws Exception
    {
        // With no save, entry 2 builds no game screen and the menu stays current; the half-second
        // sleep gives the menu thread time to act.
        MenuCanvas menu = Phone.start();
        Phone.choose(2);
        Thread.sleep(500);
        assertSame(menu, Phone.current());
        assertNull(GameMidlet.instance.gameScreen);
    }
}
