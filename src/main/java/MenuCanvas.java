/*
 * Shows the main menu and carries out the chosen entry on a thread that runs this object.
 * keyPressed only posts the entry and notifies; run waits on this object, calls choose outside the
 * key handler, then clears the entry. Entries that build or restore a game first switch on the
 * progress view and force a paint, so the bar shows while the midlet works. The title image lives
 * only while the menu is in use: resetState drops it and reloadImage brings it back.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The first screen: the main menu, and the loading progress while a game is built. A choice is
 * carried out on this canvas's own thread, so the progress paints while the game loads.
 */
public class MenuCanvas extends FullCanvas implements Runnable
{

    static final String MENU_ITEMS[] = {
        "新游戏", "继续游戏", "读取进度", "声音", "退出"
    };
    /**
     * Cursor over MENU_ITEMS, kept in 0 to 4 by modular steps.
     */
    int selectedIndex;
    // The entry waiting for the thread, or -1.
    int chosen = -1;
    /**
     * While true, keys are ignored and paint shows the bar instead of the entries.
     */
    boolean loading;
    Image titleImage;

    public MenuCanvas()
    {
        reloadImage();
    }

    /**
     * Loads only when the image is missing, so after resetState it reloads, and otherwise it does
     * nothing.
     */
    void reloadImage()
    {
        if(titleImage == null)
            titleImage = GameMidlet.loadImage("/title.png");
    }

    // Called once the game screen shows: the menu's image is dropped while a game is in memory.
    void resetState()
    {
        loading = false;
        chosen = -1;
        titleImage = null;
    }

    public void run()
    {
        while(true)
        {
            int i;
            synchronized(this)
            {
                // Looping guards against waking with no entry posted.
                while(chosen < 0)
                    try
                    {
                        wait();
                    }
                    catch(InterruptedException e) { }
                i = chosen;
            }
            choose(i);
            // Cleared only after choose returns, so keyPressed keeps dropping keys while the work
            // runs.
            loading = false;
            chosen = -1;
            repaint();
        }
    }

    void choose(int i)
    {
        GameMidlet midlet = GameMidlet.instance;
        // Only entries that build or restore a game show the progress; entry 1 counts only when
        // the midlet has a game to resume.
        if(i == 0 || i == 2 || i == 1 && midlet.resumable)
        {
            loading = true;
            repaint();
            // Paints the loading view now, before the long call below holds this thread.
            serviceRepaints();
        }
        if(i == 0)
            midlet.restoreGame();
        else
        if(i == 1 && midlet.resumable)
        {
            // Unpauses and reloads the game's images before its screen comes back.
            midlet.gameScreen.pause = false;
            midlet.gameScreen.reloadAssets();
            midlet.resumeGame();
        } else
        if(i == 2)
            midlet.startNewGame();
        else
        if(i == 3)
        {
            GameMidlet.soundEnabled = !GameMidlet.soundEnabled;
            // With false the call stores the new setting under soundEnable; MenuTest reads it back
            // with true.
            GameMidlet.readRmsByte(false, GameMidlet.soundEnabled ? 1 : 0, "soundEnable");
        } else
        if(i == 4)
            midlet.quitGame();
    }

    public void keyPressed(int keyCode)
    {
        // Keys are dropped while a game loads or an entry waits, so one press can't queue a second
        // choice.
        if(loading || chosen >= 0)
            return;
        int action = getGameAction(keyCode);
        // Adding length - 1 steps back with wrap: from 0, (0 + 5 - 1) % 5 = 4, the quit entry.
        if(action == UP)
            selectedIndex = (selectedIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
        else
        if(action == DOWN)
            selectedIndex = (selectedIndex + 1) % MENU_ITEMS.length;
        else
        if(action == FIRE)
            synchronized(this)
            {
                // Posts the entry under the same lock run waits on, then wakes it.
                chosen = selectedIndex;
                notify();
            }
        repaint();
    }

    public void paint(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Anchor 17 is HCENTER | TOP, so the image and strings centre on x 64.
        if(titleImage != null)
            g.drawImage(titleImage, 64, 4, 17);
        int lineHeight = g.getFont().getHeight() + 2;
        if(loading)
        {
            // The loading progress, 5 to 98.
            g.setColor(0xFFFFFF);
            g.drawString("载入中… " + GameMidlet.loadProgress + "%", 64, 70, 17);
            // The outline spans x 13 to 114, so the fill from x 14 grows one pixel per percent and
            // at 98 stops short of the right edge.
            g.drawRect(13, 90, 101, 6);
            g.fillRect(14, 91, GameMidlet.loadProgress, 5);
            return;
        }
        for(int i = 0; i < MENU_ITEMS.length; i++)
        {
            String s = MENU_ITEMS[i];
            if(i == 3)
                s = s + (GameMidlet.soundEnabled ? "：开" : "：关");
            g.setColor(i == selectedIndex ? 0xFFF200 : 0xC0C0C0);
            // The selected entry is drawn yellow between > and <. Rows step down from y 48 by the
            // font height plus 2.
            g.drawString(i == selectedIndex ? "> " + s + " <" : s, 64, 48 + i * lineHeight, 17);
        }
    }
}
