/*
 * Checks the game's menus end to end by starting the game under the emulator, pressing keys and
 * reading the canvas's fields by name through GameDriver. Each test starts its own game, waits for
 * the screen number it expects after each key, then asserts on language, option, text, cheat,
 * hall-of-fame or exit state. Settings are checked for persistence by exiting, restarting and
 * reading the same fields again, and by reading the saved "set" record. Storage replaces the
 * emulator's record store manager so one test can make the phone look full and see that a failed
 * save keeps the old settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class MenuJobsTest {

    /** The phone's record storage, with as much free space as the test sets. */
    static class Storage extends MemoryRecordStoreManager {
        /**
         * Free space in bytes that every store reports: 1 << 20 = 1048576 by default, and 0 once a
         * test wants saves to fail.
         */
        int free = 1 << 20;

        /**
         * Ignores which store asks and returns free, so setting free to 0 makes every store look
         * full at once.
         */
        public int getSizeAvailable( RecordStoreImpl store ) {
            return free;
        }
    }

    /**
     * Reads the clip object's playing field by name and unboxes it, so the call fails if that
     * field is missing or not a Boolean.
     */
    private static boolean playing( Object clip ) throws Exception {
        return ( Boolean )GameDriver.get( clip, "playing" );
    }

    @Test
    public void startShowsSplashLoadingLanguageMenuThenMainMenu() throws Exception {
        final GameDriver d = GameDriver.start();
        // Right after start the screen number is at most -3, before the game has moved on to
        // screen -1.
        assertTrue( d.num( "screen" ) <= -3 );
        d.waitScreen( -1 );
        // FIRE is pressed only once loadPending has cleared, so the key acts on the finished
        // screen -1; the wait gives up after 20000.
        d.waitFor( "loading", 20000, () -> !( Boolean )d.get( "loadPending" ) );
        d.press( GameDriver.FIRE );
        d.waitScreen( 2 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 8 );
    }

    @Test
    public void forcedLanguageSkipsTheLanguageMenu() throws Exception {
        // The descriptor entry forces the German language, so after loading, FIRE goes straight to
        // screen 8 with no language menu (screen 2) in between.
        final GameDriver d = GameDriver.startWithJad( "UNITYFORCELANGUAGE: de" );
        // Screen and loading are checked together here, as there is no waitScreen(-1) before.
        d.waitFor( "loading", 20000, () -> d.num( "screen" ) == -1 && !( Boolean )d.get( "loadPending" ) );
        d.press( GameDriver.FIRE );
        d.waitScreen( 8 );
        assertEquals( ( byte )3, d.get( "languageIndex" ) );
        assertEquals( 1534, ( ( byte[] )d.get( "textData" ) ).length ); // de.fid
    }

    /** Main menu, options, the language row: the next language; back on the options screen. */
    private static void nextLanguageInOptions( GameDriver d ) throws Exception {
        // Item 3 of the main menu opens the options screen 12, where three DOWN presses reach the
        // fourth row, the language row.
        d.openMainMenuItem( 3 );
        d.waitScreen( 12 );
        d.press( GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE );
        d.waitScreen( 2 );
        // One DOWN from the current language picks the next one: French goes to Italian here, and
        // Italian to the following entry.
        d.press( GameDriver.DOWN, GameDriver.FIRE );
        d.waitScreen( 12 );
    }

    @Test
    public void languageChosenAtStartAndInOptionsIsSavedAndRestored() throws Exception {
        GameDriver d = GameDriver.start();
        Storage storage = new Storage();
        ( ( Common )MIDletBridge.getMicroEmulator() ).setRecordStoreManager( storage );
        d.waitFor( "loading", 20000, () -> d.num( "screen" ) == -1 && !( Boolean )d.get( "loadPending" ) );
        d.press( GameDriver.FIRE );
        d.waitScreen( 2 );
        // One DOWN from the first entry picks index 1; its text data is 1641 bytes long.
        d.press( GameDriver.DOWN, GameDriver.FIRE ); // French
        d.waitScreen( 8 );
        assertEquals( ( byte )1, d.get( "languageIndex" ) );
        assertEquals( 1641, ( ( byte[] )d.get( "textData" ) ).length );

        nextLanguageInOptions( d ); // Italian
        assertEquals( 1599, ( ( byte[] )d.get( "textData" ) ).length );
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 8 );
        d.exitGame();
        // Byte 1 of the saved "set" record holds the language index, 2 for Italian.
        assertEquals( 2, GameDriver.record( "set" )[1] );

        d.restart();
        d.toMainMenu();
        assertEquals( ( byte )2, d.get( "languageIndex" ) );
        assertEquals( 1599, ( ( byte[] )d.get( "textData" ) ).length );

        // With the storage full, a save fails and the settings saved before stay
        storage.free = 0;
        // With free at 0, this language change has no room to be saved.
        nextLanguageInOptions( d ); // Spanish
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 8 );
        d.exitGame();
        // Byte 1 still holds 2, the value saved while there was room.
        assertEquals( 2, GameDriver.record( "set" )[1] );
    }

    @Test
    public void optionsToggleMusicHitSoundAndKeyLayoutAndKeepThem() throws Exception {
        GameDriver d = GameDriver.start();
        d.toMainMenu();
        // The clip is read once here; after the restart a new clip is read from the field instead.
        Object theme = d.get( "themeClip" );
        assertTrue( "the theme plays from the start", playing( theme ) );
        d.openMainMenuItem( 3 );
        d.waitScreen( 12 );
        // FIRE on the first options row turns the music off, and the clip stops at once.
        d.press( GameDriver.FIRE ); // music off
        assertFalse( playing( theme ) );
        d.press( GameDriver.DOWN, GameDriver.FIRE ); // hit sound off
        d.press( GameDriver.DOWN, GameDriver.FIRE ); // key layout
        assertEquals( 56, d.num( "keyLayout" ) );
        // After the layout change the low 16 bits of upKeys hold the key code '5'.
        assertEquals( '5', d.num( "upKeys" ) & 0xffff );
        // soundFlags is a static field, so it is read from the canvas class; its low two bits are
        // both clear after music and hit sound are off.
        int flags = ( ( Number )d.get( d.canvas.getClass(), "soundFlags" ) ).intValue();
        assertEquals( 0, flags & 3 );
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 8 );
        d.exitGame();

        d.restart();
        d.toMainMenu();
        assertEquals( 56, d.num( "keyLayout" ) );
        // The whole flags value must come back unchanged after the restart, not just its low two
        // bits.
        assertEquals( flags, ( ( Number )d.get( d.canvas.getClass(), "soundFlags" ) ).intValue() );
        assertFalse( "music stays off", playing( d.get( "themeClip" ) ) );

        // layout 56 serves with '5' at once in a match
        d.startExhibition();
        d.press( '5' );
        // With the restored layout, one '5' press in the match puts player 0 straight into state
        // -5.
        assertEquals( ( byte )-5, GameDriver.get( d.player( 0 ), "state" ) );
    }

    @Test
    public void helpPagesAndControlsPageAndScroll() throws Exception {
        GameDriver d = GameDriver.start();
        d.toMainMenu();
        // Item 4 opens screen 13, and FIRE there opens the text pages on screen 53 at page 0.
        d.openMainMenuItem( 4 );
        d.waitScreen( 13 );
        d.press( GameDriver.FIRE );
        d.waitScreen( 53 );
        assertEquals( 0, d.num( "textPage" ) );
        d.press( GameDriver.RIGHT );
        assertEquals( 1, d.num( "textPage" ) );
        // Pages wrap around: from page 1, two LEFT presses go 1 to 0 and then to 4, the last page.
        d.press( GameDriver.LEFT, GameDriver.LEFT );
        assertEquals( 4, d.num( "textPage" ) );
        // DOWN scrolls the page by one line and UP brings it back to 0.
        d.press( GameDriver.DOWN );
        assertEquals( 1, d.num( "textScroll" ) );
        d.press( GameDriver.UP );
        assertEquals( 0, d.num( "textScroll" ) );
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 13 );
        // RIGHT moves to the next entry of screen 13, and FIRE opens screen 54, whose sixth text
        // line must not be empty.
        d.press( GameDriver.RIGHT, GameDriver.FIRE );
        d.waitScreen( 54 );
        assertTrue( ( ( char[][] )d.get( "textLines" ) )[5].length > 0 );
    }

    @Test
    public void aboutShowsVersionAndTheCodeTogglesTheCheat() throws Exception {
        GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.openMainMenuItem( 5 );
        d.waitScreen( 14 );
        // Row 6 of the about text must contain the version string, including its two leading
        // spaces.
        String about = new String( ( ( char[][] )d.get( "textLines" ) )[6] );
        assertTrue( about, about.contains( "  1.0.0" ) );
        // The same key sequence toggles the cheat: the first entry turns it on and sets
        // cheatMessage, and the second turns it off.
        d.press( '*', '#', '6', '2', '7', '4', '2', '#' );
        assertEquals( true, d.get( "cheatEnabled" ) );
        assertEquals( true, d.get( "cheatMessage" ) );
        d.press( '*', '#', '6', '2', '7', '4', '2', '#' );
        assertEquals( false, d.get( "cheatEnabled" ) );
    }

    @Test
    public void hallOfFameShowsSavedEntriesOrItsEmptyLine() throws Exception {
        GameDriver d = GameDriver.start();
        d.toMainMenu();
        d.openMainMenuItem( 2 );
        d.waitScreen( 10 );
        // With no saved entries the first name starts with a 0 byte.
        assertEquals( 0, ( ( byte[][] )d.get( "hallOfFameNames" ) )[0][0] );

        // A 300-byte record holds the first entry's name in its first bytes and only byte 11 for
        // the score, which must read back as 100.
        byte[] hof = new byte[300];
        System.arraycopy( "ACE".getBytes(), 0, hof, 0, 3 );
        hof[11] = 100;
        // The store is written while the game runs, and the game is exited and restarted before
        // the check, so the entry must come from the store.
        RecordStore rs = RecordStore.openRecordStore( "hof", true );
        rs.addRecord( hof, 0, hof.length );
        rs.closeRecordStore();
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 8 );
        d.exitGame();
        d.restart();
        d.toMainMenu();
        d.openMainMenuItem( 2 );
        d.waitScreen( 10 );
        assertArrayEquals( new byte[]{ 'A', 'C', 'E', 0, 0, 0, 0, 0 }, ( ( byte[][] )d.get( "hallOfFameNames" ) )[0] );
        assertEquals( 100, ( ( int[] )d.get( "hallOfFameScores" ) )[0] );
    }

    @Test
    public void exitAsksToConfirmBackReturnsAndConfirmSavesAndEnds() throws Exception {
        GameDriver d = GameDriver.start();
        d.toMainMenu();
        // Item 6 opens the confirm screen 15; SOFT_RIGHT goes back to screen 8 and the game keeps
        // running.
        d.openMainMenuItem( 6 );
        d.waitScreen( 15 );
        d.press( GameDriver.SOFT_RIGHT );
        d.waitScreen( 8 );
        assertEquals( true, d.get( "running" ) );
        // Confirming the exit stops the game loop, writes a 7-byte "set" record and clears the
        // MIDlet's static instance.
        d.exitGame();
        assertEquals( false, d.get( "running" ) );
        assertEquals( 7, GameDriver.record( "set" ).length );
        assertEquals( null, GameDriver.get( d.midlet.getClass(), "instance" ) );
    }
}
