/*
 * Runs the game's menus, career and match flow on a full-screen canvas driven by its own thread.
 * run calls updateInputGame, then updateMode, then repaints about every 50 ms, and paint draws
 * either the current menu screen or the court with its score overlays. gameState picks the mode (1
 * menus, 2 rally in play, 3 rally just ended, 4 pause after a scored point, 5 match over, 6
 * waiting for a key); in the menus, screen picks the page, which enterScreen prepares and
 * drawScreen and handleMenuKey serve. Game and point scores are packed into ints with the home
 * side in bits 8-15 and the away side in bits 0-7, and awardPoint, checkMatchOver and the drawing
 * code all share that layout. Settings, five career slots and a five-entry hall of fame are kept
 * in the record stores "set", "career" and "hof" as fixed byte layouts, and text comes from a
 * per-language resource split into 'O'-terminated lines of glyph indices.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The constructor starts a thread that runs run() on this object, so game logic and painting are
 * driven from that loop. Key callbacks arrive on the platform's event thread: in the menus they
 * only record the key for the loop, while during play keyPressed also acts on the match engine at
 * once.
 */
public class TennisGameCanvas extends GameCanvas implements Runnable {

    // -- threading --
    public volatile boolean running;
    /**
     * Time of the previous loop pass. run subtracts it from now to get the frame time it hands to
     * the update code, and the loading step resets it so the long resource load does not reach the
     * update code as one frame. The loop keeps going while running is true; the quit screen clears
     * that flag.
     */
    private long lastFrameTime;

    // -- screen --
    public static int screenWidth;
    /**
     * Width is read from the canvas in the constructor, but the height is fixed at 220 whatever
     * the display reports, and all screen layout below is worked out from these two values.
     */
    public static int screenHeight;
    /**
     * Static so that the static endRally can switch it. 1 is the menus, 2 a rally in play, 3 a
     * rally just ended, 4 the pause after a scored point, 5 match over and 6 waiting for a key
     * before play.
     */
    public static int gameState;
    /**
     * Set by hideNotify and cleared by showNotify. While it is set, run skips input, updates and
     * painting but keeps looping.
     */
    private boolean paused;
    /**
     * Set when the canvas is hidden or play is paused; showNotify measures the hidden time from
     * it.
     */
    private long pausedAt;
    private long pointStartTime;

    // -- input --
    private int keyCode;
    /**
     * Game action of the last key, with number keys 2, 4, 6 and 8 forced to UP, LEFT, RIGHT and
     * DOWN and the soft keys set to -666. keyCode holds the raw code, and both go back to -666
     * once the loop has handled the key.
     */
    private int gameAction;
    /**
     * True from a press until its release or until the menu loop consumes it; handleMenuKey
     * receives it as its pressed flag.
     */
    private boolean keyHeld;
    private int holdState;      // arrow blink phases: left (high 16 bits) | right (low 16 bits)
    /**
     * Time of the last arrow phase step in drawArrows, restarted on every left or right press.
     */
    private long holdTime;
    /**
     * One timer shared by many waits: splash steps (2 s), committing a typed letter (1 s), the
     * rally-end pause (1 s), the pause after a point (4 s), the cheat entry window (5 s) and the
     * cheat banner (2 s). showNotify moves it forward by the time the canvas was hidden.
     */
    private static long lastInputTime;

    // Bits of opponents already drawn by randomFreeBit
    private int unlockedBits;

    // key layout: each value holds two key codes (high and low 16 bits)
    private int upKeys, downKeys, jumpKeys;
    /**
     * Either 55 or 56. The value is also the text line id drawn for the key layout option, it is
     * stored in settings as keyLayout - 0x37 (0 or 1), and 55 equals the character '7', which
     * keyPressed and keyReleased compare against.
     */
    private int keyLayout;

    // -- cheat --
    private boolean cheatEnabled;
    /**
     * Progress through the cheat key sequence, 0 to 7. It returns to 0 when the sequence completes
     * or when a key arrives more than 5 s after the previous one.
     */
    private byte cheatStep;
    /**
     * Asks paint to show the cheat on/off banner; paint clears it once 2 s have passed since the
     * toggle.
     */
    private boolean cheatMessage;

    // -- match structure --
    private int matchMode;
    /**
     * Mode read back from a loaded career slot.
     */
    private int savedMatchMode;
    /**
     * True from the point that wins a game until the 4 s pause ends; while it is set, paint shows
     * the game banner in states 4 and 6.
     */
    private boolean pointOver;
    /**
     * Turn flags for the home server (player 0) and the away server (player 2). updateServer sets
     * one and clears the other, and the resume code uses them to tell whose serve was under way.
     */
    public static boolean firstServerTurn;
    public static boolean playerTurnFlag;
    public static boolean secondServerTurn;
    /**
     * Serve number within a point; updateServer and resetMatch set it back to 1.
     */
    public static byte serveCount;
    /**
     * Games per set, one int each, with home games in bits 8-15 and away games in bits 0-7, so 6-4
     * is 0x0604. Three entries allow up to three sets.
     */
    private int[] setScores;
    /**
     * Index of the set being played. The game totals handed to the engine sum every set up to and
     * including this one.
     */
    private byte setIndex;
    private static int pointResult;
    /**
     * Side that won the last rally: 0 is home, 4 means no point and the rally is replayed, and any
     * other value scores for the away side.
     */
    private static byte pointWinner;
    /**
     * Index into the engine's players of the serving side, either 0 (home) or 2 (away).
     */
    private byte currentServer;
    /**
     * Point score of the current game, home in bits 8-15 and away in bits 0-7. Each side is coded
     * 0, 1, 2 and 3 for 0, 15, 30 and 40, 4 for advantage and 5 for game won.
     */
    private int currentScore;
    /**
     * True during a 6-6 tiebreak; awardPoint then scores into tiebreakScore instead of
     * currentScore.
     */
    private boolean tiebreakActive;
    /**
     * Tiebreak points, packed high/low like currentScore but as plain counts.
     */
    private int tiebreakScore;
    /**
     * Set by checkMatchOver and kept until a new match starts or the match-over handling clears
     * it.
     */
    private boolean matchOver;
    /**
     * Created in the loading step of updateScreen; the menu code also reads its players and its
     * doubles flag.
     */
    private MatchEngine matchEngine;

    // -- match options --
    private byte modeIndex;
    /**
     * Opponent strength handed to startPoint: 1 to 4 from the options screen, or a career value
     * set by pickOpponentSkill.
     */
    private byte speedLevel;
    /**
     * Court selection: 33 to 35 in quick matches and 43 to 46 for career rounds. loadCourt maps it
     * to a surface, and for the court option it doubles as the text line id that is shown.
     */
    private byte courtId;
    /**
     * Copies of the match options that are written to and read from the settings record, so the
     * options screen reopens with the last choice.
     */
    private byte doublesSaved;
    private byte modeSaved;
    private byte speedSaved;
    private byte courtSaved;

    // -- sounds --
    private static AudioClip themeClip;
    private static AudioClip roundStartClip;
    private static AudioClip roundWinClip;
    private static AudioClip roundLoseClip;
    private static AudioClip tournamentWinClip;
    /**
     * The clip started most recently, so that stopCurrentSound can stop it before another plays;
     * only one clip sounds at a time.
     */
    private static AudioClip currentClip;
    private static AudioClip hitClip;

    /**
     * Sound switches. Bit 0 enables the jingles and bit 1 the hit sound, each toggled by the
     * options row with the same index. initState sets 127, all bits on, and the settings record
     * can replace it.
     */
    private static byte soundFlags;
    /**
     * Copy of soundFlags taken when the canvas is hidden. -1 means none has been taken yet, so
     * showNotify leaves soundFlags alone.
     */
    public byte savedSoundFlags = -1;
    public long lastPaintTime = 0L;

    ///////////////////////////////////////////////////////////////////////
    // -- icons -- //

    private byte iconLeft;
    /**
     * Opponent numbers drawn by randomFreeBit. They are added to the text line bases 111 and 126
     * to show opponent names; iconLeft and iconRight are used only in doubles.
     */
    private byte iconMain;
    private byte iconRight;

    private Image iconImage;
    private Image flagsImage;
    private Image arrowImage;
    private Image trophyImage;

    ///////////////////////////////////////////////////////////////////////
    // -- Achievement -- //

    private int achievementBits;

    ///////////////////////////////////////////////////////////////////////
    // -- Career Mode -- //

    private boolean careerMode;
    private byte roundIndex;     // round counter; 0 = round 1, 3 = round 4, 4 = done
    /**
     * Matches won in the current round; the fourth win closes the round.
     */
    private byte roundWins;
    /**
     * One byte per round, round r in bits 8r to 8r+7, each holding a text line id: 47 while the
     * round is played, 48 plus wins after a loss (48 to 51) and 52 after a round win. Zero as a
     * whole means no round has started yet.
     */
    private int resultCodes;
    /**
     * Sum of the prizes of closed rounds; it is the score entered into the hall of fame.
     */
    private int totalPrize;
    /**
     * Prize per round. It grows by 1000 per point while the round runs and is replaced by the
     * round's fixed prize plus the points bonus when the round closes.
     */
    private int[] roundPrizes;
    /**
     * Career points over all rounds; the unlock thresholds of 20, 40, 60, 80 and 100 are checked
     * against it.
     */
    private int matchPoints;
    private int[] roundPoints;
    /**
     * All five career slots, 116 bytes each, 580 in total. A slot is in use when its first byte,
     * the first letter of the name, is not zero.
     */
    private byte[] careerData;
    /**
     * Scratch buffer filled by loadRecord; each loader empties it again once the bytes are copied
     * out.
     */
    private byte[] recordBytes = null;
    /**
     * True once a career record has been read or written. The slot list and the overwrite prompt
     * depend on it.
     */
    private boolean careerSaved;
    /**
     * Slot written by saveCareer. After loading and after a career ends it is set to the number of
     * slots in use minus one, or 0 when none are used. saveCareer does nothing above 4.
     */
    private int careerSlot;
    /**
     * Names copied from careerData for the slot list on screen 38.
     */
    private byte[][] slotNames;

    private Image playerIcon;

    // Saves record
    private boolean saveRecord( String name, byte[] data ) {
        // Null data is refused before the store is touched, so nothing already stored is lost.
        if ( null == data ) {
            return false;
        }
        RecordStore store = null;
        boolean ok = true;
        try {
            // Opened with create set so that the space check also works on first use.
            store = RecordStore.openRecordStore( name, true );
            // The write is refused unless free space exceeds the record length. Nothing is deleted
            // or added then, so the old record stays, and false is returned.
            if ( store.getSizeAvailable() > data.length ) {
                store.closeRecordStore();
                try {
                    // The store is emptied only now that the new record fits.
                    RecordStore.deleteRecordStore( name );
                } catch ( Exception e ) {
                }
                // The store is recreated empty, so the record added next gets id 1, the id
                // loadRecord reads.
                store = RecordStore.openRecordStore( name, true );
                store.addRecord( data, 0, data.length );

            } else {
                ok = false;
            }
        } catch ( Exception e ) {
            ok = false;
        }

        // Runs on every path. A failed close also makes the result false, even when the record was
        // written.
        try {
            if ( null != store ) {
                store.closeRecordStore();
            }
        } catch ( Exception e ) {
            ok = false;
        }
        return ok;
    }

    //loads recorded values
    private boolean loadRecord( String name ) {
        // Reads record 1 of the named store into recordBytes. A missing store or any failing step
        // gives false and leaves recordBytes null.
        RecordStore store = null;
        boolean ok = true;
        try {
            // Opened without create, so a store that was never saved throws and the load reports
            // false.
            store = RecordStore.openRecordStore( name, false );
            recordBytes = store.getRecord( 1 );
        } catch ( Exception e ) {
            ok = false;
        }

        try {
            if ( null != store ) {
                store.closeRecordStore();
            }
        } catch ( Exception e ) {
            ok = false;
        }

        // On failure recordBytes is nulled, so a caller never sees bytes from a partial read.
        if ( !ok ) {
            recordBytes = null;
        } 
        return ok;
    }

    /**
     * Stores i big-endian in four bytes starting at off, so 0x01020304 becomes 1, 2, 3, 4; readInt
     * reverses it. When the length check fails nothing is written.
     */
    private void writeInt( byte[] d, int off, int i ) {
        if ( off + 3 > d.length ) {
            return;
        }
        d[off]     = ( byte )( ( ( i >> 24 ) & 0xFF ) );
        d[off + 1] = ( byte )( ( ( i >> 16 ) & 0xFF ) );
        d[off + 2] = ( byte )( ( ( i >> 8 ) & 0xFF ) );
        d[off + 3] = ( byte )( ( i & 0xFF ) );
    }

    /**
     * Reads four bytes from off as a big-endian int and returns 0 when the length check fails.
     * Masking each byte with 0xFF stops sign extension, so a stored byte of -1 contributes 255 and
     * not -1.
     */
    private int readInt( byte[] d, int off ) {
        if ( off + 3 > d.length ) {
            return 0;
        }
        return ( ( ( d[off] & 0xFF ) << 24 ) | 
                ( ( d[off + 1] & 0xFF ) << 16 ) | 
                ( ( d[off + 2] & 0xFF ) << 8 ) | 
                ( d[off + 3] & 0xFF ) );
    }

    /**
     * System.arraycopy with any exception swallowed; a copy that throws, for example on a null
     * array or a range past the end, leaves the caller to carry on as if nothing happened.
     */
    private void copyArray( Object src, int srcPos, Object dest, int destPos, int length ) {
        try {
            System.arraycopy( src, srcPos, dest, destPos, length );
        } catch ( Exception e ) {
        }
    }

    /**
     * Writes seven bytes in the order loadSettings reads them: sound flags, language, doubles,
     * mode, speed, court and key layout. The layout is stored as keyLayout - 0x37, so 55 and 56
     * become 0 and 1. A failed save is ignored.
     */
    private void saveSettings() {
        byte[] bytes = new byte[7];
        bytes[0] = soundFlags;
        bytes[1] = languageIndex;
        bytes[2] = doublesSaved;
        bytes[3] = modeSaved;
        bytes[4] = speedSaved;
        bytes[5] = courtSaved;
        bytes[6] = ( byte )( keyLayout - 0x37 );
        saveRecord( "set", bytes );
        bytes = null;
    }

    /**
     * Writes the current career into slot careerSlot of careerData, 116 (0x74) bytes per slot,
     * then stores the whole buffer; slot 2, for example, starts at byte 232. The field offsets
     * here must match the reads on screen 38 in handleMenuKey exactly.
     */
    private void saveCareer() {
        if ( careerSlot > 0x4 ) {
            return;
        }
        int slotOffset = 0x74 * careerSlot;
        copyArray( playerName, 0, careerData, slotOffset, 0x8 );
        writeInt( careerData, slotOffset + 0x8, totalPrize );
        writeInt( careerData, slotOffset + 0xC, achievementBits );
        writeInt( careerData, slotOffset + 0x10, resultCodes );
        int off = slotOffset + 0x14;
        // Four rounds of prize and then points, eight bytes a round, which fill offsets 0x14 to
        // 0x33 of the slot.
        for ( int i = 0x0; i < 0x4; i++ ) {
            writeInt( careerData, off, roundPrizes[i] );
            off += 0x4;
            writeInt( careerData, off, roundPoints[i] );
            off += 0x4;
        }
        careerData[slotOffset + 0x34] = ( byte )matchMode;
        careerData[slotOffset + 0x35] = roundIndex;
        careerData[slotOffset + 0x36] = roundWins;
        writeInt( careerData, slotOffset + 0x37, tiebreakScore );
        writeInt( careerData, slotOffset + 0x3B, currentScore );
        careerData[slotOffset + 0x3F] = tiebreakActive ? ( byte )1 : ( byte )0;
        writeInt( careerData, slotOffset + 0x40, setScores[0] );
        // In a one-set match the current server's turn flag is set before storing, so a reloaded
        // match has that server's turn on.
        if ( matchMode == 2 ) {
            if ( currentServer == 0 ) {
                firstServerTurn = true;
            } else {
                secondServerTurn = true;
            }
        }
        careerData[slotOffset + 0x44] = firstServerTurn ? ( byte )1 : ( byte )0;
        careerData[slotOffset + 0x45] = secondServerTurn ? ( byte )1 : ( byte )0;
        careerData[slotOffset + 0x46] = serveCount;
        careerData[slotOffset + 0x47] = currentServer;
        careerData[slotOffset + 0x48] = iconMain;
        writeInt( careerData, slotOffset + 0x49, MatchEngine.playerFirstServesIn );
        writeInt( careerData, slotOffset + 0x4D, MatchEngine.playerSecondServesIn );
        writeInt( careerData, slotOffset + 0x51, MatchEngine.playerServiceWinners );
        writeInt( careerData, slotOffset + 0x55, MatchEngine.playerDoubleFaults );
        writeInt( careerData, slotOffset + 0x59, MatchEngine.playerErrors );
        writeInt( careerData, slotOffset + 0x5D, MatchEngine.playerNetWinners );
        writeInt( careerData, slotOffset + 0x61, MatchEngine.playerBaselineWinners );
        writeInt( careerData, slotOffset + 0x65, MatchEngine.playerWinners );
        writeInt( careerData, slotOffset + 0x69, matchPoints );
        // Serve positions of the two singles players, players 0 and 2.
        careerData[slotOffset + 0x6D] = matchEngine.players[0].servePosition;
        careerData[slotOffset + 0x6E] = matchEngine.players[2].servePosition;
        careerData[slotOffset + 0x6F] = matchOver ? ( byte )1 : ( byte )0;
        writeInt( careerData, slotOffset + 0x70, unlockedBits );
        // The whole 580-byte buffer is written. Every slot is saved on each call, not only the
        // current one.
        // careerSaved is set only once a save reaches storage; a failed one leaves it as it was.
        if ( saveRecord( "career", careerData ) ) {
            careerSaved = true;
        }

    }

    // arrange hof leader board
    private void insertHallOfFame( byte[] name, int score ) {
        // Puts a name and score into the five-entry table, sorted highest first, and rewrites the
        // whole hof record even when the score did not place. hallOfFameChanged tells the
        // end-of-career screen whether the name went in.
        if ( null == hallOfFameNames || null == hallOfFameScores ) {
            return;
        }
        int pos;
        // Finds the first entry with a lower score, so equal scores stay above the new one. pos
        // ends at 5 when the score beats none.
        for ( pos = 0; pos < 5; pos++ ) {
            if ( hallOfFameScores[pos] < score ) {
                break;
            }
        }
        // Shift entries down
        int d = 0x4 - pos;
        // Copies run from the bottom up so that each entry moves before it is overwritten, and the
        // fifth entry drops off. With pos 1, entry 4 takes 3, 3 takes 2 and 2 takes 1, and then
        // the new entry lands at 1.
        if ( d > 0 ) {
            for ( int i = 0x4; i > pos; i-- ) {
                copyArray( hallOfFameNames[i - 1], 0, hallOfFameNames[i], 0, 0x8 );
                hallOfFameScores[i] = hallOfFameScores[i - 1];
            }
        }
        if ( pos != 5 ) {
            copyArray( name, 0, hallOfFameNames[pos], 0, 0x8 );
            hallOfFameScores[pos] = score;
            hallOfFameChanged = true;
        } else {
            hallOfFameChanged = false;
        }

        // 300 bytes are written although the five 12-byte entries fill only the first 60.
        // loadHallOfFame rejects records shorter than 300, so the two sizes must stay in step.
        byte[] bytes = new byte[300];
        int off = 0;
        for ( int i = 0; i < 5; i++ ) {
            copyArray( hallOfFameNames[i], 0, bytes, off, 0x8 );
            off += 0x8;
            writeInt( bytes, off, hallOfFameScores[i] );
            off += 0x4;
        }
        saveRecord( "hof", bytes );
        bytes = null;
    }

    // loads key map, language, sound choice and match options from the "set" record
    private void loadSettings() {
        // recordBytes is cleared first so that a failed load cannot leave another record's bytes
        // behind.
        recordBytes = null;
        boolean ok = loadRecord( "set" );
        if ( !ok ) {
            return;
        }
        if ( null != recordBytes) {
            // A short record is ignored and the defaults from initState stay.
            if ( recordBytes.length < 7 ) {
                recordBytes = null;
                return;
            }
            soundFlags = recordBytes[0];
            languageIndex = recordBytes[0x1];
            doublesSaved = recordBytes[0x2];
            modeSaved = recordBytes[0x3];
            speedSaved = recordBytes[0x4];
            courtSaved = recordBytes[0x5];
            // Undoes the - 0x37 applied by saveSettings.
            keyLayout = recordBytes[0x6] + 0x37;
        }
    }

    // loads career bytes from the "career" record
    private boolean loadCareer() {
        // Copies exactly 580 (0x244) bytes, the size of careerData. The result becomes
        // careerSaved, so a missing or short record means there are no saved careers.
        recordBytes = null;
        boolean ok = loadRecord( "career" );
        if ( !ok ) {
            return false;
        }
        if ( null != recordBytes ) {
            if ( recordBytes.length < 0x244 ) {
                recordBytes = null;
                return false;
            } else {
                copyArray( recordBytes, 0, careerData, 0, 0x244 );
                recordBytes = null;
            }
        }
        return true;
    }

    // loads hof leader board from the "hof" record
    private boolean loadHallOfFame() {
        // Reads five entries, each 8 name bytes and a 4-byte score, from a record of at least 300
        // bytes, the layout insertHallOfFame writes.
        recordBytes = null;
        boolean ok = loadRecord( "hof" );
        if ( !ok ) {
            return false;
        }
        int off = 0;
        if ( null != recordBytes ) {
            if ( recordBytes.length < 300 ) {
                recordBytes = null;
                return false;
            }
            for ( int i = 0; i < 5; i++ ) {
                copyArray( recordBytes, off, hallOfFameNames[i], 0, 0x8 );
                off += 0x8;
                hallOfFameScores[i] = readInt( recordBytes, off );
                off += 0x4;
            }
            recordBytes = null;
        }
        return true;
    }

    // loads a sound resource
    private static AudioClip loadSound( String filename, int size ) {
        // When the resource is missing, data is null and data.length throws inside the try, so the
        // result is null instead of a clip.
        byte[] data = readResource( filename, size );
        try {
            return new AudioClip( 1, data, 0, data.length );
        } catch ( Exception e ) {
            return null;
        }
    }

    // plays a sound, errors are ignored
    private static void playClip( AudioClip audioClip ){
        // Any exception, including one from a null clip, is swallowed, so callers need no null
        // checks.
        try{
            audioClip.play( 1, 2 );
        } catch(Exception e){}
    }

    // stops a sound
    private static void stopClip( AudioClip audioClip ){
        try{
            audioClip.stop();
        } catch(Exception e){}
    }

    // plays the hit sound if enabled
    public static void playHitSound() {
        // Hit sounds follow bit 1 of soundFlags. The previous clip is stopped first, and the hit
        // clip becomes currentClip so that the next sound stops it in turn.
        if ( ( soundFlags >> 1 & 1 ) == 1 ) {
            stopCurrentSound();
            currentClip = hitClip;
            playClip( hitClip );
        }
    }

