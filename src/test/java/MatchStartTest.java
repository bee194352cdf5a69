/*
 * Starts a game, opens an exhibition with the default setup, and serves until a point is decided.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchStartTest {

    @Test
    public void startsPlaysAnExhibitionPointAndScoresIt() throws Exception {
        final GameDriver d = GameDriver.start();
        d.toMainMenu();
        assertEquals( "exhibition is the first main menu item", 0, d.num( "menuCursor" ) );
        d.startExhibition(); // setup, versus view, the match
        assertEquals( "singles", false, d.engine( "doubles" ) );

        final int[] setScores = ( int[] )d.get( "setScores" );
        // A decided point shows as a nonzero point score, or as a nonzero set score if it ended a
        // game.
        d.serveUntil( "a decided point", () -> d.num( "currentScore" ) != 0 || setScores[0] != 0 );
        assertTrue( d.num( "currentScore" ) != 0 || setScores[0] != 0 );
    }
}
