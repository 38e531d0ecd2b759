package joca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The puzzle game against the stand-in's game side: a level played by keys
 * and touch to the server's answer, and giving up.
 */
public class GameTest extends SiteTest {
    @Before
    public void openTheGame() {
        phone.open("Game");
        phone.waitForTitle("Pick 2 yellow", true); // and the time left
    }

    private int get(Object o, String field) {
        return ((Integer) phone.get(o, field)).intValue();
    }

    @Test
    public void aLevelPlayedByKeysAndTouchGetsTheServersAnswer() throws Exception {
        Object game = phone.screen();
        assertEquals("unnamed.PuzzleCanvas", game.getClass().getName());
        phone.press(2); // Canvas.LEFT, from 2,2
        phone.press(1); // Canvas.UP
        phone.press(8); // Canvas.FIRE: the yellow tile at 1,1
        assertEquals(1, get(game, "answerCount"));
        // a tap on the other yellow tile, at 3,3
        int cell = get(game, "cellWidth");
        // The 5 by 5 grid is centred in the content area, and this is the middle of column 3. For
        // example, content 240 wide with cells of 40 gives (240 - 200) / 2 + 120 + 20 = 160.
        int x = (((Integer) phone.call(game, "getContentWidth")).intValue() - 5 * cell) / 2 + 3 * cell + cell / 2;
        // The same for row 3, offset by contentTop.
        int y = get(game, "contentTop") + (((Integer) phone.call(game, "getContentHeight")).intValue() - 5 * get(game, "cellHeight")) / 2
                + 3 * get(game, "cellHeight") + get(game, "cellHeight") / 2;
        // Only vibrations from this tap on are counted.
        Phone.Vibrating.VIBRATIONS.clear();
        phone.tap(x, y);
        String answer = server.waitForLog("recv t ", 2000);
        assertNotNull(answer);
        // The trail of two answers is two x,y pairs, which is four bytes.
        assertTrue(answer, answer.endsWith("body=4"));
        phone.waitForTitle("Right!", true); // the server's verdict on this answer
        assertEquals("[100]", Phone.Vibrating.VIBRATIONS.toString()); // the last answer by touch, no wrong-answer vibration
        phone.waitForTitle("Fill the gap", true); // level 2
        assertNotNull(server.waitForLog("recv N  {cache-count=1", 1000)); // the tile set is kept
    }

    @Test
    public void givingUpEndsTheGameWithTheServersSoftKeys() throws Exception {
        phone.key(-6); // "Give Up"
        assertNotNull(server.waitForLog("recv x ", 2000));
        phone.waitForTitle("Given up");
        phone.key(-6); // "Menu"
        phone.waitForTitle("Joca stand-in");
    }
}
