/*
 * JUnit tests that drive a GameCanvas through the Phone helper and check the texts and state
 * changes that follow. Each test starts from Phone.newGame and stages a case by writing fields
 * such as game.data.properties, eventFlags, doors, game.player or game.percent directly. It then
 * checks either the text shown after a key press or the fields it changed. The helpers examine and
 * use share one sequence: close open texts, then move into place or set up an item, then press
 * fire and return the text. One game object is reused through each test, so later cases in a test
 * see the flags that earlier ones set.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on, related cases grouped. */
public class RulesTest
{
    /**
     * Closes leftover texts before moving, so each call starts from what the previous call left on
     * screen. The five ints go unchanged to Phone.goTo.
     */
    static String examine(GameCanvas game, int level, int column, int row, int mode)
    {
        Phone.closeTexts(game);
        Phone.goTo(game, level, column, row, mode);
        return Phone.textAfter(game, Phone.FIRE);
    }

    /**
     * Marks the item as held by writing 1 to its first property slot and makes it the saved menu
     * choice. It then presses '3' and waits until getState() reports 7 before pressing fire.
     */
    static String use(GameCanvas game, int item)
    {
        Phone.closeTexts(game);
        game.data.properties[item][0] = 1;
        game.menuSaved = item;
        Phone.press('3');
        Phone.waitUntil("the item menu opens", () -> game.getState() == 7);
        return Phone.textAfter(game, Phone.FIRE);
    }

    @Test
    public void examiningTilesHealsRefillsAndNamesThem()
    {
        GameCanvas game = Phone.newGame();
        game.player.health = 1;
        assertEquals(GameConfig.texts[46], examine(game, 1, 12, 4, 3));
        assertEquals(GameConfig.maxStats[0], game.player.health);
        assertEquals("这是水井。", examine(game, 1, 4, 3, 4));
        // With item 1 held, the same well cell gives texts[47], refills ammo to maxStats[1] and
        // clears attacking. The two lines below this one set up those values so the changes can be
        // seen.
        game.data.properties[1][0] = 1;
        game.player.ammo = 0;
        game.player.attacking = true;
        assertEquals(GameConfig.texts[47], examine(game, 1, 4, 3, 4));
        assertEquals(GameConfig.maxStats[1], game.player.ammo);
        assertTrue(!game.player.attacking);
        assertEquals(GameConfig.texts[48], examine(game, 1, 8, 8, 1));
        assertEquals("这是屏风。", examine(game, 1, 10, 13, 1));
        assertEquals("这是桌子。", examine(game, 1, 3, 11, 1));
        // Cell 8,8 in mode 1 gives texts[48] on level 1 but texts[71] on level 16.
        assertEquals(GameConfig.texts[71], examine(game, 16, 8, 8, 1));
    }

    @Test
    public void relationsAskForTheirItemsEventsAndDoors()
    {
        GameCanvas game = Phone.newGame();
        assertEquals(GameConfig.texts[17], examine(game, 8, 10, 5, 3));
        game.data.properties[9][0] = 1;
        assertEquals(GameConfig.texts[18], examine(game, 8, 10, 5, 3));
        // Item 9 is cleared again, so the texts[19] answer is shown to come from item 10 alone.
        game.data.properties[9][0] = 0;
        game.data.properties[10][0] = 1;
        assertEquals(GameConfig.texts[19], examine(game, 8, 10, 5, 3));
        assertEquals(GameConfig.texts[9], examine(game, 3, 9, 5, 3));
        // Event flag 3 turns the texts[9] refusal into handing over the mirror.
        game.data.eventFlags[3][0] = 1;
        assertEquals("你得到了铜镜。", examine(game, 3, 9, 5, 3));
        assertEquals(GameConfig.texts[11], examine(game, 5, 12, 5, 3));
        game.data.doors[5][8] = 1;
        assertEquals(GameConfig.texts[12], examine(game, 5, 12, 5, 3));
        assertEquals(GameConfig.texts[22], examine(game, 9, 6, 5, 3));
        assertEquals(GameConfig.texts[62], examine(game, 21, 10, 5, 3));
        game.data.eventFlags[4][0] = 1;
        assertEquals(GameConfig.texts[28], examine(game, 21, 10, 5, 3));
    }

    @Test
    public void memoriesRaiseThePercentByTwentyUpToAHundred()
    {
        GameCanvas game = Phone.newGame();
        assertEquals("照片上是你的家人，记忆恢复到20%", examine(game, 1, 11, 11, 3));
        // With percent already at 100, the level 5 memory answers texts[15] and the value stays at
        // 100 instead of rising by 20.
        game.percent = 100;
        assertEquals(GameConfig.texts[15], examine(game, 5, 8, 13, 3));
        assertEquals(100, game.percent);
    }

    @Test
    public void theClockAnswersOnlyAroundMidnight()
    {
        GameCanvas game = Phone.newGame();
        Phone.enter(game, 4);
        Phone.waitUntil("five ticks pass", () -> game.level_tickTimer >= 5);
        // Midnight here means hour 23 or 0. Then examining 12,13 gives texts[10] and an overlay
        // appears at 12,12. At other hours the result is texts[70] and no overlay.
        boolean midnight = GameMidlet.currentHour() == 23 || GameMidlet.currentHour() == 0;
        String text = examine(game, 4, 12, 13, 3);
        assertEquals(midnight ? GameConfig.texts[10] : GameConfig.texts[70], text);
        assertEquals(midnight, game.map.hasOverlay(null, 12, 12));
    }

