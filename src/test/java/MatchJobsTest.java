/*
 * Plays exhibition matches through GameDriver to check the setup menu values, baseline movement
 * and the doubles serve order. It also checks pausing by soft key or by hiding the canvas, the
 * statistics screen with its rematch, and the cheat keys. Engine statics and player records are
 * read and written by reflection. The return test pauses the loop, places the players and ball by
 * hand, and calls the engine's private tryReturn directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class MatchJobsTest {

    /**
     * Sums sixteen static counters of the engine class, for the player and the opponent; a sum
     * above zero means some point was counted.
     */
    private static int tallies( GameDriver d ) throws Exception {
        String[] names = { "playerFirstServesIn", "playerSecondServesIn", "playerServiceWinners", "playerDoubleFaults", "playerErrors",
                "playerNetWinners", "playerBaselineWinners", "playerWinners", "opponentFirstServesIn", "opponentSecondServesIn", "opponentServiceWinners",
                "opponentDoubleFaults", "opponentErrors", "opponentNetWinners", "opponentBaselineWinners", "opponentWinners" };
        int sum = 0;
        for ( String n : names ) {
            sum += ( Integer )GameDriver.get( d.get( "matchEngine" ).getClass(), n );
        }
        return sum;
    }

    @Test
    public void exhibitionSinglesSetupMovementAndAWonMatch() throws Exception {
        GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.enableCheat();
        d.openMainMenuItem( 0 );
        d.waitScreen( 9 );
        // Each right press on the first row toggles singles and doubles.
        d.press( GameDriver.RIGHT, GameDriver.RIGHT ); // doubles and back to singles
        d.press( GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT ); // difficulty 3
        // From 0, left wraps to 3, and the right press below wraps back to 0.
        d.press( GameDriver.DOWN, GameDriver.LEFT ); // match length: 3 (three sets) wraps from 0
        d.press( GameDriver.RIGHT ); // back to 0: two games
        d.press( GameDriver.DOWN, GameDriver.RIGHT ); // court 34: clay
        assertEquals( false, d.engine( "doubles" ) );
        assertEquals( ( byte )3, d.get( "speedLevel" ) );
        assertEquals( ( byte )0, d.get( "modeIndex" ) );
        assertEquals( ( byte )34, d.get( "courtId" ) );
        d.press( GameDriver.FIRE );
        assertEquals( "versus view", 63, d.num( "leftSoftLabel" ) );
        assertEquals( "/clay.png", GameDriver.get( d.get( "matchEngine" ).getClass(), "courtFile" ) );
        d.press( GameDriver.FIRE );
        d.waitGameState( 6 );
        assertEquals( 3, ( ( Number )d.engine( "difficulty" ) ).intValue() );
        // Engine values such as friction are set only when the match is built, at game state 6.
        assertEquals( 4096, GameDriver.get( d.get( "matchEngine" ).getClass(), "surfaceFriction" ) );
        d.press( GameDriver.FIRE );
        d.waitGameState( 2 );

        // the joystick moves the server along the baseline
        Object p = GameDriver.get( d.player( 0 ), "position" );
        int x = ( Integer )GameDriver.get( p, "x" );
        d.hold( GameDriver.RIGHT, 600 );
        // Holding right for 600 ms must move player 0's x forward.
        assertTrue( ( Integer )GameDriver.get( p, "x" ) > x );

        // Two won games end the default two-game match, so the score is 2 << 8 = 512 and the
        // result is 5.
        d.cheatGame( '*' );
        d.cheatGame( '*' );
        d.waitGameState( 5 );
        assertEquals( true, d.get( "matchOver" ) );
        assertEquals( 5, d.get( d.canvas.getClass(), "pointResult" ) ); // the win banner
        assertEquals( 2 << 8, ( ( int[] )d.get( "setScores" ) )[0] );
    }

    @Test
    public void doublesPutsFourPlayersOnCourtAndFollowsTheServeOrder() throws Exception {
        GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.enableCheat();
        // One right press on the first row selects doubles.
        d.startExhibition( GameDriver.RIGHT );
        assertEquals( true, d.engine( "doubles" ) );
        for ( int i = 0; i < 4; i++ ) {
            Object pos = GameDriver.get( d.player( i ), "position" );
            assertNotEquals( "player " + i + " placed", 0, GameDriver.get( pos, "z" ) );
        }
        assertEquals( ( byte )5, GameDriver.get( d.player( 0 ), "state" ) ); // the player serves first
        d.cheatGame( '*' );
        d.waitGameState( 2 );
        // After the first game, currentServer reads 2 and player 2 serves; after the second, it
        // reads 0, yet player 1 serves.
        assertEquals( ( byte )2, d.get( "currentServer" ) );
        assertEquals( ( byte )6, GameDriver.get( d.player( 2 ), "state" ) ); // an opponent serves
        d.cheatGame( '#' );
        d.waitGameState( 2 );
        assertEquals( ( byte )0, d.get( "currentServer" ) );
        assertEquals( "the partner serves the third game", ( byte )6, GameDriver.get( d.player( 1 ), "state" ) );
        d.cheatGame( '#' );
        d.waitGameState( 5 );
        assertEquals( 6, d.get( d.canvas.getClass(), "pointResult" ) ); // lost 1-2
    }

    @Test
    public void pauseBySoftKeyOrHidingResumesTheSamePointAndQuitConfirms() throws Exception {
        GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.startExhibition();
        Object player = d.player( 0 );
        // frameTime is recorded so the time spent hidden can be checked below.
        long start = ( Long )GameDriver.get( player, "frameTime" );

        Display display = Display.getDisplay( ( MIDlet )d.midlet );
        // Showing another Displayable hides the canvas, which must switch to the pause screen 16
        // in game state 1.
        display.setCurrent( new Form( "call" ) );
        d.waitScreen( 16 );
        assertEquals( 1, d.gameState() );
        Thread.sleep( 1000 );
        display.setCurrent( ( javax.microedition.lcdui.Displayable )d.canvas );
        d.waitFor( "shown again", 5000, () -> !( Boolean )d.get( "paused" ) );
        // frameTime moves on by at least the hidden second, so play does not jump by that gap.
        assertTrue( "hidden time shifted out", ( Long )GameDriver.get( player, "frameTime" ) - start >= 1000 );
        d.press( GameDriver.FIRE ); // resume
        d.waitGameState( 2 );
        assertEquals( ( byte )5, GameDriver.get( player, "state" ) ); // still waiting to serve

        d.press( GameDriver.SOFT_LEFT );
        d.waitScreen( 16 );
        // In the pause menu, left then fire picks quit, and screen 18 asks to confirm it.
        d.press( GameDriver.LEFT, GameDriver.FIRE ); // quit
        d.waitScreen( 18 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 8 );
        assertEquals( 1, d.gameState() );
    }

    @Test
    public void statisticsShowTheTalliesThenRematchOrBack() throws Exception {
        final GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.enableCheat();
        d.startExhibition();
        // Points are served until some counter moves, so the frozen check below compares against a
        // nonzero sum.
        d.serveUntil( "a tally", () -> tallies( d ) > 0 );
        d.waitGameState( 2 );
        d.finishMatch( '*' );
        int counted = tallies( d ); // the match is over: nothing counts any more
        Object opponent = d.get( "iconMain" );
        d.press( GameDriver.FIRE );
        d.waitScreen( 91 );
        assertEquals( counted, tallies( d ) );
        // Fire on the statistics screen returns to setup screen 9 with the same opponent icon. The
        // new match clears every counter once it is built.
        d.press( GameDriver.FIRE ); // rematch
        assertEquals( 9, d.num( "screen" ) );
        assertEquals( opponent, d.get( "iconMain" ) );
        d.press( GameDriver.FIRE );
        d.waitGameState( 6 );
        assertEquals( 0, tallies( d ) );
        d.press( GameDriver.FIRE );
        d.cheatGame( '#' );
        d.cheatGame( '#' );
        d.waitGameState( 5 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 91 );
        // Soft right leaves the statistics screen for the main menu.
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 8 );
    }

    @Test
    public void theOpponentStrikesTheServeBackTowardTheNet() throws Exception {
        final GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.startExhibition();
        // Waits until player 2 is the last computer striker, so that the engine state is set while
        // the rally is in progress.
        d.serveUntil( "the opponent's return", () -> ( Byte )d.engine( "lastComputerStriker" ) == 2 );

        // A deep, high ball with the player at the net: the short shot of the deep centre
        GameDriver.set( d.canvas, "paused", true );
        Object e = d.get( "matchEngine" );
        GameDriver.set( GameDriver.get( d.player( 0 ), "position" ), "z", -20000 );
        Object far = GameDriver.get( d.player( 2 ), "position" );
        GameDriver.set( far, "x", 0 );
        GameDriver.set( far, "z", 100000 );
        // Both the previous and the current ball position get the same point, so the ball has no
        // motion of its own between them.
        for ( String v : new String[]{ "previousBallPos", "ballPos" } ) {
            Object p = GameDriver.get( e, v );
            GameDriver.set( p, "x", 0 );
            GameDriver.set( p, "y", 20000 );
            GameDriver.set( p, "z", 99000 );
        }
        GameDriver.set( GameDriver.get( e, "ballDirection" ), "z", 8192 );
        GameDriver.set( e, "bounceCount", 1 );
        GameDriver.set( e, "hardServe", false );
        GameDriver.set( e, "downShotChance", ( byte )11 );
        Method m = e.getClass().getDeclaredMethod( "tryReturn", int.class, int.class, int.class );
        m.setAccessible( true );
        // The last argument selects player 2 as the striker; the result must be animation 0 and a
        // negative z velocity, toward the net.
        m.invoke( e, 1000, 0, 2 );
        assertEquals( ( byte )0, GameDriver.get( d.player( 2 ), "animation" ) );
        assertTrue( "toward the net", ( Integer )GameDriver.get( GameDriver.get( e, "ballVelocity" ), "z" ) < 0 );
    }

    @Test
    public void cheatStarWinsAndPoundLosesTheCurrentGame() throws Exception {
        GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.enableCheat();
        // Two down presses reach the third row, and two right presses set one set.
        d.startExhibition( GameDriver.DOWN, GameDriver.DOWN, GameDriver.RIGHT, GameDriver.RIGHT ); // one set
        int[] sets = ( int[] )d.get( "setScores" );
        d.cheatGame( '*' );
        // A won game makes 1 << 8 = 256, a lost one adds 1 to make 257, and each booked game
        // clears the point score.
        assertEquals( 1 << 8, sets[0] );
        d.cheatGame( '#' );
        assertEquals( 1 << 8 | 1, sets[0] );
        assertSame( 0, d.num( "currentScore" ) );
    }
}