    // plays a jingle if music is enabled
    private static void playSoundWithPriority( AudioClip clip, int priority ) {
        // Jingles follow bit 0. Priorities 0 to 4 all stop the current clip and start the new one,
        // and any other value plays nothing. A null clip, one whose load failed, is skipped.
        if ( ( soundFlags & 1 ) == 1 ) {
            if ( null == clip ) {
                return;
            }
            switch ( priority ) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                    stopCurrentSound();
                    playClip( clip );
                    currentClip = clip;
                    break;
                default:
                    break;
            }
        }
    }

    // stops currently playing sound
    private static void stopCurrentSound() {
        if ( null != currentClip ) {
            stopClip( currentClip );
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // -- Strings and Text Lines -- //

    private byte[] textData;

    private short[] textLineOffsets;

    public boolean scrollReset = false;

    private char[][] textLines;

    // Loads text data; lines are terminated by 'O'
    private void loadTextData( String filename, int size ) {
        // The previous text is released before the new file is read, then the start of each line
        // is recorded.
        if ( null != textData ) {
            textData = null;
        }
        // Collects before the next allocation, so the old text can be reclaimed before the new one
        // is read.
        System.gc();
        textData = readResource( filename, size );
        if ( null == textData ) {
            return;
        }
        short idx = 0;
        short count = 0;

        // Allocated once with room for 145 line starts and reused for later languages.
        if ( null == textLineOffsets ) {
            textLineOffsets = new short[145];
        }

        // Each 'O' byte ends a line, and the next line starts just after it. With 'O' at positions
        // 2 and 5, the starts are 0, 3 and 6. Lines past the 145th are not indexed.
        textLineOffsets[count] = 0;
        for ( ; idx < size; idx++ ) {
            if ( textData[idx] == 'O' && count + 1 < 145 ) {
                textLineOffsets[++count] = ( short )( idx + 1 );
            }
        }
    }

    private void loadStringTable() {
        // Clears the wrapped marker of every block so that wrapLines runs again for the new text.
        for ( int i = 0; i < menuItemFlags.length; i++ ) {
            menuItemFlags[i][1] = 0;
        }

        // English is used for language 0 and for any unknown index; each file has an exact
        // expected size.
        String filename = "/eninfo.dat";
        int size = 3827;
        switch ( languageIndex ) {
            case 1:
                filename = "/frinfo.dat";
                size = 4078;
                break;
            case 2:
                filename = "/itinfo.dat";
                size = 4057;
                break;
            case 3:
                filename = "/deinfo.dat";
                size = 4352;
                break;
            case 4:
                filename = "/esinfo.dat";
                size = 4179;
                break;
            default:
                break;
        }
        byte[] data = readResource( filename, size );
        // A file of any other length is rejected and textLines is left as it was.
        if ( null == data || !( data.length == size ) ) {
            return;
        }
        textLines = new char[7][];
        String ver = "Maria Sharapova Tennis  " + SharapovaTennisdbi.appProperty( "MIDlet-Version" );

        // Seven '}'-terminated blocks; the last one gets the version text in front
        int delim = 0;
        int start = 0;
        int off;
        char[] str;
        // Each pass finds the next '}' (0x7d) and turns the bytes between the previous one and it
        // into one block.
        for ( int i = 0; i < 7; i++ ) {
            off = 0;
            do {
                // delim moves before it is tested, so each search starts one byte past the
                // previous '}'.
                delim++;
            } while ( data[delim] != 0x7d ); //'}'            
            // Block 6 gets the version text first, so its array is that many chars longer and the
            // block's own chars start after it.
            if ( i == 6 && null != ver ) {
                str = ver.toCharArray();
                int slen = str.length;
                textLines[i] = new char[delim + slen - start];
                copyArray( str, 0, textLines[i], 0, slen );
                off += slen;
            } else {
                textLines[i] = new char[delim - start];
            }

            while ( start < delim ) {
                // Each stored byte becomes a char through XOR with 3.
                textLines[i][off++] = ( char )( ( data[start] & 0xff ) ^ 3 );
                start++;
            }
            // Steps over the '}' so that the next block starts after it.
            start++;
        }
        data = null;
        System.gc();
    }

    ///////////////////////////////////////////////////////////////////////
    // For Game Text Strings

    // -- text rendering --
    private Image fontImage;
    private Image fontImageAlt;
    /**
     * System font used for the scrolling text and for name entry; it is created on the last splash
     * step.
     */
    public Font gameFont;

    /**
     * Pixel width of each glyph index. Text bytes are used directly as these indices. Digits are
     * indices 8 to 17 (8 + digit) and letters are indices 20 onward (letter - 'A' + 20), as
     * drawNumber and drawByteText compute, and index 0 is the gap between words.
     */
    public byte[] glyphWidths = {4, 3, 6, 9, 3, 5, 3, 5, 6, 4, 6, 6, 6, 6, 6, 6, 6, 6, 3, 7, 6, 6, 6, 6, 6, 6, 6, 6, 3, 5,
            6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 4, 4, 4, 6, 3, 4, 7, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 4, 4,
            4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    /**
     * Left edge of each glyph's cell inside fontImage. Together with glyphOffsetY it places the
     * cell, 12 pixels high, under a clip as wide as the glyph.
     */
    public byte[] glyphOffsetX = {0, 0, 3, 9, 18, 21, 26, 29, 34, 40, 44, 50, 56, 0, 6, 12, 18, 24, 30, 33, 40, 46, 52,
            0, 6, 12, 18, 24, 30, 33, 38, 44, 49, 0, 6, 12, 18, 24, 30, 36, 41, 47, 0, 7, 13, 19, 25, 29, 33, 37, 43,
            46, 50, 0, 6, 12, 18, 24, 30, 36, 42, 48, 0, 6, 12, 16, 20, 25, 29, 36, 42, 48, 0, 6, 12, 18, 24, 30, 36};
    /**
     * Top edge of each glyph's row in fontImage, in steps of 12.
     */
    public byte[] glyphOffsetY = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 24,
            24, 24, 24, 24, 24, 24, 24, 24, 24, 36, 36, 36, 36, 36, 36, 36, 36, 36, 48, 48, 48, 48, 48, 48, 48, 48, 48,
            48, 48, 60, 60, 60, 60, 60, 60, 60, 60, 60, 72, 72, 72, 72, 72, 72, 72, 72, 72, 72, 84, 84, 84, 84, 84, 84,
            84};
    /**
     * The same three tables for fontImageAlt, whose rows are 15 pixels high.
     */
    public byte[] glyphWidthsAlt = {4, 3, 6, 10, 3, 5, 3, 6, 6, 3, 6, 6, 6, 6, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6, 5, 5, 6, 6,
            3, 6, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 6, 6, 6, 4, 4, 4, 6, 3, 4, 6, 6, 6, 6, 6, 6, 6, 6, 5, 5, 6, 6,
            4, 4, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    public byte[] glyphOffsetXAlt = {0, 0, 3, 9, 19, 22, 27, 30, 36, 42, 45, 51, 57, 0, 6, 12, 18, 24, 30, 33, 39, 45,
            51, 0, 6, 11, 16, 22, 28, 31, 37, 43, 48, 0, 6, 12, 18, 24, 30, 36, 41, 47, 0, 7, 13, 19, 25, 29, 33, 37,
            43, 46, 50, 0, 6, 12, 18, 24, 30, 36, 42, 47, 0, 6, 12, 16, 20, 24, 29, 35, 41, 47, 0, 6, 12, 18, 24, 30,
            36};
    public byte[] glyphOffsetYAlt = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 30,
            30, 30, 30, 30, 30, 30, 30, 30, 30, 45, 45, 45, 45, 45, 45, 45, 45, 45, 60, 60, 60, 60, 60, 60, 60, 60, 60,
            60, 60, 75, 75, 75, 75, 75, 75, 75, 75, 75, 90, 90, 90, 90, 90, 90, 90, 90, 90, 90, 105, 105, 105, 105, 105,
            105, 105};

    // Colour / height pairs of the menu bar gradient
    private int[] gradientColors = {1644825, 1, 2001833, 1, 1644825, 1, 1644840, 12, 2001833, 1, 1644825, 12, 2001833,
            1, 1644825, 2, 3407871, 1, 1644825, 1, 1680058, 12, 3403263, 1, 1644825, 12, 3403263, 1, 1644825, 1,
            15751449, 1, 1644825, 1, 2386771, 2, 3254656, 3, 3792039, 2, 5111749, 2, 3792039, 4, 3918247, 1, 3387782,
            2, 3254656, 3, 3117937, 5, 3387782, 3, 3117937, 1, 3103061, 1, 1644825, 1, 5089690, 1, 3103061, 1, 3367516,
            2, 3633512, 1, 3898995, 2, 4229504, 1, 4494214, 1, 5089690, 2, 3500128, 1, 1644825, 1, 15751449, 1,
            16743449, 1};

    // Applies the anchor flags and returns x in the high and y in the low 16 bits
    private int alignText( int x, int y, int width, int height, int align ) {
        // Mask 13 covers the HCENTER, LEFT and RIGHT anchors of Graphics. HCENTER subtracts half
        // the width and RIGHT the whole width, so x 100 with width 30 centred gives 85; LEFT or no
        // flag leaves x as it is.
        switch ( align & 13 ) {
            case 1:
                x -= width >> 1; //middle align
                break;
            case 8:
                x -= width; // right alignment
                break;
            default:
                break;
        }
        // Mask 50 covers the VCENTER, TOP and BOTTOM anchors; VCENTER subtracts half the height
        // and BOTTOM the whole height.
        switch ( align & 50 ) {
            case 2:
                y -= height >> 1;
                break;
            case 32:
                y -= height;
                break;
            default:
                break;
        }
        // Packs the result with x in the high 16 bits and y in the low 16 bits; callers unpack
        // both halves.
        return x << 16 | y & 65535;
    }

    // Draws a number right to left with an optional extra glyph
    private void drawNumber( int dig0, int dig1, int fontStyle, int x, int y, int align, Graphics g ) {
        // Draws dig0 in decimal and, when dig1 is a non-zero index within the table, that glyph to
        // the left of the digits, the whole placed by the anchor in align. For 305 the glyphs 13,
        // 8 and 11 are drawn from right to left.
        byte val = 0;

        byte glyphW = 0;
        int font = 1;

        Image img = font == 2 ? fontImageAlt : fontImage;

        if ( img == null ) {
            return;
        }
        int tw = 0;
        int td = 0;

        int lastDigIdx = 0;

        int d = dig0;

        // First pass: total width
        do {
            // Digit d maps to glyph 8 + d. The do-while runs at least once, so 0 still draws a
            // single zero.
            val = ( byte )( 8 + d % 10 );
            glyphW = font == 2 ? glyphWidthsAlt[val] : glyphWidths[val];
            tw += glyphW;
            d = d / 10;
        } while ( d != 0 );

        // dig1 counts only when it is a valid index, and then its width joins the total.
        if ( dig1 != 0 ) {
            if ( dig1 < glyphWidths.length ) {
                lastDigIdx = 1;
            }
        }
        if ( lastDigIdx != 0 ) {
            val = ( byte )dig1;
            glyphW = font == 2 ? glyphWidthsAlt[val] : glyphWidths[val];
            tw += glyphW;
        }
        // Row height is 12 for fontImage and 15 for the alternate font.
        int h = font == 2 ? 15 : 12;
        int parm = alignText( x, y, tw, h, align );
        x = parm >> 16 & 65535;
        y = parm & 65535;
        // x moves to the right edge because the glyphs are drawn leftwards from there.
        x = x + tw;
        // Second pass: render each glyph from the right
        for ( ; ; ) {
            // td switches on once the digits are used up, so the extra glyph is the last and
            // leftmost one drawn.
            if ( td != 0 ) {
                val = ( byte )dig1;
                lastDigIdx = 0;
            } else {
                val = ( byte )( 8 + dig0 % 10 );
                dig0 /= 10;
            }
            byte ox, oy;
            if ( font == 1 ) {
                glyphW = glyphWidths[val];
                ox = glyphOffsetX[val];
                oy = glyphOffsetY[val];
            } else {
                glyphW = glyphWidthsAlt[val];
                ox = glyphOffsetXAlt[val];
                oy = glyphOffsetYAlt[val];
            }
            x -= glyphW;
            // The clip shows only this glyph's cell; the whole font image is drawn offset so that
            // the cell lands at x, y.
            g.setClip( x, y, glyphW, h );
            g.drawImage( img, x - ox, y - oy, 0x10 | 0x4 );

            // Stops when no digits remain and the extra glyph has been drawn or was never wanted.
            if ( dig0 == 0 ) {
                if ( lastDigIdx != 0 ) {
                    td = 1;
                } else {
                    break;
                }
            }
        }
    }

    // Splits a text block into lines that fit the given width
    private void wrapLines( int line, int width, Font font ) {
        // Fills menuItemFlags[line] with the start offset of each wrapped line of text block line
        // and closes the list with -1. drawWrappedText reads these starts, and callers treat a
        // non-zero entry 1 as meaning the block is already wrapped. Breaks fall only at spaces.
        int end = textLines[line].length - 1;
        int count = 0;
        int prevPos = 0;
        int pos = 0;
        while ( pos < end ) {
            int segStart = prevPos;
            // At most 256 line starts fit a row of menuItemFlags.
            if ( count < 256 ) {
                menuItemFlags[line][count++] = ( short )segStart;
            }
            for ( ;; ) {
                prevPos = pos;
                pos++;
                // Moves pos on to the next space.
                while ( textLines[line][pos] != ' ' ) {
                    pos++;
                }
                // The line keeps growing while the text from segStart up to this space fits the
                // width. Two adjacent spaces, a step of 1, end the line here instead.
                if ( font.charsWidth( textLines[line], segStart, pos - segStart ) <= width && pos - prevPos != 1 ) {
                    if ( pos < end ) {
                        continue;
                    }
                    // Reaching the end of the block closes the list with -1.
                    pos = end;
                    menuItemFlags[line][count++] = -1;
                } else if ( pos - prevPos != 1 ) {
                    // The last word did not fit, so the line ends at the previous space, which
                    // becomes the next line's start.
                    pos = prevPos;
                }
                break;
            }
        }
    }

    // Renders String byte
    private void drawByteText( byte[] s, int fontStyle, int color, int x, int y, Graphics g ) {
        // Draws a zero-padded letter name such as playerName with the bitmap font. Bytes are
        // letters, so 'C' maps to glyph 22 (C - 'A' + 20). Zero bytes are skipped and do not move
        // x.
        int font = 1;
        if ( null == s ) {
            return;
        }
        Image img = null;

        switch ( font ) {
            case 1:
                img = fontImage;
                break;
            case 2:
                img = fontImageAlt;
                break;
            default:
                break;
        }

        if ( null == img ) {
            return;
        }

        byte w = 0;
        int idx = 0;
        byte ch = 0;
        int ox, oy, h;
        h = font == 1 ? 12 : 15; // Height
        for ( int i = 0; i < s.length; i++ ) {
            ch = s[i];
            if ( ch != 0 ) {
                idx = ( byte )( ch - 'A' + 0x14 );
                if ( idx != 0 ) {
                    if ( font == 1 ) {
                        w = glyphWidths[idx];
                        ox = glyphOffsetX[idx];
                        oy = glyphOffsetY[idx];
                    } else {
                        w = glyphWidthsAlt[idx];
                        ox = glyphOffsetXAlt[idx];
                        oy = glyphOffsetYAlt[idx];
                    }

                    g.setClip( x, y, w, h );
                    g.drawImage( img, x - ox, y - oy, 0x10 | 0x4 );
                }
                x += w;
            }
        }
    }

    // Draws String using text line index
    private void drawTextLine( int line, int fontStyle, int color, int x, int y, int align, Graphics g ) {
        // Draws line line of textData, whose bytes are glyph indices ending at an 'O' byte, after
        // measuring it for the anchor. Nothing is drawn when the text or its line table is missing
        // or line is past the table.
        int font = 1;
        if ( null == textData ) {
            return;
        }
        if ( null == textLineOffsets ) {
            return;
        }
        if ( line >= textLineOffsets.length ) {
            return;
        }
        // off is where the line starts; the loop below sums the glyph widths up to the terminator
        // so the anchor can use the total.
        short off = textLineOffsets[line];
        int cw = 0;
        int idx = off;
        // Row height is 12 for fontImage, 15 for the alternate font, or the system font's height.
        int h = font == 0 ? gameFont.getHeight() : font == 1 ? 12 : 15; // Height
        char ch;
        // Width calculation and End reached check
        for ( ;; ) {
            ch = ( char )textData[idx];
            if ( ch == 'O' ) {
                break;
            }
            switch ( font ) {
                case 0:
                    if ( ch < 0 ) {
                        ch = ( char )( 256 + textData[idx] );
                    }
                    cw += gameFont.charWidth( ch );
                    break;
                case 1:
                    cw += glyphWidths[ch];
                    break;
                case 2:
                    cw += glyphWidthsAlt[ch];
                    break;
                default:
                    break;
            }
            idx++;
        }

        // Horizontal anchor
        switch ( align & 13 ) {
            case 1:
                x -= cw >> 1;
                break;
            case 8:
                x -= cw;
                break;
            default:
                break;
        }
        // Vertical anchor
        switch ( align & 50 ) {
            case 2:
                y -= ( screenHeight >> 1 ) - ( h >> 1 );
                break;
            case 32:
                y -= h;
                break;
            default:
                break;
        }
        if ( font == 0 ) {
            g.setColor( color );
            drawCharRun( line, off, x, y, g );
        } else {
            drawGlyphRow( line, font, color, off, x, y, g );
        }
    }

    // Draws String Char
    private void drawCharRun( int line, int off, int x, int y, Graphics g ) {
        // Draws the line char by char with gameFont until the 'O' terminator, moving right by each
        // char's width.
        char ch = 0;
        int idx = off;
        g.setFont( gameFont );
        for ( ;; ) {
            ch = ( char )textData[idx];
            if ( ch == 'O' ) {
                break;
            }
            if ( ch < 0 ) {
                ch = ( char )( 256 + textData[idx] );
            }
            g.drawChar( ch, x, y, 4 | 0x10 );
            x += gameFont.charWidth( ch );
            idx++;
        }
    }

    // Draws String
    private void drawGlyphRow( int line, int fontStyle, int color, int off, int x, int y, Graphics g ) {
        // Draws glyph indices from textData starting at off until the 'O' terminator. Index 0
        // moves x by its width without drawing, which leaves the gap between words.
        int font = 1;
        Image img = null;
        switch ( font ) {
            case 1:
                img = fontImage;
                break;
            case 2:
                img = fontImageAlt;
                break;
            default:
                break;
        }
        if ( null == img ) {
            return;
        }
        int idx = off;
        byte ch = 0;
        byte w = 0;
        int ox, oy, h;
        h = font == 1 ? 12 : 15; // Height
        for ( ;; ) {
            ch = textData[idx];
            if ( ch == 'O' ) {
                break;
            }
            if ( font == 1 ) {
                w = glyphWidths[ch];
                ox = glyphOffsetX[ch];
                oy = glyphOffsetY[ch];
            } else {
                w = glyphWidthsAlt[ch];
                ox = glyphOffsetXAlt[ch];
                oy = glyphOffsetYAlt[ch];
            }
            if ( ch != 0 ) {
                g.setClip( x, y, w, h );
                g.drawImage( img, x - ox, y - oy, 0x10 | 0x4 );
            }
            x += w;
            idx++;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // -- Player Name Input -- //

    private int nameCursor;
    /**
     * True while the last letter is still open to repeated taps of the same key; advanceNameCursor
     * closes it.
     */
    private boolean nameTyping;

    /**
     * Key index (key - '2') of the last digit key pressed, or -1 after a reset.
     */
    private int lastNameKey;
    /**
     * Taps so far on the open letter, wrapped at the key's letter count.
     */
    private int nameKeyRepeat;
    /**
     * Letters in playerName, 0 to 8.
     */
    private byte nameLength;
    /**
     * Eight bytes of upper-case letters padded with zeros; they are saved as the first 8 bytes of
     * a career slot.
     */
    private byte[] playerName;

    /**
     * Empties the name and restarts the typing state. lastInputTime is refreshed so that the 1 s
     * commit timer does not fire at once.
     */
    public void resetNameInput() {
        nameTyping = false;
        nameCursor = 0;
        nameKeyRepeat = 0;
        lastNameKey = -1;
        lastInputTime = System.currentTimeMillis();
        nameLength = 0;
        for ( int i = 0x7; i >= 0; i-- ) {
            playerName[i] = 0;
        }
    }

    /**
     * Commits any open letter, then removes one letter; the right soft key calls this on the name
     * screen. Cursor 0 removes the first letter, a cursor on the last letter blanks it in place,
     * and otherwise the letter before the cursor goes and the cursor moves back one.
     */
    public void deleteNameLetter() {
        if ( nameTyping ) {
            advanceNameCursor();
        }
        if ( nameLength > 0 ) {
            // The letters after the removed one move up a place.
            if ( nameCursor == 0 ) {
                System.arraycopy( playerName, 1, playerName, 0, 0x7 );
            } else if ( nameCursor == nameLength - 1 ) {
                playerName[nameCursor] = 0;
            } else {
                --nameCursor;
                System.arraycopy( playerName, nameCursor + 1, playerName, nameCursor, 0x7 - nameCursor );
            }
            // The last byte is cleared on every delete, since each shift leaves a copy of a letter
            // there.
            playerName[0x7] = 0;
            nameLength--;
        }
    }

    /**
     * Closes the open letter and moves the cursor right, stopping at 7, the last of the eight
     * places.
     */
    private synchronized void advanceNameCursor() {
        nameTyping = false;
        if ( nameCursor < 0x7 ) {
            nameCursor++;
        }
        nameKeyRepeat = 0;
    }

    /**
     * Called each menu frame on the name screen, so a letter is committed after 1 s without a tap.
     */
    public void updateNameTimeout() {
        if ( nameTyping ) {
            if ( System.currentTimeMillis() - lastInputTime >= 1000L ) {
                advanceNameCursor();
            }
        }
    }

    //keypad mapping for letters
    private void handleNameKey( int key, int action ) {
        // Phone keypad letter entry. Keys 2 to 9 give len 0 to 7, and repeated taps cycle the
        // key's letters as 'A' + 3 × len + extra + taps. Keys 7 and 9 have four letters and keys 8
        // and 9 start one letter further on, so 7 gives P Q R S, 8 gives T U V and 9 gives W X Y
        // Z.
        int len;

        if ( key > 0 ) {

            switch ( key ) {

                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    // KEY_NUM2 is the code of '2', so this is 0 for key 2 up to 7 for key 9.
                    len = key - Canvas.KEY_NUM2;

                    // A tap more than 1 s after the last one commits the previous letter before
                    // this one starts.
                    if ( nameTyping ) {
                        if ( System.currentTimeMillis() - lastInputTime >= 1000L ) {
                            advanceNameCursor();
                        }
                    }

                    // Typing needs a free place, except that an open eighth letter may still be
                    // cycled with the same key.
                    if ( nameLength < 0x8 || ( nameLength == 0x8 && nameTyping && len == lastNameKey ) ) {
                        // Example: key 7 is len 5, so maxCycle is 4 and extra is 0, and its
                        // letters start at 'A' + 15 = 'P'.
                        int maxCycle = ( len != 5 && len != 7 ) ? 3 : 4;
                        int extraMask = ( len != 6 && len != 7 ) ? 0 : 1;
                        if ( nameTyping ) {
                            // A different key closes the open letter first, so the new letter goes
                            // into the next place.
                            if ( lastNameKey != len ) {
                                advanceNameCursor();
                            }
                        }
                        playerName[nameCursor] = ( byte )( 'A' + len * 3 + extraMask + nameKeyRepeat );

                        // The length grows only on the first tap of a letter past the end. Further
                        // taps, and letters typed over an earlier one, replace the same byte.
                        if ( !nameTyping && nameCursor == nameLength ) {
                            nameLength++;
                        }
                        nameTyping = true;
                        lastInputTime = System.currentTimeMillis();
                        nameKeyRepeat++;

                        // Wraps the tap count so that one more tap returns to the key's first
                        // letter.
                        if ( nameKeyRepeat >= maxCycle ) {
                            nameKeyRepeat = 0x0;
                        }
                    }
                    // Remembered for every digit key, even when the name was already full.
                    lastNameKey = ( byte )len;
                    break;
                default:
                    break;
            }
        } else {
            switch ( action ) {
                case Canvas.LEFT:
                    if ( nameTyping ) {
                        advanceNameCursor();
                    }
                    // LEFT commits the open letter, then moves back, stopping at 0.
                    if ( --nameCursor < 0 ) {
                        nameCursor = 0;
                    }
                    return;
                case Canvas.RIGHT:
                    if ( nameTyping ) {
                        advanceNameCursor();
                    }
                    nameCursor++;
                    // RIGHT may move one place past the last letter, where the next letter would
                    // go, but never past place 7.
                    if ( nameCursor >= 0x8 ) {
                        nameCursor = 7;
                    } else if ( nameCursor > nameLength ) {
                        nameCursor = nameLength;
                    }
                    return;
                default:
                    break;
            }
        }
    }

    public void drawNameEntry( int x, int y, Graphics g ) {
        // Draws the letters with gameFont from x and underlines the cursor place. The loop runs
        // one step past the last letter so the cursor can sit after it, where the line is 5 pixels
        // wide.
        if ( null == gameFont ) {
            return;
        }
        g.setColor( 0xFFFFFF );
        g.setFont( gameFont );
        g.setClip( 0, 0, screenWidth, screenHeight );
        char c = 0;
        for ( int i = 0; i <= nameLength; i++ ) {
            if ( i < 8 ) {
                c = ( char )playerName[i];
                if ( c > 'A' - 1 && c < 'Z' + 1 ) {
                    g.drawChar( c, x, y, 0x4 | 0x10 );
                }
            }
            int w;
            if ( i == nameLength ) {
                w = 0x5;
            } else {
                w = gameFont.charWidth( c );
            }
            if ( i == nameCursor ) {
                g.drawLine( x, y + gameFont.getHeight(), x + w, y + gameFont.getHeight() );
            }
            x += gameFont.charWidth( c );
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // -- Text Wrapping -- //

    // Draws the wrapped lines of a text block from the current scroll position
    private void drawWrappedText( int line, Font font, int color, boolean centered, int x, int y, int w, int h, Graphics g ) {
        // Draws rows of block line from the start table built by wrapLines, beginning at row
        // textScroll. With a font 10 pixels high the rows are 12 apart, and h 96 gives rows 8, so
        // up to nine rows are drawn.
        int start, end, len;
        int yc = y;
        int row = 0;
        int lh = font.getHeight() + 0x2;
        int rows = h / lh;

        g.setFont( font );
        g.setColor( color );

        for ( ; row <= rows; row++ ) {
            start = menuItemFlags[line][textScroll + row];
            end = menuItemFlags[line][textScroll + row + 1];
            // -1 as a start means the text ended on the previous row.
            if ( start == -1 ) {
                break;
            }
            // The last row runs to the end of the block. Reaching it records textScroll as the
            // furthest scroll, which stops any further scrolling down.
            if ( end == -1 ) {
                textScrollMax = textScroll;
                end = textLines[line].length - 1;
            }
            // Up to two leading spaces left at a break are skipped.
            if ( textLines[line][start] == ' ' ) {
                start++;
            }
            if ( textLines[line][start] == ' ' ) {
                start++;
            }
            len = end - start;
            if ( centered ) {
                if ( len > 0 ) {
                    g.drawChars( textLines[line], start, len, x + ( w >> 1 ), yc, 0x10 | 0x1 );
                }
            } else if ( len > 0 ) {
                g.drawChars( textLines[line], start, len, x, yc, 0x10 | 0x4 );
            }
            yc += lh;
        }
    }

    // Draws a text line with the bitmap font, wrapping at word gaps
    private void drawWrappedBlock( int line, int fontStyle, boolean centered, int x, int y, int w, int h, Graphics g ) {
        // Lays text out while drawing, with the bitmap font: each row is filled word by word,
        // words ending at glyph 0, until the next word would pass w, then drawn, and the next row
        // starts one row height plus 2 pixels lower.
        int font = 1;
        if ( null == textData ) {
            return;
        }
        if ( null == textLineOffsets ) {
            return;
        }
        if ( line >= textLineOffsets.length ) {
            return;
        }

        Image img = null;
        switch ( font ) {
            case 1:
                img = fontImage;
                break;
            case 2:
                img = fontImageAlt;
                break;
            default:
                break;
        }
        if ( null == img ) {
            return;
        }

        // The block runs from this line's start to the byte before the next line's start, which is
        // the terminator. The last indexed line instead runs to the end of textData.
        short st = textLineOffsets[line];
        int off2 = line + 1 >= 145 ? textData.length - 1 : textLineOffsets[line + 1] - 1;
        int h2 = font == 1 ? 12 : 15; // Height
        int lh = h2 + 2;
        int yc = y;
        int idx = st;
        int mark = st;
        int wl = 0;

        // Each pass lays out and draws one row, until idx reaches the block end.
        while ( idx < off2 ) {
            int lineStart = mark;
            // first pass: add words while they fit
            do {
                mark = idx;
                int prevWl = wl;
                // Adds glyph widths up to the next 0 glyph or the block end, then adds the width
                // of the gap itself.
                while ( ++idx <= off2 && textData[idx] != 0 ) {
                    if ( idx >= off2 ) {
                        idx = off2;
                        break;
                    }
                    byte val = textData[idx];
                    wl += font == 1 ? glyphWidths[val] : glyphWidthsAlt[val];
                }
                wl += font == 1 ? glyphWidths[0] : glyphWidthsAlt[0];
                // The word overflows, so the row is cut back to the end of the previous word. wl
                // is restored so that centring uses the width that fits.
                if ( wl > w ) {
                    wl = prevWl;
                    idx = mark;
                    break;
                }
            } while ( idx != off2 );

            // second pass: render the glyphs of the line
            int d = lineStart;
            // Centring shifts the row by half the spare width, so w 176 and wl 100 start it at x +
            // 38.
            int xc = centered ? x + ( ( w >> 1 ) - ( wl >> 1 ) ) : x;
            while ( d <= idx - 1 ) {
                byte val = textData[d];
                byte glyphW;
                byte ox, oy;
                if ( font == 1 ) {
                    glyphW = glyphWidths[val];
                    ox = glyphOffsetX[val];
                    oy = glyphOffsetY[val];
                } else {
                    glyphW = glyphWidthsAlt[val];
                    ox = glyphOffsetXAlt[val];
                    oy = glyphOffsetYAlt[val];
                }
                if ( val != 0 ) {
                    g.setClip( xc, yc, glyphW, h2 );
                    g.drawImage( img, xc - ox, yc - oy, 0x10 | 0x4 );
                }

                // A gap at the start of a row is not drawn and takes no width, so rows do not
                // begin indented.
                if ( d == lineStart && val == 0 ) {
                    d++;
                    continue;
                }
                xc += glyphW;
                d++;
            }
            yc += lh;
            wl = 0;
        }
    }

    ///////////////////////////////////////////////////////////////////////

    private void initState() {
        // Defaults used before the settings record is read; loadSettings then overwrites the
        // stored ones. screen starts at -4, the first splash step.
        menuOptions = new int[8];
        playerName = new byte[8];

        // Seven rows of wrap starts, one per text block of loadStringTable, with 256 entries each.
        menuItemFlags = new short[7][256];

        // 127 leaves every sound bit on.
        soundFlags = 127;
        doublesSaved = 0;
        unlockedBits = 0;
        modeIndex = 0;
        modeSaved = 0;
        speedLevel = 1;
        speedSaved = 1;
        courtId = 33;
        courtSaved = 33;
        keyLayout = 55;
        savedMatchMode = 2;
        fromPause = false;
        hallOfFameChanged = false;
        // The stripe band starts below the screen and scrolls up from there.
        stripeOffset = screenHeight + 10;
        languageIndex = 0;
        quickStart = false;
        careerSaved = false;
        slotNames = new byte[5][8];
        hallOfFameNames = new byte[5][8];
        hallOfFameScores = new int[5];
        for ( int i = 0; i < 5; i++ ) {
            for ( int j = 0; j < 8; j++ ) {
                hallOfFameNames[i][j] = 0;
            }
            hallOfFameScores[i] = 0;
        }
        screen = -4;
        backScreen = -4;
        loadNext = -4;
    }

    // -- menu navigation -- //
    private int[] menuOptions;

    /**
     * Number of entries in menuOptions for the current screen.
     */
    private int menuCount;
    /**
     * menuFirst and menuLast are the range of entries drawn; on screen 39 that window slides as
     * the cursor moves.
     */
    private int menuFirst;
    private int menuLast;
    private int menuCursor;
    /**
     * Soft key labels as text line ids, -1 for none. They also serve as state: screen 9 is editing
     * options with a left label of 74 and confirming opponents with 63, and the gallery shows 68
     * only for an unlocked picture.
     */
    private int leftSoftLabel;
    private int rightSoftLabel;
    /**
     * Current screen id. Screen ids are also text line ids: drawBackground draws the title as line
     * screen, and many menus enter the screen named by the chosen entry.
     */
    private int screen;
    /**
     * Screen opened by the right soft key.
     */
    private int backScreen;
    /**
     * True when the menus were opened from a running match; several back targets then lead to the
     * pause menu, screen 16.
     */
    private boolean fromPause;
    /**
     * Screen shown after the key press on the loading screen: 2 for the language menu or 8 for the
     * main menu.
     */
    private int loadNext;
    /**
     * Text block shown on the help pages, 0 to 4.
     */
    private int textPage;
    /**
     * First wrapped row shown.
     */
    private int textScroll;
    /**
     * Wrap starts per text block (see wrapLines); a zero in entry 1 marks a block that has not
     * been wrapped yet.
     */
    private short[][] menuItemFlags;
    /**
     * Furthest allowed textScroll. It is set to 100 or 200 as a loose bound until drawWrappedText
     * finds the real last row.
     */
    private int textScrollMax;
    /**
     * True while the loading step of screen -1 has yet to run; key presses on that screen are
     * ignored until it clears.
     */
    private boolean loadPending;

    /**
     * 0 to 4, picking the text files; stored in settings.
     */
    private byte languageIndex;
    /**
     * Set when a language is forced through an application property or bit 3 of soundFlags is
     * clear. The options menu then leaves out its language entry.
     */
    private boolean quickStart;
    public int stripeOffset;

    private Image titleImage;

    // -- gallery -- //
    private Image galleryImage;
    /**
     * Tab of screen 39 as a text line id: 40, 41 (the gallery) or 42.
     */
    private int optionTab;
    /**
     * Gallery picture shown, 0 to 4.
     */
    private int galleryIndex;

    ///////////////////////////////////////////////////////////////////////
    // -- HOF -- //

    private byte[][] hallOfFameNames;
    /**
     * Scores matching hallOfFameNames row by row, highest first.
     */
    private int[] hallOfFameScores;
    /**
     * Whether the last insert placed the name; screen 108 shows its hall of fame message only
     * then.
     */
    private boolean hallOfFameChanged;

    ///////////////////////////////////////////////////////////////////////
    // -- Career -- //

    private boolean matchWonFlag;
    /**
     * Set once a career match has been booked, so screens 43 to 46 start the next match of the
     * round without resetting it.
     */
    private boolean roundBusy;
    /**
     * Set when the fourth round closes, which ends the career.
     */
    private boolean allRoundsDone;

    // Sets up menu entries, soft key labels and back target of a screen
    private void enterScreen( int target ) {
        // The gallery image is large, so it is dropped whenever neither the old nor the new screen
        // is the gallery view, 149.
        if ( galleryImage != null && target != 149 && screen != 149 ) {
            galleryImage = null;
            System.gc();
        }
        // Every screen starts with the cursor and list reset and the arrow blink stopped; the
        // cases below change only what they need.
        menuFirst = 0;
        menuCursor = 0;
        menuCount = 0;
        holdState = 0;
        switch ( target ) {
            case 2:
                menuOptions[0] = 3;
                menuOptions[1] = 4;
                menuOptions[2] = 5;
                menuOptions[3] = 6;
                menuOptions[4] = 7;
                menuCount = 5;
                menuLast = 4;
                // Opened from the loading screen (-1), the language menu leads on to the main menu
                // and has no back key; opened from options it goes back to options.
                backScreen = screen == -1 ? 8 : 12;
                leftSoftLabel = 64;
                rightSoftLabel = screen == -1 ? -1 : 65;
                // The cursor opens on the current language.
                menuCursor = languageIndex;
                flagsImage = loadImage( "/flags.png", 184, 14, 55, 0, 0 );
                break;
            case 8:
                menuOptions[0] = 9;
                menuOptions[1] = 11;
                menuOptions[2] = 10;
                menuOptions[3] = 12;
                menuOptions[4] = 13;
                menuOptions[5] = 14;
                menuOptions[6] = 15;
                menuCount = 7;
                menuLast = 6;
                backScreen = 8;
                leftSoftLabel = 64;
                rightSoftLabel = -1;
                break;
            case 9:
                menuOptions[0] = 19;
                menuOptions[1] = 22;
                menuOptions[2] = 27;
                menuOptions[3] = 32;
                menuCount = 4;
                menuLast = 3;
                // backScreen is chosen from the label left by the previous screen before the label
                // is replaced: 74 leads back to 9, anything else to the main menu. A label of 63,
                // set just before by the statistics screen, is kept, so the screen opens at the
                // opponent confirmation step.
                backScreen = leftSoftLabel == 74 ? 9 : 8;
                leftSoftLabel = leftSoftLabel == 63 ? 63 : 74;
                rightSoftLabel = 65;
                // The saved options are copied into the live ones each time the options screen
                // opens.
                matchEngine.doubles = doublesSaved != 0;
                modeIndex = modeSaved;
                speedLevel = speedSaved;
                courtId = courtSaved;
                break;
            case 10:
            case 14:
            case 53:
            case 54:
                // Help pages 53 and 54 go back to the help menu, 13; screens 10 and 14 go back to
                // the main menu.
                backScreen = target != 14 && target != 10 ? 13 : 8;
                leftSoftLabel = -1;
                rightSoftLabel = 65;
                textScroll = 0;
                break;
            case 11:
                menuOptions[0] = 62;
                menuOptions[1] = 63;
                menuCount = 2;
                menuLast = 1;
                backScreen = 8;
                leftSoftLabel = 64;
                rightSoftLabel = 65;
                break;
            case 12:
                menuOptions[0] = 59;
                menuOptions[1] = 60;
                menuOptions[2] = 54;
                // quickStart leaves out the last entry, 61, so the language cannot be changed from
                // here.
                if ( quickStart ) {
                    menuCount = 3;
                    menuLast = 2;
                } else {
                    menuOptions[3] = 61;
                    menuCount = 4;
                    menuLast = 3;
                }
                leftSoftLabel = 64;
                rightSoftLabel = 65;
                backScreen = fromPause ? 16 : 8;
                break;
            case 13:
                menuOptions[0] = 53;
                menuOptions[1] = 54;
                menuCount = 2;
                menuLast = 1;
                backScreen = fromPause ? 16 : 8;
                leftSoftLabel = 64;
                rightSoftLabel = 65;
                textScroll = 0;
                break;
            case 15:
                backScreen = 8;
                leftSoftLabel = 69;
                rightSoftLabel = 70;
                break;
            case 16:
                menuOptions[0] = 17;
                // Career matches add entry 41, the career progress screen.
                if ( careerMode ) {
                    menuOptions[1] = 41;
                    menuOptions[2] = 13;
                    menuOptions[3] = 91;
                    menuOptions[4] = 12;
                    menuOptions[5] = 18;
                    menuCount = 6;
                    menuLast = 5;
                } else {
                    menuOptions[1] = 13;
                    menuOptions[2] = 91;
                    menuOptions[3] = 12;
                    menuOptions[4] = 18;
                    menuCount = 5;
                    menuLast = 4;
                }
                backScreen = 16;
                leftSoftLabel = 64;
                rightSoftLabel = -1;
                break;
            case 18:
                backScreen = screen;
                leftSoftLabel = 69;
                rightSoftLabel = 70;
                break;
            case 36:
                backScreen = 11;
                rightSoftLabel = 65;
                leftSoftLabel = 66;
                break;
            case 38:
                backScreen = 11;
                rightSoftLabel = screen == 36 ? 18 : 65;
                leftSoftLabel = screen == 36 ? 99 : 67;
                break;
            case 39:
                menuOptions[0] = 43;
                menuOptions[1] = 44;
                menuOptions[2] = 45;
                menuOptions[3] = 46;
                // Two round rows are drawn at a time (menuFirst 0, menuLast 1), and handleMenuKey
                // slides this window as the cursor moves.
                menuCount = 3;
                menuLast = 1;
                backScreen = fromPause ? 16 : 18;
                // Opened from the pause menu or from the gallery view, the screen starts on the
                // gallery tab 41; otherwise it starts on tab 40.
                optionTab = !fromPause && screen != 149 ? 40 : 41;
                // Round 5 and beyond (roundIndex 4) leaves no next match, so the left key is
                // hidden.
                leftSoftLabel = screen == 36 ? 74 : roundIndex < 4 ? 63 : -1;
                rightSoftLabel = fromPause ? 65 : allRoundsDone ? -1 : 18;
                galleryIndex = 0;
                break;
            case 43:
            case 44:
            case 45:
            case 46:
                backScreen = 39;
                leftSoftLabel = 63;
                rightSoftLabel = 39;
                break;
            case 91:
                // Match statistics. Opened from the pause menu during a match, back returns to the
                // pause menu; in career the left key goes on to the result screen 103; in a quick
                // match the left key leads to the match-start confirmation of screen 9.
                if ( fromPause && !matchOver ) {
                    backScreen = 16;
                    leftSoftLabel = -1;
                    rightSoftLabel = 65;
                    break;
                }
                if ( careerMode ) {
                    backScreen = 103;
                    leftSoftLabel = 63;
                    rightSoftLabel = -1;
                    break;
                }
                backScreen = 8;
                leftSoftLabel = 75;
                rightSoftLabel = 18;
                break;
            case 103:
                rightSoftLabel = -1;
                leftSoftLabel = 63;
                break;
            case 108:
                backScreen = 8;
                leftSoftLabel = -1;
                rightSoftLabel = -1;
                break;
            case 149:
                backScreen = 39;
                leftSoftLabel = -1;
                rightSoftLabel = 65;
                break;
            default:
                break;
        }
        screen = target;
    }

    // Draws the entries of a vertical menu
    private void drawMenu( int font, Graphics g ) {
        // Entries are centred vertically. With 5 entries of height 12 on a 220-pixel screen the
        // block is 5 × 12 + 4 × 16 = 124 high, so the first entry starts at 110 - 62 = 48.
        if ( screen == 2 ) {
            font = 1;
        }
        int lineH = font == 1 ? 12 : 15;
        int y = ( screenHeight >> 1 ) - ( menuCount * lineH + ( menuCount - 1 ) * 16 >> 1 );
        int w = 0;
        int h = 0;
        int x = 0;
        int color = 0;
        if ( screen != 9 && screen != 12 ) {
            // The language menu draws each flag from flagsImage, which stacks the five flags,
            // taking the one for entry item at item × h.
            if ( null != flagsImage && screen == 2 ) {
                y = ( screenHeight >> 1 ) - ( ( menuCount - 1 ) * 16 >> 1 );
                w = flagsImage.getWidth();
                h = flagsImage.getHeight() / 5;
                x = screenWidth * 25 / 100;
            }
        } else {
            // Option screens draw each entry on a gradient band 30 pixels high, (108 - 18) / 3.
            w = 16;
            h = ( 108 - 18 ) / 3;
        }
        for ( int item = menuFirst; item <= menuLast; item++ ) {
            if ( w > 0 && ( screen == 9 || screen == 12 || screen == 2 ) ) {
                int shift;
                // The selected entry shifts the gradient up by one band height, which shows a
                // different band behind it, and gets white text.
                if ( item == menuCursor ) {
                    shift = h;
                    color = 16777215;
                } else {
                    shift = 0;
                    color = 0;
                }
                if ( screen == 2 ) {
                    g.setClip( x, y + 3, w, h );
                    g.drawImage( flagsImage, x, y + 3 - item * h, 4 | 0x10 );
                    if ( item == menuCursor ) {
                        int ay = y + 3 + ( ( h >> 1 ) - 4 );
                        int ax = x - 12;
                        g.setClip( ax, ay, 6, 9 );
                        ax -= 6;
                        g.drawImage( arrowImage, ax, ay - 9, 4 | 0x10 );
                    }
                } else {
                    int tiles = 96 / w;
                    int bx = ( screenWidth >> 1 ) - 48;
                    // The language entry of the options screen is clipped to half a band and gets
                    // no arrows.
                    if ( screen == 12 && menuOptions[item] == 61 ) {
                        g.setClip( bx, y, 96, h >> 1 );
                    } else {
                        g.setClip( bx, y, 96, h );
                    }
                    drawGradient( g, bx, y - shift );
                    x = bx + w * ( tiles + 1 );
                    // Left and right arrows flank the editable entries; for the selected one the
                    // image moves 6 pixels so the next arrow cell shows.
                    if ( screen == 9 || screen == 12 && menuOptions[item] != 61 ) {
                        int ay = y + ( h >> 1 ) + ( ( h >> 1 >> 1 ) - 4 );
                        int ax = x - w - 12 + 6;
                        g.setClip( ax, ay, 6, 9 );
                        if ( item == menuCursor ) {
                            ax -= 6;
                        }
                        g.drawImage( arrowImage, ax, ay - 9, 4 | 0x10 );
                        x = ( screenWidth >> 1 ) - 48 + 6 - 6;
                        g.setClip( x, ay, 6, 9 );
                        if ( item == menuCursor ) {
                            x -= 6;
                        }
                        g.drawImage( arrowImage, x, ay, 4 | 0x10 );
                    }
                }
            }
            drawTextLine( menuOptions[item], font, color, screenWidth >> 1, y + 3, 17, g );
            // Flags are packed 16 apart; other entries take a text row plus 16.
            y += screen == 2 ? 16 : 16 + lineH;
        }
    }

    // Draws the blinking left / right arrows of the bottom bar
    private void drawArrows( Graphics g ) {
        // Animates the left and right arrows of the carousel menus. holdState holds a phase per
        // side: a press sets it to 1, and every 80 ms it goes on to 2, 3 and then back to 0, and
        // the phase picks how many arrow cells are drawn and from where.
        if ( null != arrowImage ) {
            // The progress screen opened from pause cannot switch tabs, so it gets no arrows.
            if ( screen == 39 && backScreen == 16 ) {
                return;
            }
            // The arrows sit 5% of the width in from each edge, centred on the 30-pixel bar above
            // the 18-pixel soft key strip.
            int edge = screenWidth * 5 / 100;
            int barH = 30;
            int barY = screenHeight - ( barH + 18 );
            int left = holdState >> 16;
            int right = holdState & 0xffff;
            if ( left > 0 || right > 0 ) {
                if ( System.currentTimeMillis() - holdTime > 80L ) {
                    if ( left > 0 ) {
                        left = left > 2 ? 0 : left + 1;
                    }
                    if ( right > 0 ) {
                        right = right > 2 ? 0 : right + 1;
                    }
                    holdTime = System.currentTimeMillis();
                }
                holdState = left << 16 | right & 0xffff;
            }
            int srcX = 0;
            int ax = 0;
            int bx = 0;
            switch ( screen ) {
                case 8:
                case 11:
                case 13:
                case 16:
                case 39: {
                    int ay = barY + ( ( barH >> 1 ) - 4 );
                    int count = left;
                    switch ( left ) {
                        case 0:
                            ax = edge + 6;
                            srcX = 12;
                            break;
                        case 1:
                        case 2:
                            ax = edge + 18;
                            srcX = 0;
                            count = left - 1;
                            break;
                        case 3:
                            ax = edge + 12;
                            srcX = 6;
                            count = 1;
                            break;
                        default:
                            break;
                    }
                    // count-- >= 0 draws count + 1 cells, each 6 pixels further out and taken from
                    // the next cell of arrowImage.
                    while ( count-- >= 0 ) {
                        g.setClip( ax, ay, 6, 9 );
                        g.drawImage( arrowImage, ax - srcX, ay, 4 | 0x10 );
                        ax -= 6;
                        srcX += 6;
                    }
                    count = right;
                    switch ( right ) {
                        case 0:
                            bx = screenWidth - edge - 12;
                            srcX = 12;
                            break;
                        case 1:
                        case 2:
                            bx = screenWidth - edge - 24;
                            srcX = 0;
                            count = right - 1;
                            break;
                        case 3:
                            bx = screenWidth - edge - 18;
                            srcX = 6;
                            count = 1;
                            break;
                        default:
                            break;
                    }
                    while ( count-- >= 0 ) {
                        g.setClip( bx, ay, 6, 9 );
                        // The right arrows come from the second row of arrowImage, 9 pixels down.
                        g.drawImage( arrowImage, bx - srcX, ay - 9, 4 | 0x10 );
                        bx += 6;
                        srcX += 6;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    // Draws background stripes, title, footer bar and soft key labels
    private void drawBackground( Graphics g ) {
        // Splash screens -3 and -2 are plain white. All others get a dark field crossed by nine
        // 10-pixel stripes around stripeOffset, which updateScreen moves up 3 pixels a frame.
        g.setClip( 0, 0, screenWidth, screenHeight );
        switch ( screen ) {
            case -3:
            case -2:
                g.setColor( 16777215 );
                g.fillRect( 0, 0, screenWidth, screenHeight );
                break;
            default:
                g.setColor( 138516 );
                g.fillRect( 0, 0, screenWidth, screenHeight );
                g.setColor( 11544 );
                g.fillRect( 0, stripeOffset - 40, screenWidth, 10 );
                g.setColor( 14114 );
                g.fillRect( 0, stripeOffset - 30, screenWidth, 10 );
                g.setColor( 18222 );
                g.fillRect( 0, stripeOffset - 20, screenWidth, 10 );
                g.setColor( 21047 );
                g.fillRect( 0, stripeOffset - 10, screenWidth, 10 );
                g.setColor( 23359 );
                g.fillRect( 0, stripeOffset, screenWidth, 10 );
                g.setColor( 21047 );
                g.fillRect( 0, stripeOffset + 10, screenWidth, 10 );
                g.setColor( 18222 );
                g.fillRect( 0, stripeOffset + 20, screenWidth, 10 );
                g.setColor( 14114 );
                g.fillRect( 0, stripeOffset + 30, screenWidth, 10 );
                g.setColor( 11544 );
                g.fillRect( 0, stripeOffset + 40, screenWidth, 10 );
                break;
        }
        // Screens 0 and up also get the title image at the top, the footer gradient, the title
        // text and the soft key labels. The splash and loading screens, below 0, centre titleImage
        // instead.
        if ( screen >= 0 ) {
            if ( null != titleImage ) {
                g.drawImage( titleImage, screenWidth >> 1, 0, 1 | 0x10 );
            }
            int total = 108;
            int footer;
            switch ( screen ) {
                case 8:
                case 11:
                case 13:
                case 16:
                case 39:
                    // The carousel screens have a taller footer that holds the 30-pixel bar: (108
                    // - 18) / 3 + 18 = 48.
                    footer = ( total - 18 ) / 3 + 18;
                    break;
                default:
                    footer = 18;
                    break;
            }
            g.setClip( 0, screenHeight - footer, screenWidth, footer );
            // The gradient starts 108 pixels above the bottom; the clip just set keeps only the
            // footer part.
            drawGradient( g, 0, screenHeight - 108 );
            int titleY = screenHeight * 6 / 100;
            // Screens under 180 pixels high use the smaller font for the title.
            int titleFont = screenHeight < 180 ? 1 : 2;
            drawWrappedBlock( screen == 9 && leftSoftLabel == 74 ? 101 : screen == 149 ? 41 : screen, titleFont, true, 0,
                    titleY, screenWidth, screenHeight, g );
            // On the name screen the labels depend on whether any letters exist; with none, only
            // the right label 65 shows.
            if ( screen == 36 ) {
                if ( nameLength > 0 ) {
                    drawTextLine( leftSoftLabel, 1, 16777215, 5, screenHeight - 4, 36, g );
                    drawTextLine( leftSoftLabel == 69 ? 70 : 73, 1, 16777215, screenWidth - 5, screenHeight - 4, 40, g );
                } else {
                    drawTextLine( 65, 1, 16777215, screenWidth - 5, screenHeight - 4, 40, g );
                }
            } else {
                // Anchors 36 and 40 are BOTTOM with LEFT or RIGHT, so the labels sit in the lower
                // corners, 5 pixels in from the sides.
                if ( leftSoftLabel > 0 ) {
                    drawTextLine( leftSoftLabel, 1, 16777215, 5, screenHeight - 4, 36, g );
                }
                if ( rightSoftLabel > 0 ) {
                    drawTextLine( rightSoftLabel, 1, 16777215, screenWidth - 5, screenHeight - 4, 40, g );
                }
            }
        } else if ( null != titleImage ) {
            g.drawImage( titleImage, screenWidth >> 1, screenHeight >> 1, 1 | 2 );
        }
    }

    /**
     * Draws the bands of gradientColors from y downwards, each the full screen width at its stored
     * height. Callers clip it and move y to choose which part shows.
     */
    private void drawGradient( Graphics g, int x, int y ) {
        for ( int i = 0; i < gradientColors.length; i += 2 ) {
            int h = gradientColors[i + 1];
            g.setColor( gradientColors[i] );
            g.fillRect( x, y, screenWidth, h );
            y += h;
        }
    }

    // Draws the current menu screen
    private void drawScreen( Graphics g ) {
        // Background and arrows come first, then each screen's own content is drawn over them.
        drawBackground( g );
        drawArrows( g );
        int boxW = 0;
        int boxH = 0;
        int titleFont = screenHeight < 180 ? 1 : 2;
        int titleH = screenHeight < 180 ? 12 : 15;
        switch ( screen ) {
            case -1:
                if ( loadPending ) {
                    drawTextLine( 0, 1, 0, screenWidth >> 1, screenHeight - 3, 33, g );
                    break;
                }
                drawTextLine( 1, 1, 0, screenWidth >> 1, screenHeight - 3, 33, g );
                break;
            case 2:
                drawMenu( 2, g );
                break;
            case 8:
            case 11:
            case 13:
            case 16: {
                // Carousel menus show one entry at a time: the icon sits above the bar, and the
                // bar holds the selected entry's text.
                int iconH = 81;
                int barH = 30;
                int ix = screenWidth * 6 / 100;
                int barY = screenHeight - ( barH + 18 );
                int iy = barY - ( iconH - iconH * 10 / 100 );
                g.setClip( ix, iy, 60, iconH );
                if ( null != iconImage ) {
                    g.drawImage( iconImage, ix, iy, 4 | 0x10 );
                }
                drawTextLine( menuOptions[menuCursor], titleFont, 0, screenWidth >> 1,
                        barY + ( ( barH >> 1 ) - ( titleH >> 1 ) - 1 ), 17, g );
                break;
            }
            case 9:
            case 12: {
                // The same start as drawMenu uses for 12-pixel entries, moved down to the middle
                // of the first band. The values are drawn 28 apart, which is drawMenu's entry
                // pitch.
                int y = ( screenHeight >> 1 ) - ( menuCount * 12 + ( menuCount - 1 ) * 16 >> 1 ) + ( ( 30 >> 1 ) - 1 );
                int value = 0;
                if ( screen == 9 ) {
                    if ( leftSoftLabel == 74 ) {
                        drawMenu( 1, g );
                        for ( int i = 0; i < 4; i++ ) {
                            switch ( menuOptions[i] ) {
                                case 19:
                                    value = matchEngine.doubles ? 2 : 1;
                                    break;
                                case 22:
                                    value = speedLevel;
                                    break;
                                case 27:
                                    value = modeIndex + 1;
                                    break;
                                case 32:
                                    value = courtId;
                                    break;
                                default:
                                    break;
                            }
                            int color = i == menuCursor ? 16777215 : 0;
                            if ( menuOptions[i] == 32 ) {
                                drawTextLine( value, 1, color, screenWidth >> 1, y + 3, 17, g );
                            } else {
                                // Each option's text lines follow its label id. For example,
                                // option 22 at speed 2 draws line 24. The court option draws its
                                // court id directly as a line id.
                                drawTextLine( menuOptions[i] + value, 1, color, screenWidth >> 1, y + 3, 17, g );
                            }
                            y += 28;
                        }
                        break;
                    }
                    if ( leftSoftLabel == 63 ) {
                        int ly = screenHeight * 30 / 100;
                        g.setClip( 0, 0, screenWidth, screenHeight );
                        g.setColor( 0 );
                        g.fillRect( 0, ly, screenWidth, 1 );
                        g.setColor( 10633728 );
                        g.fillRect( 0, ly + 1, screenWidth, 1 );
                        g.setColor( 0 );
                        g.fillRect( 0, ly + 2, screenWidth, 1 );
                        int ly2 = ly << 1;
                        g.setClip( 0, 0, screenWidth, screenHeight );
                        g.setColor( 0 );
                        g.fillRect( 0, ly2, screenWidth, 1 );
                        g.setColor( 10633728 );
                        g.fillRect( 0, ly2 + 1, screenWidth, 1 );
                        g.setColor( 0 );
                        g.fillRect( 0, ly2 + 2, screenWidth, 1 );
                        int margin = screenWidth * 3 / 100;
                        int top = screenHeight * 30 / 100;
                        if ( matchEngine.doubles ) {
                            drawTextLine( 110, 1, 0, margin, top + 12, 20, g );
                            drawTextLine( 111 + iconLeft, 1, 0, screenWidth - margin, top + 12, 24, g );
                            int bottom = top << 1;
                            drawTextLine( 111 + iconMain, 1, 0, margin, bottom - 24, 20, g );
                            drawTextLine( 111 + iconRight, 1, 0, screenWidth - margin, bottom - 24, 24, g );
                            break;
                        }
                        drawTextLine( 110, 1, 0, screenWidth >> 1, top + 12, 17, g );
                        drawTextLine( 111 + iconMain, 1, 0, screenWidth >> 1, ( top << 1 ) - 24, 17, g );
                    }
                    break;
                }
                if ( screen == 12 ) {
                    drawMenu( 1, g );
                    for ( int i = 0; i < menuCount; i++ ) {
                        int color = i == menuCursor ? 16777215 : 0;
                        if ( menuOptions[i] != 61 ) {
                            if ( menuOptions[i] == 54 ) {
                                // The key layout row shows the layout value itself as its text
                                // line.
                                drawTextLine( keyLayout, 1, color, screenWidth >> 1, y + 3, 17, g );
                            } else {
                                drawTextLine( 72 - ( soundFlags >> i & 1 ), 1, color, screenWidth >> 1, y + 3, 17, g );
                            }
                            y += 28;
                        }
                    }
                }
                break;
            }
            case 10:
            case 14:
            case 53:
            case 54:
            case 108: {
                if ( screen != 53 && screen != 14 && screen != 54 ) {
                    if ( screen == 10 ) {
                        int last = -1;
                        // Counts the named entries. Inserts fill the table from the top, so last
                        // ends as the index of the lowest named entry.
                        for ( int i = 0; i <= 4; i++ ) {
                            if ( hallOfFameNames[i][0] != 0 ) {
                                last++;
                            }
                        }
                        if ( last != -1 ) {
                            // Centres the list, with 15-pixel rows below an 18-pixel offset.
                            int y = ( screenHeight - 36 >> 1 ) - ( last * 15 >> 1 );
                            y += 18;
                            for ( int i = 0; i <= last && i != 5; i++ ) {
                                drawByteText( hallOfFameNames[i], 2, 0, 5, y, g );
                                drawNumber( hallOfFameScores[i], 2, 2, screenWidth - 5, y, 24, g );
                                y += 15;
                            }
                            break;
                        }
                        drawTextLine( 102, titleFont, 0, screenWidth >> 1, screenHeight >> 1, 17, g );
                        break;
                    }
                    if ( screen == 108 ) {
                        if ( hallOfFameChanged ) {
                            if ( languageIndex != 0 && languageIndex != 2 ) {
                                drawWrappedBlock( 142, 2, false, 10, ( screenHeight >> 1 ) - 2, screenWidth - 20, screenHeight, g );
                            } else {
                                drawTextLine( 142, 2, 0, screenWidth >> 1, ( screenHeight >> 1 ) - 15, 17, g );
                            }
                            drawTextLine( 1, 1, 0, screenWidth >> 1, screenHeight - 3, 33, g );
                            break;
                        }
                        drawTextLine( 1, 1, 0, screenWidth >> 1, screenHeight >> 1, 17, g );
                    }
                    break;
                }
                if ( screen == 53 ) {
                    int ay = 32;
                    int ax = screenWidth - 35 - 6;
                    g.setClip( ax, ay, 6, 9 );
                    g.drawImage( arrowImage, ax - 6, ay - 9, 4 | 0x10 );
                    int bx = 35;
                    g.setClip( bx, ay, 6, 9 );
                    g.drawImage( arrowImage, bx - 6, ay, 4 | 0x10 );
                    int title;
                    // Each help page has its own heading line.
                    switch ( textPage ) {
                        case 1:
                            title = 58;
                            break;
                        case 2:
                            title = 9;
                            break;
                        case 3:
                            title = 11;
                            break;
                        case 4:
                            title = 100;
                            break;
                        default:
                            title = 57;
                            break;
                    }
                    drawTextLine( title, 1, 16777215, screenWidth >> 1, 42, 33, g );
                }
                int top = screenHeight * 25 / 100;
                int ax = ( screenWidth >> 1 ) - 4;
                int srcX = 27;
                // The up arrow shows only when the text is scrolled down.
                if ( ( textPage >= 0 || screen == 14 || screen == 54 ) && textScroll > 0 ) {
                    g.setClip( ax, top, 9, 6 );
                    g.drawImage( arrowImage, ax - srcX, top - 6, 4 | 0x10 );
                }
                top -= 6;
                g.setClip( 0, 0, screenWidth, screenHeight );
                g.setColor( 0 );
                g.fillRect( 0, top, screenWidth, 1 );
                g.setColor( 10633728 );
                g.fillRect( 0, top + 1, screenWidth, 1 );
                g.setColor( 0 );
                g.fillRect( 0, top + 2, screenWidth, 1 );
                int bottom = screenHeight - 18 - 10;
                g.setClip( 0, 0, screenWidth, screenHeight );
                g.setColor( 0 );
                g.fillRect( 0, bottom, screenWidth, 1 );
                g.setColor( 10633728 );
                g.fillRect( 0, bottom + 1, screenWidth, 1 );
                g.setColor( 0 );
                g.fillRect( 0, bottom + 2, screenWidth, 1 );
                if ( textPage >= 0 || screen == 14 || screen == 54 ) {
                    srcX -= 9;
                    int ay = bottom - 6 - 1;
                    // The down arrow shows while more rows remain below.
                    if ( textScroll < textScrollMax ) {
                        g.setClip( ax, ay, 9, 6 );
                        g.drawImage( arrowImage, ax - srcX, ay - 6, 4 | 0x10 );
                    }
                }
                g.setClip( 0, 0, screenWidth, screenHeight );
                int textTop = screenHeight * 25 / 100;
                if ( screen == 14 ) {
                    // Screen 14 shows text block 6, which begins with the version text, screen 54
                    // shows block 5, and the help pages show block textPage.
                    if ( null != textLines[6] ) {
                        drawWrappedText( 6, gameFont, 11974583, true, 2, textTop + 8, screenWidth - 4, bottom - textTop - 25, g );
                    }
                    break;
                }
                if ( screen == 54 ) {
                    if ( null != textLines[5] ) {
                        drawWrappedText( 5, gameFont, 11974583, true, 2, textTop + 8, screenWidth - 4, bottom - textTop - 25, g );
                    }
                    break;
                }
                if ( null != textLines[textPage] ) {
                    drawWrappedText( textPage, gameFont, 11974583, false, 2, textTop + 8, screenWidth - 4, bottom - textTop - 25, g );
                }
                break;
            }
            case 15:
                drawTextLine( 76, titleFont, 0, screenWidth >> 1, screenHeight >> 1, 17, g );
                break;
            case 18:
                drawTextLine( 77, titleFont, 0, screenWidth >> 1, screenHeight >> 1, 17, g );
                break;
            case 36: {
                if ( leftSoftLabel == 66 ) {
                    int ly = screenHeight * 30 / 100;
                    g.setClip( 0, 0, screenWidth, screenHeight );
                    g.setColor( 0 );
                    g.fillRect( 0, ly, screenWidth, 1 );
                    g.setColor( 10633728 );
                    g.fillRect( 0, ly + 1, screenWidth, 1 );
                    g.setColor( 0 );
                    g.fillRect( 0, ly + 2, screenWidth, 1 );
                    int mx = screenWidth * 5 / 100;
                    int my = screenHeight * 5 / 100;
                    if ( null != playerIcon ) {
                        boxW = 36;
                        boxH = playerIcon.getHeight();
                        g.setClip( mx, ly + my, boxW, boxH );
                        g.drawImage( playerIcon, mx, ly + my, 4 | 0x10 );
                        g.setColor( 0 );
                        g.drawRect( mx + 1, ly + my + 1, boxW - 3, boxH - 3 );
                        g.setColor( 10633728 );
                        g.drawRect( mx, ly + my, boxW - 1, boxH - 1 );
                    }
                    if ( nameLength == 0 ) {
                        drawTextLine( 37, 1, 16777215, mx + 2 * boxW, ly + my + ( boxH >> 1 ), 20, g );
                    }
                    if ( nameLength > 0 ) {
                        drawNameEntry( mx + 2 * boxW, ly + my + ( boxH >> 1 ), g );
                    }
                    int ly2 = ly + ( my << 1 ) + boxH;
                    g.setClip( 0, 0, screenWidth, screenHeight );
                    g.setColor( 0 );
                    g.fillRect( 0, ly2, screenWidth, 1 );
                    g.setColor( 10633728 );
                    g.fillRect( 0, ly2 + 1, screenWidth, 1 );
                    g.setColor( 0 );
                    g.fillRect( 0, ly2 + 2, screenWidth, 1 );
                    break;
                }
                if ( nameLength > 0 && careerSlot == 4 ) {
                    drawWrappedBlock( 143, 2, false, 10, screenHeight / 3, screenWidth - 20, screenHeight, g );
                }
                break;
            }
            case 38:
                if ( careerSaved ) {
                    int total = 108;
                    int y = ( screenHeight >> 1 ) - 40;
                    int rowH = ( total - 18 ) / 3;
                    for ( int i = 0; i < 5; i++ ) {
                        int bx = ( screenWidth >> 1 ) - 48;
                        g.setClip( bx, y, 96, rowH >> 1 );
                        drawGradient( g, bx, y - ( i == menuCursor ? rowH : 0 ) );
                        int tx = ( screenWidth >> 1 ) - 48 + 24;
                        int color = i == menuCursor ? 16777215 : 0;
                        if ( i < menuCount ) {
                            drawByteText( slotNames[i], 1, color, tx, y + 3, g );
                        } else {
                            drawTextLine( 90, 1, 0, tx, y + 3, 20, g );
                        }
                        y += 16;
                    }
                    break;
                }
                drawTextLine( 78, 2, 0, screenWidth >> 1, screenHeight >> 1, 17, g );
                break;
            case 39: {
                int barH = 30;
                // The tab title sits in the bar; above it come the career totals, prize money and
                // matchPoints × 1000.
                int ty = screenHeight - ( barH + 18 ) + ( ( barH >> 1 ) - 7 - 1 );
                drawTextLine( optionTab, 2, 0, screenWidth >> 1, ty, 17, g );
                int sy = screenHeight * 16 / 100;
                drawTextLine( 42, 1, 16777215, 5, sy, 20, g );
                drawTextLine( 105, 1, 16777215, 5, sy + 12 + 2, 20, g );
                drawNumber( totalPrize, 2, 1, 100, sy, 20, g );
                drawNumber( matchPoints * 1000, 2, 1, 100, sy + 12 + 2, 20, g );
                // Gallery tab: a 32-pixel thumbnail of picture galleryIndex cut from the gallery
                // image, with up and down arrows.
                if ( optionTab == 41 ) {
                    if ( galleryImage == null ) {
                        galleryImage = loadImage( "/gallery.png", 14829, 220, 256, 0, 0 );
                    }
                    if ( null != galleryImage ) {
                        int size = 32;
                        int gx = ( screenWidth >> 1 ) - ( size >> 1 );
                        int gy = ( screenHeight >> 1 ) - 16;
                        g.setClip( gx, gy, 32, 32 );
                        int picX = 0;
                        int picY = 0;
                        switch ( galleryIndex ) {
                            case 0:
                                picX = 13;
                                picY = 15;
                                break;
                            case 1:
                                picX = 58;
                                picY = 22;
                                break;
                            case 3:
                                picX = 6;
                                picY = 87;
                                break;
                            case 4:
                                picX = 51;
                                picY = 67;
                                break;
                            default:
                                break;
                        }
                        // Picture 2's thumbnail is drawn from two parts of the image.
                        if ( galleryIndex == 2 ) {
                            g.drawImage( galleryImage, gx - 73, gy - 64, 4 | 0x10 );
                            g.drawImage( galleryImage, gx - 95, gy, 4 | 0x10 );
                        } else {
                            g.drawImage( galleryImage, gx - picX, gy - picY, 4 | 0x10 );
                        }
                        g.setColor( 0 );
                        g.drawRect( gx + 1, gy + 1, 29, 29 );
                        g.setColor( 10633728 );
                        g.drawRect( gx, gy, 31, 31 );
                        int half = size >> 1;
                        int cell = 16;
                        // Gallery picture n is unlocked by bit 6 * n of achievementBits, the bits
                        // set by recordCareerResult. Locked pictures are covered and have no view key.
                        switch ( achievementBits >> galleryIndex * 6 & 1 ) {
                            case 0:
                                // picture still locked: cover it
                                g.setColor( 0 );
                                g.fillRect( gx + 4, gy + 4, half - 6, cell - 6 );
                                g.fillRect( gx + 16 + 2, gy + 4, half - 6, cell - 6 );
                                g.fillRect( gx + 4, gy + 16 + 2, half - 6, cell - 6 );
                                g.fillRect( gx + 16 + 2, gy + 16 + 2, half - 6, cell - 6 );
                                drawTextLine( 89, 1, 16777215, screenWidth >> 1, gy + ( cell - 6 ), 17, g );
                                leftSoftLabel = -1;
                                break;
                            case 1:
                                leftSoftLabel = 68;
                                break;
                            default:
                                break;
                        }
                        int ax = ( screenWidth >> 1 ) - 4;
                        gy -= 9;
                        int srcX = 27;
                        g.setClip( ax, gy, 9, 6 );
                        g.drawImage( arrowImage, ax - srcX, gy - 6, 4 | 0x10 );
                        srcX -= 9;
                        int by = gy + 32 + 9 + 3;
                        g.setClip( ax, by, 9, 6 );
                        g.drawImage( arrowImage, ax - srcX, by - 6, 4 | 0x10 );
                    }
                    break;
                }
                // Left label: 74 before any round has started, hidden after the last round until
                // the career is finished, and 63 otherwise.
                leftSoftLabel = resultCodes == 0 ? 74 : roundIndex >= 4 && !allRoundsDone ? -1 : 63;
                int total = 108;
                int y = ( screenHeight * 90 / 100 >> 1 ) - 16;
                int topY = y;
                int rowH = ( total - 18 ) / 3;
                for ( int item = menuFirst; item <= menuLast; item++ ) {
                    int gx = 0;
                    g.setClip( gx, y, screenWidth, rowH );
                    // The current round's band is highlighted, and rounds up to the current one
                    // show their results.
                    drawGradient( g, gx, y - ( item == roundIndex ? rowH : 0 ) );
                    int color = item == roundIndex ? 16777215 : 0;
                    drawTextLine( 43 + item, 1, color, 5, y + 3, 20, g );
                    if ( item <= roundIndex ) {
                        // Tab 42 shows each round's prize and points; the other tabs show the
                        // round's result code as text when it lies in 47 to 52.
                        if ( optionTab == 42 ) {
                            drawNumber( roundPrizes[item], 2, 1, 5, y + 3 + 12, 20, g );
                            drawNumber( roundPoints[item], 0, 1, screenWidth - 5, y + 3 + 12, 24, g );
                        } else {
                            // The byte for round item; resultCodes 0x3330, for example, gives 48
                            // for round 0 and 51 for round 1.
                            int code = resultCodes >> item * 8 & 0xff;
                            if ( code >= 47 && code <= 52 ) {
                                drawTextLine( code, 1, color, screenWidth - 5, y + 3 + 12, 24, g );
                            }
                        }
                    }
                    y += 28;
                }
                int ax = ( screenWidth >> 1 ) - 4;
                topY -= 9;
                int srcX = 27;
                g.setClip( ax, topY, 9, 6 );
                g.drawImage( arrowImage, ax - srcX, topY - 6, 4 | 0x10 );
                srcX -= 9;
                int by = topY + ( rowH << 1 ) + 9;
                g.setClip( ax, by, 9, 6 );
                g.drawImage( arrowImage, ax - srcX, by - 6, 4 | 0x10 );
                break;
            }
            case 43:
            case 44:
            case 45:
            case 46: {
                int ly = screenHeight * 30 / 100;
                g.setClip( 0, 0, screenWidth, screenHeight );
                g.setColor( 0 );
                g.fillRect( 0, ly, screenWidth, 1 );
                g.setColor( 10633728 );
                g.fillRect( 0, ly + 1, screenWidth, 1 );
                g.setColor( 0 );
                g.fillRect( 0, ly + 2, screenWidth, 1 );
                int ly2 = ly << 1;
                g.setClip( 0, 0, screenWidth, screenHeight );
                g.setColor( 0 );
                g.fillRect( 0, ly2, screenWidth, 1 );
                g.setColor( 10633728 );
                g.fillRect( 0, ly2 + 1, screenWidth, 1 );
                g.setColor( 0 );
                g.fillRect( 0, ly2 + 2, screenWidth, 1 );
                int ty = screenHeight * 15 / 100;
                if ( matchWonFlag ) {
                    drawTextLine( 52, 1, 0, screenWidth >> 1, ty, 17, g );
                    int mx = screenWidth * 15 / 100;
                    int my = screenHeight * 30 / 100 + 10;
                    int srcX = 0;
                    if ( null != playerIcon && null != trophyImage ) {
                        switch ( roundIndex ) {
                            case 0:
                                boxW = 29;
                                break;
                            case 1:
                                boxW = 32;
                                srcX = 29;
                                break;
                            case 2:
                                boxW = 32;
                                srcX = 61;
                                break;
                            case 3:
                                boxW = 24;
                                srcX = 93;
                                break;
                            default:
                                break;
                        }
                        g.setClip( mx, my, boxW, trophyImage.getHeight() );
                        g.drawImage( trophyImage, mx - srcX, my, 4 | 0x10 );
                        int width = playerIcon.getWidth();
                        int height = playerIcon.getHeight();
                        int px = screenWidth - mx - width;
                        g.setClip( px, my, width, height );
                        g.drawImage( playerIcon, px, my, 4 | 0x10 );
                        g.setColor( 0 );
                        g.drawRect( px + 1, my + 1, width - 3, height - 3 );
                        g.setColor( 10633728 );
                        g.drawRect( px, my, width - 1, height - 1 );
                    }
                    break;
                }
                drawTextLine( 48 + roundWins, 1, 16777215, screenWidth >> 1, ty, 17, g );
                int nx = screenWidth * 10 / 100;
                int ny = screenHeight * 30 / 100;
                drawByteText( playerName, 1, 0, nx, ny + 12, g );
                drawTextLine( 111 + iconMain, 1, 0, screenWidth - nx, ( ny << 1 ) - 24, 24, g );
                break;
            }
            case 91: {
                // Seven statistic rows, 15 pixels apart, centred in the space above the footer.
                int y = ( screenHeight - 36 >> 1 ) - ( 105 >> 1 );
                y += 18;
                drawTextLine( 92, 2, 0, 5, y, 20, g );
                drawNumber( MatchEngine.playerFirstServesIn, 0, 2, screenWidth - 5, y, 24, g );
                y += 15;
                drawTextLine( 93, 2, 0, 5, y, 20, g );
                drawNumber( MatchEngine.playerSecondServesIn, 0, 2, screenWidth - 5, y, 24, g );
                y += 15;
                drawTextLine( 94, 2, 0, 5, y, 20, g );
                drawNumber( MatchEngine.playerServiceWinners, 0, 2, screenWidth - 5, y, 24, g );
                y += 15;
                drawTextLine( 95, 2, 0, 5, y, 20, g );
                drawNumber( MatchEngine.playerErrors, 0, 2, screenWidth - 5, y, 24, g );
                y += 15;
                drawTextLine( 96, 2, 0, 5, y, 20, g );
                drawNumber( MatchEngine.playerNetWinners, 0, 2, screenWidth - 5, y, 24, g );
                y += 15;
                drawTextLine( 97, 2, 0, 5, y, 20, g );
                drawNumber( MatchEngine.playerBaselineWinners, 0, 2, screenWidth - 5, y, 24, g );
                y += 15;
                drawTextLine( 98, 2, 0, 5, y, 20, g );
                drawNumber( MatchEngine.playerWinners, 0, 2, screenWidth - 5, y, 24, g );
                break;
            }
            case 103: {
                // The gain is worked out again with the same formula as recordCareerResult, from the
                // first set and the winners count.
                int home = setScores[0] >> 8 & 0xff;
                int away = setScores[0] & 0xff;
                int gain = 0;
                if ( pointResult == 5 ) {
                    gain = home - away + MatchEngine.playerServiceWinners / 4;
                }
                int y = ( screenHeight >> 1 ) - 32;
                // The round prize line shows after a round closed with a win, or after a lost
                // match.
                if ( matchWonFlag || pointResult == 6 ) {
                    drawTextLine( 106, 2, 0, 5, y + 32, 20, g );
                    // Round prize less its points bonus leaves the base prize of the round just
                    // finished (roundIndex - 1).
                    drawNumber( roundPrizes[roundIndex - 1] - roundPoints[roundIndex - 1] * 1000, 2, 2, screenWidth - 5,
                            y + 32, 24, g );
                }
                drawTextLine( 104, 2, 0, 5, y, 20, g );
                drawTextLine( 105, 2, 0, 5, y + 16, 20, g );
                drawNumber( gain, 0, 2, screenWidth - 5, y, 24, g );
                drawNumber( gain * 1000, 2, 2, screenWidth - 5, y + 16, 24, g );
                int unlocked = 0;
                // The unlock note shows when a threshold has been reached whose second bit, 6n +
                // 1, is not set yet; that bit is set when this screen is left.
                if ( matchPoints / 20 >= 1 && ( achievementBits >> 0 & 2 ) == 0 ) {
                    unlocked = 1;
                }
                if ( matchPoints / 40 >= 1 && ( achievementBits >> 6 & 2 ) == 0 ) {
                    unlocked = 1;
                }
                if ( matchPoints / 60 >= 1 && ( achievementBits >> 12 & 2 ) == 0 ) {
                    unlocked = 1;
                }
                if ( matchPoints / 80 >= 1 && ( achievementBits >> 18 & 2 ) == 0 ) {
                    unlocked = 1;
                }
                if ( matchPoints / 100 >= 1 && ( achievementBits >> 24 & 2 ) == 0 ) {
                    unlocked = 1;
                }
                if ( unlocked != 0 ) {
                    drawTextLine( 107, 2, 0, screenWidth >> 1, y + 48, 17, g );
                }
                break;
            }
            case 149:
                if ( galleryImage == null ) {
                    galleryImage = loadImage( "/gallery.png", 14829, 220, 256, 0, 0 );
                }
                if ( null != galleryImage ) {
                    // The gallery view shows a cut of the image 44 pixels wide and half the image
                    // high for each picture.
                    int half = galleryImage.getHeight() >> 1;
                    int gx = ( screenWidth >> 1 ) - 22;
                    int gy = ( screenHeight >> 1 ) - ( half >> 1 );
                    g.setClip( gx, gy, 44, half );
                    switch ( galleryIndex ) {
                        case 0:
                            g.drawImage( galleryImage, gx, gy, 4 | 0x10 );
                            break;
                        case 1:
                            g.drawImage( galleryImage, gx - 44, gy, 4 | 0x10 );
                            break;
                        case 2:
                            g.drawImage( galleryImage, gx + 22 - 88, gy - half, 4 | 0x10 );
                            g.drawImage( galleryImage, gx - 88, gy, 4 | 0x10 );
                            break;
                        case 3:
                            g.drawImage( galleryImage, gx, gy - half, 4 | 0x10 );
                            break;
                        case 4:
                            g.drawImage( galleryImage, gx - 44, gy - half, 4 | 0x10 );
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    // Handles a key on the menu screens
    private void handleMenuKey( boolean pressed, int key, int action ) {
        // A press on the loading screen, once loading is done, loads the menu background and moves
        // on to loadNext.
        if ( screen == -1 && pressed && !loadPending ) {
            if ( ( soundFlags >> 2 & 1 ) == 0 ) {
            }
            titleImage = loadImage( "/uibg.png", 4889, 176, 203, 0, 0 );
            enterScreen( loadNext );
            return;
        }
        // Any press on the end-of-career screen leaves career mode and counts the used slots
        // again, so careerSlot becomes that count minus one, or 0 when none are used.
        if ( screen == 108 && pressed ) {
            enterScreen( 8 );
            careerMode = false;
            if ( null != careerData ) {
                careerSlot = -1;
                for ( int i = 4; i >= 0; i-- ) {
                    if ( careerData[i * 116] != 0 ) {
                        careerSlot++;
                    }
                }
                if ( careerSlot == -1 ) {
                    careerSlot = 0;
                }
            }
            return;
        }
        // KEY_NUM5 (the 5 key) is fire, except in name entry, where it types letters. The else
        // branch below handles fire, the left soft key (-6) and the select action (FIRE).
        int fire = key == Canvas.KEY_NUM5 && screen != 36 && screen != 37 ? 1 : 0;
        // Keys other than select: navigation and the right soft key.
        if ( key != -6 && ( key == Canvas.KEY_NUM5 || action != Canvas.FIRE ) && fire == 0 ) {
            // The right soft key (-7) goes back, unless the screen hides its label.
            if ( key == -7 && rightSoftLabel != -1 ) {
                switch ( screen ) {
                    case 2:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 18:
                    case 36:
                    case 38:
                    case 39:
                    case 43:
                    case 44:
                    case 45:
                    case 46:
                    case 53:
                    case 54:
                    case 91:
                    case 149:
                        // On the name screen it cancels an overwrite prompt, deletes a letter, or
                        // leaves when the name is empty.
                        if ( screen == 36 ) {
                            if ( leftSoftLabel == 69 ) {
                                enterScreen( 36 );
                            } else if ( nameLength > 0 ) {
                                deleteNameLetter();
                            } else {
                                enterScreen( backScreen );
                            }
                        } else {
                            // matchWonFlag is cleared on leaving any screen except the gallery
                            // view and screen 18.
                            if ( screen != 149 && screen != 18 && matchWonFlag ) {
                                matchWonFlag = false;
                            }
                            enterScreen( backScreen );
                            // Coming back to the progress screen right after a round win hides its
                            // back key.
                            if ( screen == 39 && matchWonFlag ) {
                                backScreen = -1;
                                rightSoftLabel = -1;
                            }
                        }
                        return;
                    default:
                        return;
                }
            }
            switch ( screen ) {
                case 2:
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                case 16:
                case 38: {
                    int oldCursor = menuCursor;
                    // List screens move with up and down; screens 8, 11, 13 and 16 are carousels
                    // that move with left and right and start the arrow blink.
                    if ( screen != 8 && screen != 16 && screen != 11 && screen != 13 ) {
                        // Left or right on an options row changes it just as select does.
                        if ( screen == 12 && ( action == 2 || action == 5 ) ) {
                            if ( menuOptions[menuCursor] == 61 ) {
                                enterScreen( 2 );
                            } else if ( menuOptions[menuCursor] == 54 ) {
                                keyLayout = keyLayout == 55 ? 56 : 55;
                                applyKeyLayout( keyLayout );
                            } else {
                                // Row i toggles sound bit i, so row 0 switches the jingles and row
                                // 1 the hit sounds; turning jingles off also stops the clip now
                                // playing.
                                soundFlags ^= 1 << menuCursor;
                                if ( menuOptions[menuCursor] == 59 && ( soundFlags >> menuCursor & 1 ) == 0 ) {
                                    stopCurrentSound();
                                }
                                if ( menuOptions[menuCursor] == 109 && ( soundFlags >> 2 & 1 ) == 0 ) {
                                }
                            }
                        }
                        if ( screen == 9 && leftSoftLabel == 74 && ( action == 2 || action == 5 ) ) {
                            // Left steps down and right steps up.
                            int step = action == 2 ? -1 : 1;
                            switch ( menuOptions[menuCursor] ) {
                                case 19:
                                    matchEngine.doubles = !matchEngine.doubles;
                                    doublesSaved = matchEngine.doubles ? ( byte )1 : ( byte )0;
                                    break;
                                case 22:
                                    speedLevel += step;
                                    // The values wrap around: speed 1 to 4, mode 0 to 3 and court
                                    // id 33 to 35.
                                    speedLevel = speedLevel < 1 ? ( byte )4 : speedLevel > 4 ? ( byte )1 : speedLevel;
                                    speedSaved = speedLevel;
                                    break;
                                case 27:
                                    modeIndex += step;
                                    modeIndex = modeIndex < 0 ? ( byte )3 : modeIndex > 3 ? ( byte )0 : modeIndex;
                                    modeSaved = modeIndex;
                                    break;
                                case 32:
                                    courtId += step;
                                    courtId = courtId < 33 ? ( byte )35 : courtId > 35 ? ( byte )33 : courtId;
                                    courtSaved = courtId;
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ( action == 1 ) {
                            menuCursor--;
                        } else if ( action == 6 ) {
                            menuCursor++;
                        }
                    } else {
                        if ( action == 2 ) {
                            menuCursor--;
                        } else if ( action == 5 ) {
                            menuCursor++;
                        }
                        if ( pressed ) {
                            if ( action == 2 ) {
                                // 65536 starts the left arrow phase (the high half) and 1 starts
                                // the right one (the low half).
                                holdState = 65536;
                            } else if ( action == 5 ) {
                                holdState = 1;
                            }
                            holdTime = System.currentTimeMillis();
                        }
                    }
                    // The cursor wraps at both ends; an empty slot list keeps it at 0.
                    if ( oldCursor != menuCursor ) {
                        if ( menuCursor > menuCount - 1 ) {
                            menuCursor = 0;
                            break;
                        }
                        if ( menuCursor < 0 ) {
                            if ( screen == 38 && menuCount == 0 ) {
                                menuCursor = 0;
                                break;
                            }
                            menuCursor = menuCount - 1;
                        }
                    }
                    break;
                }
                case 14:
                case 53:
                case 54:
                    if ( screen == 53 ) {
                        // Left and right flip between the five help pages, wrapping around, and
                        // wrap a page's text the first time it is shown.
                        if ( action == 2 ) {
                            textPage--;
                            if ( textPage < 0 ) {
                                textPage = 4;
                            }
                            if ( menuItemFlags[textPage][1] == 0 ) {
                                wrapLines( textPage, screenWidth - 4, gameFont );
                            }
                            textScroll = 0;
                            // 200 is a loose bound until drawWrappedText finds the real last row.
                            textScrollMax = 200;
                            scrollReset = false;
                        } else if ( action == 5 ) {
                            textPage++;
                            if ( textPage > 4 ) {
                                textPage = 0;
                            }
                            if ( menuItemFlags[textPage][1] == 0 ) {
                                wrapLines( textPage, screenWidth - 4, gameFont );
                            }
                            textScroll = 0;
                            textScrollMax = 200;
                            scrollReset = false;
                        }
                    }
                    if ( action == 1 ) {
                        textScroll--;
                        scrollReset = false;
                        if ( textScroll < 0 ) {
                            textScroll = 0;
                            // Scrolling above the top also sets the bound back to 100.
                            textScrollMax = 100;
                        }
                        break;
                    }
                    if ( action == 6 ) {
                        textScroll++;
                        scrollReset = false;
                        if ( textScroll >= textScrollMax ) {
                            textScroll = textScrollMax;
                        }
                    }
                    break;
                case 36:
                case 37:
                    handleNameKey( keyCode, action );
                    break;
                case 39:
                    if ( backScreen != 16 ) {
                        // Left cycles the tabs 40, 42, 41 and right cycles 40, 41, 42; when opened
                        // from the pause menu the tab stays fixed.
                        if ( action == 2 ) {
                            if ( optionTab == 40 ) {
                                optionTab = 42;
                            } else if ( optionTab == 42 ) {
                                optionTab = 41;
                            } else if ( optionTab == 41 ) {
                                optionTab = 40;
                            }
                        } else if ( action == 5 ) {
                            if ( optionTab == 40 ) {
                                optionTab = 41;
                            } else if ( optionTab == 42 ) {
                                optionTab = 40;
                            } else if ( optionTab == 41 ) {
                                optionTab = 42;
                            }
                        }
                    }
                    // On the gallery tab, up and down choose picture 0 to 4, wrapping around; on
                    // the other tabs they scroll the round list and slide the two-row window.
                    if ( optionTab == 41 ) {
                        if ( action == 1 ) {
                            galleryIndex--;
                        } else if ( action == 6 ) {
                            galleryIndex++;
                        }
                        if ( galleryIndex < 0 ) {
                            galleryIndex = 4;
                        } else if ( galleryIndex > 4 ) {
                            galleryIndex = 0;
                        }
                    } else if ( action == 1 ) {
                        if ( menuCursor > 0 ) {
                            menuCursor--;
                            if ( menuCursor < menuFirst ) {
                                menuFirst--;
                                menuLast--;
                            }
                        }
                    } else if ( action == 6 && menuCursor < menuCount - 1 ) {
                        menuCursor++;
                        if ( menuCursor >= menuLast ) {
                            menuFirst++;
                            menuLast++;
                        }
                    }
                    if ( pressed ) {
                        if ( action == 2 ) {
                            holdState = 65536;
                        } else if ( action == 5 ) {
                            holdState = 1;
                        }
                        holdTime = System.currentTimeMillis();
                    }
                    break;
                default:
                    break;
            }
        } else {
            switch ( screen ) {
                case 2: {
                    // Select on a language stores it, loads its short text file and drops the
                    // large text blocks, which are loaded again in that language when next needed.
                    languageIndex = ( byte )menuCursor;
                    String file;
                    int size;
                    switch ( menuCursor ) {
                        case 1:
                            file = "/fr.fid";
                            size = 1641;
                            break;
                        case 2:
                            file = "/it.fid";
                            size = 1599;
                            break;
                        case 3:
                            file = "/de.fid";
                            size = 1534;
                            break;
                        case 4:
                            file = "/es.fid";
                            size = 1680;
                            break;
                        default:
                            file = "/en.fid";
                            size = 1414;
                            break;
                    }
                    textLines = null;
                    System.gc();
                    loadTextData( file, size );
                    flagsImage = null;
                    enterScreen( backScreen );
                    return;
                }
                case 8:
                    // The about screen (14) needs the large text blocks loaded and block 6 wrapped
                    // before it opens.
                    if ( menuOptions[menuCursor] == 14 ) {
                        cheatMessage = false;
                        if ( null == textLines ) {
                            loadStringTable();
                            scrollReset = false;
                        }
                        if ( menuItemFlags[6][1] == 0 ) {
                            wrapLines( 6, screenWidth - 4, gameFont );
                        }
                        textPage = 0;
                        textScroll = 0;
                        textScrollMax = 100;
                    }
                    enterScreen( menuOptions[menuCursor] );
                    return;
                case 9:
                    // First select: loads the court, draws the opponent numbers, drawing the left
                    // one again once if it repeats another, and switches to the confirmation step.
                    if ( leftSoftLabel == 74 ) {
                        textLines = null;
                        loadCourt( courtId );
                        iconMain = randomFreeBit();
                        if ( matchEngine.doubles ) {
                            iconRight = randomFreeBit();
                            iconLeft = randomFreeBit();
                            if ( iconLeft == iconRight || iconLeft == iconMain ) {
                                iconLeft = randomFreeBit();
                            }
                        }
                        leftSoftLabel = 63;
                        rightSoftLabel = -1;
                    } else if ( leftSoftLabel == 63 ) {
                        int speed;
                        switch ( courtId ) {
                            case 34:
                                speed = 4096;
                                break;
                            case 35:
                                speed = 3932;
                                break;
                            default:
                                speed = 3686;
                                break;
                        }
                        careerMode = false;
                        startPoint( speed, speedLevel, true );
                    }
                    return;
                case 11:
                    // Entry 0 starts name entry for a new career; entry 1 lists the saved careers.
                    if ( menuCursor == 0 ) {
                        resetNameInput();
                        enterScreen( 36 );
                    } else {
                        enterScreen( 38 );
                        if ( careerSaved && null != careerData && careerData.length == 580 ) {
                            menuFirst = 0;
                            menuLast = -1;
                            // Slots are listed from 4 down to 0, so list row 0 is the highest used
                            // slot; screen 38 turns a row back into a slot with menuLast -
                            // menuCursor.
                            for ( int i = 4; i >= 0; i-- ) {
                                int off = i * 116;
                                if ( careerData[off] != 0 ) {
                                    menuLast++;
                                    copyArray( careerData, off, slotNames[menuLast], 0, 8 );
                                }
                            }
                            menuCount = menuLast + 1;
                            leftSoftLabel = 67;
                        } else {
                            leftSoftLabel = -1;
                        }
                    }
                    return;
                case 12:
                    switch ( menuOptions[menuCursor] ) {
                        case 54:
                            keyLayout = keyLayout == 55 ? 56 : 55;
                            applyKeyLayout( keyLayout );
                            break;
                        case 61:
                            enterScreen( 2 );
                            break;
                        default:
                            soundFlags ^= 1 << menuCursor;
                            if ( menuOptions[menuCursor] == 59 && ( soundFlags >> menuCursor & 1 ) == 0 ) {
                                stopCurrentSound();
                            }
                            if ( menuOptions[menuCursor] == 109 && ( soundFlags >> 2 & 1 ) == 0 ) {
                            }
                            break;
                    }
                    return;
                case 13:
                    // The help menu makes sure blocks 0 and 5 are loaded and wrapped.
                    if ( null == textLines ) {
                        loadStringTable();
                        scrollReset = false;
                    }
                    if ( menuItemFlags[0][1] == 0 ) {
                        wrapLines( 0, screenWidth - 4, gameFont );
                    }
                    if ( menuItemFlags[5][1] == 0 ) {
                        wrapLines( 5, screenWidth - 4, gameFont );
                    }
                    textPage = 0;
                    textScroll = 0;
                    textScrollMax = 100;
                    enterScreen( menuOptions[menuCursor] );
                    break;
                case 15:
                    running = false;
                    return;
                case 16:
                    switch ( menuOptions[menuCursor] ) {
                        case 17: {
                            fromPause = false;
                            // If the serving side was in state 1 or 2 when the match was paused,
                            // the serve is set up again before play resumes.
                            int partnerBusy = secondServerTurn && ( matchEngine.players[2].state == 1 || matchEngine.players[2].state == 2 ) ? 1 : 0;
                            int playerBusy = firstServerTurn && ( matchEngine.players[0].state == 1 || matchEngine.players[0].state == 2 ) ? 1 : 0;
                            int netBusy = firstServerTurn && ( matchEngine.players[1].state == 1 || matchEngine.players[1].state == 2 ) ? 1 : 0;
                            if ( matchMode == 2 && ( partnerBusy != 0 || playerBusy != 0 || netBusy != 0 ) ) {
                                matchEngine.resetFlight();
                                // The games of all sets so far are summed, as for every other point.
                                int homeGames = 0;
                                int awayGames = 0;
                                for ( int i = 0; i <= setIndex; i++ ) {
                                    homeGames += ( setScores[i] >> 8 ) & 0xff;
                                    awayGames += setScores[i] & 0xff;
                                }
                                matchEngine.setupPoint( homeGames, awayGames, currentServer, false );
                            }
                            // The large text blocks are freed before play.
                            textLines = null;
                            System.gc();
                            gameState = matchMode;
                            break;
                        }
                        case 41:
                            enterScreen( 39 );
                            break;
                        default:
                            textScrollMax = 100;
                            enterScreen( menuOptions[menuCursor] );
                            break;
                    }
                    return;
                case 18:
                    fromPause = false;
                    hallOfFameChanged = false;
                    if ( careerMode ) {
                        careerMode = false;
                        // A rally that ended while paused (mode 3) is scored first, so the saved
                        // career includes it.
                        if ( matchMode == 3 ) {
                            awardPoint( pointWinner, setIndex );
                        }
                        saveCareer();
                        if ( null != careerData ) {
                            careerSlot = -1;
                            for ( int i = 4; i >= 0; i-- ) {
                                if ( careerData[i * 116] != 0 ) {
                                    careerSlot++;
                                }
                            }
                            if ( careerSlot == -1 ) {
                                careerSlot = 0;
                            }
                        }
                    }
                    enterScreen( 8 );
                    return;
                case 36:
                    if ( nameLength > 0 ) {
                        // With all five slots used (careerSlot 4), the first select asks whether
                        // to overwrite (labels 69 and 70) and the second opens the slot list.
                        if ( careerSaved && careerSlot == 4 ) {
                            if ( leftSoftLabel == 66 ) {
                                leftSoftLabel = 69;
                                rightSoftLabel = 70;
                            } else if ( leftSoftLabel == 69 ) {
                                enterScreen( 38 );
                                if ( careerSaved && null != careerData && careerData.length == 580 ) {
                                    menuFirst = 0;
                                    menuLast = -1;
                                    for ( int i = 4; i >= 0; i-- ) {
                                        int off = i * 116;
                                        if ( careerData[off] != 0 ) {
                                            menuLast++;
                                            copyArray( careerData, off, slotNames[menuLast], 0, 8 );
                                        }
                                    }
                                    menuCount = menuLast + 1;
                                }
                            }
                        } else {
                            // Otherwise the new career takes the next slot, or slot 0 when none is
                            // saved yet.
                            if ( careerSaved ) {
                                careerSlot++;
                            }
                            resetCareer();
                            saveCareer();
                            enterScreen( 39 );
                        }
                    }
                    return;
                case 38:
                    if ( careerSaved ) {
                        matchEngine.doubles = false;
                        // Rows run from the highest used slot down, so with three used slots row 0
                        // is slot 2.
                        careerSlot = menuLast - menuCursor;
                        // Label 99 marks the overwrite choice: the slot is wiped and a new career
                        // starts in it.
                        if ( leftSoftLabel == 99 ) {
                            int off = 116 * careerSlot;
                            for ( int i = off; i < off + 116; i++ ) {
                                careerData[i] = 0;
                            }
                            resetCareer();
                            enterScreen( 39 );
                        } else {
                            careerMode = true;
                            matchWonFlag = false;
                            setIndex = 0;
                            // Reads the slot back with the same offsets saveCareer writes.
                            int off = 116 * careerSlot;
                            copyArray( careerData, off, playerName, 0, 8 );
                            totalPrize = readInt( careerData, off + 8 );
                            achievementBits = readInt( careerData, off + 12 );
                            resultCodes = readInt( careerData, off + 16 );
                            int pos = off + 20;
                            for ( int i = 0; i < 4; i++ ) {
                                roundPrizes[i] = readInt( careerData, pos );
                                pos += 4;
                                roundPoints[i] = readInt( careerData, pos );
                                pos += 4;
                            }
                            savedMatchMode = careerData[off + 52];
                            roundIndex = careerData[off + 53];
                            roundWins = careerData[off + 54];
                            tiebreakScore = readInt( careerData, off + 55 );
                            currentScore = readInt( careerData, off + 59 );
                            tiebreakActive = careerData[off + 63] != 0;
                            setScores[0] = readInt( careerData, off + 64 );
                            firstServerTurn = careerData[off + 68] != 0;
                            secondServerTurn = careerData[off + 69] != 0;
                            serveCount = careerData[off + 70];
                            currentServer = careerData[off + 71];
                            iconMain = careerData[off + 72];
                            MatchEngine.playerFirstServesIn = readInt( careerData, off + 73 );
                            MatchEngine.playerSecondServesIn = readInt( careerData, off + 77 );
                            MatchEngine.playerServiceWinners = readInt( careerData, off + 81 );
                            MatchEngine.playerDoubleFaults = readInt( careerData, off + 85 );
                            MatchEngine.playerErrors = readInt( careerData, off + 89 );
                            MatchEngine.playerNetWinners = readInt( careerData, off + 93 );
                            MatchEngine.playerBaselineWinners = readInt( careerData, off + 97 );
                            MatchEngine.playerWinners = readInt( careerData, off + 101 );
                            matchPoints = readInt( careerData, off + 105 );
                            matchEngine.players[0].servePosition = careerData[off + 109];
                            matchEngine.players[2].servePosition = careerData[off + 110];
                            matchOver = careerData[off + 111] == 1;
                            unlockedBits = readInt( careerData, off + 112 );
                        }
                        enterScreen( 39 );
                    }
                    return;
                case 39:
                    // On the gallery tab select opens the view only for an unlocked picture, which
                    // shows label 68.
                    if ( optionTab == 41 ) {
                        if ( leftSoftLabel == 68 ) {
                            textLines = null;
                            System.gc();
                            enterScreen( 149 );
                        }
                    } else if ( roundIndex < 4 ) {
                        enterScreen( 43 + roundIndex );
                    } else if ( leftSoftLabel == 63 ) {
                        allRoundsDone = false;
                        enterScreen( 108 );
                    }
                    return;
                case 43:
                case 44:
                case 45:
                case 46:
                    // After a round win, select shows the next round, or returns to the progress
                    // screen after the last one.
                    if ( matchWonFlag ) {
                        if ( roundIndex > 3 ) {
                            enterScreen( 39 );
                            leftSoftLabel = -1;
                            return;
                        }
                        matchWonFlag = false;
                        enterScreen( 43 + roundIndex );
                    } else if ( resultCodes != 0 && !roundBusy ) {
                        int speed = 3932;
                        switch ( roundIndex ) {
                            case 0:
                                courtId = 43;
                                speed = 3932;
                                break;
                            case 1:
                                courtId = 44;
                                speed = 4096;
                                break;
                            case 2:
                                courtId = 45;
                                speed = 3686;
                                break;
                            case 3:
                                courtId = 46;
                                speed = 3932;
                                break;
                            default:
                                break;
                        }
                        textLines = null;
                        loadCourt( courtId );
                        pickOpponentSkill( roundIndex, roundWins );
                        startPoint( speed, speedLevel, false );
                    } else {
                        // First match of a round: its result byte is set to 47, in progress, while
                        // mask keeps the other three bytes. For round 1 the mask clears bits 8 to
                        // 15 and then 47 << 8 is ORed in.
                        int mask;
                        switch ( roundIndex ) {
                            case 1:
                                mask = -65281;
                                break;
                            case 2:
                                mask = -16711681;
                                break;
                            case 3:
                                mask = 16777215;
                                break;
                            default:
                                mask = -256;
                                break;
                        }
                        resultCodes = resultCodes & mask | 47 << roundIndex * 8;
                        int speed = 3932;
                        switch ( roundIndex ) {
                            case 0:
                                courtId = 43;
                                speed = 3932;
                                break;
                            case 1:
                                courtId = 44;
                                speed = 4096;
                                break;
                            case 2:
                                courtId = 45;
                                speed = 3686;
                                break;
                            case 3:
                                courtId = 46;
                                speed = 3932;
                                break;
                            default:
                                break;
                        }
                        textLines = null;
                        loadCourt( courtId );
                        startPoint( speed, speedLevel, true );
                        roundBusy = false;
                        allRoundsDone = false;
                    }
                    return;
                case 91:
                    if ( careerMode ) {
                        if ( leftSoftLabel == -1 ) {
                            return;
                        }
                        if ( backScreen == 16 ) {
                            enterScreen( 16 );
                            break;
                        }
                        // In career, the statistics screen books the match and then shows its
                        // result screen.
                        recordCareerResult();
                        enterScreen( 103 );
                        break;
                    }
                    if ( leftSoftLabel == 75 ) {
                        leftSoftLabel = 63;
                        enterScreen( 9 );
                        rightSoftLabel = -1;
                    }
                    break;
                case 103:
                    // Leaving the result screen sets the second unlock bit for each threshold
                    // reached, then resets the match and saves the career.
                    if ( matchPoints / 20 >= 1 ) {
                        achievementBits |= 2;
                    }
                    if ( matchPoints / 40 >= 1 ) {
                        achievementBits |= 0x80;
                    }
                    if ( matchPoints / 60 >= 1 ) {
                        achievementBits |= 0x2000;
                    }
                    if ( matchPoints / 80 >= 1 ) {
                        achievementBits |= 0x80000;
                    }
                    if ( matchPoints / 100 >= 1 ) {
                        achievementBits |= 0x2000000;
                    }
                    resetMatch();
                    saveCareer();
                    if ( roundIndex < 4 ) {
                        if ( matchWonFlag ) {
                            // recordCareerResult has already moved roundIndex on after a round win, so
                            // the round just won is shown.
                            enterScreen( 43 + ( roundIndex - 1 ) );
                            break;
                        }
                        enterScreen( 43 + roundIndex );
                        break;
                    }
                    // After the fourth round the progress screen shows only the left key, which
                    // leads to the end of the career.
                    enterScreen( 39 );
                    rightSoftLabel = -1;
                    leftSoftLabel = 63;
                    break;
                default:
                    break;
            }
        }
    }

    // Advances the splash / loading screens and menu animations
    private void updateScreen( long elapsed ) {
        // Stripes move up 3 pixels a frame and start again at the bottom once they are 100 pixels
        // above the top.
        stripeOffset -= 3;
        if ( stripeOffset < -100 ) {
            stripeOffset = screenHeight;
        }
        switch ( screen ) {
            case -4:
            case -3:
            case -2:
                // Splash steps advance every 2 s: each loads the next image, and screen++ moves
                // through -4, -3, -2 and -1.
                if ( System.currentTimeMillis() - lastInputTime >= 2000L ) {
                    titleImage = null;
                    try {
                        String file = null;
                        int size = 0;
                        int w = 0;
                        int h = 0;
                        switch ( screen ) {
                            case -4:
                                // Settings are read at the first step, before the language is
                                // chosen.
                                loadSettings();
                                file = "/iplay.png";
                                size = 1591;
                                w = 96;
                                h = 84;
                                break;
                            case -3:
                                file = "/dhruva.png";
                                size = 1731;
                                w = 72;
                                h = 102;
                                break;
                            case -2: {
                                String langFile = "/en.fid";
                                // A two-letter language property forces that language and skips
                                // the language menu (loadNext 8); size stays 0 when the property
                                // matches none of the five.
                                String forced = SharapovaTennisdbi.appProperty( "UNITYFORCELANGUAGE" );
                                loadNext = 2;
                                if ( null != forced && forced.length() == 2 ) {
                                    char[] cs = forced.toLowerCase().toCharArray();
                                    if ( cs[0] == 'e' && cs[1] == 'n' ) {
                                        langFile = "/en.fid";
                                        size = 1414;
                                        languageIndex = 0;
                                    } else if ( cs[0] == 'f' && cs[1] == 'r' ) {
                                        langFile = "/fr.fid";
                                        size = 1641;
                                        languageIndex = 1;
                                    } else if ( cs[0] == 'i' && cs[1] == 't' ) {
                                        langFile = "/it.fid";
                                        size = 1599;
                                        languageIndex = 2;
                                    } else if ( cs[0] == 'd' && cs[1] == 'e' ) {
                                        langFile = "/de.fid";
                                        size = 1534;
                                        languageIndex = 3;
                                    } else if ( cs[0] == 'e' && cs[1] == 's' ) {
                                        langFile = "/es.fid";
                                        size = 1680;
                                        languageIndex = 4;
                                    }
                                }
                                // A stored soundFlags with bit 3 clear also hides the language
                                // option.
                                if ( ( soundFlags >> 3 & 1 ) == 0 ) {
                                    quickStart = true;
                                }
                                if ( size != 0 ) {
                                    quickStart = true;
                                    loadNext = 8;
                                    soundFlags ^= 0;
                                } else {
                                    // Without a forced language the saved one is used and the
                                    // language menu still follows.
                                    switch ( languageIndex ) {
                                        case 1:
                                            langFile = "/fr.fid";
                                            size = 1641;
                                            break;
                                        case 2:
                                            langFile = "/it.fid";
                                            size = 1599;
                                            break;
                                        case 3:
                                            langFile = "/de.fid";
                                            size = 1534;
                                            break;
                                        case 4:
                                            langFile = "/es.fid";
                                            size = 1680;
                                            break;
                                        default:
                                            langFile = "/en.fid";
                                            size = 1414;
                                            break;
                                    }
                                }
                                loadTextData( langFile, size );
                                gameFont = Font.getFont( 0, 0, 8 );
                                fontImage = loadImage( "/sfont.png", 654, 62, 96, 0, 0 );
                                file = "/title.png";
                                size = 11048;
                                w = 176;
                                h = 220;
                                loadPending = true;
                                break;
                            }
                            default:
                                break;
                        }
                        titleImage = loadImage( file, size, w, h, 0, 0 );
                    } catch ( Exception e ) {
                    }
                    System.gc();
                    screen++;
                    lastInputTime = System.currentTimeMillis();
                }
                break;
            case -1:
                if ( loadPending ) {
                    // The loading step allocates the career buffers and the engine, reads the
                    // career and the hall of fame, loads the shared images and sounds and starts
                    // the theme. Clearing loadPending then lets the next key move on.
                    careerData = new byte[580];
                    roundPrizes = new int[4];
                    roundPoints = new int[4];
                    matchEngine = new MatchEngine();
                    applyKeyLayout( keyLayout );
                    careerSaved = loadCareer();
                    loadHallOfFame();
                    if ( null != careerData ) {
                        // careerSlot becomes the number of used slots minus one, or 0 when none
                        // are used.
                        careerSlot = -1;
                        for ( int i = 4; i >= 0; i-- ) {
                            if ( careerData[i * 116] != 0 ) {
                                careerSlot++;
                            }
                        }
                        if ( careerSlot == -1 ) {
                            careerSlot = 0;
                        }
                    }
                    iconImage = loadImage( "/sicon.png", 848, 60, 81, 0, 0 );
                    arrowImage = loadImage( "/arrows.png", 241, 36, 18, 0, 0 );
                    trophyImage = loadImage( "/trophy.png", 1213, 117, 45, 0, 0 );
                    playerIcon = loadImage( "/picon.png", 1427, 56, 47, 0, 0 );
                    MatchEngine.displayImage = loadImage( "/display.png", 1346, 187, 64, 0, 0 );
                    themeClip = loadSound( "/theme.mmf", 7369 );
                    roundStartClip = loadSound( "/roundstart.mmf", 1239 );
                    roundWinClip = loadSound( "/roundwin.mmf", 1037 );
                    roundLoseClip = loadSound( "/roundlose.mmf", 1273 );
                    tournamentWinClip = loadSound( "/tournamentwin.mmf", 1969 );
                    hitClip = loadSound( "/hit.mmf", 253 );
                    if ( screen == -1 ) {
                        playSoundWithPriority( themeClip, 0 );
                    }
                    lastFrameTime = System.currentTimeMillis();
                    loadPending = false;
                }
                break;
            case 36:
            case 37:
                updateNameTimeout();
                break;
            default:
                break;
        }
    }

    // -- constructor --
    public TennisGameCanvas() {
        // false keeps key events flowing to keyPressed and keyReleased.
        super( false );
        setFullScreenMode( true );
        screenWidth = getWidth();
        // The height is fixed at 220 whatever the display reports.
        screenHeight = 220;
        paused = false;
        cheatEnabled = false;
        cheatMessage = false;
        cheatStep = 0;
        gameState = 1;
        setScores = new int[3];
        initState();

        running = true;
        // The loop thread starts last, after all the state it reads exists.
        new Thread( this ).start();
    }

    public void releaseResources() {
        // Drops the references to the engine, images, glyph tables and text so they can be
        // collected; text can no longer be drawn after this.
        if ( null != matchEngine ) {
            matchEngine.release();
            matchEngine = null;
        }

        fontImage = null;
        fontImageAlt = null;

        glyphWidths = null;
        glyphOffsetX = null;
        glyphOffsetY = null;
        glyphWidthsAlt = null;
        glyphOffsetXAlt = null;
        glyphOffsetYAlt = null;
        gameFont = null;

        titleImage = null;
        iconImage = null;
        arrowImage = null;
        flagsImage = null;
        playerIcon = null;
        galleryImage = null;
        trophyImage = null;
        textLineOffsets = null;
        textData = null;
        menuOptions = null;
        menuItemFlags = null;
        System.gc();
    }

    // Restores sound flags and shifts timers by the time spent hidden
    public void showNotify() {
        // Restores the sound switches saved when the canvas was hidden.
        if ( savedSoundFlags != -1 ) {
            soundFlags = savedSoundFlags;
        }

        // Timers based on lastInputTime and the engine's own timers move forward by the hidden
        // time, so waits carry on where they stopped: a 4 s pause after a point that had 1 s left
        // when hidden still has 1 s left on return.
        if ( paused ) {
            long pausedFor = System.currentTimeMillis() - pausedAt;
            lastInputTime += pausedFor;
            if ( null != matchEngine ) {
                matchEngine.shiftTimers( pausedFor );
            }
        }
        paused = false;
        repaint( 0, 0, screenWidth, screenHeight );
    }

    // Pauses the game and switches to the pause menu
    public void hideNotify() {
        // Sound is saved and stopped. During a match a held direction is released with animation
        // 16 and play moves to the menus.
        savedSoundFlags = soundFlags;
        stopCurrentSound();
        paused = true;

        if ( gameState != 1 ) {
            if ( null != matchEngine && matchEngine.players[0].inputBits != 0 ) {
                matchEngine.players[0].inputBits = 0;
                matchEngine.playAnimation( 16, 0, false, 0 );
            }
            // A finished match goes to its statistics; otherwise the mode is saved and the pause
            // menu opens.
            if ( gameState == 5 ) {
                gameState = 1;
                enterScreen( 91 );
                matchOver = false;
            } else {
                fromPause = true;
                matchMode = gameState;
                gameState = 1;
                enterScreen( 16 );
            }
        }
        pausedAt = System.currentTimeMillis();
    }

    // -- resource loading -- //

    private static byte[] readResource( String resource, int size ) {
        // Reads a whole resource into a new array sized by available() and returns null when the
        // resource is missing or any read throws. Paths start with '/', so they resolve from the
        // root of the application's resources.
        DataInputStream dis = null;
        byte[] data = null;

        System.gc();
        if ( null == resource ) {
            return null;
        }

        try {
            dis = new DataInputStream( resource.getClass().getResourceAsStream( resource ) );
            data = new byte[dis.available()];
            dis.readFully( data );
        } catch ( Exception e ) {

        } finally {
            if ( dis != null ) {
                try {
                    dis.close();
                } catch ( Exception ex ) {
                }
            }
        }
        return data;
    }

    private Image loadImage( String filename, int size, int width, int height, int key, int palr ) {
        // Builds an image from a resource and returns null when it is missing. With key 1 the
        // bytes are first patched from a palette table, each 4-byte entry (index, red, green,
        // blue) written at offset 41 + 3 × index.
        Image img = null;
        if ( null == filename ) {
            return null;
        }
        byte[] data = readResource( filename, size );

        if ( null == data ) {
            return null;
        }
        if ( key == 0 || key == 2 ) {
            System.gc();
            img = Image.createImage( data, 0, data.length );
        } else if ( key == 1 ) {
            byte[] pal = getPalette( palr );

            if ( null == pal || pal.length % 4 != 0 ) {
                return img;
            }

            int num = pal.length / 4;

            // Replace palette entries: index, red, green, blue
            for ( int k = 0; k < num; k++ ) {

                int palIdx = pal[( k * 4 ) + 0] * 3 + 41;

                data[palIdx + 0] = pal[( k * 4 ) + 1];
                data[palIdx + 1] = pal[( k * 4 ) + 2];
                data[palIdx + 2] = pal[( k * 4 ) + 3];
            }
            pal = null;
            System.gc();
            img = Image.createImage( data, 0, data.length );
        }
        return img;
    }

    private byte[] getPalette( int palRef ) {
        // Returns one of three fixed palette tables, or null for any other reference.
        switch ( palRef ) {
            case 0:
                //Index, Red, Green, Blue
                return new byte[]{0, 7, 44, 26, 1, 4, 28, 16, 2, 109, 105, 44, 40, 13, 95, 55, 49, 8, 58, 34, 45, 6,
                        37, 22};
            case 1:
                return new byte[]{0, 10, 46, 54, 1, 8, 30, 35, 2, 111, 77, 12, 40, 19, 89, 104, 49, 12, 58, 68, 45, 9,
                        41, 48};
            case 2:
                return new byte[]{0, 10, 62, 56, 1, 7, 40, 36, 2, 117, 108, 4, 40, 17, 109, 98, 49, 12, 74, 66, 45, 9,
                        55, 49};
            default:
                return null;
        }
    }

    // Court Selection
    public void loadCourt( int court ) {
        // Shared images are loaded once into the static fields of MatchEngine and kept across
        // matches.
        System.gc();
        if ( null == MatchEngine.ballImage ) {
            MatchEngine.ballImage = loadImage( "/ball.png", 126, 6, 3, 0, 0 );
        }

        if ( null == MatchEngine.displayImage ) {
            MatchEngine.displayImage = loadImage( "/display.png", 1346, 187, 64, 0, 0 );
        }

        if ( null == MatchEngine.opponentImage ) {
            MatchEngine.opponentImage = loadImage( "/opponent.png", 4039, 155, 122, 0, 0 );
        }
        System.gc();

        String fn;
        int fs;
        // Quick and career court ids share surfaces: 34 and 44 clay, 35 and 46 hard, 36 and 43
        // ace, and anything else grass.
        switch ( court ) {
            case 34:
            case 44:
                MatchEngine.courtColor = 10241792;
                MatchEngine.courtShade = 8141087;
                fn = "/clay.png";
                fs = 5320;
                break;
            case 35:
            case 46:
                MatchEngine.courtColor = 3839124;
                MatchEngine.courtShade = 3435;
                fn = "/hard.png";
                fs = 4146;
                break;
            case 36:
            case 43:
                MatchEngine.courtColor = 3839124;
                MatchEngine.courtShade = 3435;
                fn = "/ace.png";
                fs = 4260;
                break;
            default:
                MatchEngine.courtColor = 38449;
                MatchEngine.courtShade = 29477;
                fn = "/grass.png";
                fs = 12502;
                break;
        }
        // The file names are string literals, which Java interns, so this reference compare
        // detects a change of court and the court image is reloaded only then.
        if ( fn != MatchEngine.courtFile ) {
            MatchEngine.courtImage = null;
            MatchEngine.courtImage = loadImage( fn, fs, 176, 141, 0, 0 );
            MatchEngine.courtFile = fn;
        }
        if ( null == MatchEngine.standsImage ) {
            MatchEngine.standsImage = loadImage( "/stands.png", 2274, 176, 80, 0, 0 );
        }
        if ( null == MatchEngine.playerImage ) {
            MatchEngine.playerImage = loadImage( "/player.png", 6447, 228, 182, 0, 0 );
        }
        // In doubles the partner reuses the player sprite.
        if ( ( null == MatchEngine.partnerImage ) && matchEngine.doubles ) {
            MatchEngine.partnerImage = MatchEngine.playerImage;
        }
        System.gc();
    }

    // Key codes for the three actions; each value holds two keys
    private void applyKeyLayout( int layout ) {
        // Each int holds two key codes, in the upper and lower 16 bits, which keyPressed compares
        // with the pressed key; only the up keys differ between the two layouts.
        if ( layout == 55 ) {
            upKeys = 3407926;
            downKeys = 3211315;
            jumpKeys = 3604537;
        } else {
            upKeys = 3473461;
            downKeys = 3211315;
            jumpKeys = 3604537;
        }
    }

    ///////////////////////////////////////////////////////////////////////
    // -- Match Logic --

    // Ends the rally with the given result and shows its banner
    public static void endRally( int result, int winner ) {
        // Called when a rally ends. State 3 keeps the simulation running for 1 s, counted from
        // lastInputTime, before updateMode scores the point.
        pointResult = result;
        pointWinner = ( byte )winner;
        gameState = 3;
        lastInputTime = System.currentTimeMillis();
    }

    ///////////////////////////////////////////////////////////////////////
    // -- Point Management -- //

    // Set up a new service
    private void startPoint( int surfaceSpeed, byte skill, boolean careerFirst ) {
        // Starts a match, or the next point after a menu: clears the input, sets up the engine and
        // waits in state 6 for a key.
        playSoundWithPriority( roundStartClip, 1 );

        keyCode = 0;
        gameAction = 0;
        matchEngine.players[0].inputBits = 0;

        keyHeld = false;
        MatchEngine.surfaceFriction = surfaceSpeed;

        // careerFirst resets the whole match first.
        if ( careerFirst ) {
            resetMatch();
        }
        // Career matches are always singles with modeIndex 2, one set.
        if ( careerMode ) {
            modeIndex = 2;
            matchEngine.doubles = false;
        } else {
            // Quick-match skill 4 is raised to 5, so menu levels 1 to 4 give 1, 2, 3 and 5.
            if ( skill > 3 ) {
                skill++;
            }
        }
        matchEngine.initPhysics( skill );
        matchEngine.setDifficulty( skill );

        matchEngine.resetFlight();
        // The flag handed to setupPoint is whether the server has no serve position yet.
        boolean noServePosition = matchEngine.players[currentServer].servePosition == 0;
        // total games of both sides
        int homeGames = 0;
        int awayGames = 0;
        // The games of all sets so far are summed and passed to the engine.
        for ( int i = 0; i <= setIndex; i++ ) {
            homeGames += ( setScores[i] >> 8 ) & 0xff;
            awayGames += setScores[i] & 0xff;
        }

        matchEngine.setupPoint( homeGames, awayGames, currentServer, noServePosition );
        pointOver = false;
        // State 6 waits for a key, and pointResult 7 means there is no rally result.
        gameState = 6;
        pointResult = 7;

        pointStartTime = System.currentTimeMillis();
        lastInputTime = System.currentTimeMillis();
    }

    // Picks a random value whose bit is still free in unlockedBits
    private byte randomFreeBit() {
        // 15 values in career, 10 otherwise. Starting at the time modulo that count, the first
        // value whose bit is clear is taken and marked. With bits 0 to 3 set and a start of 2,
        // values 2 and 3 are skipped and 4 is returned. Running past the last value wraps to 0 and
        // clears all bits, so the next step takes 0.
        int bc = careerMode ? 0xf : 0xa;
        byte b = ( byte )( System.currentTimeMillis() % bc );

        for ( int i = 0; i < bc; i++ ) {
            int m = 1 << b;

            if ( 0 == ( unlockedBits & m ) ) {
                unlockedBits |= m;
                return b;
            }
            b++;
            if ( bc == b ) {
                b = 0;
                unlockedBits = 0;
            }
        }
        return ( byte )( bc - 1 );
    }

    // Opponent skill from career round and games won
    private void pickOpponentSkill( int round, int wins ) {
        // Skill rises with wins within a round and with the round: round 0 gives 1 to 4, round 1
        // gives 2 to 5, round 2 gives 2, 3, 4 and 6, and round 3 gives 3 to 6. The result goes
        // into speedLevel, which startPoint then uses.
        int skill;
        switch ( round ) {
            case 1:
                if ( wins == 0 ) {
                    skill = 2;
                } else if ( wins == 1 ) {
                    skill = 3;
                } else if ( wins == 2 ) {
                    skill = 4;
                } else {
                    skill = 5;
                }
                break;
            case 2:
                if ( wins == 0 ) {
                    skill = 2;
                } else if ( wins == 1 ) {
                    skill = 3;
                } else if ( wins == 2 ) {
                    skill = 4;
                } else {
                    skill = 6;
                }
                break;
            case 3:
                if ( wins == 0 ) {
                    skill = 3;
                } else if ( wins == 1 ) {
                    skill = 4;
                } else if ( wins == 2 ) {
                    skill = 5;
                } else {
                    skill = 6;
                }
                break;
            default:
                if ( wins == 0 ) {
                    skill = 1;
                } else if ( wins == 1 ) {
                    skill = 2;
                } else if ( wins == 2 ) {
                    skill = 3;
                } else {
                    skill = 4;
                }
                break;
        }
        speedLevel = ( byte )skill;
    }

    private void resetMatch() {
        // Clears the scores, statistics and serve state for a new match, with the home player (0)
        // serving first.
        roundBusy = false;
        tiebreakActive = false;
        if ( !careerMode ) {
            matchOver = false;
        }

        for ( int i = setScores.length - 1; i >= 0; i-- ) {
            setScores[i] = 0;
        }
        tiebreakScore = 0;
        currentScore = 0;

        setIndex = 0;

        MatchEngine.playerFirstServesIn = 0;
        MatchEngine.playerSecondServesIn = 0;
        MatchEngine.playerServiceWinners = 0;
        MatchEngine.playerDoubleFaults = 0;
        MatchEngine.playerErrors = 0;
        MatchEngine.playerNetWinners = 0;
        MatchEngine.playerBaselineWinners = 0;
        MatchEngine.playerWinners = 0;
        MatchEngine.opponentFirstServesIn = 0;
        MatchEngine.opponentSecondServesIn = 0;
        MatchEngine.opponentServiceWinners = 0;
        MatchEngine.opponentDoubleFaults = 0;
        MatchEngine.opponentErrors = 0;
        MatchEngine.opponentNetWinners = 0;
        MatchEngine.opponentBaselineWinners = 0;
        MatchEngine.opponentWinners = 0;

        serveCount = 1;
        currentServer = 0;
        firstServerTurn = true;
        secondServerTurn = false;
        playerTurnFlag = true;

        matchEngine.players[0].servePosition = 0;
        matchEngine.players[1].servePosition = 0;
        matchEngine.players[2].servePosition = 0;
        matchEngine.players[3].servePosition = 0;
    }

    ///////////////////////////////////////////////////////////////////////
    // -- Career

    private void resetCareer() {
        // Starts a fresh career: round 0 on court 43 with surface value 0xF5C (3932, the same
        // value round 0 uses elsewhere), one-set singles, and no points, prizes or unlocks.
        resetMatch();
        careerMode = true;
        matchWonFlag = false;
        allRoundsDone = false;

        modeIndex = 2;
        courtId = 33 + 10;
        MatchEngine.surfaceFriction = 0xF5C;

        tiebreakScore = 0;
        roundIndex = 0;
        roundWins = 0;
        resultCodes = 0;
        totalPrize = 0;
        matchPoints = 0;
        achievementBits = 0;

        iconMain = randomFreeBit();

        for ( int i = 0; i < 0x4; i++ ) {
            roundPrizes[i] = 0;
            roundPoints[i] = 0;
        }

        pickOpponentSkill( roundIndex, roundWins );
    }

    // Books the result of a career match
    private void recordCareerResult() {
        // Career result booking. On a win (pointResult 5) points and prize money are added. After
        // 4 won matches, or after any loss, the round closes and roundIndex moves on.
        int speed = 3932;
        // A new opponent number is drawn for the next match.
        iconMain = randomFreeBit();
        byte oldRound = roundIndex;
        int color;
        // color is a mask that clears the current round's byte of resultCodes; -256, for example,
        // clears bits 0 to 7 for round 0.
        switch ( roundIndex ) {
            case 1:
                color = -65281;
                break;
            case 2:
                color = -16711681;
                break;
            case 3:
                color = 16777215;
                break;
            default:
                color = -256;
                break;
        }

        if ( pointResult == 5 ) {
            int homeGames = ( setScores[0] >> 0x8 ) & 0xff;
            int awayGames = setScores[0] & 0xff;
            roundWins++;
            // Example: a 6-3 win with 9 service winners gains 3 + 9 / 4 = 5 points and 5000 in
            // prize money.
            int gain = homeGames - awayGames + ( MatchEngine.playerServiceWinners / 0x4 );
            roundPoints[roundIndex] += gain;
            matchPoints += gain;
            roundPrizes[roundIndex] += gain * 1000;
            // Each threshold reached sets bit 6n for a gallery picture, where n = threshold / 20 -
            // 1.
            if ( matchPoints / 20 >= 1 ) {
                achievementBits |= 1;
            }
            if ( matchPoints / 40 >= 1 ) {
                achievementBits |= 0x40;
            }
            if ( matchPoints / 60 >= 1 ) {
                achievementBits |= 0x1000;
            }
            if ( matchPoints / 80 >= 1 ) {
                achievementBits |= 0x40000;
            }
            if ( matchPoints / 100 >= 1 ) {
                achievementBits |= 0x1000000;
            }
            // The fourth win closes the round with 160000 plus 1000 per point; the result byte
            // becomes 52 and the pool of opponent numbers is refreshed.
            if ( roundWins == 4 ) {
                roundPrizes[roundIndex] = 160000 + ( roundPoints[roundIndex] * 1000 );
                totalPrize += roundPrizes[roundIndex];
                resultCodes = ( resultCodes & color ) | ( 52 << ( roundIndex * 8 ) );
                unlockedBits = 0;
                iconMain = randomFreeBit();
                matchWonFlag = true;
                roundIndex++;
            }
        } else {
            // A loss closes the round with a prize by wins so far, 20000, 40000 or 80000 for 1 to
            // 3 wins (nothing for 0), plus 1000 per point. The result byte becomes 48 + wins, so 2
            // wins store 50.
            switch ( roundWins ) {
                case 1:
                    roundPrizes[roundIndex] = 20000;
                    break;
                case 2:
                    roundPrizes[roundIndex] = 40000;
                    break;
                case 3:
                    roundPrizes[roundIndex] = 80000;
                    break;
                default:
                    break;
            }
            roundPrizes[roundIndex] += ( roundPoints[roundIndex] * 1000 );
            totalPrize += roundPrizes[roundIndex];
            resultCodes = ( resultCodes & color ) | ( ( ( roundWins + 48 ) & 0xff ) << ( roundIndex * 8 ) );
            matchWonFlag = false;
            roundIndex++;
        }

        // On moving to a new round its totals start at zero, its byte becomes 47, and the court
        // and surface change.
        if ( roundIndex < 4 ) {
            if ( oldRound != roundIndex ) {
                roundPrizes[roundIndex] = 0;
                roundPoints[roundIndex] = 0;

                roundWins = 0;
                int ocolor = -256;
                switch ( roundIndex ) {
                    case 1:
                        courtId = 44;
                        speed = 4096;
                        ocolor = -65281;
                        break;
                    case 2:
                        courtId = 45;
                        speed = 3686;
                        ocolor = -16711681;
                        break;
                    case 3:
                        courtId = 46;
                        speed = 3932;
                        ocolor = 16777215;
                        break;
                    default:
                        break;
                }
                resultCodes = ( resultCodes & ocolor ) | ( 47 << ( roundIndex * 8 ) );
                MatchEngine.surfaceFriction = speed;
            }
            pickOpponentSkill( roundIndex, roundWins );
        } else {
            allRoundsDone = true;
            if ( totalPrize > 0 ) {
                insertHallOfFame( playerName, totalPrize );
            } else {
                hallOfFameChanged = false;
            }
        }
        // roundBusy blocks the 43 to 46 screens from starting another match until resetMatch
        // clears it.
        roundBusy = true;
    }

    /**
     * Scores the rally won by winner in set set. Regular games use the 0 to 5 codes of
     * currentScore and a tiebreak uses plain counts in tiebreakScore. After a game or tiebreak is
     * won it updates the set and checks for the end of the match, and if play goes on it sets up
     * the next point through updateServer.
     */
    private void awardPoint( byte winner, byte set ) {
        // 4: no point awarded, the rally restarts
        if ( winner == 4 ) {
            matchEngine.resetFlight();
            int homeGames = 0;
            int awayGames = 0;
            for ( int i = 0; i <= setIndex; i++ ) {
                homeGames += ( setScores[i] >> 8 ) & 0xff;
                awayGames += setScores[i] & 0xff;
            }
            matchEngine.setupPoint( homeGames, awayGames, currentServer, false );
            pointResult = 7;
            return;
        }

        // Games of the current set
        int scoreHome = ( setScores[set] >> 8 ) & 0xff;
        int scoreAway = setScores[set] & 0xff;
        int newScore;
        int opponentScore;

        // Winner 0 reads its points from the high byte of currentScore. Any other winner reads
        // from the low byte.
        if ( winner == 0 ) {
            newScore = ( currentScore >> 8 ) & 0xff;
            opponentScore = currentScore & 0xff;
        } else {
            newScore = currentScore & 0xff;
            opponentScore = ( currentScore >> 8 ) & 0xff;
        }

        if ( !tiebreakActive ) {
            // Tennis scoring progression: 0->15->30->40->adv/win
            switch ( newScore ) {
                // Worked cases: home at 2 (30) wins and goes to 3 (40); home at 3 against away 2
                // jumps to 5, game; at 3-3 home goes to 4, advantage; home at 3 against an away 4
                // takes away the advantage, back to 3-3; and from 4 the next point gives 5, game.
                case 0:
                case 1:
                case 2:
                case 4:
                    newScore++;
                    break;
                case 3:
                    if ( opponentScore < 3 ) {
                        newScore += 2; // Win
                        break;
                    }
                    if ( opponentScore == 4 ) {
                        opponentScore--; // Back to deuce
                        break;
                    }
                    if ( opponentScore == 3 ) {
                        newScore++; // Advantage
                    }
                    break;
                default:
                    break;
            }

            // The scorer's value goes back into the high or low byte it came from. The home side
            // (winner 0) always lives in the high byte.
            if ( winner == 0 ) {
                currentScore = ( ( newScore & 0xff ) << 8 ) | ( opponentScore & 0xff );
            } else {
                currentScore = ( ( opponentScore & 0xff ) << 8 ) | ( newScore & 0xff );
            }

            // 5 means game won
            if ( newScore == 5 ) {
                if ( winner == 0 ) {
                    scoreHome++;
                } else {
                    scoreAway++;
                }
                setScores[set] = ( ( scoreHome & 0xff ) << 8 ) | ( scoreAway & 0xff );
                currentScore = 0;

                pointOver = true;
                // When the match ends, both singles players are put in state 8 and the win,
                // tournament or loss jingle plays; the tournament jingle is for a career win that
                // comes after three round wins.
                if ( checkMatchOver() ) {
                    matchEngine.players[0].state = 8;
                    matchEngine.players[2].state = 8;
                    if ( pointResult == 5 ) {
                        if ( careerMode && roundWins == 3 ) {
                            playSoundWithPriority( tournamentWinClip, 4 );
                        } else {
                            playSoundWithPriority( roundWinClip, 2 );
                        }
                    } else {
                        playSoundWithPriority( roundLoseClip, 3 );
                    }
                    return;
                }

                // Tiebreak at 6-6
                if ( scoreHome == 6 && scoreAway == 6 ) {
                    tiebreakActive = true;
                    tiebreakScore = 0;
                }

                // Move to next set
                if ( ( scoreHome >= 6 || scoreAway >= 6 ) && Math.abs( scoreHome - scoreAway ) >= 2 ) {
                    setIndex++;
                }

                // Switch server
                currentServer = ( currentServer == 0 ) ? ( byte )2 : ( byte )0;
                matchEngine.players[currentServer].servePosition = 0;
                matchEngine.players[1].servePosition = 0;
                updateServer();
            } else {
                updateServer();
            }
        } else {
            // tiebreak scoring
            int thisPlayer, opp;
            // Example: home leads 6-5 in the tiebreak and wins the point, making 7-5, which takes
            // the tiebreak and the set 7-6.
            if ( winner == 0 ) {
                thisPlayer = ( tiebreakScore >> 8 ) & 0xff;
                opp = tiebreakScore & 0xff;
            } else {
                thisPlayer = tiebreakScore & 0xff;
                opp = ( tiebreakScore >> 8 ) & 0xff;
            }

            // A tiebreak point always goes to the winner, so only thisPlayer is incremented.
            thisPlayer++;

            // Tiebreak won at 7 or more with a 2 point lead
            if ( ( thisPlayer >= 7 || opp >= 7 ) && Math.abs( thisPlayer - opp ) >= 2 ) {
                tiebreakActive = false;
                if ( winner == 0 ) {
                    scoreHome++;
                } else {
                    scoreAway++;
                }
                setScores[set] = ( ( scoreHome & 0xff ) << 8 ) | ( scoreAway & 0xff );

                if ( checkMatchOver() ) {
                    matchEngine.players[0].state = 8;
                    matchEngine.players[2].state = 8;
                    if ( pointResult == 5 ) {
                        if ( careerMode && roundWins == 3 ) {
                            playSoundWithPriority( tournamentWinClip, 4 );
                        } else {
                            playSoundWithPriority( roundWinClip, 2 );
                        }
                    } else {
                        playSoundWithPriority( roundLoseClip, 3 );
                    }
                    return;
                }

                setIndex++;

                currentServer = ( currentServer == 0 ) ? ( byte )2 : ( byte )0;
                matchEngine.players[currentServer].servePosition = 0;
                matchEngine.players[1].servePosition = 0;
                updateServer();
            } else {
                if ( winner == 0 ) {
                    tiebreakScore = ( ( thisPlayer & 0xff ) << 8 ) | ( opp & 0xff );
                } else {
                    tiebreakScore = ( ( opp & 0xff ) << 8 ) | ( thisPlayer & 0xff );
                }

                // Server switches after odd total points
                if ( ( thisPlayer + opp ) % 2 != 0 ) {
                    // The serve changes after the first point (total 1) and then after points 3, 5
                    // and so on.
                    if ( currentServer == 0 ) {
                        matchEngine.players[2].servePosition = 4;
                        currentServer = 2;
                    } else {
                        matchEngine.players[0].servePosition = 4;
                        currentServer = 0;
                    }
                    updateServer();
                } else {
                    updateServer();
                }
            }
        }
    }

    /**
     * Gives the serve to currentServer: one turn flag set and the other cleared, serve number 1,
     * and the engine set up again with the game totals, or with the tiebreak points during a
     * tiebreak.
     */
    private void updateServer() {
        serveCount = 1;
        if ( currentServer == 0 ) {
            firstServerTurn = true;
            secondServerTurn = false;
            playerTurnFlag = true;
        } else {
            firstServerTurn = false;
            secondServerTurn = true;
            playerTurnFlag = false;
        }

        matchEngine.resetFlight();

        int homeGames = 0;
        int awayGames = 0;
        for ( int i = 0; i <= setIndex; i++ ) {
            homeGames += ( setScores[i] >> 8 ) & 0xff;
            awayGames += setScores[i] & 0xff;
        }

        if ( tiebreakActive ) {
            matchEngine.setupPoint( ( tiebreakScore >> 8 ) & 0xff, tiebreakScore & 0xff, currentServer, true );
        } else {
            matchEngine.setupPoint( homeGames, awayGames, currentServer, true );
        }
    }

    /**
     * Decides whether the match is over for modeIndex and sets pointResult to 5 for a home win or
     * 6 for an away win. Modes 0 and 1 look only at the games of set 0: mode 0 ends at 2-0 or at
     * any lead after more than two games, such as 2-1, and mode 1 ends at 3-0 or at any lead after
     * more than three, such as 3-1 or 3-2. Modes 2 and 3 count sets.
     */
    private boolean checkMatchOver() {
        int p1 = ( setScores[0] >> 8 ) & 0xff;
        int p2 = setScores[0] & 0xff;
        int diff = Math.abs( p1 - p2 );

        switch ( modeIndex ) {
            case 0:
            case 1: {
                int totalSets = p1 + p2;
                if ( modeIndex == 0 && ( totalSets == 2 && diff == 2 || totalSets > 2 && diff > 0 )
                        || modeIndex == 1 && ( totalSets == 3 && diff == 3 || totalSets > 3 && diff > 0 ) ) {
                    pointResult = ( p1 > p2 ) ? 5 : 6;
                    matchOver = true;
                }
                break;
            }
            default: {
                // Mode 3 cannot end during its first set.
                if ( setIndex == 0 && modeIndex == 3 ) {
                    return false;
                }

                // Count sets won
                int setsWon1 = 0;
                int setsWon2 = 0;
                for ( int i = 0; i <= setIndex; i++ ) {
                    int s1 = ( setScores[i] >> 8 ) & 0xff;
                    int s2 = setScores[i] & 0xff;
                    int diff2 = Math.abs( s1 - s2 );
                    // A set counts as won at 6 or more games with a two-game lead, or at 7.
                    if ( ( s1 >= 6 && diff2 >= 2 ) || s1 == 7 ) {
                        setsWon1++;
                    } else if ( ( s2 >= 6 && diff2 >= 2 ) || s2 == 7 ) {
                        setsWon2++;
                    }
                }

                // Mode 2 ends once one set is won, mode 3 once two are.
                if ( ( modeIndex == 2 && setsWon1 == 1 ) || 
                        ( modeIndex == 3 && setsWon1 == 2 ) ) {
                    pointResult = 5;
                    matchOver = true;
                    break;
                }
                if ( ( modeIndex == 2 && setsWon2 == 1 ) || 
                        ( modeIndex == 3 && setsWon2 == 2 ) ) {
                    pointResult = 6;
                    matchOver = true;
                }
                break;
            }
        }
        // matchOver is never cleared here. Once it is set, later calls keep returning true until
        // resetMatch or another path clears it.
        return matchOver;
    }
    ///////////////////////////////////////////////////////////////////////

    private void updateMode( long elapsed ) {

        // Per-frame logic for the current gameState; the menu screens update themselves in
        // updateScreen.
        switch ( gameState ) {
            case 1: // Menu
                updateScreen( elapsed );
                break;

            case 2: // Playing
                matchEngine.stepSimulation( ( int )elapsed, true );
                break;

            case 3: // Rally over - wait a moment
                // For 1 s after endRally the simulation keeps running with the rally over.
                if ( System.currentTimeMillis() - lastInputTime <= 1000L ) {
                    matchEngine.stepSimulation( ( int )elapsed, false );
                    break;
                }
                // The ball is moved out of play before the point is scored.
                matchEngine.placeBall( 0xC8000, 0xC8000, -0xC8000, true );
                awardPoint( pointWinner, setIndex );
                if ( matchOver ) {
                    gameState = 5; // Match over
                    break;
                }
                // A scored point waits 4 s in state 4. A replay (winner 4) goes straight back to
                // play, setting the home turn flags again unless the away side is serving.
                if ( pointWinner != 4 ) {
                    gameState = 4;
                    lastInputTime = System.currentTimeMillis();
                    break;
                }
                if ( !secondServerTurn ) {
                    firstServerTurn = true;
                    playerTurnFlag = true;
                }
                gameState = 2; // Resume
                break;

            case 4: // Point over - wait 4 seconds
                if ( System.currentTimeMillis() - lastInputTime >= 4000L ) {
                    pointOver = false;
                    MatchEngine.rallyBounces = 0;
                    gameState = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records the key for the loop and, during play, acts on it at once: cheat entry, direction
     * bits and serve or swing requests.
     */
    public void keyPressed( int key ) {
        // Cheat code
        if ( gameState == 1 && screen == 14 ) {
            // On screen 14 the keys *, #, 6, 2, 7, 4, 2, # toggle the cheat, each key within 5 s
            // of the one before.
            if ( key == '*' && cheatStep == 0 ) {
                cheatStep = 1;
                lastInputTime = System.currentTimeMillis();
            } else if ( System.currentTimeMillis() - lastInputTime <= 5000L ) {
                switch ( key ) {
                    case '#':
                        if ( cheatStep == 1 ) {
                            cheatStep = 2;
                            break;
                        }
                        if ( cheatStep == 7 ) {
                            cheatStep = 0;
                            cheatEnabled = !cheatEnabled;
                            cheatMessage = true;
                            lastInputTime = System.currentTimeMillis();
                        }
                        break;
                    case '2':
                        if ( cheatStep == 3 ) {
                            cheatStep = 4;
                            break;
                        }
                        if ( cheatStep == 6 ) {
                            cheatStep = 7;
                        }
                        break;
                    case '4':
                        if ( cheatStep == 5 ) {
                            cheatStep = 6;
                        }
                        break;
                    case '6':
                        if ( cheatStep == 2 ) {
                            cheatStep = 3;
                        }
                        break;
                    case '7':
                        if ( cheatStep == 4 ) {
                            cheatStep = 5;
                        }
                        break;
                    default:
                        break;
                }
                lastInputTime = System.currentTimeMillis();
            } else {
                cheatStep = 0;
            }
        }
        // With the cheat on, '*' wins the current game and '#' loses it
        if ( cheatEnabled && gameState == 2 ) {
            if ( key == '*' ) {
                // 768 is 3 << 8, home at 40 and away at 0. With result 0 and winner 0 the next
                // point wins the game.
                currentScore = 768;
                endRally( 0, 0 );
                return;
            }
            // Away at 40 and home at 0, with winner 2, so the away side takes the game.
            if ( key == '#' ) {
                currentScore = 3;
                endRally( 0, 2 );
                return;
            }
        }

        keyHeld = true;
        keyCode = key;
        try {
            gameAction = getGameAction( key );
            // The soft keys become -666, and number keys 2, 4, 6 and 8 force the four directions
            // whatever getGameAction returned.
            switch ( key ) {
                case -7:
                case -6:
                    gameAction = -666;
                    break;
                case '2':
                    gameAction = Canvas.UP;
                    break;
                case '4':
                    gameAction = Canvas.LEFT;
                    break;
                case '6':
                    gameAction = Canvas.RIGHT;
                    break;
                case '8':
                    gameAction = Canvas.DOWN;
                    break;
                default:
                    break;
            }
        } catch ( Exception e ) {
            gameAction = -666;
        }
        if ( gameState == 2 ) {
            // With layout 55 ('7'), keys 2, 4, 6 and 8 set no direction bits; other keys still do.
            if ( keyLayout == '7' ) {
                if ( keyCode != Canvas.KEY_NUM2 && keyCode != Canvas.KEY_NUM4 && keyCode != Canvas.KEY_NUM6 && keyCode != Canvas.KEY_NUM8 ) {
                    handleInput( key, 1, 0 );
                }
            } else {
                handleInput( key, 1, 0 );
            }
            boolean up, down, jump;
            up = down = jump = false;
            // Matches either of the two key codes packed into each layout value.
            if ( keyCode == ( upKeys & 0xffff ) || keyCode == ( upKeys >> 16 ) ) {
                up = true;
            } else if ( keyCode == ( downKeys & 0xffff ) || keyCode == ( downKeys >> 16 ) ) {
                down = true;
            } else if ( keyCode == ( jumpKeys & 0xffff ) || keyCode == ( jumpKeys >> 16 ) ) {
                jump = true;
            }
            // Up starts the serve when the player is in state 5 or -5. Otherwise any action key
            // requests a swing while the player is in state 3, passing whether down or jump was
            // pressed.
            if ( up && ( matchEngine.players[0].state == 5 || matchEngine.players[0].state == -5 ) ) {
                matchEngine.startServe( 0 );
            } else if ( up || down || jump ) {
                if ( matchEngine.players[0].state == 3 ) {
                    matchEngine.requestSwing( down, jump );
                }
            }
        }
    }

    public void keyReleased( int key ) {

        // A release clears the held key and its direction bits, and during play the walk animation
        // ends.
        keyHeld = false;
        keyCode = -666;
        gameAction = -666;

        if ( keyLayout == '7' ) {

            if ( key != Canvas.KEY_NUM2 && key != Canvas.KEY_NUM4 && key != Canvas.KEY_NUM6 && key != Canvas.KEY_NUM8 ) {
                handleInput( key, 0, 0 );
            }
        } else {

            handleInput( key, 0, 0 );
        }
        if ( gameState != 1 ) {
            matchEngine.endWalkAnimation( 0 );
        }
    }

    // Stores the pressed direction as a bit in the player's input
    private void handleInput( int keyCode, int pressed, int playerIdx ) {
        // Sets the player's input bits: up 8, down 4, left 2 and right 1. Each assignment replaces
        // the others, so only the latest direction is held and any release clears all of them.
        // Number keys 2, 4, 6 and 8 are applied after the game action and take precedence over it.
        if ( null == matchEngine ) {
            return;
        }
        int action = 0;
        try {
            action = getGameAction( keyCode );
        } catch ( Exception e ) {
        }

        switch ( action ) {
            case Canvas.UP:
                matchEngine.players[playerIdx].inputBits = ( pressed << 3 );
                break;
            case Canvas.LEFT:
                matchEngine.players[playerIdx].inputBits = ( pressed << 1 );
                break;
            case Canvas.RIGHT:
                matchEngine.players[playerIdx].inputBits = ( pressed );
                break;
            case Canvas.DOWN:
                matchEngine.players[playerIdx].inputBits = ( pressed << 2 );
                break;
            default:
                break;
        }

        // Number keys 2, 4, 6 and 8 act as directions too
        switch ( keyCode ) {
            case '2':
                matchEngine.players[playerIdx].inputBits = ( pressed << 3 );
                break;
            case '4':
                matchEngine.players[playerIdx].inputBits = ( pressed << 1 );
                break;
            case '6':
                matchEngine.players[playerIdx].inputBits = ( pressed );
                break;
            case '8':
                matchEngine.players[playerIdx].inputBits = ( pressed << 2 );
                break;
            default:
                break;
        }
    }

    private void updateInputGame( long elapsed, int playerIdx ) {
        // In the menus one key per frame goes to handleMenuKey and is then cleared, so each press
        // acts once.
        if ( gameState == 1 ) {
            handleMenuKey( keyHeld, keyCode, gameAction );

            keyCode = -666;
            gameAction = -666;
            keyHeld = false;
        } else {
            // In state 6 (waiting to start) or 5 (match over) any key continues: state 6 starts
            // play, or moves to state 5 in a career match that is already over, and state 5 opens
            // the statistics.
            if ( ( keyHeld || keyCode == -6 ) && ( gameState == 5 || gameState == 6 ) ) {
                if ( gameState == 5 ) { // Match over
                    gameState = 1;
                    enterScreen( 91 );
                    matchOver = false;
                } else if ( gameState == 6 ) {
                    if ( careerMode && matchOver ) {
                        gameState = 5;
                    } else {
                        gameState = 2; // Resume
                    }
                }
                keyCode = -666;
                gameAction = -666;
                keyHeld = false;
                return;
            }

            int physElapsed = MatchEngine.fixedDiv( ( int )elapsed << 13, 8192000 );

            // The left soft key pauses, saving the state to resume into.
            if ( keyCode == -6 ) { // Pause
                fromPause = true;
                matchMode = gameState;
                gameState = 1;
                enterScreen( 16 );
                keyCode = -666;
                gameAction = -666;
                keyHeld = false;
                pausedAt = System.currentTimeMillis();
            }

            // Between points any held direction is dropped and animation 0x10 plays.
            if ( ( gameState == 3 || gameState == 4 ) && matchEngine.players[0].inputBits != 0 ) {
                matchEngine.players[0].inputBits = 0;
                matchEngine.playAnimation( 0x10, 0, false, 0 );
            }

            if ( gameState == 2 ) {
                // Player states 1 and 2 take no movement input.
                if ( matchEngine.players[playerIdx].state == 1 || 
                        matchEngine.players[playerIdx].state == 2 ) {
                    return;
                }
                int inputBits = matchEngine.players[playerIdx].inputBits;
                // Up
                if ( inputBits >> 3 == 1 && matchEngine.players[playerIdx].state == 3 ) {
                    // Up moves the player only while |z| is at least the limit: 0x14000 when the
                    // away side serves and 0x7000 otherwise.
                    int depthLimit = secondServerTurn ? 0x14000 : 0x7000;
                    if ( Math.abs( matchEngine.players[playerIdx].position.z ) >= depthLimit ) {
                        matchEngine.movePlayer( 0, matchEngine.forwardStep, physElapsed, playerIdx );
                    }
                }
                // Down
                if ( inputBits >> 2 == 1 && matchEngine.players[playerIdx].state == 3 ) {
                    // Down moves the player only while |z| is at most 0x1c000.
                    if ( Math.abs( matchEngine.players[playerIdx].position.z ) <= 0x1c000 ) {
                        matchEngine.movePlayer( 0, -matchEngine.forwardStep, physElapsed, playerIdx );
                    }
                }
                boolean gestureIsRecording = matchEngine.swingRequested;
                // Left
                if ( inputBits >> 1 == 1 ) {
                    // In state 5, left and right shift the player sideways by a fixed step, within
                    // limits chosen by the serve position.
                    if ( matchEngine.players[playerIdx].state == 5 ) {
                        matchEngine.playAnimation( 0x1a, 0x2, true, playerIdx );
                        int tx;
                        if ( playerIdx <= 1 ) {
                            tx = ( matchEngine.players[playerIdx].servePosition == 4 ) ? 0x1999 : -0x3800;
                        } else {
                            tx = ( matchEngine.players[playerIdx].servePosition == 5 ) ? 0x1999 : -0x3800;
                        }
                        if ( matchEngine.players[playerIdx].position.x > tx ) {
                            matchEngine.movePlayer( -4505, 0, physElapsed, playerIdx );
                        }
                    } else {
                        // While a swing is requested, the first left or right press records the
                        // start time and direction of a swipe; releasing the key stores the
                        // duration and marks the swipe done.
                        if ( gestureIsRecording && matchEngine.players[playerIdx].swipeDirection == 0 ) {
                            matchEngine.players[playerIdx].swipeTime = System.currentTimeMillis();
                            matchEngine.players[playerIdx].swipeDirection = 1;
                            matchEngine.players[playerIdx].swipeDone = false;
                        }
                        // Sideways moves otherwise stay within ±43417 and, during a swing request,
                        // within the engine's left and right limits.
                        if ( matchEngine.players[playerIdx].state == 3
                                && matchEngine.players[playerIdx].position.x > -43417
                                && ( !gestureIsRecording
                                        || gestureIsRecording && matchEngine.players[playerIdx].position.x > matchEngine.leftLimit ) ) {
                            matchEngine.movePlayer( -matchEngine.sideStep, 0, physElapsed, playerIdx );
                        }
                    }
                } else if ( gestureIsRecording && matchEngine.players[playerIdx].swipeDirection == 1 ) {
                    matchEngine.players[playerIdx].swipeTime = System.currentTimeMillis() - matchEngine.players[playerIdx].swipeTime;
                    matchEngine.players[playerIdx].swipeDone = true;
                }

                // Right
                if ( inputBits == 1 ) {
                    if ( matchEngine.players[playerIdx].state == 5 ) {
                        matchEngine.playAnimation( 0x1a, 0x2, true, playerIdx );
                        int tx;
                        if ( playerIdx <= 1 ) {
                            tx = ( matchEngine.players[playerIdx].servePosition == 4 ) ? 0x3800 : -0x1999;
                        } else {
                            tx = ( matchEngine.players[playerIdx].servePosition == 5 ) ? 0x3800 : -0x1999;
                        }
                        if ( matchEngine.players[playerIdx].position.x < tx ) {
                            matchEngine.movePlayer( 4505, 0, physElapsed, playerIdx );
                        }
                    } else {
                        if ( gestureIsRecording && matchEngine.players[playerIdx].swipeDirection == 0 ) {
                            matchEngine.players[playerIdx].swipeTime = System.currentTimeMillis();
                            matchEngine.players[playerIdx].swipeDirection = 2;
                            matchEngine.players[playerIdx].swipeDone = false;
                        }
                        if ( matchEngine.players[playerIdx].state == 3
                                && matchEngine.players[playerIdx].position.x < 43417
                                && ( !gestureIsRecording
                                        || gestureIsRecording && matchEngine.players[playerIdx].position.x < matchEngine.rightLimit ) ) {
                            matchEngine.movePlayer( matchEngine.sideStep, 0, physElapsed, playerIdx );
                        }
                    }
                } else if ( gestureIsRecording && matchEngine.players[playerIdx].swipeDirection == 2 ) {
                    matchEngine.players[playerIdx].swipeTime = System.currentTimeMillis() - matchEngine.players[playerIdx].swipeTime;
                    matchEngine.players[playerIdx].swipeDone = true;
                }
            }
        }
    }

    public void run() {
        // Fixed-rate loop: input, then logic, then a synchronous repaint, then a sleep to fill 50
        // ms. A pass that took 12 ms sleeps 38 ms, and one that took over 50 ms does not sleep.
        lastFrameTime = System.currentTimeMillis();

        while ( running ) {
            long now = System.currentTimeMillis();
            long dt = now - lastFrameTime;
            lastFrameTime = now;
            // While paused nothing updates or paints, but lastFrameTime still advances, so the
            // hidden time does not reach the update code as one large step.
            if ( !paused ) {
                updateInputGame( dt, 0 );
                updateMode( dt );
                if ( isShown() ) {
                    repaint( 0, 0, screenWidth, screenHeight );
                    serviceRepaints();
                }
            }
            long spent = System.currentTimeMillis() - now;
            if ( spent < 50L ) {
                try {
                    Thread.sleep( 50L - spent );
                } catch ( InterruptedException e ) {
                }
            }
        }

        // On exit the settings are saved, and the career too when one is active.
        saveSettings();
        if ( careerMode ) {
            saveCareer();
        }

        SharapovaTennisdbi.quit();
    }

    /**
     * Draws the score board across the top: the side names, the games of each set and the point
     * score.
     */
    private void drawTopBar( boolean showPlayerIndicator, Graphics g ) {
        int color = 0;
        // A display image taller than 34 pixels carries the board in its top 34 rows; otherwise
        // the board is built from rectangles.
        if ( null != MatchEngine.displayImage && MatchEngine.displayImage.getHeight() > 34 ) {
            // Top bar from the display image
            int x = ( screenWidth >> 1 ) - 88;
            g.setClip( x, 0, 176, 34 );
            g.drawImage( MatchEngine.displayImage, x, 0, 0x10 | 0x4 );
            g.setColor( 661804 );
            g.fillRect( 43, 3, 104, 28 );
        } else {
            // Top bar drawn with rectangles
            g.setClip( 0, 0, screenWidth, screenHeight );
            g.setColor( 661804 );
            int x = ( screenWidth >> 1 ) - 60;
            g.fillRect( x, 0, 120, 34 );

            g.setColor( 0 );
            g.drawRect( x, 0, 26, 16 );
            g.drawRect( x + 2, 2, 22, 12 );
            g.setColor( 13463306 );
            g.drawRect( x + 1, 1, 24, 14 );
            g.fillRect( x + 9, 3, 1, 11 );
            g.fillRect( x + 17, 3, 1, 11 );

            g.setColor( 0 );
            g.drawRect( x, 17, 26, 16 );
            g.drawRect( x + 2, 19, 22, 12 );
            g.setColor( 13463306 );
            g.drawRect( x + 1, 18, 24, 14 );
            g.fillRect( x + 9, 20, 1, 11 );
            g.fillRect( x + 17, 20, 1, 11 );

            g.setColor( 0 );
            g.drawRect( x + 26, 0, 79, 33 );
            g.drawRect( x + 28, 2, 75, 29 );
            g.setColor( 13463306 );
            g.drawRect( x + 27, 1, 77, 31 );

            g.setColor( 0 );
            g.drawRect( x + 105, 0, 16, 16 );
            g.drawRect( x + 107, 2, 12, 12 );
            g.setColor( 13463306 );
            g.drawRect( x + 106, 1, 14, 14 );

            g.setColor( 0 );
            g.drawRect( x + 105, 17, 16, 16 );
            g.drawRect( x + 107, 19, 12, 12 );
            g.setColor( 13463306 );
            g.drawRect( x + 106, 18, 14, 14 );
        }

        // Names of both sides
        if ( matchEngine.doubles ) {
            drawTextLine( 110, 1, color, 42, 1, 20, g );
            drawTextLine( 126 + iconMain, 1, color, 42, 19, 20, g );
            int mid = 95;
            drawTextLine( 141, 1, color, mid, 1, 17, g );
            drawTextLine( 141, 1, color, mid, 19, 17, g );
            int right = 148;
            drawTextLine( 126 + iconLeft, 1, color, right, 1, 24, g );
            drawTextLine( 126 + iconRight, 1, color, right, 19, 24, g );
        } else {
            if ( careerMode ) {
                int len = 0;
                // len ends one past the first zero byte and is used to centre the name around x
                // 95.
                while ( len < playerName.length && playerName[len++] != 0 ) {
                }
                int x = 53 - ( ( len * 6 ) >> 1 );
                x += 42;
                drawByteText( playerName, 1, color, x, 1, g );
            } else {
                int x = 38;
                x += 42;
                drawTextLine( 110, 1, color, x, 1, 20, g );
            }
            drawTextLine( 126 + iconMain, 1, color, 95, 19, 17, g );
        }

        // Games of each set
        for ( int i = 0; i <= setIndex; i++ ) {
            int p1 = ( setScores[i] >> 8 ) & 0xff;
            int p2 = setScores[i] & 0xff;
            
            // Each set gets a 10-pixel column, and its game digits come from the digit strip of
            // displayImage, digit d at x 44 + 6d.
            int x = ( ( screenWidth >> 1 ) - 88 ) + ( 6 + ( i * 10 ) );
            g.setClip( x, 4, 6, 9 );
            g.drawImage( MatchEngine.displayImage, x - ( 44 + ( p1 * 6 ) ), 0, 0x10 | 0x4 );

            g.setClip( x, 21, 6, 9 );
            g.drawImage( MatchEngine.displayImage, x - ( 44 + ( p2 * 6 ) ), 17, 0x10 | 0x4 );
        }

        int p1 = ( currentScore >> 8 ) & 0xff;
        int p2 = currentScore & 0xff;
        // A game-won code (5) shows as 0-0.
        if ( p1 == 5 || p2 == 5 ) {
            p1 = 0;
            p2 = 0;
        }
        if ( tiebreakActive ) {
            p1 = ( tiebreakScore >> 8 ) & 0xff;
            p2 = tiebreakScore & 0xff;
        }
        drawDigits( p1, 4, g );
        drawDigits( p2, 21, g );
    }

    // Draws the point score of one side: 0/15/30/40/advantage, or tiebreak digits
    private void drawDigits( int points, int y, Graphics g ) {
        // Maps a point code to two digits: 0 to 0 0, 1 to 1 5, 2 to 3 0 and 3 to 4 0, while
        // advantage (4) draws its own glyph from x 104 of displayImage. In a tiebreak the count
        // shows as two decimal digits, so 7 draws 0 7.
        int first;
        int second;

        if ( !tiebreakActive ) {
            first = ( points == 0 ) ? 0 : ( points == 1 ) ? 1 : ( points == 2 ) ? 3 : ( points == 3 ) ? 4 : 0;
            second = ( points == 1 ) ? 5 : 0;
        } else {
            first = points / 10;
            second = points % 10;
        }

        if ( !tiebreakActive && points == 4 ) { // Advantage
            int x = 159;
            g.setClip( x, y, 6, 9 );
            g.drawImage( MatchEngine.displayImage, x - 104, y - 4, 0x10 | 0x4 );
        } else {
            int x = 159;
            g.setClip( x, y, 6, 9 );
            g.drawImage( MatchEngine.displayImage, x - ( 44 + ( first * 6 ) ), y - 4, 0x10 | 0x4 );

            int x2 = 165;
            g.setClip( x2, y, 6, 9 );
            g.drawImage( MatchEngine.displayImage, x2 - ( 44 + ( second * 6 ) ), y - 4, 0x10 | 0x4 );
        }
    }

    /**
     * Draws a 16-pixel banner centred just above mid-screen from row 34 of displayImage, the wide
     * one from x 0 and the narrow one from x 115, and returns its top y for the text placed on it.
     */
    private int drawBanner( boolean wide, int width, Graphics g ) {
        int x = ( screenWidth >> 1 ) - ( width >> 1 );
        int y = ( screenHeight >> 1 ) - 8;
        g.setClip( x, y, width, 16 );

        if ( wide ) {
            g.drawImage( MatchEngine.displayImage, x - 0, y - 34, 0x10 | 0x4 );
        } else {
            g.drawImage( MatchEngine.displayImage, x - 115, y - 34, 0x10 | 0x4 );
        }
        return y;
    }

    /**
     * Clears to white, then draws the menu screen in state 1, or otherwise the court with the
     * overlays for the match states.
     */
    public void paint( Graphics g ) {
        long dt = System.currentTimeMillis() - lastPaintTime;
        lastPaintTime = System.currentTimeMillis();

        g.setClip( 0, 0, screenWidth, screenHeight );
        g.setColor( 0xFFFFFF );
        g.fillRect( 0, 0, screenWidth, screenHeight );

        if ( gameState == 1 ) {
            drawScreen( g );
            // Cheat toggle message
            if ( screen == 14 && cheatMessage && System.currentTimeMillis() - lastInputTime < 2000L ) {
                int y = drawBanner( true, 115, g );
                int x = ( screenWidth >> 1 ) - 57;
                drawTextLine( 144, 1, 0, x + 6, y + 2, 20, g );
                drawTextLine( cheatEnabled ? 71 : 72, 1, 0, x + 115 - 6, y + 2, 24, g );
            } else {
                // Clearing the flag ends the banner for good once the 2 s have passed.
                cheatMessage = false;
            }
        } else {
            matchEngine.drawCourt( screenWidth, screenHeight, g );
            if ( gameState == 4 || gameState == 6 ) {
                drawTopBar( true, g );
                if ( gameState == 6 ) {
                    drawTextLine( 1, 1, 0, screenWidth >> 1, screenHeight - 3, 33, g );
                }
                int homePoints = ( currentScore >> 8 ) & 0xff;
                int awayPoints = currentScore & 0xff;

                if ( pointOver ) {
                    int y = drawBanner( true, 115, g );
                    if ( !tiebreakActive ) {
                        drawTextLine( 84, 1, 0, screenWidth >> 1, y + 2, 17, g );
                    } else {
                        drawTextLine( 85, 1, 0, screenWidth >> 1, y + 2, 17, g );
                    }
                } else if ( homePoints == 3 && awayPoints == 3 ) {
                    int y = drawBanner( true, 115, g );
                    drawTextLine( 86, 1, 0, screenWidth >> 1, y + 2, 17, g );
                }
            }

            if ( gameState == 2 ) {
                // During a rally only the point boxes at the right of the board are drawn.
                if ( null != MatchEngine.displayImage && MatchEngine.displayImage.getHeight() > 34 ) {
                    int x = ( screenWidth >> 1 ) - 88;
                    g.setClip( x + 152, 0, screenWidth - 152, 34 );
                    g.drawImage( MatchEngine.displayImage, x, 0, 0x10 | 0x4 );
                } else {
                    int x = ( screenWidth >> 1 ) - 60;
                    g.setClip( 0, 0, screenWidth, screenHeight );
                    g.setColor( 661804 );
                    g.fillRect( x + 104, 0, 17, 34 );

                    g.setColor( 0 );
                    g.drawRect( x + 105, 0, 16, 16 );
                    g.drawRect( x + 107, 2, 12, 12 );
                    g.setColor( 13463306 );
                    g.drawRect( x + 106, 1, 14, 14 );

                    g.setColor( 0 );
                    g.drawRect( x + 105, 17, 16, 16 );
                    g.drawRect( x + 107, 19, 12, 12 );
                    g.setColor( 13463306 );
                    g.drawRect( x + 106, 18, 14, 14 );
                }

                if ( !tiebreakActive ) {
                    int homePoints = ( currentScore >> 8 ) & 0xff;
                    int awayPoints = currentScore & 0xff;
                    drawDigits( homePoints, 4, g );
                    drawDigits( awayPoints, 21, g );
                } else {
                    int homePoints = ( tiebreakScore >> 8 ) & 0xff;
                    int awayPoints = tiebreakScore & 0xff;
                    drawDigits( homePoints, 4, g );
                    drawDigits( awayPoints, 21, g );
                }
                // Server marker
                g.setColor( 0xFF0000 );
                g.setClip( 0, 0, screenWidth, screenHeight );
                // A red dot marks the server's row: the top row for home, the bottom row for away.
                if ( currentServer == 0 ) {
                    g.fillRect( 147, 8, 3, 3 );
                } else {
                    g.fillRect( 147, 24, 3, 3 );
                }
            }

            if ( gameState == 3 ) {
                int y;
                if ( pointResult != 4 && pointResult != 3 ) {
                    y = drawBanner( false, 49, g );
                } else {
                    y = drawBanner( true, 115, g );
                }
                switch ( pointResult ) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        drawTextLine( 79 + pointResult, 1, 0, screenWidth >> 1, y + 2, 17, g );
                        break;
                    default:
                        break;
                }
            }

            if ( matchOver ) {
                drawTopBar( false, g );
                int y = drawBanner( true, 115, g );
                if ( pointResult == 5 ) {
                    drawTextLine( 87, 1, 0, screenWidth >> 1, y + 2, 17, g );
                } else {
                    drawTextLine( 88, 1, 0, screenWidth >> 1, y + 2, 17, g );
                }
                drawTextLine( 1, 1, 0, screenWidth >> 1, screenHeight - 3, 33, g );
            }
        }
    }
}
