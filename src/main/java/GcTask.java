/*
 * Runs as a timer job. Each time it fires, it requests garbage collection, advances the game
 * canvas by its fixed interval, pauses 20 ms on its own monitor and yields. Exceptions are
 * swallowed, so a failure cannot stop the Timer that schedules it.
 */
import java.util.TimerTask;

class GcTask extends TimerTask
{
    GameCanvas gameScreen;
    private short tickInterval;

    public GcTask(GameCanvas canvas, short interval)
    {
        gameScreen = canvas;
        tickInterval = interval;
    }

    public void run()
    {
        try
        {
            System.gc();
            gameScreen.tick(tickInterval);
            synchronized (this)
            {
                try
                {
                    wait(20L);
                }
                catch (InterruptedException e)
                {
                }
            }

            Thread.yield();
        }
        catch (Exception e)
        {
        }
    }
    
}
