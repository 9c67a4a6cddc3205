/*
 * Runs the MIDlet lifecycle. It owns the single Display and switches it between a menu or loading
 * canvas and the game canvas. It also provides static helpers used elsewhere: packed-resource
 * readers, image lookup, one-byte record store settings, random numbers and clock values. The
 * constructor reads two stored settings. startApp shows the loading canvas on first start, or
 * redisplays whatever was current. startNewGame and restoreGame each build a fresh GameCanvas and
 * hand it to showGameScreen, which marks the game as resumable. loadPackedImages returns entry
 * bytes and records their names in textureIds or mapImageNames, and loadImage later decodes single
 * entries through findPackedImage.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends MIDlet
{

    static final int MENU_HEIGHT = 96;
    static final int DEFAULT_WIDTH = 128;
    public static long startTime;
    static final int BUFFER_SIZE = 128;
    static int imageMemory;
    static Display display;
    public static long elapsedTime;
    public GameCanvas gameScreen;
    static boolean soundEnabled = true;
    /**
     * Starts at 0 in the static block and is then read from the "haveRms" record; startNewGame
     * does nothing unless it equals 1.
     */
    static byte rmsAvailable;
    /**
     * Reset to 5 before every new or restored game.
     */
    static int loadProgress;
    static GameMidlet instance;
    /**
     * When false, showLoadingScreen presets the new menu's selectedIndex to 1.
     */
    static boolean firstRun = true;
    public static boolean gameStarted;
    /**
     * Set by showGameScreen and cleared when startNewGame builds a new canvas.
     */
    boolean resumable;
    /**
     * Parallel to mapImageNames: entry i holds the packed bytes of the image named
     * mapImageNames[i], and findPackedImage nulls it once decoded.
     */
    static byte mapImages[][];
    static byte playerImages[][];
    static String mapImageNames[];
    static String playerImageNames[];
    public static long frameCounter;
    /**
     * Parallel to textureIds by index; loadImage pairs the two for "playerImg" paths.
     */
    static byte playerImageData[][];
    static String textureIds[];
    public static Random random = new Random();
    public MenuCanvas loader;
    public static long tickCount;

    static
    {
        loadProgress = 5;
        rmsAvailable = 0;
    }

    public GameMidlet()
    {
        instance = this;
        display = Display.getDisplay(this);
        // Reading with a default of 1 means a missing record leaves sound on; only a stored 0
        // turns it off.
        if(readRmsByte(true, 1, "soundEnable") == 0)
            soundEnabled = false;
        else
            soundEnabled = true;
        // With no stored record the default 0 is returned, so startNewGame stays disabled until a
        // record holding 1 exists.
        rmsAvailable = readRmsByte(true, 0, "haveRms");
    }

    // Builds the image stored under the given name and releases its packed bytes.
    public static Image findPackedImage(String s, String names[], byte data[][])
    {
        // Stays null when no name matches, and the caller receives null.
        Image image = null;
        for(int i = 0; i < names.length; i++)
        {
            if(!names[i].equals(s))
                continue;
            image = Image.createImage(data[i], 0, data[i].length);
            // Dropping the packed bytes lets them be collected after decoding, so callers must
            // keep the returned Image rather than request the same name again.
            data[i] = null;
            return image;
        }

        return image;
    }

    void refreshScreen()
    {
        // Input is cleared before restarting so keys held during the previous state are not
        // carried into the new game.
        gameScreen.clearInput();
        gameScreen.startGame();
        showGameScreen();
    }

    public void destroyApp(boolean flag)
    {
    	// Nothing is started before the first game, so there may be no canvas to suspend.
    	if(gameScreen != null)
    	{
    		gameScreen.suspend();
    	}
    }

    void quitGame()
    {
        // Cleanup runs before notifyDestroyed because the platform does not call destroyApp after
        // the MIDlet signals its own exit.
        destroyApp(false);
        notifyDestroyed();
    }

    void resumeGame()
    {
        // resumable is set only by showGameScreen, so this redisplays only after the game screen
        // has been shown at least once.
        if(resumable)
            showGameScreen();
    }

    public static int nextRandomPositive()
    {
        // Shifting left then unsigned-right clears the sign bit, giving 0 to Integer.MAX_VALUE;
        // for example -1 becomes 2147483647.
        return random.nextInt() << 1 >>> 1;
    }

    public static final int currentHour()
    {
        // Whole hours since the epoch modulo 24 give the hour in UTC, not in the device's time
        // zone; 3,600,000 ms is one hour.
        return (int)((System.currentTimeMillis() / 3600000L) % 24L);
    }

    /**
     * Breaks s into lines by adding character widths; a line closes on the character whose width
     * pushes the total past i, so a line can exceed i by one character. With 6-pixel characters
     * and i = 10, "abc" gives "ab" (12 px) and "c". An empty string yields an empty array, and the
     * scratch array holds up to 50 lines.
     */
    String[] wrapText(String s, int i, Font font)
    {
        String lines[] = new String[50];
        int j = 0;
        int k = 0;
        int l = 0;
        for(int i1 = 0; i1 < s.length(); i1++)
        {
            j += font.charWidth(s.charAt(i1));
            k++;
            if(j > i || i1 == s.length() - 1)
            {
                j = 0;
                // k characters ending at index i1, i.e. everything since the previous break.
                lines[l] = s.substring(i1 - k + 1, i1 + 1);
                k = 0;
                l++;
            }
        }

        String result[] = new String[l];
        System.arraycopy(lines, 0, result, 0, l);
        return result;
    }

    public static int currentDayOfMonth()
    {
        // Unlike currentHour, Calendar uses the device's default time zone.
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    void startNewGame()
    {
        // If loadData fails, the new canvas is kept but nothing is shown and gameStarted is
        // unchanged.
        if(rmsAvailable == 1)
        {
            loadProgress = 5;
            if(gameScreen != null)
                gameScreen = null;
            gameScreen = new GameCanvas();
            resumable = false;
            if(gameScreen != null && gameScreen.loadData())
            {
                gameScreen.startGame();
                showGameScreen();
                gameStarted = true;
            }
        }
    }

    public static final Image loadImage(String s)
    {
        Image image = null;
        try
        {
            // Matching at offset 1 skips the leading '/'. "/mapImg/" is 8 characters, so
            // "/mapImg/f-5.png" is looked up as "f-5.png". "/playerImg/" is 11 characters. Any
            // other path is loaded as a plain resource.
            if(s.startsWith("mapImg", 1))
                image = findPackedImage(s.substring(8), mapImageNames, mapImages);
            else
            if(s.startsWith("playerImg", 1))
                image = findPackedImage(s.substring(11), textureIds, playerImageData);
            else
                image = Image.createImage(s);
        }
        catch(Exception exception)
        {
            // Errors are printed and null is returned, so callers must handle a null image.
            exception.printStackTrace();
        }
        return image;
    }

    void restoreGame()
    {
        loadProgress = 5;
        gameScreen = null;
        gameScreen = new GameCanvas();
        // Unlike startNewGame, there is no rmsAvailable check and no loadData call; saved values
        // come from GameConfig.config slots 0 to 3 and 7.
        if(gameScreen != null && gameScreen.isInit)
        {
            gameScreen.level = GameConfig.config[0];
            gameScreen.savedX = GameConfig.config[1];
            gameScreen.savedY = GameConfig.config[2];
            gameScreen.savedDir = GameConfig.config[3];
            gameScreen.percent = GameConfig.config[7];
            gameScreen.startGame();
            showGameScreen();
        }
    }

    public void pauseApp()
    {
        // Only suspends when the game canvas is the one on screen.
        if(display.getCurrent() == gameScreen)
            gameScreen.suspend();
    }

    // Reads every entry of a "PKG0" package: a table of names and sizes followed by the entry bytes.
    public static final byte[][] loadPackedImages(String s)
    {
        InputStream inputstream = null;
        byte entries[][] = null;
        try
        {
            // The leading '/' in the callers' paths makes the name absolute within the JAR,
            // regardless of which class loads it.
            inputstream = new Object().getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // A missing or different tag returns null; the finally block still closes the stream.
            if(0 != datainputstream.readUTF().compareTo("PKG0"))
                return null;
            // The layout is a count, then that many name/size pairs, then the data blocks in the
            // same order.
            int i = datainputstream.readInt();
            entries = new byte[i][];
            int sizes[] = new int[i];
            String names[] = new String[i];
            for(int j = 0; j < i; j++)
            {
                names[j] = datainputstream.readUTF();
                sizes[j] = datainputstream.readInt();
            }

            for(int k = 0; k < i; k++)
            {
                entries[k] = new byte[sizes[k]];
                datainputstream.readFully(entries[k]);
            }

            // The first name decides which name table is replaced. Names starting with 'f' become
            // mapImageNames, which matches the "f-<id>.png" names loadTileImage requests. With a
            // count of zero, names[0] throws, and the empty array is still returned.
            if(names[0].charAt(0) != 'f')
                textureIds = names;
            else
                mapImageNames = names;
            datainputstream.close();
            datainputstream = null;
            // Clearing the reference stops the finally block from closing the stream a second
            // time.
            inputstream = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
            }
            catch(Exception exception) { }
        }
        return entries;
    }

    // Reads a single named entry from a "PKG0" package, skipping the entries stored before it.
    public static final byte[] loadPackedBytes(String s, String s1)
    {
        InputStream inputstream = null;
        byte data[] = null;
        // i sums the sizes of entries listed before the match; j is the match's size, or -1 until
        // found.
        int i = 0;
        int j = -1;
        try
        {
            inputstream = new Object().getClass().getResourceAsStream(s);
            DataInputStream datainputstream = new DataInputStream(inputstream);
            if(0 != datainputstream.readUTF().compareTo("PKG0"))
                return null;
            int k = datainputstream.readInt();
            for(int l = 0; l < k; l++)
            {
                String s2 = datainputstream.readUTF();
                int i1 = datainputstream.readInt();
                if(s1.compareTo(s2) == 0)
                    j = i1;
                // Once j is set, later sizes are no longer added, but the loop keeps reading so
                // the stream ends up at the first data block. With entries A(10), B(20), C(5) and
                // target B: i = 10, j = 20.
                if(j == -1)
                    i += i1;
            }

            if(j == -1)
                return null;
            data = new byte[j];
            // Reads and discards i bytes to reach the wanted entry's data.
            datainputstream.readFully(new byte[i]);
            datainputstream.readFully(data);
            datainputstream.close();
            datainputstream = null;
            inputstream = null;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            try
            {
                if(inputstream != null)
                    inputstream.close();
            }
            catch(Exception exception) { }
        }
        return data;
    }

    public static final byte readRmsByte(boolean flag, int i, String s)
    {
        // i is both the byte written when flag is false and the fallback when nothing can be read.
        // Writing therefore returns i, and so does reading from an empty or unopenable store.
        byte record[] = readWriteRms(flag, new byte[] {
            (byte)i
        }, s);
        if(record != null && record.length > 0)
            return record[0];
        else
            return (byte)i;
    }

    // Reads the first record when flag is set, otherwise writes the given bytes as the first record.
    public static final byte[] readWriteRms(boolean flag, byte data[], String s)
    {
        RecordStore recordstore = null;
        byte result[] = null;
        // A write needs data; a read ignores it.
        if(data == null && !flag)
            return null;
        try
        {
            // The store is created if absent, so a read on a fresh store finds zero records and
            // returns null.
            recordstore = RecordStore.openRecordStore(s, true);
            if(recordstore.getNumRecords() == 0)
            {
                // The first record added to a new store gets ID 1, which the branches below read
                // or overwrite.
                if(!flag)
                    recordstore.addRecord(data, 0, data.length);
            } else
            if(flag)
                result = recordstore.getRecord(1);
            else
                recordstore.setRecord(1, data, 0, data.length);
            recordstore.closeRecordStore();
            recordstore = null;
        }
        catch(Exception exception) { }
        finally
        {
            try
            {
                if(recordstore != null)
                    recordstore.closeRecordStore();
            }
            catch(Exception exception) { }
        }
        return result;
    }

    private void showGameScreen()
    {
        // Canvas state is restored before it becomes current, so its first paint sees restored
        // values.
        gameScreen.restoreState();
        display.setCurrent(gameScreen);
        resumable = true;
    }

    void showLoadingScreen()
    {
        // The menu canvas is created and its thread started only once; later calls just show it
        // again.
        if(loader == null)
        {
            loader = new MenuCanvas();
            if(!firstRun)
                loader.selectedIndex = 1;
            new Thread(loader).start();
        }
        display.setCurrent(loader);
    }

    void drawOverlay(Graphics g, int i, int j, int k, int l)
    {
    }

    public void startApp()
    {
        Displayable d = display.getCurrent();
        // A null current displayable means first launch; otherwise the app is resuming from
        // pauseApp.
        if(d == null)
            showLoadingScreen();
        else
        {
            if(d == gameScreen)
                gameScreen.restoreState();
            display.setCurrent(d);
        }
    }

}
