import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchStartTest {

    @Test
    public void startsPlaysAnExhibitionPointAndScoresIt() throws Exception {
        final GameDriver d = GameDriver.start();
        d.toMainMenu();
        assertEquals( "exhibition is the first main menu item", 0, d.num( "menuCursor" ) );
        d.press( GameDriver.FIRE );
        d.waitScreen( 9 );
        d.press( GameDriver.FIRE ); // setup accepted: the versus view
        d.press( GameDriver.FIRE ); // the match starts, waiting before the serve
        assertEquals( 6, d.get( d.canvas.getClass(), "gameState" ) );
        assertEquals( "singles", false, d.engine( "twoCarMode" ) );
        d.press( GameDriver.FIRE );
        assertEquals( 2, d.get( d.canvas.getClass(), "gameState" ) );

        // Serve ('4' in the default key layout 55: meter, then toss and hit) until the engine
        // decides a point.
        final int[] setScores = ( int[] )d.get( "setScores" );
        d.waitFor( "a decided point", 90000, new GameDriver.Check() {
            public boolean ok() throws Exception {
                if ( d.num( "currentScore" ) != 0 || setScores[0] != 0 ) {
                    return true;
                }
                if ( ( Byte )GameDriver.get( d.car( 0 ), "fault" ) == 5
                        && ( Integer )d.get( d.canvas.getClass(), "gameState" ) == 2 ) {
                    d.press( '4' );
                    Thread.sleep( 300 );
                    d.press( '4' );
                }
                return false;
            }
        } );
        assertTrue( d.num( "currentScore" ) != 0 || setScores[0] != 0 );
    }
}
