import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts GameMidlet in-process as MicroEmulator starts it (memory record store, the system class
 * loader) and presses keys on the screens it shows, as a player would.
 */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6;

    interface Condition
    {
        boolean holds();
    }

    // Ends the game a test before left running, as the phone does on exit, then starts a new one.
    static MenuCanvas start()
    {
        if(GameMidlet.instance != null)
            GameMidlet.instance.destroyApp(true);
        Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        waitUntil("the menu shows", () -> current() instanceof MenuCanvas);
        return (MenuCanvas)current();
    }

    static Displayable current()
    {
        return GameMidlet.display.getCurrent();
    }

    static void press(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        release(key);
    }

    static void hold(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static void release(int key)
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    static void waitUntil(String what, Condition condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while(!condition.holds())
        {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(20);
            }
            catch(InterruptedException e) { }
        }
    }

    // Chooses an entry of the main menu with the arrows and fire.
    static void choose(int entry)
    {
        MenuCanvas menu = (MenuCanvas)current();
        while(menu.selectedIndex != entry)
        {
            int before = menu.selectedIndex;
            press(DOWN);
            waitUntil("the cursor moves", () -> menu.selectedIndex != before);
        }
        press(FIRE);
    }

    // A new game from the menu, with the intro paged through, ready to play on level 1.
    static GameCanvas newGame()
    {
        start();
        choose(0);
        waitUntil("the game screen shows", () -> current() instanceof GameCanvas);
        GameCanvas game = (GameCanvas)current();
        waitUntil("the intro shows", () -> game.getState() == 9);
        closeTexts(game);
        return game;
    }

    // Loads a level as the level code does and stands the player on a cell, facing a mode.
    static void goTo(GameCanvas game, int level, int column, int row, int mode)
    {
        if(game.level != level)
            enter(game, level);
        game.map.clearOccupancy(game.player.column, game.player.row);
        game.player.setPosition(column, row);
        game.player.setMode(mode);
    }

    // Holds a key until a text shows, and returns the text.
    static String textAfter(GameCanvas game, int key)
    {
        hold(key);
        waitUntil("a text shows", () -> game.getState() == 9);
        release(key);
        String text = "";
        for(int i = 0; i < game.wrappedTextList.length; i++)
            text += game.wrappedTextList[i];
        return text;
    }

    // Loads a level with the level code: '9' held past its threshold (the clock is set back), the
    // four digits and '*'. MicroEmulator hides and shows the game screen when it is set current
    // again, so the game then pauses until a key.
    static void enter(GameCanvas game, int level)
    {
        closeTexts(game);
        openCodeBox(game);
        String code = "000" + level;
        for(int i = code.length() - 4; i < code.length(); i++)
            press(code.charAt(i));
        press('*');
        waitUntil("the level loads", () -> game.level == level);
        resume(game);
    }

    // Holds '9' past the code box's threshold, setting the clock back rather than waiting.
    static void openCodeBox(GameCanvas game)
    {
        hold('9');
        waitUntil("the key is held", () -> game.key9Pressed);
        game.lastKeyNineTime -= GameCanvas.TIMEOUT_MS;
        waitUntil("the code box opens", () -> game.getState() == 8);
        release('9');
    }

    static void resume(GameCanvas game)
    {
        waitUntil("the game pauses", () -> game.getState() == 3);
        press('5');
        waitUntil("play goes on", () -> game.getState() != 3);
        closeTexts(game);
    }

    // Seeds the game's random numbers so that the next level loaded has the wandering enemy.
    static void withEnemy()
    {
        long seed = 0;
        while((new java.util.Random(seed).nextInt() << 1 >>> 1) % 5 < 2)
            seed++;
        GameMidlet.random = new java.util.Random(seed);
    }

    // Presses keys until no text is on the screen.
    static void closeTexts(GameCanvas game)
    {
        while(game.getState() == 9)
        {
            int line = game.firstLine;
            String lines[] = game.wrappedTextList;
            press(FIRE);
            waitUntil("the text moves on", () -> game.getState() != 9 || game.firstLine != line || game.wrappedTextList != lines);
        }
        waitUntil("play goes on", () -> game.getState() == 2);
    }
}
