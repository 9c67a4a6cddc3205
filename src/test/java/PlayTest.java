/*
 * Each test starts the emulated phone afresh through Phone, plays one feature with key presses and
 * checks the game's fields. To get somewhere quickly, tests move the player with Phone.goTo, load
 * levels through the code box, and set items, health or timers straight in the game's data. The
 * getState numbers follow Phone's wait names: 2 play, 3 paused, 4 end screen, 5 level map, 7 a
 * menu, 8 the code box, 9 a text.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** One short test a job, played from the menu. */
public class PlayTest
{
    /**
     * The progress stands at 98 once the game screen shows. The intro sprites exist only while the
     * intro texts are up.
     */
    @Test
    public void aNewGameLoadsLevelOneAndPlaysTheIntro()
    {
        Phone.start();
        Phone.choose(0);
        Phone.waitUntil("the game screen shows", () -> Phone.current() instanceof GameCanvas);
        GameCanvas game = (GameCanvas)Phone.current();
        assertEquals(98, GameMidlet.loadProgress);
        Phone.waitUntil("the intro shows", () -> game.getState() == 9);
        assertTrue(game.startSprite != null && game.introSpriteB != null && game.introSpriteC != null);
        assertEquals(GameConfig.introTexts, game.texts);
        Phone.closeTexts(game);
        Phone.waitUntil("the intro sprites go", () -> game.startSprite == null);
        assertEquals(1, game.level);
    }

    /**
     * The player starts at column 8 of level 1. Walking left stops at column 6 because the cabinet
     * stands at 5,8, and holding on for 1.5 s must not push into it.
     */
    @Test
    public void walkingMovesThePlayerAndTheViewUntilABlockedCell() throws Exception
    {
        GameCanvas game = Phone.newGame();
        Sprite player = game.player;
        Phone.hold(Phone.LEFT);
        Phone.waitUntil("the player walks up to the cabinet", () -> player.column == 6);
        Thread.sleep(1500);
        Phone.release(Phone.LEFT);
        assertEquals(6, player.column);
        // The view keeps the player 64 px from its left edge and 48 px from its top.
        Phone.waitUntil("the view follows the player", () -> game.map.viewX == player.posX - 64 && game.map.viewY == player.posY - 48);
        // The HUD's health bar is blacked out from the top for the health that is missing.
        player.health = GameConfig.maxStats[0] / 2;
        Image screen = Image.createImage(128, 128);
        game.paint(screen.getGraphics());
        int bar[] = new int[24];
        // Reads a column one pixel wide and 24 tall at x 32 from y 98. With 15 of 30 health the
        // upper half is missing, so index 2 falls in the black and index 22 in the red.
        screen.getRGB(bar, 0, 1, 32, 98, 1, 24);
        assertEquals(0, bar[2] & 0xFFFFFF);
        assertEquals(0xF04040, bar[22] & 0xFFFFFF);
        // A map with no player yet paints a frame too.
        game.map.player = null;
        game.map.paint(screen.getGraphics());
        game.map.player = player;
        // Each clock tick rests 20 ms after its work.
        long start = System.currentTimeMillis();
        new GcTask(game, (short)0).run();
        assertTrue(System.currentTimeMillis() - start >= 20);
    }

    /**
     * '#' turns on running, seen as facing 2 while UP is held; stamina then falls below its
     * maximum of 20, and walking refills it.
     */
    @Test
    public void runningSpendsStaminaAndWalkingRefillsIt()
    {
        GameCanvas game = Phone.newGame();
        Sprite player = game.player;
        Phone.press('#');
        Phone.hold(Phone.UP);
        Phone.waitUntil("the player runs", () -> player.facing == 2);
        Phone.waitUntil("stamina drains", () -> player.stamina < GameConfig.maxStats[2]);
        Phone.release(Phone.UP);
        Phone.waitUntil("stamina refills", () -> player.stamina == GameConfig.maxStats[2]);
    }

    /**
     * Mode 4 faces left, so from 6,8 the cabinet at 5,8 is in front. The text joins texts[1], the
     * name 水壶 and the row's success text 4, and the can is then held.
     */
    @Test
    public void examiningTheCabinetGivesTheWaterCan()
    {
        GameCanvas game = Phone.newGame();
        Phone.goTo(game, 1, 6, 8, 4);
        assertEquals("你得到了水壶，可以装水了。", Phone.textAfter(game, Phone.FIRE));
        assertEquals(1, game.data.properties[1][0]);
    }

