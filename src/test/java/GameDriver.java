import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.jar.JarFile;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the built game jar in MicroEmulator headless, presses keys as a phone user does and
 * reads the game's state by reflection.
 */
public class GameDriver {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public Object midlet;
    public Object canvas;

    /** Starts the game from the jar (or a jad naming it), with no saved records. */
    public static GameDriver start(String... args) throws Exception {
        if ( args.length == 0 ) {
            args = new String[]{ System.getProperty( "game.jar" ) };
        }
        // The game of an earlier test is ended first, as the host ends it: its loop then saves.
        final Object earlier = MIDletBridge.getCurrentMIDlet();
        if ( null != earlier && earlier.getClass().getName().equals( "SharapovaTennisdbi" ) ) {
            earlier.getClass().getMethod( "destroyApp", boolean.class ).invoke( earlier, true );
            for ( int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == earlier; i++ ) {
                Thread.sleep( 50 );
            }
        }
        Headless.main( args );
        // A new start in the same test run begins with no record stores; the game reads them
        // two seconds after the start at the earliest.
        MIDletBridge.getRecordStoreManager().deleteStores();
        GameDriver d = new GameDriver();
        d.midlet = MIDletBridge.getCurrentMIDlet();
        d.canvas = get( d.midlet, "screen" );
        return d;
    }

    /** Starts the game from a jad that carries the jar's attributes and the extra lines given. */
    public static GameDriver startWithJad( String extra ) throws Exception {
        File jar = new File( System.getProperty( "game.jar" ) );
        File jad = File.createTempFile( "game", ".jad" );
        jad.deleteOnExit();
        StringBuilder sb = new StringBuilder();
        JarFile jf = new JarFile( jar );
        for ( Map.Entry<Object, Object> e : jf.getManifest().getMainAttributes().entrySet() ) {
            sb.append( e.getKey() ).append( ": " ).append( e.getValue() ).append( '\n' );
        }
        jf.close();
        sb.append( "MIDlet-Jar-URL: " ).append( jar.toURI() ).append( '\n' ).append( extra ).append( '\n' );
        FileWriter w = new FileWriter( jad );
        w.write( sb.toString() );
        w.close();
        return start( jad.getPath() );
    }

    /** Starts the game again in the same emulator, so its record stores are kept. */
    public void restart() throws Exception {
        ( ( Common )MIDletBridge.getMicroEmulator() ).initMIDlet( true );
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = get( midlet, "screen" );
    }

    /** Main menu: moves right to the item (0 exhibition ... 6 exit) and selects it. */
    public void openMainMenuItem( int index ) throws Exception {
        while ( num( "menuCursor" ) != index ) {
            press( RIGHT );
        }
        press( FIRE );
    }

    /** Main menu, exit, confirm; waits until the MIDlet is destroyed. */
    public void exitGame() throws Exception {
        openMainMenuItem( 6 );
        waitScreen( 15 );
        press( FIRE );
        waitFor( "the MIDlet destroyed", 10000, () -> MIDletBridge.getCurrentMIDlet() != midlet );
    }

    public int gameState() throws Exception {
        return ( Integer )get( canvas.getClass(), "gameState" );
    }

    public void waitGameState( final int state ) throws Exception {
        waitFor( "gameState " + state, 15000, () -> gameState() == state );
    }

    /** Holds a key down for the given time. */
    public void hold( int key, long millis ) throws Exception {
        DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
        da.keyPressed( key );
        Thread.sleep( millis );
        da.keyReleased( key );
        Thread.sleep( 120 );
    }

    /** About screen: enters the cheat code, back to the main menu. */
    public void enableCheat() throws Exception {
        openMainMenuItem( 5 );
        waitScreen( 14 );
        press( '*', '#', '6', '2', '7', '4', '2', '#' );
        press( SOFT_RIGHT );
        waitScreen( 8 );
    }

