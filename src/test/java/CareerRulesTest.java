/*
 * Tests the career's booking rules without playing: private canvas methods are called by
 * reflection on one game that is started once and kept paused, so its loop leaves the fields
 * alone. Before each test, resetCareer clears the career and the round arrays are fetched again.
 * bookMatch writes a one-set score and the win or loss code into the fields that
 * recordCareerResult reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The career's booking rules, through the canvas's own code after a match. */
public class CareerRulesTest {

    /**
     * Shared by every test, and set once in startGame.
     */
    private static GameDriver d;
    private int[] prizes;
    private int[] points;

    @BeforeClass
    public static void startGame() throws Exception {
        d = GameDriver.start();
        d.toMainMenu();
        GameDriver.set( d.canvas, "paused", true ); // the game loop stands still
    }

    @Before
    public void freshCareer() throws Exception {
        // The round arrays are read only after the reset.
        call( "resetCareer" );
        prizes = ( int[] )d.get( "roundPrizes" );
        points = ( int[] )d.get( "roundPoints" );
        // A zero tally makes a match's points just its games difference.
        GameDriver.set( d.get( "matchEngine" ).getClass(), "playerServiceWinners", 0 );
    }

    private static void call( String method ) throws Exception {
        Method m = d.canvas.getClass().getDeclaredMethod( method );
        m.setAccessible( true );
        m.invoke( d.canvas );
    }

    /** Books a finished one-set match: home games, away games, won or lost. */
    private void bookMatch( int home, int away ) throws Exception {
        ( ( int[] )d.get( "setScores" ) )[0] = home << 8 | away;
        // Code 5 marks a won match and 6 a lost one, the same values the exhibition tests see at
        // the end of a match.
        GameDriver.set( d.canvas.getClass(), "pointResult", home > away ? 5 : 6 );
        call( "recordCareerResult" );
    }

    @Test
    public void pointsAreTheGamesDifferencePlusAQuarterOfTheTally() throws Exception {
        // A 6-3 win with a tally of 9 gives 3 + 9 / 4 = 5 points, so 5000 in prize. The round
        // stays open with one win.
        GameDriver.set( d.get( "matchEngine" ).getClass(), "playerServiceWinners", 9 );
        bookMatch( 6, 3 );
        assertEquals( 5, d.num( "matchPoints" ) );
        assertEquals( 5, points[0] );
        assertEquals( 5000, prizes[0] );
        assertEquals( 1, ( ( Number )d.get( "roundWins" ) ).intValue() );
        assertEquals( 0, ( ( Number )d.get( "roundIndex" ) ).intValue() );
    }

    @Test
    public void fourWinsCloseTheRoundWithItsPrize() throws Exception {
        // Four 6-2 wins give 4 points each, so 16. The round then pays 160000 plus 16000 and the
        // next round opens with its wins reset.
        for ( int i = 0; i < 4; i++ ) {
            bookMatch( 6, 2 );
        }
        assertEquals( 160000 + 16 * 1000, prizes[0] );
        assertEquals( prizes[0], d.num( "totalPrize" ) );
        assertEquals( 52, d.num( "resultCodes" ) & 0xff );
        assertEquals( 47, d.num( "resultCodes" ) >> 8 & 0xff );
        assertEquals( 1, ( ( Number )d.get( "roundIndex" ) ).intValue() );
        assertEquals( true, d.get( "matchWonFlag" ) );
        assertEquals( 0, ( ( Number )d.get( "roundWins" ) ).intValue() );
    }

    @Test
    public void aLossClosesTheRoundPayingByTheWinsBeforeIt() throws Exception {
        // Two 6-4 wins give 2 + 2 = 4 points. The lost match adds no points and ends the round at
        // 40000 + 4000.
        bookMatch( 6, 4 );
        bookMatch( 6, 4 );
        bookMatch( 3, 6 );
        assertEquals( 40000 + 4 * 1000, prizes[0] );
        assertEquals( 50, d.num( "resultCodes" ) & 0xff );
        assertEquals( 1, ( ( Number )d.get( "roundIndex" ) ).intValue() );
        assertEquals( false, d.get( "matchWonFlag" ) );
    }

    @Test
    public void galleryPicturesUnlockAtEveryTwentyPoints() throws Exception {
        // Three 6-0 wins reach 18 points, short of 20. The fourth win, 6-4, adds 2 to make exactly
        // 20, which sets bit 0 but not bit 6.
        bookMatch( 6, 0 );
        bookMatch( 6, 0 );
        bookMatch( 6, 0 );
        assertEquals( 0, d.num( "achievementBits" ) & 1 );
        bookMatch( 6, 4 );
        assertEquals( 20, d.num( "matchPoints" ) );
        assertEquals( 1, d.num( "achievementBits" ) & 1 );
        assertEquals( 0, d.num( "achievementBits" ) >> 6 & 1 );
    }

    @Test
    public void theFourthRoundEndsTheCareerIntoTheHallOfFameInOrder() throws Exception {
        byte[][] names = ( byte[][] )d.get( "hallOfFameNames" );
        int[] scores = ( int[] )d.get( "hallOfFameScores" );
        names[0] = new byte[]{ 'T', 'O', 'P', 0, 0, 0, 0, 0 };
        scores[0] = 900000;
        names[1] = new byte[]{ 'L', 'O', 'W', 0, 0, 0, 0, 0 };
        scores[1] = 1000;
        GameDriver.set( d.canvas, "playerName", new byte[]{ 'N', 'E', 'W', 0, 0, 0, 0, 0 } );
        // The 6-1 win gives 5 points, and the first loss closes round 1 at 20000 + 5000 = 25000.
        // The three later losses end rounds 2 to 4 with nothing added. The total falls between
        // 900000 and 1000, so NEW takes row 1 and pushes LOW down to row 2.
        bookMatch( 6, 1 ); // round 1: one win, then losses
        for ( int round = 0; round < 4; round++ ) {
            bookMatch( 0, 6 );
        }
        assertEquals( 4, ( ( Number )d.get( "roundIndex" ) ).intValue() );
        assertEquals( true, d.get( "allRoundsDone" ) );
        assertEquals( 25000, d.num( "totalPrize" ) );
        assertArrayEquals( new byte[]{ 'N', 'E', 'W', 0, 0, 0, 0, 0 }, names[1] );
        assertEquals( 25000, scores[1] );
        assertArrayEquals( new byte[]{ 'L', 'O', 'W', 0, 0, 0, 0, 0 }, names[2] );
        assertEquals( true, d.get( "hallOfFameChanged" ) );
    }
}
