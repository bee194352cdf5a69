/*
 * Drives the packaged game through its career menus with GameDriver key presses, then checks the
 * canvas's fields by reflection and the saved "career" and "hof" record stores. The helpers
 * newCareer, leaveCareer, continueCareer and playMatch each wait for the screen a key leads to
 * before the next press, so a test can chain them, each step starting on the screen the previous
 * one ended on. Each test starts a game with empty record stores. The continue and gallery tests
 * restart the same emulator, so the stores written earlier are read back. Match results are forced
 * with the cheat keys, which work only after enableCheat.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CareerJobsTest {

    /**
     * The career record is read as 116-byte slots whose first 8 bytes hold the name; slot 2, for
     * example, spans bytes 232 to 239.
     */
    private static byte[] slotName( byte[] career, int slot ) {
        return Arrays.copyOfRange( career, slot * 116, slot * 116 + 8 );
    }

    private static byte[] name( String s ) {
        // Names compare as 8 zero-padded bytes: "BAD" becomes B, A, D and five zeros.
        return Arrays.copyOf( s.getBytes(), 8 );
    }

    /** Main menu, career, new: types the name on the digit keys and confirms it. */
    private static void newCareer( GameDriver d, int... taps ) throws Exception {
        d.openMainMenuItem( 1 );
        d.waitScreen( 11 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 36 );
        d.press( taps );
        // No wait follows the confirm, because the next screen depends on the case: the overview
        // when a slot is free, the overwrite warning when all five are used.
        d.press( GameDriver.FIRE );
    }

    /** From the career overview back to the main menu, confirming the quit. */
    private static void leaveCareer( GameDriver d ) throws Exception {
        // Screen 18 asks to confirm the quit, and screen 8 is the main menu that toMainMenu also
        // ends on.
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 18 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 8 );
    }

    /** Plays a career match to its end with the cheat ('*' wins, '#' loses each game). */
    private static void playMatch( GameDriver d, int cheatKey ) throws Exception {
        // Fire leads from the round screen to game state 6, and a second fire starts play. After
        // the last game, fire opens the statistics screen 91, and a third fire moves on to screen
        // 103.
        d.press( GameDriver.FIRE );
        d.waitGameState( 6 );
        d.press( GameDriver.FIRE );
        d.finishMatch( cheatKey );
        d.press( GameDriver.FIRE );
        d.waitScreen( 91 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 103 );
    }

    @Test
    public void newCareerTypesANameSavesItInTheNextSlotAndOverwritesWhenFull() throws Exception {
        final GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.openMainMenuItem( 1 );
        d.waitScreen( 11 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 36 );
        // Two taps on key 2 cycle its letters to B.
        d.press( '2', '2' ); // B
        // Waiting for nameTyping to clear makes the next '2' start a new letter instead of cycling
        // B on.
        d.waitFor( "the letter committed", 3000, () -> !( Boolean )d.get( "nameTyping" ) );
        // Each key differs from the one before, so each press commits the previous letter.
        d.press( '2', '3', '4' ); // A, D, G
        d.press( GameDriver.SOFT_RIGHT ); // deletes the G
        assertArrayEquals( name( "BAD" ), ( byte[] )d.get( "playerName" ) );
        d.press( GameDriver.FIRE );
        d.waitScreen( 39 );
        // The slot is saved as soon as the name is confirmed, before the career is left.
        assertArrayEquals( name( "BAD" ), slotName( GameDriver.record( "career" ), 0 ) );
        leaveCareer( d );

        // One tap gives each key's first letter: '3' D in slot 1, '4' G in slot 2, '5' J in slot
        // 3, '6' M in slot 4.
        for ( int slot = 1; slot < 5; slot++ ) {
            newCareer( d, '2' + slot );
            d.waitScreen( 39 );
            leaveCareer( d );
        }
        assertArrayEquals( name( "M" ), slotName( GameDriver.record( "career" ), 4 ) );

        newCareer( d, '9' ); // W: all five slots are used
        assertEquals( "the overwrite warning", 69, d.num( "leftSoftLabel" ) );
        d.press( GameDriver.FIRE );
        d.waitScreen( 38 );
        assertEquals( 5, d.num( "menuCount" ) );
        // Row three is slot 2, which held G; only that slot is replaced, as the checks below show.
        d.press( GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE ); // the third row: slot 2
        d.waitScreen( 39 );
        leaveCareer( d );
        byte[] career = GameDriver.record( "career" );
        assertArrayEquals( name( "W" ), slotName( career, 2 ) );
        assertArrayEquals( name( "BAD" ), slotName( career, 0 ) );
        assertArrayEquals( name( "M" ), slotName( career, 4 ) );
    }

    /**
     * Reads four bytes big-endian: 00 00 4E 20 gives 20000.
     */
    private static int readInt( byte[] d, int off ) {
        return ( d[off] & 0xff ) << 24 | ( d[off + 1] & 0xff ) << 16 | ( d[off + 2] & 0xff ) << 8 | d[off + 3] & 0xff;
    }

    @Test
    public void careerRoundsBookPointsAndPrizesToTheHallOfFame() throws Exception {
        final GameDriver d = GameDriver.start();
        d.toMainMenu();
        // The cheat must be on before the career starts, because playMatch relies on '*' and '#'.
        d.enableCheat();
        newCareer( d, '2' ); // A
        d.waitScreen( 39 );
        d.press( GameDriver.RIGHT, GameDriver.RIGHT );
        assertEquals( "prizes and points tab", 42, d.num( "optionTab" ) );
        d.press( GameDriver.RIGHT );
        assertEquals( "results tab", 40, d.num( "optionTab" ) );
        d.press( GameDriver.FIRE );
        d.waitScreen( 43 ); // round 1 and its opponent

        playMatch( d, '*' ); // won 6-0 in one set
        // Home games sit above bit 8 and away games in the low byte, so 6-0 is 1536.
        assertEquals( 6 << 8, ( ( int[] )d.get( "setScores" ) )[0] );
        int tally = ( Integer )GameDriver.get( d.get( "matchEngine" ).getClass(), "playerServiceWinners" );
        // Points are the games difference plus a quarter of the service-winner tally, using
        // integer division: a tally of 9 gives 6 + 2 = 8 points and an 8000 prize.
        int points = 6 + tally / 4;
        assertEquals( points, d.num( "matchPoints" ) );
        assertEquals( points * 1000, ( ( int[] )d.get( "roundPrizes" ) )[0] );
        d.press( GameDriver.FIRE );
        d.waitScreen( 43 );
        byte[] career = GameDriver.record( "career" );
        // With the career in slot 0, the points sit at offset 0x69 and the round prize at 0x14.
        assertEquals( points, readInt( career, 0x69 ) );
        assertEquals( points * 1000, readInt( career, 0x14 ) );

        playMatch( d, '#' ); // a loss ends the round: one win pays 20000 and the points
        int total = 20000 + points * 1000;
        assertEquals( total, d.num( "totalPrize" ) );
        assertEquals( 49, d.num( "resultCodes" ) & 0xff );
        d.press( GameDriver.FIRE );
        d.waitScreen( 44 );
        // Rounds 2 to 4 are each lost in their first match and add nothing. The fourth round ends
        // the career and returns to the overview.
        for ( int round = 2; round <= 4; round++ ) {
            playMatch( d, '#' );
            d.press( GameDriver.FIRE );
        }
        d.waitScreen( 39 );
        assertEquals( total, d.num( "totalPrize" ) );
        byte[] hof = GameDriver.record( "hof" );
        assertArrayEquals( name( "A" ), Arrays.copyOf( hof, 8 ) );
        // A hall of fame entry is the 8-byte name followed by the total as a big-endian int.
        assertEquals( total, readInt( hof, 8 ) );
        d.press( GameDriver.FIRE );
        d.waitScreen( 108 ); // the career's end
        assertEquals( true, d.get( "hallOfFameChanged" ) );
        d.press( GameDriver.FIRE );
        d.waitScreen( 8 );
    }

    /** Main menu, career, continue: picks the first listed slot. */
    private static void continueCareer( GameDriver d ) throws Exception {
        d.openMainMenuItem( 1 );
        d.waitScreen( 11 );
        // Right moves from new to continue; the slot list follows.
        d.press( GameDriver.RIGHT, GameDriver.FIRE );
        d.waitScreen( 38 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 39 );
    }

    @Test
    public void continueRestoresTheSlotAndTheMatchLeftInProgress() throws Exception {
        final GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.enableCheat();
        newCareer( d, '3', '3' ); // E
        d.waitScreen( 39 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 43 );
        d.press( GameDriver.FIRE );
        d.waitGameState( 6 );
        d.press( GameDriver.FIRE );
        // Two won games leave a match in progress at 2-0, which the quit below leaves unfinished.
        d.cheatGame( '*' );
        d.cheatGame( '*' );
        d.waitGameState( 2 );
        d.press( GameDriver.SOFT_LEFT );
        d.waitScreen( 16 );
        d.press( GameDriver.LEFT, GameDriver.FIRE ); // quit the match
        d.waitScreen( 18 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 8 );
        // Exiting destroys the MIDlet. restart then reopens the game in the same emulator, so the
        // career store is kept.
        d.exitGame();

        d.restart();
        d.toMainMenu();
        continueCareer( d );
        assertArrayEquals( name( "E" ), ( ( byte[][] )d.get( "slotNames" ) )[0] );
        assertArrayEquals( name( "E" ), ( byte[] )d.get( "playerName" ) );
        // These values come back from the saved slot: the round code, and the 2-0 score stored as
        // 512.
        assertEquals( 47, d.num( "resultCodes" ) & 0xff );
        assertEquals( 2 << 8, ( ( int[] )d.get( "setScores" ) )[0] );
        d.press( GameDriver.FIRE );
        d.waitScreen( 43 );
        d.press( GameDriver.FIRE );
        d.waitGameState( 6 );
        assertEquals( "the match resumes at its score", 2 << 8, ( ( int[] )d.get( "setScores" ) )[0] );
        assertEquals( ( byte )2, d.get( "modeIndex" ) );
    }

    @Test
    public void galleryOpensUnlockedPicturesFromTheOverviewAndThePauseMenu() throws Exception {
        final GameDriver d = GameDriver.start();
        d.toMainMenu();
        // 580 bytes hold five 116-byte slots. Bytes 0xC and 0x10 start big-endian ints, so writing
        // the low byte alone sets them to 1 and 47.
        byte[] career = new byte[580];
        career[0] = 'A';
        career[0xC + 3] = 1; // picture 0 unlocked
        career[0x10 + 3] = 47; // round 1 under way
        RecordStore rs = RecordStore.openRecordStore( "career", true );
        rs.addRecord( career, 0, career.length );
        rs.closeRecordStore();
        // The record is added once the game is at the main menu, after its startup read. The exit
        // and restart below make the game load it.
        d.exitGame();
        d.restart();
        d.toMainMenu();
        continueCareer( d );
        d.press( GameDriver.RIGHT );
        assertEquals( 41, d.num( "optionTab" ) );
        // The view key appears only once picture 0 is known to be unlocked.
        d.waitFor( "the view key", 5000, () -> d.num( "leftSoftLabel" ) == 68 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 149 );
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 39 );
        d.press( GameDriver.DOWN );
        assertEquals( 1, d.num( "galleryIndex" ) );
        // Picture 1 is locked, so the left soft key has no label and fire leaves the screen
        // unchanged.
        d.waitFor( "picture 1 locked", 5000, () -> d.num( "leftSoftLabel" ) == -1 );
        d.press( GameDriver.FIRE );
        assertEquals( 39, d.num( "screen" ) );

        d.press( GameDriver.LEFT, GameDriver.FIRE ); // results tab, round 1
        d.waitScreen( 43 );
        d.press( GameDriver.FIRE );
        d.waitGameState( 6 );
        d.press( GameDriver.FIRE );
        d.waitGameState( 2 );
        d.press( GameDriver.SOFT_LEFT );
        d.waitScreen( 16 );
        // The pause menu's gallery item opens the overview on the gallery tab, and soft right
        // returns to the pause screen 16.
        d.press( GameDriver.RIGHT, GameDriver.FIRE ); // gallery
        d.waitScreen( 39 );
        assertEquals( 41, d.num( "optionTab" ) );
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 16 );
    }
}