    /** Main menu, exhibition: the setup keys given, the versus view, the match, play. */
    public void startExhibition( int... setupKeys ) throws Exception {
        openMainMenuItem( 0 );
        waitScreen( 9 );
        press( setupKeys );
        press( FIRE, FIRE );
        waitGameState( 6 );
        press( FIRE );
        waitGameState( 2 );
    }

    /** With the cheat on: '*' wins or '#' loses the current game; waits until it is booked. */
    public void cheatGame( int key ) throws Exception {
        waitGameState( 2 );
        press( key );
        waitFor( "the game booked", 5000, () -> gameState() != 3 );
    }

    /**
     * Serves ('4' in the default key layout 55: the meter, then the toss and hit) whenever the
     * player is waiting to serve, until done.
     */
    public void serveUntil( String what, Check done ) throws Exception {
        waitFor( what, 90000, () -> {
            if ( done.ok() ) {
                return true;
            }
            if ( ( Byte )get( player( 0 ), "state" ) == 5 && gameState() == 2 ) {
                press( '4' );
                Thread.sleep( 300 );
                press( '4' );
            }
            return false;
        } );
    }

    /** With the cheat on: wins ('*') or loses ('#') games until the match is over. */
    public void finishMatch( int key ) throws Exception {
        while ( gameState() != 5 ) {
            cheatGame( key );
            waitFor( "the next game or the end", 6000, () -> gameState() == 2 || gameState() == 5 );
        }
    }

    /** The game's saved record in the emulator's record store of that name. */
    public static byte[] record( String name ) throws Exception {
        RecordStore rs = RecordStore.openRecordStore( name, false );
        byte[] data = rs.getRecord( 1 );
        rs.closeRecordStore();
        return data;
    }

    public static Object get( Object target, String name ) throws Exception {
        Field f = field( target, name );
        return f.get( target instanceof Class ? null : target );
    }

    public static void set( Object target, String name, Object value ) throws Exception {
        field( target, name ).set( target instanceof Class ? null : target, value );
    }

    private static Field field( Object target, String name ) throws Exception {
        Class c = target instanceof Class ? ( Class )target : target.getClass();
        Field f = c.getDeclaredField( name );
        f.setAccessible( true );
        return f;
    }

    public Object get( String name ) throws Exception {
        return get( canvas, name );
    }

    public int num( String name ) throws Exception {
        return ( ( Number )get( name ) ).intValue();
    }

    public Object engine( String name ) throws Exception {
        return get( get( "matchEngine" ), name );
    }

    /** A record of player i (a GameState). */
    public Object player( int i ) throws Exception {
        return ( ( Object[] )engine( "players" ) )[i];
    }

    /**
     * Presses and releases a key, giving the 50 ms game loop time to see each; on a menu screen
     * the key is held until the loop has taken it.
     */
    public void press( int... keys ) throws Exception {
        for ( int k : keys ) {
            DisplayAccess da = MIDletBridge.getMIDletAccess().getDisplayAccess();
            boolean menu = gameState() == 1;
            da.keyPressed( k );
            Thread.sleep( 120 );
            for ( int i = 0; menu && num( "keyCode" ) != -666 && i < 50; i++ ) {
                Thread.sleep( 20 );
            }
            da.keyReleased( k );
            Thread.sleep( 120 );
        }
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    public void waitFor( String what, long millis, Check c ) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while ( !c.ok() ) {
            if ( System.currentTimeMillis() > end ) {
                throw new AssertionError( "timed out waiting for " + what + " (screen " + get( "screen" )
                        + ", gameState " + get( canvas.getClass(), "gameState" ) + ")" );
            }
            Thread.sleep( 20 );
        }
    }

    public void waitScreen( final int screen ) throws Exception {
        waitFor( "screen " + screen, 15000, () -> num( "screen" ) == screen );
    }

    /** From the start: splash screens, loading, the language menu (English), the main menu. */
    public void toMainMenu() throws Exception {
        waitFor( "loading", 20000, () -> num( "screen" ) == -1 && !( Boolean )get( "loadPending" ) );
        press( FIRE );
        if ( num( "screen" ) == 2 ) {
            press( FIRE );
        }
        waitScreen( 8 );
    }
}