    @Test
    public void theFloorHintsWaitForTheirEvents()
    {
        GameCanvas game = Phone.newGame();
        Phone.goTo(game, 10, 9, 12, 2);
        Phone.waitUntil("five ticks pass", () -> game.level_tickTimer >= 5);
        assertTrue(!game.map.hasOverlay(null, 10, 12));
        // The overlay check follows the flag change directly, with no further ticks waited.
        game.data.eventFlags[1][0] = 1;
        assertTrue(game.map.hasOverlay(null, 10, 12));
        Phone.goTo(game, 11, 9, 6, 2);
        Phone.waitUntil("five ticks pass", () -> game.level_tickTimer >= 5);
        assertTrue(!game.map.hasOverlay(null, 10, 6));
        // Using item 20 on level 11 is what sets eventFlags[1][1] to 1, and only then does the
        // overlay at 10,6 appear.
        use(game, 20);
        assertEquals(1, game.data.eventFlags[1][1]);
        assertTrue(game.map.hasOverlay(null, 10, 6));
    }

    @Test
    public void itemsThatNothingTakesShowTheirOwnText()
    {
        GameCanvas game = Phone.newGame();
        Phone.goTo(game, 8, 10, 5, 3);
        assertEquals(GameConfig.texts[33], use(game, 5));
        // The text is texts[49], then the current hour, then texts[37]. At 14 o'clock, for
        // example, it reads texts[49] + 14 + texts[37].
        assertEquals(GameConfig.texts[49] + GameMidlet.currentHour() + GameConfig.texts[37], use(game, 32));
        assertEquals(GameConfig.texts[38], use(game, 33));
        assertEquals(1, game.data.eventFlags[5][0]);
        game.data.properties[10][0] = 1;
        // With item 10 held, using item 9 yields the gear text and sets item 9's held slot back to
        // 0.
        assertEquals("你得到了齿轮，从机器里掉了出来。", use(game, 9));
        assertEquals(0, game.data.properties[9][0]);
    }

    @Test
    public void doorsFollowTheirRules()
    {
        GameCanvas game = Phone.newGame();
        // The stairs left of level 2's door set the arrival one cell further, facing right.
        Phone.goTo(game, 2, 14, 8, 1);
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("level 3 loads", () -> game.level == 3);
        Phone.resume(game);
        assertEquals(3, game.player.column);
        // A locked door tells so until its key is held.
        Phone.goTo(game, 5, 13, 8, 2);
        assertEquals(GameConfig.texts[13], Phone.textAfter(game, Phone.RIGHT));
        Phone.closeTexts(game);
        // After the key is granted no key is pressed again. The test only waits for level 6 to
        // load.
        game.data.properties[5][0] = 1;
        Phone.waitUntil("level 6 loads", () -> game.level == 6);
        Phone.resume(game);
        // Doors to level 19 stay shut until event 2.
        Phone.goTo(game, 18, 8, 2, 3);
        Phone.hold(Phone.UP);
        Phone.waitUntil("the player stands in the door", () -> game.player.row == 1);
        Phone.release(Phone.UP);
        // Holding UP until row 1 and then waiting more than three ticks must leave the level at
        // 18, because event 2 is unset.
        Phone.waitUntil("a few ticks pass", () -> game.level_tickTimer > 3);
        assertEquals(18, game.level);
        // Leaving 17 for 10 opens door 43, and 18 for 20 opens door 62.
        Phone.enter(game, 17);
        Phone.enter(game, 10);
        assertEquals(1, game.data.doors[43][8]);
        Phone.enter(game, 18);
        Phone.enter(game, 20);
        assertEquals(1, game.data.doors[62][8]);
    }

    /**
     * Checks only that each element is non-null. For a nested array, the array must be present but
     * its contents are not checked, which is why the frame arrays are also passed on their own.
     */
    static void assertFound(Object images[])
    {
        for(int i = 0; i < images.length; i++)
            assertTrue(images[i] != null);
    }

    @Test
    public void everyLevelLoadsWithTheImagesOfItsTilesAndSprites()
    {
        GameCanvas game = Phone.newGame();
        assertFound(new Object[] {GameCanvas.overlayFrames, GameCanvas.playerFrames, GameCanvas.npcFrames, GameCanvas.barImages, GameCanvas.waterFrames, GameCanvas.iconImage, GameCanvas.selectorImage});
        assertFound(GameCanvas.playerFrames);
        assertFound(GameCanvas.npcFrames);
        assertFound(GameCanvas.waterFrames);
        // Level 1 is not entered in this loop.
        for(int level = 2; level <= 22; level++)
        {
            Phone.enter(game, level);
            assertEquals(level, game.level);
            for(int column = 0; column < game.map.mapWidth; column++)
                for(int row = 0; row < game.map.mapHeight; row++)
                {
                    // A negative tile is looked up by its absolute value, and 99 passes without
                    // any image.
                    int tile = Math.abs(game.map.tiles[column][row]);
                    assertTrue(tile == 99 || MapRenderer.tileImages[tile] != null);
                }
            if(level == 19)
                assertFound(new Object[][] {GameCanvas.largeFrames, GameCanvas.mediumFrames, GameCanvas.finalFrames});
        }
        // Checked after the loop has entered level 22.
        assertFound(GameCanvas.endFrames);
        assertTrue(GameCanvas.bonusImage != null);
    }
}