    /**
     * Walking left from 7,6 onto the footprints cell 6,6 shows text 8 and sets event 3.
     */
    @Test
    public void steppingOnTheFootprintsSetsTheirEvent()
    {
        GameCanvas game = Phone.newGame();
        Phone.goTo(game, 3, 7, 6, 4);
        assertEquals(GameConfig.texts[8], Phone.textAfter(game, Phone.LEFT));
        assertEquals(1, game.data.eventFlags[3][0]);
    }

    /**
     * At 6,4 of level 8 facing up (mode 3) with the plank held, key 3 opens the item menu on the
     * notebook, and LEFT skips the items not held. Laying the plank makes cell 6,3 ground (tile
     * 5); tiles are indexed by column, then row.
     */
    @Test
    public void anItemChosenFromTheItemMenuIsUsedOnWhatThePlayerFaces()
    {
        GameCanvas game = Phone.newGame();
        Phone.goTo(game, 8, 6, 4, 3);
        game.data.properties[7][0] = 1;
        Phone.press('3');
        Phone.waitUntil("the item menu opens on the notebook", () -> game.getState() == 7 && game.menuIndex == 33);
        Phone.press(Phone.LEFT);
        Phone.waitUntil("the cursor skips to the plank", () -> game.menuIndex == 7);
        assertEquals("你铺上了木板。", Phone.textAfter(game, Phone.FIRE));
        assertEquals(5, game.map.tiles[6][3]);
    }

    /**
     * The game menu opens on entry 1, and LEFT reaches look, which gives texts[48] on level 1's
     * start cell. When the menu reopens on entry 1, one RIGHT reaches save and two reach the map.
     */
    @Test
    public void theGameMenuLooksSavesAndShowsTheMap()
    {
        GameCanvas game = Phone.newGame();
        Phone.press('*');
        Phone.waitUntil("the game menu opens on items", () -> game.getState() == 7 && game.menuItems == GameConfig.menuItemsMain && game.menuIndex == 1);
        Phone.press(Phone.LEFT);
        Phone.waitUntil("the cursor moves to look", () -> game.menuIndex == 0);
        assertEquals(GameConfig.texts[48], Phone.textAfter(game, Phone.FIRE));
        Phone.closeTexts(game);
        Phone.press('*');
        Phone.waitUntil("the game menu opens", () -> game.getState() == 7);
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the cursor moves to save", () -> game.menuIndex == 2);
        Phone.press(Phone.FIRE);
        // A save shows as rmsAvailable 1 and a timed text.
        Phone.waitUntil("the game is saved", () -> GameMidlet.rmsAvailable == 1 && game.textTimer > 0);
        Phone.press('*');
        Phone.waitUntil("the game menu opens", () -> game.getState() == 7);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("the cursor moves to the map", () -> game.menuIndex == 3);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the level map shows", () -> game.getState() == 5);
    }

    /**
     * Key 0 saves in one press, and the haveRms byte reads 1; on level 22 it is refused with
     * texts[65].
     */
    @Test
    public void savingWithZeroWritesTheRecordStoreExceptOnTheLastLevel()
    {
        GameCanvas game = Phone.newGame();
        Phone.press('0');
        Phone.waitUntil("the game is saved", () -> GameMidlet.rmsAvailable == 1 && game.textTimer > 0);
        assertEquals(1, GameMidlet.readRmsByte(true, 0, "haveRms"));
        Phone.enter(game, 22);
        assertEquals(GameConfig.texts[65], Phone.textAfter(game, '0'));
    }

