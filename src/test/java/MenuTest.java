import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MenuTest
{
    @Test
    public void theMenuShowsAndItsCursorMovesAndChooses()
    {
        MenuCanvas menu = Phone.start();
        assertEquals(0, menu.selectedIndex);
        Phone.press(Phone.UP);
        Phone.waitUntil("the cursor wraps to quit", () -> menu.selectedIndex == 4);
        Phone.press(Phone.DOWN);
        Phone.waitUntil("the cursor comes back to new game", () -> menu.selectedIndex == 0);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("a new game shows", () -> Phone.current() instanceof GameCanvas);
        assertEquals(1, ((GameCanvas)Phone.current()).level);
    }
}
