/*
 * Tests the tennis scoring rules by calling the canvas's private awardPoint directly in one match
 * started for the whole class, with the game loop paused so only the test changes the score.
 * Before each test the set, game, server, tiebreak and match fields are reset to a fresh start, so
 * the tests do not depend on their order. Points and games are packed as home << 8 | away; for
 * example, 3 << 8 | 1 is home 3, away 1.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scoring rules, through the canvas's own scoring code in a started match. */
public class ScoringRulesTest {

    /**
     * Shared by every test: started once in startMatch and reset field by field in freshMatch.
     */
    private static GameDriver d;
    /**
     * The tests write into this array and read the game counts from it after each point, so they
     * rely on it being the canvas's own array.
     */
    private int[] sets;

    @BeforeClass
    public static void startMatch() throws Exception {
        d = GameDriver.start();
        d.toMainMenu();
        d.startExhibition();
        GameDriver.set( d.canvas, "paused", true ); // the game loop stands still
    }

    @Before
    public void freshMatch() throws Exception {
        sets = ( int[] )d.get( "setScores" );
        sets[0] = sets[1] = sets[2] = 0;
        GameDriver.set( d.canvas, "setIndex", ( byte )0 );
        GameDriver.set( d.canvas, "currentScore", 0 );
        GameDriver.set( d.canvas, "currentServer", ( byte )0 );
        GameDriver.set( d.canvas, "tiebreakActive", false );
        GameDriver.set( d.canvas, "matchOver", false );
        // With modeIndex 2 one won set ends the match, as the tiebreak test shows; aSetIsWon
        // switches to 3, where two sets are needed.
        GameDriver.set( d.canvas, "modeIndex", ( byte )2 );
    }

    /** A point won by the home side (0) or the away side (2). */
    private void point( int winner ) throws Exception {
        // awardPoint is private and takes two bytes: the winning side and the current setIndex,
        // which is read back from the canvas on each call.
        Method m = d.canvas.getClass().getDeclaredMethod( "awardPoint", byte.class, byte.class );
        m.setAccessible( true );
        m.invoke( d.canvas, ( byte )winner, ( Byte )d.get( "setIndex" ) );
    }

    @Test
    public void deuceAdvantageAndBackToDeuce() throws Exception {
        // At 3 << 8 | 3 each side has three points; a home point makes 4 << 8 | 3, the home
        // advantage.
        GameDriver.set( d.canvas, "currentScore", 3 << 8 | 3 );
        point( 0 );
        assertEquals( "advantage home", 4 << 8 | 3, d.num( "currentScore" ) );
        point( 2 );
        assertEquals( "deuce", 3 << 8 | 3, d.num( "currentScore" ) );
        point( 2 );
        assertEquals( "advantage away", 3 << 8 | 4, d.num( "currentScore" ) );
        // From away advantage one more away point wins the game: the away count in the low byte of
        // sets[0] becomes 1 and the point score returns to 0.
        point( 2 );
        assertEquals( "game away", 1, sets[0] );
        assertEquals( 0, d.num( "currentScore" ) );
    }

    @Test
    public void pointsCountToAGameAndTheServerChanges() throws Exception {
        point( 0 );
        point( 0 );
        point( 2 );
        assertEquals( 2 << 8 | 1, d.num( "currentScore" ) );
        point( 0 );
        assertEquals( 3 << 8 | 1, d.num( "currentScore" ) );
        assertEquals( ( byte )0, d.get( "currentServer" ) );
        point( 0 );
        // The fourth home point wins the game, so sets[0] becomes 1 << 8 and the serve passes from
        // side 0 to side 2.
        assertEquals( 1 << 8, sets[0] );
        assertEquals( ( byte )2, d.get( "currentServer" ) );
    }

    @Test
    public void aSetIsWonAtSixByTwoAndThreeSetsNeedTwo() throws Exception {
        GameDriver.set( d.canvas, "modeIndex", ( byte )3 );
        // At 5-5 in games and 3 << 8 in points, one home point wins a game; 6-5 is not yet two
        // games clear.
        sets[0] = 5 << 8 | 5;
        GameDriver.set( d.canvas, "currentScore", 3 << 8 );
        point( 0 );
        assertEquals( "6-5 goes on", 0, d.num( "setIndex" ) );
        GameDriver.set( d.canvas, "currentScore", 3 << 8 );
        point( 0 );
        assertEquals( "7-5 ends the set", 1, d.num( "setIndex" ) );
        assertEquals( false, d.get( "matchOver" ) );
        // Second set at 5-0; the home game makes 6-0 and a second set won, which ends a match of
        // modeIndex 3.
        sets[1] = 5 << 8;
        GameDriver.set( d.canvas, "currentScore", 3 << 8 );
        point( 0 );
        assertEquals( true, d.get( "matchOver" ) );
        assertEquals( 5, d.get( d.canvas.getClass(), "pointResult" ) );
    }

    @Test
    public void tiebreakAtSixAllServerChangesOnOddPointsAndWinsTheSet() throws Exception {
        // At home 5, away 6, the home game makes 6-6, and the set goes to a tiebreak.
        sets[0] = 5 << 8 | 6;
        GameDriver.set( d.canvas, "currentScore", 3 << 8 );
        point( 0 );
        assertEquals( true, d.get( "tiebreakActive" ) );
        byte server = ( Byte )d.get( "currentServer" );
        point( 2 );
        // The serve changes after the first tiebreak point and then stays the same for the second
        // one.
        assertEquals( "after the first point", server == 0 ? 2 : 0, ( ( Byte )d.get( "currentServer" ) ).intValue() );
        point( 2 );
        assertEquals( "after two points the same server", server == 0 ? 2 : 0, ( ( Byte )d.get( "currentServer" ) ).intValue() );
        for ( int i = 0; i < 6; i++ ) {
            point( 0 );
        }
        // After two away and six home points the tiebreak score is packed the same way: 6 << 8 |
        // 2.
        assertEquals( 6 << 8 | 2, d.num( "tiebreakScore" ) );
        point( 0 );
        // The seventh home point wins the tiebreak 7-2, so the set is recorded as 7-6 and the
        // one-set match ends.
        assertEquals( 7 << 8 | 6, sets[0] );
        assertEquals( true, d.get( "matchOver" ) );
    }
}