    /**
     * A save made at 9,9 of level 4 with the plank held is read back by menu entry 2 into a new
     * GameCanvas, which has no intro sprite.
     */
    @Test
    public void aSavedGameContinuesFromTheMenu()
    {
        GameCanvas game = Phone.newGame();
        Phone.goTo(game, 4, 9, 9, 2);
        game.data.properties[7][0] = 1;
        Phone.press('0');
        Phone.waitUntil("the game is saved", () -> GameMidlet.rmsAvailable == 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("the menu shows", () -> Phone.current() instanceof MenuCanvas);
        Phone.choose(2);
        Phone.waitUntil("the saved game shows", () -> Phone.current() instanceof GameCanvas && Phone.current() != game);
        GameCanvas saved = (GameCanvas)Phone.current();
        Phone.waitUntil("play goes on", () -> saved.getState() == 2);
        assertEquals(4, saved.level);
        assertEquals(9, saved.player.column);
        assertEquals(9, saved.player.row);
        assertEquals(1, saved.data.properties[7][0]);
        assertNull(saved.startSprite);
    }

    /**
     * Key 7 shows the level map, and any key, here 5, closes it.
     */
    @Test
    public void theLevelMapShowsWithSevenAndAnyKeyCloses()
    {
        GameCanvas game = Phone.newGame();
        Phone.press('7');
        Phone.waitUntil("the level map shows", () -> game.getState() == 5);
        Phone.press('5');
        Phone.waitUntil("play goes on", () -> game.getState() == 2);
    }

    /**
     * Door 1 stands at 14,8, so stepping right from 13,8 lands at 2,8 of level 2, as the door's
     * row says, and levelOpened[0] becomes 1.
     */
    @Test
    public void walkingOntoADoorMovesToItsLevel()
    {
        GameCanvas game = Phone.newGame();
        Phone.goTo(game, 1, 13, 8, 2);
        Phone.hold(Phone.RIGHT);
        Phone.waitUntil("level 2 loads", () -> game.level == 2);
        Phone.release(Phone.RIGHT);
        Phone.resume(game);
        assertEquals(2, game.player.column);
        assertEquals(8, game.player.row);
        assertEquals(1, game.levelOpened[0]);
    }

    /**
     * withEnemy seeds the random numbers before level 2 loads, so the enemy is there. A spray from
     * the can stuns it, seen as frameTimer below 50, and costs water.
     */
    @Test
    public void waterStunsTheEnemyInFrontUntilTheCanIsEmpty()
    {
        GameCanvas game = Phone.newGame();
        Phone.withEnemy();
        Phone.goTo(game, 2, 5, 8, 3);
        game.data.properties[1][0] = 1;
        Phone.waitUntil("the enemy comes close", () -> game.isNearby(game.npcSprite, game.player, 3));
        Phone.press('1');
        Phone.waitUntil("the spray stuns the enemy", () -> game.player.frameTimer < 50);
        assertTrue(game.player.ammo < GameConfig.maxStats[1]);
        // With the can emptied by hand, a press puts the player in the attacking state, and a
        // further press is taken yet leaves the water as it was over two ticks.
        game.player.ammo = 0;
        Phone.press('1');
        Phone.waitUntil("the can is empty", () -> game.player.attacking);
        int ammo = game.player.ammo;
        Phone.press('1');
        Phone.waitUntil("the key is taken", () -> game.key1Hit);
        int tick = game.level_tickTimer;
        Phone.waitUntil("two ticks pass", () -> game.level_tickTimer > tick + 1);
        assertEquals(ammo, game.player.ammo);
        assertTrue(game.key1Hit);
    }

    /**
     * At 5,7 of level 2 with the enemy present, waiting alone lets it reach and hurt the player.
     */
    @Test
    public void theEnemyChasesAndHurtsThePlayer()
    {
        GameCanvas game = Phone.newGame();
        Phone.withEnemy();
        Phone.goTo(game, 2, 5, 7, 3);
        assertTrue(game.npcSprite.visible);
        Phone.waitUntil("the enemy hurts the player", () -> game.player.health < GameConfig.maxStats[0]);
    }

    /**
     * At zero health, the next key shows texts[68]. After it the end screen shows, and a key
     * returns to the menu with entry 0 selected.
     */
    @Test
    public void atNoHealthTheGameIsOverAndAKeyReturnsToANewGame()
    {
        GameCanvas game = Phone.newGame();
        game.player.health = 0;
        assertEquals(GameConfig.texts[68], Phone.textAfter(game, '5'));
        Phone.closeTexts(game);
        Phone.waitUntil("the shutters close on the game over screen", () -> game.getState() == 4);
        Phone.press('5');
        Phone.waitUntil("the menu shows", () -> Phone.current() instanceof MenuCanvas);
        assertEquals(0, ((MenuCanvas)Phone.current()).selectedIndex);
    }

    /**
     * Level 22 shows bonusText, and the boss starts at bossHealth[0]. Facing down (mode 1) from
     * 8,7, one spray of water lowers it.
     */
    @Test
    public void theBossOnTheLastLevelTakesWaterAndItsDeathEndsTheGame()
    {
        GameCanvas game = Phone.newGame();
        Phone.enter(game, 22);
        Phone.waitUntil("the bonus text shows", () -> game.getState() == 9);
        assertEquals(GameConfig.bonusText, game.wrappedTextList[0] + (game.wrappedTextList.length > 1 ? game.wrappedTextList[1] : ""));
        Phone.closeTexts(game);
        Sprite boss = game.endSprite;
        assertEquals(GameConfig.bossHealth[0], boss.health);
        Phone.goTo(game, 22, 8, 7, 1);
        game.data.properties[1][0] = 1;
        Phone.press('1');
        Phone.waitUntil("the water hurts the boss", () -> boss.health < GameConfig.bossHealth[0]);
        // A drop aimed 95 px down the view reaches the player within its nine frames.
        GameMidlet.display.setCurrent(new javax.microedition.lcdui.Form(""));
        Phone.waitUntil("the game pauses", () -> game.getState() == 3);
        game.playing = true;
        boss.trailX = game.player.posX;
        boss.trailY = game.map.viewY + game.player.offsetY + 95;
        boss.frameTimer = 0;
        int health = game.player.health;
        Image screen = Image.createImage(128, 128);
        for(int i = 0; i < 9; i++)
            boss.paint(screen.getGraphics());
        assertTrue(game.player.health < health);
        GameMidlet.display.setCurrent(game);
        Phone.resume(game);
        // With percent at 40, the boss's death plays loseTexts and then the end screen.
        game.percent = 40;
        boss.health = 0;
        Phone.waitUntil("an ending plays", () -> game.getState() == 9 && game.endSprite == null);
        assertEquals(GameConfig.loseTexts, game.texts);
        Phone.closeTexts(game);
        Phone.waitUntil("the end screen shows", () -> game.getState() == 4);
    }

    /**
     * Walking right from 11,8 of level 18 onto 12,8 raises event 12: doors 54 and 18 open, the
     * relation rows are marked done and hintTexts play. Paging on moves to level 19, which builds
     * the boss, ladder and final sprites and shows specialText.
     */
    @Test
    public void openingDoor54PlaysTheHintsAndLevel19CountsDownToItsExits()
    {
        GameCanvas game = Phone.newGame();
        Phone.goTo(game, 18, 11, 8, 2);
        Phone.hold(Phone.RIGHT);
        Phone.waitUntil("the hints play", () -> game.texts == GameConfig.hintTexts && game.getState() == 9);
        Phone.release(Phone.RIGHT);
        assertEquals(1, game.data.doors[54][8]);
        assertEquals(1, game.data.doors[18][8]);
        assertEquals(1, game.data.relations[17][1][13]);
        while(game.level == 18)
        {
            String lines[] = game.wrappedTextList;
            Phone.press('5');
            Phone.waitUntil("the hints page", () -> game.level == 19 || game.wrappedTextList != lines);
        }
        Phone.resume(game);
        assertTrue(game.bossSprite != null && game.ladderSprite != null && game.finalSprite != null);
        Phone.waitUntil("the special text shows", () -> game.getState() == 9);
        assertEquals(1, game.data.eventFlags[2][1]);
        Phone.closeTexts(game);
        // Level 19 refuses saving with texts[65] and water with texts[61]. Setting timerTicks to
        // 300 runs its count out, which opens doors 57 and 58 and removes the boss.
        assertEquals(GameConfig.texts[65], Phone.textAfter(game, '0'));
        Phone.closeTexts(game);
        game.data.properties[1][0] = 1;
        assertEquals(GameConfig.texts[61], Phone.textAfter(game, '1'));
        Phone.closeTexts(game);
        game.timerTicks = 300;
        Phone.waitUntil("the exits open", () -> game.data.doors[57][8] == 1 && game.data.doors[58][8] == 1);
        assertNull(game.bossSprite);
    }

    /**
     * On level 21 the box gives the star stone with texts[69] and event 4, and takes item 2 away.
     * At the altar the stone opens door 59 and is used up.
     */
    @Test
    public void theFiveTreasuresTogetherLetTheStarStoneOpenTheWayToTheEnd()
    {
        GameCanvas game = Phone.newGame();
        // Item 9 used on the machine brings the last of the five; the item menu reopens on item 26.
        Phone.goTo(game, 8, 10, 5, 3);
        game.data.properties[2][0] = game.data.properties[22][0] = game.data.properties[25][0] = game.data.properties[26][0] = game.data.properties[10][0] = 1;
        assertTrue(RulesTest.use(game, 9).endsWith(GameConfig.texts[69]));
        Phone.closeTexts(game);
        Phone.press('3');
        Phone.waitUntil("the item menu opens on item 26", () -> game.getState() == 7 && game.menuIndex == 26);
        Phone.press('*');
        // Clearing event 4 lets the later check show that the box sets it.
        game.data.eventFlags[4][0] = 0;
        Phone.goTo(game, 21, 6, 5, 3);
        game.data.properties[2][0] = game.data.properties[11][0] = game.data.properties[22][0] = game.data.properties[25][0] = 1;
        assertEquals("你得到了星石。，" + GameConfig.texts[69], Phone.textAfter(game, Phone.FIRE));
        assertEquals(1, game.data.eventFlags[4][0]);
        assertEquals(0, game.data.properties[2][0]);
        Phone.closeTexts(game);
        Phone.goTo(game, 21, 12, 7, 3);
        game.data.doors[57][8] = 1;
        Phone.press('3');
        Phone.waitUntil("the item menu opens on the star stone", () -> game.getState() == 7 && game.menuIndex == 26);
        assertEquals(GameConfig.texts[30], Phone.textAfter(game, Phone.FIRE));
        assertEquals(1, game.data.doors[59][8]);
        assertEquals(0, game.data.properties[26][0]);
    }

    /**
     * Code 1234 loads nothing and leaves level 1; after three LEFT presses, 0017 and '*' load
     * level 17.
     */
    @Test
    public void holdingNineOpensTheCodeBoxAndACodeLoadsItsLevel()
    {
        GameCanvas game = Phone.newGame();
        Phone.openCodeBox(game);
        Phone.press('1');
        Phone.press('2');
        Phone.press('3');
        Phone.press('4');
        Phone.press('*');
        Phone.waitUntil("the code box stays", () -> game.codeDigits[3] == 5);
        assertEquals(1, game.level);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        Phone.press('0');
        Phone.press('0');
        Phone.press('1');
        Phone.press('7');
        Phone.press('*');
        Phone.waitUntil("level 17 loads", () -> game.level == 17);
    }

    /**
     * Another screen pauses the game, which stays paused after the game screen returns until a key
     * is pressed.
     */
    @Test
    public void hidingTheGamePausesItUntilAKey() throws Exception
    {
        GameCanvas game = Phone.newGame();
        GameMidlet.display.setCurrent(new javax.microedition.lcdui.Form(""));
        Phone.waitUntil("the game pauses", () -> game.getState() == 3);
        Thread.sleep(400);
        GameMidlet.display.setCurrent(game);
        Phone.waitUntil("the game shows", () -> Phone.current() == game);
        Thread.sleep(400);
        assertEquals(3, game.getState());
        Phone.press('5');
        Phone.waitUntil("play goes on", () -> game.getState() == 2);
    }

    /**
     * The left soft key shows the menu on entry 1 and drops the player frames. FIRE then resumes
     * this same canvas, reloads the frames, unpauses it and keeps the player's column.
     */
    @Test
    public void theLeftSoftKeyLeavesForTheMenuAndTheSameGameContinues()
    {
        GameCanvas game = Phone.newGame();
        Phone.goTo(game, 1, 9, 9, 1);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("the menu shows on continue", () -> Phone.current() instanceof MenuCanvas && ((MenuCanvas)Phone.current()).selectedIndex == 1);
        assertNull(GameCanvas.playerFrames);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the same game shows", () -> Phone.current() == game);
        Phone.waitUntil("play goes on", () -> game.getState() == 2);
        assertTrue(GameCanvas.playerFrames != null && !game.pause);
        assertEquals(9, game.player.column);
    }

    /**
     * After five play ticks on level 3, the relation box at 9,4 shows an overlay, while the cell
     * 8,4 beside it does not.
     */
    @Test
    public void relationTilesBlinkAfterFivePlayTicks()
    {
        GameCanvas game = Phone.newGame();
        Phone.enter(game, 3);
        assertTrue(!game.map.hasOverlay(null, 9, 4));
        Phone.waitUntil("five ticks pass", () -> game.level_tickTimer >= 5);
        assertTrue(game.map.hasOverlay(null, 9, 4));
        assertTrue(!game.map.hasOverlay(null, 8, 4));
    }
}
