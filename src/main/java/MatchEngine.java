/*
 * Simulates one flying body and four player objects in 13-bit fixed point, and draws them in
 * perspective. stepSimulation runs fixed ticks of 81 (about 0.01 time units). In each tick
 * updateBall moves the body in closed form and handles crossings of the ground, the z = 0
 * plane and the end planes, then updateUserPlayer and updateComputerPlayer advance each player's state machine,
 * keyed on GameState.state. Every strike ends in launchBall, and chaseLanding predicts the landing so a
 * receiving player can walk there. Results go to static TennisGameCanvas calls and static tallies.
 * Drawing projects the same points, sorts them by z and cuts sprite frames from packed tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchEngine {
    /**
     * Static tally raised by checkLanding when a ground touch is not one of its reported cases.
     * tryStrike also reads it in doubles: while it is 0, player 0 cannot strike when
     * players[2].servePosition is 5, and player 1 cannot strike when it is 4.
     */
    public static int rallyBounces;
    /**
     * Static factor that scales ground friction in applyBounce. At 0 a ground bounce leaves the
     * magnitude of ballVelocity.z unchanged.
     */
    public static int surfaceFriction;
    /**
     * Position of the body at the end of the latest tick. updateBall copies it into previousBallPos
     * before moving it, so the pair always spans one tick for the crossing tests and for the draw
     * blend.
     */
    private Point3 ballPos;
    /**
     * Position one tick earlier. placeBall can set it equal to the new point, so that no
     * crossing is seen between the two samples.
     */
    private Point3 previousBallPos;
    /**
     * Unit-length copy of ballVelocity, taken at each launch and bounce. The sign of its z picks the
     * side used by the crossing tests and which players may react.
     */
    private Point3 ballDirection;
    /**
     * Origin of the current flight segment. Both the closed-form flight in updateBall and the
     * landing prediction in chaseLanding measure from it, so every launch and every bounce resets it
     * together with flightTime.
     */
    private Point3 flightOrigin;
    /**
     * Velocity of the body at the start of the segment. Gravity, drag and lift are added in closed
     * form on top of it and never change it.
     */
    private Point3 ballVelocity;
    /**
     * Scratch vector for launch directions. shiftAim leaves the body-to-target vector here, but
     * updateUserPlayer and the strikers overwrite it.
     */
    private Point3 tmpVec;
    private Point3 deltaVec;
    private boolean airborne;
    /**
     * Time since the segment began. It grows by 81 (about 0.0099) per tick, and launchBall and
     * applyBounce set it back to 0.
     */
    private int flightTime;
    /**
     * Lift factor from spin, limited to ±1.5 after a bounce. Multiplied by |ballVelocity.y| it gives the
     * lift term of the fall equation.
     */
    private int spinLift;
    /**
     * Drag term, about 0.0095 times the squared speed at the start of the segment. It pushes
     * against the z motion and is subtracted from the vertical acceleration.
     */
    private int drag;
    /**
     * Spin value. launchBall sets it to about 0.105 times its spin argument, and each ground bounce
     * adds a share of the friction; spinLift is derived from it.
     */
    private int spinRate;
    /**
     * Pixel position of the body with its height included, from the second projection in
     * updateScreenPos.
     */
    private int ballScreenX;
    private int ballScreenY;
    /**
     * Pixel position of the body's ground point with height ignored, from the first projection in
     * updateScreenPos.
     */
    private int shadowScreenX;
    private int shadowScreenY;
    /**
     * Ground touches since the last launch; launchBall sets it to 0. updateBall, checkLanding,
     * tryStrike and tryReturn each choose a different outcome for 0, 1, 2 and more touches.
     */
    private int bounceCount;
    /**
     * Set by the down shots and the deep-centre shots in tryReturn. It changes how the next
     * bounce of either kind is handled, and applyBounce clears it at the end of that bounce.
     */
    private boolean downShot;
    /**
     * Set by jump shots. The next ground bounce then keeps 0.8 of ballVelocity.z, and applyBounce
     * clears the flag together with downShot.
     */
    private boolean jumpShot;
    /**
     * Charge of the power meter, filled while a player's state is -5. drawServeMeter shows its integer
     * part as bar pixels. It is one field shared by all players.
     */
    private int meterCharge;
    /**
     * Speed chosen for a computer serve in updateComputerPlayer case 5, between 20.0 and 28.0 according
     * to serveSpeedBand.
     */
    private int serveSpeed;
    /**
     * Acceleration of the meter, 150.0 when a meter starts. updateUserPlayer flips its sign whenever the
     * charge leaves (0, 25.0], so the meter rises and falls.
     */
    private int meterAcceleration = 40960;
    /**
     * Meter velocity, integrated from meterAcceleration once per tick.
     */
    private int meterVelocity = 0;
    /**
     * Public bounds around players[0]'s x. requestSwing sets them from the predicted crossing, and
     * they return to ±43417 (about ±5.3) when a swing ends or is cancelled.
     */
    public int leftLimit = 0;
    public int rightLimit = 0;
    /**
     * When true, players 1 and 3 take part. When false they are skipped in the updates, the animation
     * and the drawing, and the zone and width limits are narrower.
     */
    public boolean doubles;
    /**
     * Time left over in tick units after the loop in stepSimulation; it is below 81 between calls.
     */
    private int frameAccum;
    /**
     * Fraction, from 0 to 1.0, of the next tick that has already passed. updateScreenPos uses it
     * to blend previousBallPos toward ballPos.
     */
    private int lerpWeight;
    /**
     * Packed animation tables: A for players 0 and 1, B for players 2 and 3. initFrameTables fills them,
     * and they are indexed by animation id plus step.
     */
    public int[] spriteFramesA;
    public int[] spriteFramesB;
    /**
     * Static tallies raised by updateBall, checkLanding and tryReturn as outcomes are decided.
     * This class only increments them.
     */
    public static int playerFirstServesIn;
    public static int playerSecondServesIn;
    public static int playerServiceWinners;
    public static int playerDoubleFaults;
    public static int playerErrors;
    public static int playerNetWinners;
    public static int playerBaselineWinners;
    public static int playerWinners;
    public static int opponentFirstServesIn;
    public static int opponentSecondServesIn;
    public static int opponentServiceWinners;
    public static int opponentDoubleFaults;
    public static int opponentErrors;
    public static int opponentNetWinners;
    public static int opponentBaselineWinners;
    public static int opponentWinners;
    /**
     * The four player objects. updateUserPlayer and the public input methods drive index 0, and
     * updateComputerPlayer drives 2, plus 1 and 3 in doubles. Each player's state field holds the state
     * number of its machine.
     */
    public GameState[] players;
    private Random rng;
    /**
     * Set together with downRequested and jumpRequested by requestSwing. While any of them is
     * set, updateUserPlayer case 3 tests whether the body's path crosses players[0], and a tryStrike
     * launch clears all three.
     */
    public boolean swingRequested;
    private boolean downRequested;
    private boolean jumpRequested;
    /**
     * Set when players[0] serves at a speed above 27.0. The next tryReturn that reaches its check may
     * then miss at random, and a strike clears the flag.
     */
    private boolean hardServe;
    /**
     * Sweep rate of the aim point, ±0.5 per second. sweepServeAim flips it at the ends of the
     * sweep.
     */
    private int aimSweep;
    /**
     * Pixel position of the aim marker, computed and used by drawServeMeter.
     */
    private int drawX;
    private int drawY;
    /**
     * Keeps updateComputerPlayer case 1 from reacting until the body has been at or above 3.35 (27466)
     * at least once.
     */
    private boolean tossHighEnough;
    /**
     * While true, updateUserPlayer case 4 keeps moving players[0] toward its target point with stepToTarget.
     */
    private boolean reachPending;
    /**
     * Parallel arrays of six draw entries. Keys are z values. Index values 0 to 3 mean players, 4 the
     * body and 5 the items drawn at z = 0.
     */
    private int[] sortedKeys;
    private int[] sortedIndex;
    private Point3 tmpVec2;
    private Point3 tmpVec3;
    /**
     * Aim point for serves. Strikes aim at its x and z with a height of 1.5, and drawServeMeter
     * marks it while players[0].state is 5.
     */
    private Point3 aimPoint;
    private byte difficulty;
    /**
     * Counter and limit for the repeat loop of the computer serve in updateComputerPlayer cases 6, 7 and
     * 9. The loop runs while serveWalkCount ≤ serveWalkLimit.
     */
    private byte serveWalkCount;
    private byte serveWalkLimit;
    /**
     * Time the serve loop reached its point; case 9 waits 150 ms after it.
     */
    private long serveWalkArrival;
    /**
     * Step length per tick for walkToTarget: 409, about 0.05.
     */
    private int walkStep;
    private byte maxRounds;
    private byte forwardScale;
    private byte aimAccuracy;
    private byte levelWaitDepth;
    private byte waitDepth;
    private byte downShotChance;
    private byte jumpShotChance;
    private byte hardServeReturnLimit;
    private byte serveSpeedBand;
    /**
     * Half-width of the band around a player's x in which tryReturn accepts a crossing: 9011, about
     * 1.1.
     */
    private int returnReach;
    /**
     * Height above which tryReturn does nothing: 36864, or 4.5. It stays 0 until setDifficulty runs,
     * and tryReturn then returns for any positive height.
     */
    private int maxHitHeight;
    private int waitMillis;
    public int forwardStep;
    public int sideStep;
    /**
     * Reach box for tryStrike: ±reachWidth in x, reachHeight above the player, and up to
     * reachDepth in z. All stay 0 until initPhysics runs.
     */
    private int reachWidth;
    private int reachHeight;
    private int reachDepth;
    private int cameraLag;
    /**
     * Strikers recorded for the follow-up logic. In doubles tryReturn takes lastComputerStriker as player
     * 1's reference player and lastNearStriker as the reference for players 2 and 3.
     */
    private byte lastComputerStriker;
    private byte lastNearStriker;
    /**
     * Static images shared by every instance; release clears most of them for all instances at
     * once.
     */
    public static Image ballImage;
    public static Image playerImage;
    public static Image partnerImage;
    public static Image opponentImage;
    public static Image backgroundPassImage;
    public static Image courtImage;
    public static String courtFile = null;
    /**
     * Colours drawCourt uses for the flat background when courtImage is null.
     */
    public static int courtColor;
    public static int courtShade;
    public static Image standsImage;
    public static Image displayImage;
    /**
     * Frame rectangles in sheet A, indexed by frame number: left edge in the sheet, sheet y of the
     * frame's bottom, height, and draw offsets. A left edge of 0 after a non-zero one starts a new
     * row.
     */
    public short[] frameLeftX;
    public short[] frameBaseY;
    public short[] frameHeight;
    public short[] frameOffsetX;
    public short[] frameOffsetY;
    /**
     * The same rectangles for sheet B, used by players 2 and 3. Sheet B has no vertical offset table.
     */
    public short[] frameLeftX2;
    public short[] frameBaseY2;
    public short[] frameHeight2;
    public short[] frameOffsetX2;

    // Fixed-point helpers: values carry 13 fractional bits (8192 == 1.0).
    public static int fixedToInt(int value) {
        // Negative values are shifted as magnitudes, so the result truncates toward zero. For
        // example, -12288 (-1.5) gives -1, where a plain >> 13 would give -2.
        if (value < 0) {
            return -(-value >> 13);
        } else {
            return value >> 13;
        }
    }

    public static int intToFixed(int value) {
        // The sign is handled the same way as in fixedToInt; 3 gives 24576. Inputs beyond about
        // ±262143 overflow the 32-bit result.
        if (value < 0) {
            return -(-value << 13);
        } else {
            return value << 13;
        }
    }

    /**
     * Splits each operand into an integer part (>> 13) and a fraction (the low 13 bits) and sums
     * the four partial products, so no step needs a 64-bit intermediate. Example: 1.5 × 2.0 is
     * 12288 × 16384, giving (1 × 2) << 13 = 16384, plus 4096 × 2 = 8192, plus 0, plus 0, for 24576
     * = 3.0.
     */
    public static int fixedMul(int a, int b) {
        if ((a != 0) && (b != 0)) {
            // Signs are stripped first so the shifts and masks work on magnitudes. The sign is put
            // back at the end from the XOR of the two flags.
            int negA = 0;
            int negB = 0;
            if (a < 0) {
                negA = 1;
                a = -a;
            }
            if (b < 0) {
                negB = 1;
                b = -b;
            }
            int result = (a >> 13) * (b >> 13) << 13;
            result += (a & 0x1FFF) * (b >> 13);
            result += (a >> 13) * (b & 0x1FFF);
            // Only the top part of the fraction-by-fraction product is kept, so precision below
            // 1/8192 is truncated.
            result += ((a & 0x1FFF) * (b & 0x1FFF) >> 13);
            if ((negA ^ negB) == 1) {
                result = -result;
            }
            return result;
        }
        return 0;
    }

    /**
     * Scales the dividend up until bit 30 is set and the divisor down by its trailing zero bits,
     * divides those in 32 bits, then shifts the quotient by 13 minus both shifts. Example: 1.0 /
     * 2.0. 8192 needs shiftA = 17, and 16384 has 14 trailing zeros, so (8192 << 17) / 1 = 2^30,
     * shift = 13 − 31 = −18, and 2^30 >> 18 = 4096 = 0.5.
     */
    public static int fixedDiv(int a, int b) {
        if (a == 0) {
            return 0;
        }
        // Division by zero saturates instead of throwing, and the sign comes from the dividend
        // only.
        if (b == 0) {
            if (a < 0) {
                return -Integer.MAX_VALUE;
            }
            return Integer.MAX_VALUE;
        }
        int negA = 0;
        int negB = 0;
        if (a < 0) {
            negA = 1;
            a = -a;
        }
        if (b < 0) {
            negB = 1;
            b = -b;
        }
        int shiftA = 0;
        int shiftB = 0;
        // shift the dividend up to its top bit and drop trailing zero bits of the divisor
        for (; (a & 1 << 30 - shiftA) == 0; shiftA++) {
        }
        // Both loops end, because a and b are non-zero at this point.
        for (; (b & 1 << shiftB) == 0; shiftB++) {
        }
        // When the two shifts add up to more than 13, the quotient is shifted right and its low
        // bits are lost.
        int shift = 13 - (shiftA + shiftB);
        int quotient = (a << shiftA) / (b >> shiftB);
        int result;
        if (shift > 0) {
            result = quotient << shift;
        } else {
            result = quotient >> -shift;
        }
        if ((negA ^ negB) == 1) {
            result = -result;
        }
        return result;
    }

    /**
     * Runs eight Newton steps, root = (root + value / root) / 2, starting from (value + 1.0) / 2.
     * Example for 4.0 (32768): the start is 20480 (2.5), the next step gives about 16793 (2.05),
     * and then it settles near 16384 (2.0). A negative result is clamped to 0.
     */
    public static int fixedSqrt(int value) {
        int root = (value + 8192 >> 1);
        for (int step = 0; step < 8; step++) {
            root = root + fixedDiv(value, root) >> 1;
        }
        return root < 0 ? 0 : root;
    }

    /**
     * Places the body at (x, y, z). With keepPrevious the old ballPos becomes previousBallPos; without it
     * both are the same point. updateBall overwrites previousBallPos at its next run, so the choice
     * only matters to code that reads previousBallPos before then. lerpWeight = 1.0 makes updateScreenPos
     * draw exactly the new point.
     */
    public void placeBall(int x, int y, int z, boolean keepPrevious) {
        if (keepPrevious) {
            this.previousBallPos.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        } else {
            this.previousBallPos.set(x, y, z);
        }
        this.ballPos.set(x, y, z);
        this.lerpWeight = 8192;
        updateScreenPos();
    }

    /**
     * Clears the flight parameters but leaves positions, bounceCount, downShot and jumpShot alone.
     * With ballVelocity at 0 and airborne false, updateBall then leaves the body where it is.
     */
    public void resetFlight() {
        this.flightTime = 0;
        this.spinLift = 0;
        this.spinRate = 0;
        this.drag = 0;
        this.airborne = false;
        this.deltaVec.set(0, 0, 0);
        this.ballVelocity.set(0, 0, 0);
    }

    /**
     * Starts a new flight segment from the current ballPos. ballVelocity ends at about 1.5 × speed ×
     * direction: deltaVec becomes −speed × direction, and the impulse −1.775 ×
     * (deltaVec·direction) / (|direction|² × 20.45) / 0.058 works out to about 1.497 × speed. A
     * direction longer or shorter than 1.0 therefore scales the launch speed too. Example: speed
     * 24.0 along z = 1.0 gives ballVelocity.z near 35.9.
     */
    private void launchBall(Point3 direction, int speed, int offset, int spin) {
        this.bounceCount = 0;
        this.flightTime = 0;
        // The segment origin moves to the launch point, because updateBall and chaseLanding
        // measure the flight from it.
        this.flightOrigin.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.ballVelocity.set(0, 0, 0);
        // A spin of 0 means no lift during the flight. spinLift below is spinRate / 8192 / 0.058.
        this.spinRate = (spin == 0 ? 0 : fixedMul(857, spin));
        this.spinLift = fixedDiv(fixedMul(1, this.spinRate), 475);
        // Drag stays fixed for the whole segment at the value from the launch speed; applyBounce
        // recomputes it from the new velocity.
        this.drag = fixedMul(155, fixedMul(4096, fixedMul(speed, speed)));
        int restitution = -14537;
        this.deltaVec.x = fixedMul(speed, direction.x);
        this.deltaVec.y = fixedMul(speed, direction.y);
        this.deltaVec.z = fixedMul(speed, direction.z);
        // ballVelocity was set to zero above, so this leaves −speed × direction.
        this.deltaVec.x = (this.ballVelocity.x - this.deltaVec.x);
        this.deltaVec.y = (this.ballVelocity.y - this.deltaVec.y);
        this.deltaVec.z = (this.ballVelocity.z - this.deltaVec.z);
        int impulse = fixedDiv(fixedDiv(fixedMul(restitution, dot(this.deltaVec, direction)), fixedMul(dot(direction, direction), 167510)), 475);
        this.ballVelocity.x += fixedMul(impulse, direction.x);
        this.ballVelocity.y += fixedMul(impulse, direction.y);
        this.ballVelocity.z += fixedMul(impulse, direction.z);
        // ballDirection gets the unit direction; its z sign drives the side logic in updateBall and
        // the player states.
        this.ballDirection.set(this.ballVelocity.x, this.ballVelocity.y, this.ballVelocity.z);
        normalize(this.ballDirection);
    }

    /**
     * Handles a crossing found by updateBall. groundHit is true for the floor and false for a
     * vertical plane crossed on side. before and after are the signed distances to the crossed
     * surface at the start and end of the tick, and they place the body back at the crossing
     * before the new segment starts.
     */
    private void applyBounce(boolean groundHit, int side, int before, int after) {
        int friction = 0;
        if (groundHit) {
            // Ground friction is surfaceFriction × 1.8 × |ballVelocity.y|. It cuts the z speed but keeps
            // its direction: a positive value stays non-negative through Math.abs, and a
            // non-positive one is forced back to non-positive.
            friction = fixedMul(surfaceFriction, fixedMul(14745, Math.abs(this.ballVelocity.y)));
            if (this.ballVelocity.z > 0) {
                this.ballVelocity.z = Math.abs(this.ballVelocity.z - friction);
            } else {
                this.ballVelocity.z += friction;
                if (this.ballVelocity.z > 0) {
                    this.ballVelocity.z = (-this.ballVelocity.z);
                }
            }
            // Rebound strength. downShot and plain bounces keep 0.8 of the vertical speed, a server
            // turn keeps all of it, and jumpShot also keeps 0.8 of the z speed. downShot additionally
            // caps |ballVelocity.x| at 1.0 and drops the spin.
            if (this.downShot) {
                this.ballVelocity.y = (-fixedMul(6553, this.ballVelocity.y));
                if (Math.abs(this.ballVelocity.x) > 8192) {
                    this.ballVelocity.x = (this.ballVelocity.x < 0 ? -8192 : 8192);
                }
                this.spinRate = 0;
            } else if (this.jumpShot) {
                this.ballVelocity.z = fixedMul(6553, this.ballVelocity.z);
                this.ballVelocity.y = (-fixedMul(6553, this.ballVelocity.y));
            } else if ((TennisGameCanvas.secondServerTurn) || (TennisGameCanvas.firstServerTurn)) {
                this.ballVelocity.y = (-this.ballVelocity.y);
            } else {
                this.ballVelocity.y = (-fixedMul(6553, this.ballVelocity.y));
            }
            // On every ground branch the body leaves the floor moving upward.
            if (this.ballVelocity.y < 0) {
                this.ballVelocity.y = (-this.ballVelocity.y);
            }
        } else {
            // Plane hit. The unit direction of the last tick has its z component mirrored (z −
            // side × 2 × z × side = −z, since side is ±1.0), and the new z speed is 0.2 ×
            // |ballVelocity.z| along it. Example: ballVelocity.z 30.0 with direction z 0.9 becomes −0.9 × 30.0
            // × 0.2 = −5.4. The x and y speeds are kept.
            this.deltaVec.x = (this.ballPos.x - this.previousBallPos.x);
            this.deltaVec.y = (this.ballPos.y - this.previousBallPos.y);
            this.deltaVec.z = (this.ballPos.z - this.previousBallPos.z);
            normalize(this.deltaVec);
            int reflect = fixedMul(16384, fixedMul(this.deltaVec.z, side));
            this.deltaVec.z = (this.deltaVec.z - fixedMul(side, reflect));
            this.ballVelocity.z = fixedMul(Math.abs(this.ballVelocity.z), this.deltaVec.z);
            this.ballVelocity.z = fixedMul(1638, this.ballVelocity.z);
        }
        this.flightTime = 0;
        // t is the part of the tick that passed before the crossing, with the surface taken at 270
        // (about 0.033). Example: before 4096 and after −1638 give t = 3826 / 5734 ≈ 0.667 (about
        // 5465), so ballPos is set two thirds of the way from previousBallPos to its old value.
        int t = fixedDiv(before - 270, before - after);
        int prevWeight = 8192 - t;
        this.ballPos.x = (fixedMul(prevWeight, this.previousBallPos.x) + fixedMul(t, this.ballPos.x));
        this.ballPos.y = (fixedMul(prevWeight, this.previousBallPos.y) + fixedMul(t, this.ballPos.y));
        this.ballPos.z = (fixedMul(prevWeight, this.previousBallPos.z) + fixedMul(t, this.ballPos.z));
        // The crossing point becomes the new segment origin, matching flightTime, which was set to 0
        // above.
        this.flightOrigin.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        // Only ground hits add spin here, since friction stays 0 for plane hits.
        this.spinRate += fixedDiv(fixedMul(405, friction), 7);
        this.spinLift = fixedDiv(fixedMul(1, this.spinRate), 475);
        this.spinLift = (this.spinLift < -12288 ? -12288 : this.spinLift > 12288 ? 12288 : this.spinLift);
        if ((this.downShot) || (this.jumpShot)) {
            this.spinLift = 0;
        }
        // Drag and ballDirection are recomputed from the velocity after the bounce, so the next segment
        // uses consistent values.
        int speed = fixedSqrt(fixedMul(this.ballVelocity.x, this.ballVelocity.x) + fixedMul(this.ballVelocity.y, this.ballVelocity.y) + fixedMul(this.ballVelocity.z, this.ballVelocity.z));
        this.drag = fixedMul(155, fixedMul(4096, fixedMul(speed, speed)));
        this.ballDirection.set(this.ballVelocity.x, this.ballVelocity.y, this.ballVelocity.z);
        normalize(this.ballDirection);
        // Both strike flags last for exactly one bounce.
        this.downShot = false;
        this.jumpShot = false;
    }

    /**
     * Advances the body by one tick. While airborne the position is computed in closed form from
     * flightOrigin, ballVelocity and flightTime rather than integrated. Three crossings are then checked in
     * order: the ground, the z = 0 plane at or below 7487 (about 0.91) high, and the planes at z =
     * ±18.29 beyond each end. scoring only gates the outcome calls; the bounce physics always
     * runs.
     */
    private void updateBall(boolean scoring) {
        // The previous position is saved first, since every crossing test compares previousBallPos with
        // ballPos.
        this.previousBallPos.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        if (this.airborne) {
            this.flightTime += 81;
            int timeSquared = fixedMul(this.flightTime, this.flightTime);
            int liftForce = fixedMul(Math.abs(this.ballVelocity.y), this.spinLift);
            // drift = ∓drag × t² × 0.5, working against the z direction, and fall = (lift − drag −
            // 80281) × 0.5 × t², where 80281 is about 9.8. Example: after 10 ticks (t ≈ 0.099, t²
            // ≈ 0.0098) with drag 3.0 and no lift, fall ≈ −12.8 × 0.5 × 0.0098 ≈ −0.063.
            int drift = fixedMul(fixedMul(this.ballVelocity.z > 0 ? -this.drag : this.drag, timeSquared), 4096);
            int fall = fixedMul(fixedMul(liftForce - this.drag - 80281, 4096), timeSquared);
            this.ballPos.x = (this.flightOrigin.x + fixedMul(this.ballVelocity.x, this.flightTime));
            this.ballPos.z = (this.flightOrigin.z + fixedMul(this.ballVelocity.z, this.flightTime) + drift);
            this.ballPos.y = (this.flightOrigin.y + fixedMul(this.ballVelocity.y, this.flightTime) + fall);
            // side is −1.0 while the body moves toward +z and +1.0 otherwise, so side × z always
            // falls as the body advances.
            int side = this.ballDirection.z > 0 ? -8192 : 8192;
            int prevY = this.previousBallPos.y;
            int curY = this.ballPos.y;
            // A ground touch is a drop from above 270 to below it within this tick. A sample
            // exactly at 270 does not count.
            if ((prevY > 270) && (curY < 270)) {
                this.bounceCount++;
                // A second or later touch ends the exchange. With side < 0 it is reported only
                // inside zone 0 and outside a second-server turn; with side > 0 only inside zone 1
                // and outside a first-server turn. scoring is cleared locally, so nothing else is
                // reported in this tick.
                if ((scoring) && (this.bounceCount > 1)) {
                    if (side < 0) {
                        if ((!TennisGameCanvas.secondServerTurn) && (isInZone(this.ballPos, 0))) {
                            TennisGameCanvas.endRally(0, 0);
                            playerWinners++;
                            scoring = false;
                        }
                    } else if ((!TennisGameCanvas.firstServerTurn) && (isInZone(this.ballPos, 1))) {
                        TennisGameCanvas.endRally(0, 2);
                        opponentWinners++;
                        scoring = false;
                    }
                }
                // The bounce runs whether or not an outcome was reported, so the body keeps
                // moving.
                applyBounce(true, 8192, prevY, curY);
                // checkLanding sees bounceCount already counting this touch and ballDirection already
                // renewed by applyBounce.
                if (scoring) {
                    checkLanding();
                }
            }
            // The z = 0 plane is crossed when side × z drops through 270. Only bodies at or below
            // 7487 high hit it; higher ones pass over.
            int prevNet = fixedMul(this.previousBallPos.z, side);
            int curNet = fixedMul(this.ballPos.z, side);
            if ((prevNet > 270) && (curNet < 270) && (this.ballPos.y <= 7487)) {
                // On the mover's own serve turn TennisGameCanvas.serveCount counts attempts: once it exceeds 2 mode
                // 4 is reported, otherwise mode 3. Outside serve turns mode 2 is reported.
                if (scoring) {
                    if (side < 0) {
                        if (TennisGameCanvas.firstServerTurn) {
                            TennisGameCanvas.serveCount++;
                            if (TennisGameCanvas.serveCount > 2) {
                                TennisGameCanvas.endRally(4, 2);
                                playerDoubleFaults++;
                            } else {
                                TennisGameCanvas.endRally(3, 4);
                            }
                        } else {
                            TennisGameCanvas.endRally(2, 2);
                            playerErrors++;
                        }
                    } else if (TennisGameCanvas.secondServerTurn) {
                        TennisGameCanvas.serveCount++;
                        if (TennisGameCanvas.serveCount > 2) {
                            TennisGameCanvas.endRally(4, 0);
                            opponentDoubleFaults++;
                        } else {
                            TennisGameCanvas.endRally(3, 4);
                        }
                    } else {
                        TennisGameCanvas.endRally(2, 0);
                        opponentErrors++;
                    }
                }
                // The plane hit sends the body back with 0.2 of its z speed.
                applyBounce(false, side, prevNet, curNet);
            }
            // End plane: side × z − (−149815) falls through 270 when the body passes z ≈ ±18.25 in
            // its direction of travel.
            int baseline = -149815;
            int prevBase = fixedMul(this.previousBallPos.z, side) - baseline;
            int curBase = fixedMul(this.ballPos.z, side) - baseline;
            if ((prevBase > 270) && (curBase < 270)) {
                if (scoring) {
                    // With no ground touch yet the outcome is mode 1. After a touch it is mode 0,
                    // and outside the matching server turn players[0]'s z (≤ −11.0 or ≥ −5.5,
                    // mirrored for side > 0) picks which extra tally to raise.
                    if (this.bounceCount == 0) {
                        if (side < 0) {
                            TennisGameCanvas.endRally(1, 2);
                            playerErrors++;
                        } else {
                            TennisGameCanvas.endRally(1, 0);
                            opponentErrors++;
                        }
                    } else if (side < 0) {
                        TennisGameCanvas.endRally(0, 0);
                        if (!TennisGameCanvas.firstServerTurn) {
                            if (this.players[0].position.z <= -90112) {
                                playerBaselineWinners++;
                            } else if (this.players[0].position.z >= -45056) {
                                playerNetWinners++;
                            }
                        }
                        playerWinners++;
                    } else {
                        TennisGameCanvas.endRally(0, 2);
                        if (!TennisGameCanvas.secondServerTurn) {
                            if (this.players[0].position.z >= 90112) {
                                opponentBaselineWinners++;
                            } else if (this.players[0].position.z <= 45056) {
                                opponentNetWinners++;
                            }
                        }
                        opponentWinners++;
                    }
                }
                // This crossing also reflects the body, with the end-plane distances setting the
                // crossing time.
                applyBounce(false, side, prevBase, curBase);
            }
        } else {
            // When not airborne, the body moves in a straight line by ballVelocity × 81 each tick, with
            // no gravity or drag.
            this.ballPos.x += fixedMul(this.ballVelocity.x, 81);
            this.ballPos.y += fixedMul(this.ballVelocity.y, 81);
            this.ballPos.z += fixedMul(this.ballVelocity.z, 81);
        }
    }

    /**
     * Decides the result of a ground touch reported with scoring on. It runs after applyBounce, so
     * bounceCount already counts this touch. ballDirection.z ≥ 0 selects the +z half and the first-server
     * rules; otherwise the −z half and the second-server rules apply.
     */
    private void checkLanding() {
        if (this.ballDirection.z >= 0) {
            if (TennisGameCanvas.firstServerTurn) {
                boolean inLeft = false;
                boolean inRight = false;
                // A serve is good only in the box that matches the server's servePosition value: zone 2
                // for servePosition 4 and zone 3 for servePosition 5 (read from players[0]), and on the other half
                // zone 4 for servePosition 5 and zone 5 for servePosition 4 (read from players[2]).
                if ((isInZone(this.ballPos, 2)) && (this.players[0].servePosition == 4)) {
                    inLeft = true;
                } else if ((isInZone(this.ballPos, 3)) && (this.players[0].servePosition == 5)) {
                    inRight = true;
                }
                // A serve outside the box counts as another attempt. A good one records which
                // attempt it was and ends the first-server turn.
                if (!inLeft && !inRight) {
                    TennisGameCanvas.serveCount++;
                    if (TennisGameCanvas.serveCount > 2) {
                        TennisGameCanvas.endRally(4, 2);
                        playerDoubleFaults++;
                    } else {
                        TennisGameCanvas.endRally(3, 4);
                    }
                } else {
                    if (TennisGameCanvas.serveCount == 1) {
                        playerFirstServesIn++;
                    } else if (TennisGameCanvas.serveCount == 2) {
                        playerSecondServesIn++;
                    }
                    TennisGameCanvas.firstServerTurn = false;
                }
            } else {
                // Outside the serve turn, a first touch past z = 2457 (about 0.3) and outside zone
                // 0 reports mode 1; every other touch raises rallyBounces. A second or later touch
                // then also reports mode 0.
                if ((this.bounceCount == 1) && (this.ballPos.z > 2457) && (!isInZone(this.ballPos, 0))) {
                    TennisGameCanvas.endRally(1, 2);
                    playerErrors++;
                } else {
                    rallyBounces++;
                }
                if (this.bounceCount > 1) {
                    TennisGameCanvas.endRally(0, 0);
                    if (this.players[0].position.z <= -90112) {
                        playerBaselineWinners++;
                    } else if (this.players[0].position.z >= -45056) {
                        playerNetWinners++;
                    }
                    playerWinners++;
                }
            }
        } else if (TennisGameCanvas.secondServerTurn) {
            boolean inLeft = false;
            boolean inRight = false;
            if ((isInZone(this.ballPos, 4)) && (this.players[2].servePosition == 5)) {
                inLeft = true;
            } else if ((isInZone(this.ballPos, 5)) && (this.players[2].servePosition == 4)) {
                inRight = true;
            }
            if (!inLeft && !inRight) {
                TennisGameCanvas.serveCount++;
                if (TennisGameCanvas.serveCount > 2) {
                    TennisGameCanvas.endRally(4, 0);
                    opponentDoubleFaults++;
                } else {
                    TennisGameCanvas.endRally(3, 4);
                }
            } else {
                if (TennisGameCanvas.serveCount == 1) {
                    opponentFirstServesIn++;
                } else if (TennisGameCanvas.serveCount == 2) {
                    opponentSecondServesIn++;
                }
                TennisGameCanvas.secondServerTurn = false;
            }
        } else {
            // Mirror of the +z rules, using z < −0.3 and zone 1.
            if ((this.bounceCount == 1) && (this.ballPos.z < -2457) && (!isInZone(this.ballPos, 1))) {
                TennisGameCanvas.endRally(1, 0);
                opponentErrors++;
            } else {
                rallyBounces++;
            }
            if (this.bounceCount > 1) {
                TennisGameCanvas.endRally(0, 2);
                if (this.players[0].position.z >= 90112) {
                    opponentBaselineWinners++;
                } else if (this.players[0].position.z <= 45056) {
                    opponentNetWinners++;
                }
                opponentWinners++;
            }
        }
    }

    /**
     * Tests axis-aligned x–z rectangles with inclusive edges and ignores height. Zones 0 and 1 are
     * the z ≥ 0 and z ≤ 0 halves, with |x| ≤ 4.115 (5.485 in doubles) and |z| ≤ 11.88. Zones 2
     * to 5 split the first 6.4 of each half at x = 0, so points on x = 0 or z = 0 belong to both
     * neighbours. Unknown zone numbers return false.
     */
    private boolean isInZone(Point3 point, int zone) {
        switch (zone) {
            case 0:
                if (this.doubles) {
                    return (point.x >= -44933) && (point.x <= 44933) && (point.z >= 0) && (point.z <= 97361);
                }
                return (point.x >= -33710) && (point.x <= 33710) && (point.z >= 0) && (point.z <= 97361);
            case 1:
                if (this.doubles) {
                    return (point.x >= -44933) && (point.x <= 44933) && (point.z <= 0) && (point.z >= -97361);
                }
                return (point.x >= -33710) && (point.x <= 33710) && (point.z <= 0) && (point.z >= -97361);
            case 2:
                return (point.x >= -33710) && (point.x <= 0) && (point.z >= 0) && (point.z <= 52428);
            case 3:
                return (point.x >= 0) && (point.x <= 33710) && (point.z >= 0) && (point.z <= 52428);
            case 4:
                return (point.x >= -33710) && (point.x <= 0) && (point.z <= 0) && (point.z >= -52428);
            case 5:
                return (point.x >= 0) && (point.x <= 33710) && (point.z <= 0) && (point.z >= -52428);
            default:
                return false;
        }
    }

    /**
     * Draws two 3 × 3 windows of ballImage at the positions updateScreenPos last computed. The
     * first sits at the ground point (shadowScreenX, shadowScreenY) with the image shifted 3 pixels left, so
     * it shows columns 3 to 5; the second sits at the raised point (ballScreenX, ballScreenY) and shows
     * columns 0 to 2. The clip stays set to the second window afterwards.
     */
    public void drawBall(Graphics graphics) {
        if (null != ballImage) {
            graphics.setClip(this.shadowScreenX, this.shadowScreenY, 3, 3);
            graphics.drawImage(ballImage, this.shadowScreenX - 3, this.shadowScreenY, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(this.ballScreenX, this.ballScreenY, 3, 3);
            graphics.drawImage(ballImage, this.ballScreenX, this.ballScreenY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Blends previousBallPos and ballPos by lerpWeight and projects the result twice with a fixed
     * perspective. Screen x uses x × 9.51; screen y uses y × 9.05 + z × 2.94 − 1.745; depth is
     * 0.951 × z − 0.309 × y + 72.65. Pixels are then 88 + 100 × ndcX and 137 − 100 × ndcY, minus
     * 1. Example: the origin gives ndcY = −14294 / 595159 ≈ −196 (−0.024), which becomes pixel
     * (88, 139) before the −1.
     */
    private void updateScreenPos() {
        int prevWeight = 8192 - this.lerpWeight;
        int x = fixedMul(this.ballPos.x, this.lerpWeight) + fixedMul(this.previousBallPos.x, prevWeight);
        int y = fixedMul(this.ballPos.y, this.lerpWeight) + fixedMul(this.previousBallPos.y, prevWeight);
        int z = fixedMul(this.ballPos.z, this.lerpWeight) + fixedMul(this.previousBallPos.z, prevWeight);
        // The first projection leaves out y and scales x and z by 30.0. The depth constant 595159
        // is scaled the same way while the 2529 term is not. The result is the ground point in
        // shadowScreenX and shadowScreenY.
        int groundX = fixedMul(x, 245760);
        int groundZ = fixedMul(z, 245760);
        int depth = fixedMul(groundX, 0) + fixedMul(-8192, -2529) + fixedMul(groundZ, 7791) + fixedMul(245760, 595159);
        int projX = fixedMul(groundX, 77941) + fixedMul(groundZ, 0) + 0;
        int projY = fixedMul(groundX, 0) + fixedMul(groundZ, 24065) - 14294;
        int ndcX = fixedDiv(projX, depth);
        int ndcY = fixedDiv(projY, depth);
        int pixelX = fixedMul(ndcX, 819200) - 98304 + 819200;
        int pixelY = -fixedMul(ndcY, 819200) + 303104 + 819200;
        this.shadowScreenX = (fixedToInt(pixelX) - 1);
        this.shadowScreenY = (fixedToInt(pixelY) - 1);
        // The second projection uses the full blended point, height included, for ballScreenX and
        // ballScreenY.
        projX = fixedMul(x, 77941) + fixedMul(y, 0) + fixedMul(z, 0) + 0;
        projY = fixedMul(x, 0) + fixedMul(y, 74133) + fixedMul(z, 24065) - 14294;
        depth = fixedMul(x, 0) + fixedMul(y, -2529) + fixedMul(z, 7791) + 595159;
        ndcX = fixedDiv(projX, depth);
        ndcY = fixedDiv(projY, depth);
        pixelX = fixedMul(ndcX, 819200) - 98304 + 819200;
        pixelY = -fixedMul(ndcY, 819200) + 303104 + 819200;
        this.ballScreenX = (fixedToInt(pixelX) - 1);
        this.ballScreenY = (fixedToInt(pixelY) - 1);
    }

    private static int dot(Point3 first, Point3 second) {
        // Fixed-point dot product; each of the three terms is truncated separately by fixedMul.
        return fixedMul(first.x, second.x) + fixedMul(first.y, second.y) + fixedMul(first.z, second.z);
    }

    /**
     * Scales the vector to length 1.0 with a single fixedDiv for the reciprocal and three
     * multiplies. fixedSqrt(0) returns 16 rather than 0, but the components of a zero vector still
     * multiply to 0.
     */
    private static void normalize(Point3 point) {
        int length = fixedSqrt(fixedMul(point.x, point.x) + fixedMul(point.y, point.y) + fixedMul(point.z, point.z));
        if (length == 0) {
            point.x = 0;
            point.y = 0;
            point.z = 0;
            return;
        }
        int inverse = fixedDiv(8192, length);
        point.x = fixedMul(point.x, inverse);
        point.y = fixedMul(point.y, inverse);
        point.z = fixedMul(point.z, inverse);
    }

    /**
     * Returns scale × (value − offset), computed as two products. Callers pass ±1.0 or side as
     * scale to get a signed distance along z that is positive before a plane and negative past it.
     * Example: value 4.0, offset 12.5 and scale −1.0 give 8.5.
     */
    private static int signedDistance(int value, int scale, int offset) {
        return fixedMul(value, scale) - fixedMul(scale, offset);
    }

    /**
     * Builds all tables and vectors in an order later calls depend on: ballPos and previousBallPos exist
     * before updateScreenPos, and the four GameState objects exist before sortDrawOrder reads
     * their positions. The body starts at (0, 1.85, 12.0) with zero velocity and is not airborne.
     */
    public MatchEngine() {
        // Sheet A rectangles: 43 entries with row ends at 7, 17, 29, 38 and 42. drawPlayerSprite has
        // cases for exactly these row ends, so they must be updated together.
        this.frameLeftX = new short[]{0, 25, 54, 90, 113, 134, 163, 193, 0, 25, 54, 86, 114, 139, 155, 179, 195, 212, 0, 14, 25, 39, 58, 71, 85, 103, 128, 155, 183, 197, 0, 53, 100, 124, 141, 157, 176, 190, 214, 0, 53, 100, 190};
        this.frameBaseY = new short[]{39, 39, 39, 39, 39, 39, 39, 39, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 114, 114, 114, 114, 114, 114, 114, 114, 114, 114, 114, 114, 148, 148, 148, 174, 174, 174, 174, 150, 151, 182, 182, 182, 182};
        this.frameHeight = new short[]{36, 37, 37, 38, 39, 36, 37, 36, 35, 36, 36, 36, 35, 36, 38, 38, 36, 37, 37, 37, 37, 35, 37, 37, 37, 34, 34, 29, 38, 33, 34, 29, 32, 57, 46, 40, 49, 33, 37, 34, 29, 32, 32};
        this.frameOffsetX = new short[]{0, -3, -6, 1, 1, 0, 2, -2, -3, 0, -2, 2, 6, 10, 8, 1, 0, -1, 0, 0, 0, 0, -1, -5, -5, 0, -2, 4, 0, 0, 0, -1, 9, 4, 0, 8, -1, 0, 0, 0, 1, -5, 0};
        this.frameOffsetY = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, -1, -1, -1, 5, 2, 1, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, -1, 0};
        // Sheet B rectangles: 41 entries with row ends at 9, 17, 25, 32 and 40, again matched by
        // cases in drawPlayerSprite.
        this.frameLeftX2 = new short[]{0, 10, 27, 36, 47, 58, 75, 95, 118, 141, 0, 17, 37, 60, 83, 98, 111, 128, 0, 43, 74, 93, 107, 117, 126, 138, 0, 43, 74, 108, 116, 128, 138, 0, 17, 35, 48, 59, 72, 85, 94};
        this.frameBaseY2 = new short[]{30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 57, 57, 57, 57, 57, 57, 57, 57, 76, 76, 76, 83, 83, 83, 83, 77, 95, 95, 95, 108, 108, 108, 111, 122, 122, 122, 122, 122, 120, 120, 120};
        this.frameHeight2 = new short[]{28, 24, 24, 28, 30, 25, 25, 26, 25, 25, 25, 25, 26, 25, 27, 26, 19, 22, 19, 19, 17, 25, 26, 26, 24, 20, 19, 19, 17, 25, 25, 25, 34, 26, 22, 27, 27, 24, 24, 25, 24};
        this.frameOffsetX2 = new short[]{0, -3, 0, 0, 0, 0, -1, -2, -3, 0, 0, 0, 1, 2, 0, 0, 0, 1, 0, 0, 0, 0, -2, -2, -4, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 2, 0};

        this.tmpVec = new Point3();
        this.tmpVec2 = new Point3();
        this.tmpVec3 = new Point3();
        this.aimPoint = new Point3();
        this.airborne = false;
        this.ballPos = new Point3(0, 15155, 98304);
        this.previousBallPos = new Point3(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.flightOrigin = new Point3(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.deltaVec = new Point3(0, 0, 0);
        this.ballVelocity = new Point3(0, 0, 0);
        this.ballDirection = new Point3(0, 0, 0);
        // Six draw slots: four players, the body and the items at z = 0.
        this.sortedKeys = new int[6];
        this.sortedIndex = new int[6];
        updateScreenPos();
        initFrameTables();
        this.players = new GameState[4];
        this.players[0] = new GameState();
        this.players[1] = new GameState();
        this.players[2] = new GameState();
        this.players[3] = new GameState();
        sortDrawOrder();
        // Seeded from the clock, so the AI's random choices differ from run to run.
        this.rng = new Random(System.currentTimeMillis());
    }

    /**
     * Drops references so the engine and the shared static images can be collected. players and the
     * vectors become null, so no other method may be called on this instance afterwards. The
     * static images are cleared for every instance at once.
     */
    public void release() {
        if (null != this.players) {
            // Each GameState is cleared before its slot is dropped.
            for (int i = this.players.length - 1; i >= 0; i--) {
                this.players[i].clear();
                this.players[i] = null;
            }
            this.players = null;
        }
        ballImage = null;
        playerImage = null;
        backgroundPassImage = null;
        partnerImage = null;
        opponentImage = null;
        courtImage = null;
        standsImage = null;
        this.flightOrigin = null;
        this.ballPos = null;
        this.previousBallPos = null;
        this.ballVelocity = null;
        this.ballDirection = null;
        this.deltaVec = null;
        this.spriteFramesA = null;
        this.spriteFramesB = null;
        this.rng = null;
        this.tmpVec = null;
        this.tmpVec2 = null;
        this.tmpVec3 = null;
        this.aimPoint = null;
    }

    /**
     * Places the players, the aim point and the body for a new point. side 0 makes player 0 the server,
     * or player 1 in doubles when (round + game) % 4 == 2, for example round 1 and game 1. Any
     * other side makes player 2 serve. swapSides toggles the server's servePosition between 4 and 5, and k is
     * +1.0 for servePosition 4 and −1.0 for servePosition 5, mirroring every x below.
     */
    public void setupPoint(int round, int game, int side, boolean swapSides) {
        int server = 0;
        int partner = 1;
        if (side == 0) {
            if ((this.doubles) && ((round + game) % 4 == 2)) {
                server = 1;
                partner = 0;
            }
            if (swapSides) {
                // When player 1 serves, player 0's servePosition flips as well; the placement and zone checks
                // below read players[0].servePosition.
                this.players[server].servePosition = this.players[server].servePosition == 4 ? (byte) 5 : (byte) 4;
                if (server == 1) {
                    this.players[0].servePosition = this.players[0].servePosition == 4 ? (byte) 5 : (byte) 4;
                }
            }
            int k = this.players[server].servePosition == 4 ? 8192 : -8192;
            // Single mode puts the server at x = 0.8k, z = −12.5. doubles moves it to 1.8k,
            // adds the partner at −3.2k, z = −9.0, and puts players 2 and 3 at −3.7k and 3.3k on the
            // far side, in an order chosen by players[0].servePosition.
            placePlayer(fixedMul(k, 6553), -102400, server);
            if (this.doubles) {
                this.lastNearStriker = ((byte) server);
                placePlayer(fixedMul(k, 14745), -102400, server);
                placePlayer(fixedMul(k, -26215), -73728, partner);
                if (this.players[0].servePosition == 4) {
                    placePlayer(fixedMul(k, -30310), 102400, 2);
                    placePlayer(fixedMul(k, 27034), 73728, 3);
                } else {
                    placePlayer(fixedMul(k, -30310), 102400, 3);
                    placePlayer(fixedMul(k, 27034), 73728, 2);
                }
                // Players that are not serving start in state 3, the waiting state of updateComputerPlayer.
                this.players[3].state = 3;
                this.players[partner].state = 3;
            } else {
                placePlayer(fixedMul(k, -22118), 102400, 2);
            }
            // The aim point starts at x = −0.305k, 5.0 into the far half; sweepServeAim sweeps it
            // from there.
            this.aimPoint.set(fixedMul(k, -2496), 0, 40960);
            // The body is parked at x = −100.0 until a throw-up state moves it to the server's x.
            placeBall(-819200, 15155, -98304, true);
            // Player 0 serves through its own meter (state 5 in updateUserPlayer). Player 1 serves through the
            // automatic routine (state 6), with the repeat loop reset.
            if (server == 0) {
                this.players[server].state = 5;
            } else {
                this.players[server].state = 6;
                this.serveWalkCount = 0;
                this.serveWalkLimit = ((byte) randomRange(1, 1));
            }
            this.players[2].state = 3;
            this.aimSweep = 4096;
        } else {
            // Player 2 serves: swapSides flips only its servePosition, and the near players are placed by the
            // same mirrored offsets.
            if (swapSides) {
                this.players[2].servePosition = this.players[2].servePosition == 4 ? (byte) 5 : (byte) 4;
            }
            int k = this.players[2].servePosition == 4 ? 8192 : -8192;
            if (this.doubles) {
                this.lastComputerStriker = 2;
                if (this.players[2].servePosition == 5) {
                    placePlayer(fixedMul(k, -9831), -73728, 0);
                    placePlayer(fixedMul(k, 28672), -102400, 1);
                } else {
                    placePlayer(fixedMul(k, 28672), -102400, 0);
                    placePlayer(fixedMul(k, -9831), -73728, 1);
                }
                placePlayer(fixedMul(k, -13926), 102400, 2);
                placePlayer(fixedMul(k, 18842), 73728, 3);
                this.players[3].state = 3;
                this.players[1].state = 3;
            } else {
                placePlayer(fixedMul(k, 20480), -102400, 0);
                placePlayer(fixedMul(k, -22118), 102400, 2);
            }
            this.aimPoint.set(fixedMul(k, 2496), 0, 40960);
            placeBall(-819200, 15155, 98304, true);
            this.players[2].state = 6;
            this.players[0].state = 3;
            this.serveWalkCount = 0;
            this.serveWalkLimit = ((byte) randomRange(1, 1));
        }
        // k is reused here as the index of the receiving player: 2 when the near side serves,
        // otherwise 0. side itself is used as a player index for the serve frame, so with side 2 that
        // frame goes to player 2.
        int k = side == 0 ? 2 : 0;
        if (side == 0) {
            if (server == 0) {
                playAnimation(18, 0, false, side);
            } else {
                playAnimation(16, 0, false, side);
            }
            playAnimation(9, 0, false, k);
        } else {
            playAnimation(29, 0, false, side);
            playAnimation(16, 0, false, k);
        }
        if (this.doubles) {
            playAnimation(9, 0, false, 3);
            if (server == 1) {
                playAnimation(18, 0, false, 1);
            } else {
                playAnimation(16, 0, false, 1);
            }
        }
        // Recomputes tmpVec toward the new aim point without moving it.
        shiftAim(0);
        this.swingRequested = false;
        this.downRequested = false;
        this.jumpRequested = false;
        // Resets the per-point AI state. waitDepth 1 gives the deep 11.5–12.5 waiting spot in
        // planWaitingSpot, and arrived = true keeps AI players out of planWaitingSpot until they next strike.
        this.waitDepth = 1;
        this.players[2].arrived = true;
        this.players[3].arrived = true;
        this.players[1].arrived = true;
        this.airborne = false;
        this.flightOrigin.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.ballVelocity.set(0, 0, 0);
    }

    /**
     * Sets the same reach geometry on every call. It must run before players[0] can strike, because
     * reachWidth and reachDepth are 0 until then and the reach box in tryStrike is empty.
     */
    public void initPhysics(byte level) {
        this.forwardStep = 31129;
        this.sideStep = 40960;
        this.reachWidth = 11468;
        this.reachHeight = 32768;
        this.reachDepth = 8192;
        this.cameraLag = 24576;
    }

    /**
     * Loads the opponent tuning for a level. Levels 2 to 6 have their own values, and any other
     * value gets level 1's. It must run before play, because tryReturn reads maxHitHeight,
     * returnReach and forwardScale, which are all 0 until then.
     */
    public void setDifficulty(byte level) {
        this.returnReach = 9011;
        this.maxHitHeight = 36864;
        this.walkStep = 409;
        switch (level) {
            case 2:
                // hardServeReturnLimit: after a boosted serve tryReturn misses when randomRange(0, 10) exceeds
                // it, so 6 misses on 4 draws in 11. serveSpeedBand picks the serve speed band.
                // downShotChance and jumpShotChance are also counted out of 11 draws. waitMillis delays
                // repositioning. forwardScale and aimAccuracy scale forward speed and aim in
                // tenths.
                this.difficulty = 2;
                this.hardServeReturnLimit = 6;
                this.serveSpeedBand = 3;
                this.downShotChance = 5;
                this.waitMillis = 400;
                this.levelWaitDepth = 1;
                this.jumpShotChance = 2;
                this.maxRounds = 10;
                this.forwardScale = 9;
                this.aimAccuracy = 3;
                break;
            case 3:
                this.difficulty = 3;
                this.hardServeReturnLimit = 7;
                this.serveSpeedBand = 5;
                this.downShotChance = 6;
                this.waitMillis = 350;
                this.levelWaitDepth = 2;
                this.jumpShotChance = 2;
                this.maxRounds = 10;
                this.forwardScale = 9;
                this.aimAccuracy = 5;
                break;
            case 4:
                this.difficulty = 4;
                this.hardServeReturnLimit = 7;
                this.serveSpeedBand = 5;
                this.downShotChance = 7;
                this.waitMillis = 350;
                this.levelWaitDepth = 2;
                this.jumpShotChance = 3;
                this.maxRounds = 10;
                this.forwardScale = 10;
                this.aimAccuracy = 6;
                break;
            case 5:
                this.difficulty = 5;
                this.hardServeReturnLimit = 8;
                this.serveSpeedBand = 10;
                this.downShotChance = 8;
                this.waitMillis = 300;
                this.levelWaitDepth = 3;
                this.jumpShotChance = 3;
                this.maxRounds = 10;
                this.forwardScale = 10;
                this.aimAccuracy = 7;
                break;
            case 6:
                this.difficulty = 6;
                this.hardServeReturnLimit = 9;
                this.serveSpeedBand = 10;
                this.downShotChance = 9;
                this.waitMillis = 250;
                this.levelWaitDepth = 3;
                this.jumpShotChance = 3;
                this.maxRounds = 10;
                this.forwardScale = 10;
                this.aimAccuracy = 8;
                break;
            default:
                this.difficulty = 1;
                this.hardServeReturnLimit = 6;
                this.serveSpeedBand = 3;
                this.downShotChance = 5;
                this.waitMillis = 400;
                this.levelWaitDepth = 1;
                this.jumpShotChance = 0;
                this.maxRounds = 10;
                this.forwardScale = 8;
                this.aimAccuracy = 2;
                break;
        }
    }

    /**
     * Returns a value in [min, max], both ends included. nextInt() % span lies in −(span −
     * 1)..(span − 1), and Math.abs folds it so every value is about equally likely. For example,
     * randomRange(0, 10) < 5 passes on 5 of its 11 values. max must not be below min.
     */
    public int randomRange(int min, int max) {
        return min + Math.abs(this.rng.nextInt() % (max - min + 1));
    }

    /**
     * Runs the fixed-step loop. Each call adds 409 (about 0.05) to frameAccum whatever
     * elapsedMillis is, and each tick uses 81, so a call runs five ticks, or six once the
     * remainder has built up: 409 leaves 4, and after twenty calls 80 + 409 = 489 runs six and
     * leaves 3. elapsedMillis only sets step, the seconds value sweepServeAim uses; 50 ms gives
     * about 409.
     */
    public void stepSimulation(int elapsedMillis, boolean scoring) {
        int step = fixedDiv(elapsedMillis << 13, 8192000);
        this.frameAccum += 409;
        while (this.frameAccum >= 81) {
            // Order within a tick matters: the body moves first, so every state machine sees this
            // tick's previousBallPos and ballPos.
            updateBall(scoring);
            updateUserPlayer(step);
            updateComputerPlayer(2);
            if (this.doubles) {
                updateComputerPlayer(3);
                updateComputerPlayer(1);
            }
            this.frameAccum -= 81;
        }
        // lerpWeight is the leftover as a fraction of a tick. For example, 4 / 81 gives about 404
        // (0.049), so the body is drawn 4.9% of the way from previousBallPos to ballPos.
        this.lerpWeight = fixedDiv(this.frameAccum, 81);
        updateScreenPos();
        // Animations and draw order update once per call, after all ticks.
        advanceFrames();
        sortDrawOrder();
    }

    // Orders the draw list by depth, farthest first.
    private void sortDrawOrder() {
        // Slot 5 has a fixed key of 0, so the z = 0 items in drawCourt fall between the entries at
        // positive and negative z.
        this.sortedKeys[0] = this.players[2].position.z;
        this.sortedIndex[0] = 2;
        this.sortedKeys[1] = this.players[3].position.z;
        this.sortedIndex[1] = 3;
        this.sortedKeys[2] = 0;
        this.sortedIndex[2] = 5;
        this.sortedKeys[3] = this.players[1].position.z;
        this.sortedIndex[3] = 1;
        this.sortedKeys[4] = this.ballPos.z;
        this.sortedIndex[4] = 4;
        this.sortedKeys[5] = this.players[0].position.z;
        this.sortedIndex[5] = 0;
        // Selection sort in which each pass moves the largest remaining key forward. Example: keys
        // 12.5 (player 2), 3.0 (body), 0 (slot 5) and −12.5 (player 0) draw player 2, then the body, then
        // the z = 0 items, then player 0.
        int count = 6;
        for (int j = 0; j < count; j++) {
            int best = j;
            for (int k = j + 1; k < count; k++) {
                if (this.sortedKeys[k] > this.sortedKeys[best]) {
                    best = k;
                }
            }
            // The best > j test also keeps the XOR swap valid, since swapping a slot with itself
            // by XOR would set it to 0.
            if (best > j) {
                this.sortedKeys[best] ^= this.sortedKeys[j];
                this.sortedKeys[j] ^= this.sortedKeys[best];
                this.sortedKeys[best] ^= this.sortedKeys[j];
                this.sortedIndex[best] ^= this.sortedIndex[j];
                this.sortedIndex[j] ^= this.sortedIndex[best];
                this.sortedIndex[best] ^= this.sortedIndex[j];
            }
        }
    }

    /**
     * State machine of players[0], keyed on players[0].state and run each tick after updateBall. −5
     * charges the meter, 0 throws the body up, 1 waits for it to drop, 2 strikes the serve, 3
     * waits, 4 reaches for the body, and 5 sweeps the aim point. step is the call's elapsed time
     * in seconds.
     */
    private void updateUserPlayer(int step) {
        switch (this.players[0].state) {
            case -5: {
                // Meter: meterVelocity integrates meterAcceleration and meterCharge integrates meterVelocity,
                // with meterAcceleration's sign setting the direction. Example, first tick: meterVelocity =
                // 150.0 × 0.0099 gives 12150, and meterCharge gains 120. meterAcceleration flips when
                // meterCharge leaves (0, 25.0], or when the falling phase has used up meterVelocity
                // and meterCharge is reset to 0.
                this.meterVelocity += fixedMul(this.meterAcceleration, 81);
                int rise = fixedMul(this.meterVelocity, 81);
                this.meterCharge += this.meterAcceleration > 0 ? rise : -rise;
                if (this.meterVelocity <= 0) {
                    this.meterCharge = 0;
                }
                if (this.meterCharge <= 204800 && this.meterCharge > 0) {
                    break;
                }
                this.meterAcceleration = (-this.meterAcceleration);
                break;
            }
            case 0:
                // State 0, set when startServe ends the meter, throws the body up from player 0.
                tossBall(0);
                break;
            case 1:
                // Waits for the body to fall back to 3.35 (27466); previousBallPos.y > ballPos.y means it
                // moved down this tick.
                if ((this.previousBallPos.y > this.ballPos.y) && (this.ballPos.y <= 27466)) {
                    this.players[0].state = 2;
                    playAnimation(0, 2, false, 0);
                }
                break;
            case 2:
                // Strikes once the swing animation is past its second step. Speed = 12.0 ×
                // meterCharge / 25.0 + 18.0, so an empty meter gives 18.0, a full one 30.0, and
                // meterCharge 12.5 gives 24.0. Speeds above 27.0 set hardServe.
                if (this.players[0].animationStep > 1) {
                    TennisGameCanvas.playHitSound();
                    this.ballVelocity.y = 0;
                    this.ballPos.y = 27466;
                    // The shot aims from the body toward the x and z of the sweep point, at a
                    // height of 1.5.
                    this.tmpVec.set(this.aimPoint.x - this.ballPos.x, 12288 - this.ballPos.y, this.aimPoint.z - this.ballPos.z);
                    normalize(this.tmpVec);
                    this.meterCharge = fixedMul(98304, fixedDiv(this.meterCharge, 204800)) + 147456;
                    if (this.meterCharge > 221184) {
                        this.hardServe = true;
                    }
                    launchBall(this.tmpVec, this.meterCharge, 0, 0);
                    // The receiving player chases the predicted landing: player 2 in single mode, and in
                    // doubles player 2 for servePosition 4 and player 3 otherwise.
                    if (this.doubles) {
                        chaseLanding(this.players[0].servePosition == 4 ? 2 : 3);
                    } else {
                        chaseLanding(2);
                    }
                    this.players[0].state = 3;
                }
                break;
            case 3: {
                // Checks a requested reach. The body's heading over the last tick is extended by
                // 100.0, and t is where it meets players[0]'s z line. If that crossing is within 2.0
                // of the player in x and still ahead, player 0 starts animation 30 and moves to a point
                // 1.2 beside it; otherwise the reach is dropped. In every case state becomes 4.
                if ((this.swingRequested || this.downRequested || this.jumpRequested) && Math.abs(this.players[0].position.z - this.ballPos.z) <= 40960) {
                    this.deltaVec.x = (this.ballPos.x - this.previousBallPos.x);
                    this.deltaVec.y = (this.ballPos.y - this.previousBallPos.y);
                    this.deltaVec.z = (this.ballPos.z - this.previousBallPos.z);
                    normalize(this.deltaVec);
                    this.deltaVec.x = fixedMul(this.deltaVec.x, 819200);
                    this.deltaVec.z = fixedMul(this.deltaVec.z, 819200);
                    int distNow = signedDistance(this.ballPos.z, 8192, this.players[0].position.z);
                    int distAhead = signedDistance(this.deltaVec.z, 8192, this.players[0].position.z);
                    int t = fixedDiv(distNow - 270, distNow - distAhead);
                    int crossX = fixedMul(8192 - t, this.ballPos.x) + fixedMul(t, this.deltaVec.x);
                    if (Math.abs(crossX - this.players[0].position.x) < 16384) {
                        if ((distNow > 270) && (distAhead < 270)) {
                            playAnimation(30, 2, true, 0);
                            if (crossX <= this.players[0].position.x) {
                                this.players[0].target.x = (crossX + 9830);
                            } else {
                                this.players[0].target.x = (crossX - 9830);
                            }
                        } else {
                            this.reachPending = false;
                            this.players[0].waitStart = System.currentTimeMillis();
                        }
                    } else {
                        this.reachPending = false;
                    }
                    this.players[0].state = 4;
                }
                boolean done = false;
                // The waiting state ends on its own when animation 0, 6 or 11 has played out, or
                // in doubles once the body heads toward +z. The request flags are then cleared
                // and the limits reset.
                switch (this.players[0].animation) {
                    case 0:
                    case 6:
                    case 11:
                        if (this.players[0].animationStep >= framesFor(this.players[0].animation)) {
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
                if ((this.doubles) && (this.ballDirection.z > 0)) {
                    done = true;
                }
                if (done) {
                    this.swingRequested = false;
                    this.reachPending = false;
                    this.downRequested = false;
                    this.jumpRequested = false;
                    this.leftLimit = -43417;
                    this.rightLimit = 43417;
                }
                break;
            }
            case 4: {
                // State 4, reaching. In doubles a body heading toward +z cancels the reach at
                // once.
                if ((this.doubles) && (this.ballDirection.z > 0)) {
                    this.swingRequested = false;
                    this.reachPending = false;
                    this.downRequested = false;
                    this.jumpRequested = false;
                    this.leftLimit = -43417;
                    this.rightLimit = 43417;
                    this.players[0].state = 3;
                    playAnimation(16, 0, false, 0);
                    return;
                }
                int distance = Math.abs(this.players[0].position.z - this.ballPos.z);
                // Nothing happens after two ground touches. Within 2.5 (reachDepth + 1.5), a
                // non-swing animation is replaced by chooseSwingAnimation's pick, and restarting it in mode
                // 2 makes advanceFrames play it. A swing close to its last step cancels the reach
                // instead.
                if (this.bounceCount < 2) {
                    if (distance <= this.reachDepth + 12288) {
                        byte frame = this.players[0].animation;
                        if (frame != 6 && frame != 11 && frame != 0) {
                            chooseSwingAnimation(0);
                            playAnimation(this.players[0].animation, 2, false, 0);
                            this.reachPending = false;
                        } else if (this.players[0].animationStep >= framesFor(this.players[0].animation) - 1) {
                            this.swingRequested = false;
                            this.reachPending = false;
                            this.downRequested = false;
                            this.jumpRequested = false;
                            this.leftLimit = -43417;
                            this.rightLimit = 43417;
                            this.players[0].state = 3;
                            return;
                        }
                    }
                    // Within 1.0 tryStrike may strike; if the body is outside the reach box it
                    // returns without launching.
                    if (distance <= this.reachDepth) {
                        tryStrike(this.players[0].position, this.ballPos, 0);
                    }
                    // stepToTarget moves player 0 one step toward its target point each tick and
                    // returns true on arrival, which ends the pending move.
                    if ((this.reachPending) && (stepToTarget(0))) {
                        playAnimation(16, 0, false, 0);
                        this.reachPending = false;
                        this.players[0].waitStart = System.currentTimeMillis();
                    }
                }
                break;
            }
            case 5:
                sweepServeAim(step);
                break;
            default:
                break;
        }
    }

    // Sweeps the serve target back and forth while the first server is aiming.
    private void sweepServeAim(int step) {
        // step scales the ±0.5 per second rate, so a 50 ms call (step 409) moves the point about
        // 0.025. servePosition 4 sweeps between −3.05 and −0.305, and servePosition 5 sweeps the mirror range.
        if (TennisGameCanvas.firstServerTurn) {
            if (this.players[0].servePosition == 4) {
                this.aimPoint.x -= fixedMul(this.aimSweep, step);
                if (this.aimPoint.x <= -24969) {
                    this.aimSweep = -4096;
                } else if (this.aimPoint.x >= -2496) {
                    this.aimSweep = 4096;
                }
            } else {
                this.aimPoint.x += fixedMul(this.aimSweep, step);
                if (this.aimPoint.x >= 24969) {
                    this.aimSweep = -4096;
                } else if (this.aimPoint.x <= 2496) {
                    this.aimSweep = 4096;
                }
            }
        }
    }

    /**
     * Moves the aim point in x by offset and leaves the unnormalised body-to-target vector in
     * tmpVec. This uses the target's own y, while strikes aim at a height of 1.5.
     */
    public void shiftAim(int offset) {
        this.aimPoint.x += offset;
        this.tmpVec.set(this.aimPoint.x - this.ballPos.x, this.aimPoint.y - this.ballPos.y, this.aimPoint.z - this.ballPos.z);
    }

    /**
     * The first call starts the meter for that player: state −5, meterAcceleration 150.0 and an empty charge. A
     * second call sets state 0, which for player 0 throws the body up in updateUserPlayer. meterAcceleration,
     * meterVelocity and meterCharge are single fields shared by all players.
     */
    public void startServe(int index) {
        if (this.players[index].state == -5) {
            this.players[index].state = 0;
        } else {
            this.meterVelocity = 0;
            this.meterAcceleration = 1228800;
            this.meterCharge = 0;
            this.players[index].state = -5;
        }
    }

    /**
     * Throws the body up from a player: animation 14 for players 2 and 3 and 0 for players 0 and 1. The
     * body moves to the player's x, keeping its y and z, and gets a vertical speed of 6.7 (54932);
     * the player's state becomes 1.
     */
    private void tossBall(int index) {
        if ((index != 0) && (index != 1)) {
            playAnimation(14, 0, false, index);
        } else {
            playAnimation(0, 0, false, index);
        }
        placeBall(this.players[index].position.x, this.ballPos.y, this.ballPos.z, true);
        this.ballVelocity.y = 54932;
        this.flightOrigin.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
        this.airborne = true;
        this.players[index].state = 1;
    }

    /**
     * Picks a side animation for a player facing an incoming body: players 0 and 1 only while ballDirection.z <
     * 0, and players 2 and 3 only while it is > 0. The body's heading, extended by 100.0, gives the x
     * where it crosses the player's z line. Above a height of 3.0 animation 0 is used; otherwise 6 or
     * 11, chosen by which side of the player the crossing falls on and swapped between the two
     * halves.
     */
    private void chooseSwingAnimation(int index) {
        int nearSide = (index != 0 && index != 1 || this.ballDirection.z >= 0) ? 0 : 1;
        int farSide = (index != 2 && index != 3 || this.ballDirection.z <= 0) ? 0 : 1;
        if (nearSide == 0 && farSide == 0) {
            return;
        }
        this.tmpVec3.set(this.ballDirection.x, this.ballDirection.y, this.ballDirection.z);
        this.tmpVec3.x = fixedMul(this.tmpVec3.x, 819200);
        this.tmpVec3.y = 8192;
        this.tmpVec3.z = fixedMul(this.tmpVec3.z, 819200);
        int side = nearSide != 0 ? 8192 : -8192;
        int distNow = signedDistance(this.ballPos.z, side, this.players[index].position.z);
        int t = fixedDiv(distNow - 270, distNow - signedDistance(this.tmpVec3.z, side, this.players[index].position.z));
        int crossX = fixedMul(8192 - t, this.ballPos.x) + fixedMul(t, this.tmpVec3.x);
        if (this.ballPos.y > 24576) {
            playAnimation(0, 0, false, index);
            return;
        }
        if (crossX >= this.players[index].position.x) {
            if (nearSide != 0) {
                playAnimation(6, 0, false, index);
            } else {
                playAnimation(11, 0, false, index);
            }
        } else if (nearSide != 0) {
            playAnimation(11, 0, false, index);
        } else {
            playAnimation(6, 0, false, index);
        }
    }

    /**
     * Starts a reach for players[0] when the body heads toward −z and is within 18.0 of the player in z;
     * otherwise nothing changes. The player is stopped (swipeDirection 0, swipeDone, swipeTime −1), and its
     * target point becomes the spot where the body's last-tick heading, extended by 100.0,
     * meets the player's z line. leftLimit and rightLimit take that x on its side of the player and ±5.3
     * on the other side.
     */
    public void requestSwing(boolean down, boolean jump) {
        if (this.ballDirection.z >= 0) {
            return;
        }
        if ((this.ballDirection.z < 0) && (Math.abs(this.ballPos.z - this.players[0].position.z) > 147456)) {
            return;
        }
        playAnimation(16, 0, false, 0);
        this.swingRequested = true;
        this.reachPending = true;
        this.downRequested = down;
        this.jumpRequested = jump;
        this.players[0].swipeDone = true;
        this.players[0].swipeTime = -1L;
        this.players[0].swipeDirection = 0;
        this.deltaVec.x = (this.ballPos.x - this.previousBallPos.x);
        this.deltaVec.y = (this.ballPos.y - this.previousBallPos.y);
        this.deltaVec.z = (this.ballPos.z - this.previousBallPos.z);
        normalize(this.deltaVec);
        this.deltaVec.x = fixedMul(this.deltaVec.x, 819200);
        this.deltaVec.z = fixedMul(this.deltaVec.z, 819200);
        int distNow = signedDistance(this.ballPos.z, 8192, this.players[0].position.z);
        int t = fixedDiv(distNow - 270, distNow - signedDistance(this.deltaVec.z, 8192, this.players[0].position.z));
        int prevWeight = 8192 - t;
        this.players[0].target.x = (fixedMul(prevWeight, this.ballPos.x) + fixedMul(t, this.deltaVec.x));
        this.players[0].target.z = (fixedMul(prevWeight, this.ballPos.z) + fixedMul(t, this.deltaVec.z));
        this.leftLimit = (this.players[0].target.x < this.players[0].position.x ? this.players[0].target.x : -43417);
        this.rightLimit = (this.players[0].target.x > this.players[0].position.x ? this.players[0].target.x : 43417);
    }

    /**
     * Tries a strike by player index when the body is inside its reach box, and returns whether it
     * was. A stationary player (swipeDirection 0) aims with the x share of the unit vector toward a random
     * point 1.48–1.98 off centre, signed toward +x for a player left of centre. A moving player aims
     * toward the far corners in proportion to how long the input was held, up to 700 ms. Forward,
     * lift and power come from the player's depth band, the request flags and the body's height.
     */
    private boolean tryStrike(Point3 playerPoint, Point3 target, int index) {
        if (this.bounceCount >= 2) {
            return false;
        }
        if ((this.doubles) && (rallyBounces == 0)) {
            if ((index == 0) && (this.players[2].servePosition == 5)) {
                return false;
            }
            if ((index == 1) && (this.players[2].servePosition == 4)) {
                return false;
            }
        }
        int spin = 0;
        int sideAim = 0;
        int aimFirst = 0;
        int aimSecond = 0;
        // Reach box: ±reachWidth in x, up to reachHeight above the player, and from 0.5 to
        // reachDepth in front of it, toward +z for players 0 and 1 and toward −z for the others.
        // Example with the initPhysics values and a player at z −12.0: the body must be between z
        // −11.5 and −11.0.
        int minX = playerPoint.x - this.reachWidth;
        int maxX = playerPoint.x + this.reachWidth;
        int maxY = playerPoint.y + this.reachHeight;
        boolean inReach;
        if ((index != 0) && (index != 1)) {
            int nearZ = playerPoint.z - 4096;
            int farZ = playerPoint.z - this.reachDepth;
            inReach = (target.x >= minX) && (target.x <= maxX) && (target.y <= maxY) && (target.z >= farZ) && (target.z <= nearZ);
        } else {
            int nearZ = playerPoint.z + 4096;
            int farZ = playerPoint.z + this.reachDepth;
            inReach = (target.x >= minX) && (target.x <= maxX) && (target.y <= maxY) && (target.z >= nearZ) && (target.z <= farZ);
        }
        if (!inReach) {
            return false;
        }
        int courtHalfWidth = this.doubles ? 36741 : 25518;
        int swipeDirection = this.players[index].swipeDirection;
        long held = this.players[index].swipeTime;
        // swipeTime holds a duration while swipeDone is set or the value is small, and a timestamp
        // otherwise; a running player's value above 5000 is turned into the time held since then.
        if (swipeDirection != 0) {
            if ((!this.players[index].swipeDone) && (held > 5000L)) {
                held = System.currentTimeMillis() - held;
            }
            int heldMillis = (int) held;
            int clampedMillis = heldMillis < 0 ? 0 : heldMillis > 700 ? 700 : heldMillis;
            int towardFirst;
            int towardSecond;
            if (index <= 1) {
                this.tmpVec3.x = (courtHalfWidth - playerPoint.x);
                this.tmpVec3.y = 8192;
                this.tmpVec3.z = (97361 - playerPoint.z);
                normalize(this.tmpVec3);
                towardFirst = Math.abs(this.tmpVec3.x);
                this.tmpVec3.x = (-courtHalfWidth - playerPoint.x);
                this.tmpVec3.y = 8192;
                this.tmpVec3.z = (97361 - playerPoint.z);
                normalize(this.tmpVec3);
                towardSecond = Math.abs(this.tmpVec3.x);
            } else {
                this.tmpVec3.x = (-courtHalfWidth - playerPoint.x);
                this.tmpVec3.y = 8192;
                this.tmpVec3.z = (-97361 - playerPoint.z);
                normalize(this.tmpVec3);
                towardFirst = Math.abs(this.tmpVec3.x);
                this.tmpVec3.x = (courtHalfWidth - playerPoint.x);
                this.tmpVec3.y = 8192;
                this.tmpVec3.z = (-97361 - playerPoint.z);
                normalize(this.tmpVec3);
                towardSecond = Math.abs(this.tmpVec3.x);
            }
            // strength = held ms / 700 (5734400 is 700.0). For example, 350 ms gives 0.5, which
            // halves both corner aims.
            int strength = Math.abs(fixedDiv(clampedMillis * 8192, 5734400));
            aimFirst = fixedMul(towardFirst, strength);
            aimSecond = fixedMul(towardSecond, strength);
        } else {
            // randomRange(150, 200) × 81 gives 12150 to 16200, about 1.48 to 1.98.
            int offsetX = fixedMul(randomRange(150, 200) << 13, 81);
            if (playerPoint.x < 0) {
                offsetX = -offsetX;
            }
            this.tmpVec3.x = (offsetX - playerPoint.x);
            this.tmpVec3.y = 8192;
            this.tmpVec3.z = (97361 - playerPoint.z);
            normalize(this.tmpVec3);
            int toward = Math.abs(this.tmpVec3.x);
            sideAim = playerPoint.x < 0 ? toward : -toward;
        }
        int depth = Math.abs(playerPoint.z);
        boolean down = this.downRequested;
        boolean jump = this.jumpRequested;
        int forward;
        int zone;
        // Depth bands: beyond 10.06 (82386), between 5.4 and 10.06, and nearer. A depth of exactly
        // 82386 fails both of the first tests and falls into the near band. In the far band
        // forward = 0.07 × (1 − (14.0 − |z|) / 3.94) + 0.78, so |z| = 14.0 gives 6963 (0.85).
        if (depth > 82386) {
            forward = fixedMul(574, 8192 - fixedDiv(114688 - Math.abs(playerPoint.z), 32302)) + 6389;
            spin = randomRange(500, 1000);
            zone = 1;
        } else if ((depth < 82386) && (depth >= 44236)) {
            forward = fixedMul(328, 8192 - fixedDiv(82386 - Math.abs(playerPoint.z), 38150)) + 5242;
            spin = randomRange(500, 1000);
            zone = 2;
        } else {
            // Near band: a body higher than 1.52 (12484) gets a flat forward value, while lower
            // ones get a forward that scales with height and a spin of 1000 to 1500.
            if (target.y > 12484) {
                forward = 6963;
            } else {
                forward = fixedMul(410, 8192 - fixedDiv(Math.abs(target.y), 12484)) + 4505;
                spin = randomRange(1000, 1500);
            }
            zone = 3;
        }
        int lift;
        int power;
        // down sets downShot and jump sets jumpShot for the next bounce, each with fixed
        // low-power shots. Their middle band uses a strict > 44236, so a depth of exactly 44236
        // takes the last branch.
        if (down) {
            this.downShot = true;
            if (depth > 82386) {
                lift = fixedMul(410, 8192 - fixedDiv(Math.abs(target.y), 12484)) + 3276;
                forward = 5324;
                power = 90112;
                spin = 3000;
            } else if ((depth < 82386) && (depth > 44236)) {
                lift = 4096;
                forward = 5324;
                power = 90112;
                spin = 1500;
            } else {
                lift = 3276;
                forward = 3276;
                power = 90112;
                spin = 4000;
            }
        } else if (jump) {
            this.jumpShot = true;
            if (depth > 82386) {
                int ramp = 8192 - fixedDiv(114688 - Math.abs(playerPoint.z), 32302);
                if (target.y > 8192) {
                    lift = fixedMul(574, ramp) + 2293;
                    forward = 7782;
                    power = 73728;
                    spin = 1000;
                } else {
                    lift = fixedMul(245, ramp) + 2867;
                    forward = 7782;
                    power = 73728;
                    spin = 1300;
                }
            } else if ((depth < 82386) && (depth > 44236)) {
                int ramp = 8192 - fixedDiv(82386 - Math.abs(playerPoint.z), 38150);
                lift = fixedMul(410, ramp) + 2457;
                forward = fixedMul(409, ramp) + 4915;
                power = 81920;
                spin = 2000;
            } else {
                lift = 2457;
                forward = 3686;
                power = 90112;
                spin = -2000;
            }
        } else if (target.y <= 3745) {
            lift = fixedMul(164, 8192 - fixedDiv(target.y, 3745)) + 1474;
            power = 147456;
        } else if ((target.y > 3745) && (target.y <= 7490)) {
            lift = fixedMul(246, 8192 - fixedDiv(target.y - 3745, 3745)) + 1228;
            power = zone == 1 ? 155648 : 131072;
        } else if ((target.y > 7490) && (target.y <= 12484)) {
            int ramp = 8192 - fixedDiv(target.y - 7490, 4994);
            if (zone == 3) {
                lift = fixedMul(410, ramp) + 409;
            } else {
                lift = fixedMul(573, ramp) + 655;
            }
            power = 180224;
        } else {
            if (zone == 3) {
                lift = -819;
            } else if (zone == 2) {
                lift = 409;
            } else {
                lift = 819;
            }
            power = 196608;
            if (target.y > 16384) {
                lift = -819;
            }
        }
        // A moving player strikes only during animation 0, 6 or 11; any other animation returns true
        // without a launch. Animation 0 uses the corner aim from the held time, with swipeDirection 2
        // picking the first corner. Animations 6 and 11 switch to a small ±0.025 aim when the player
        // is already beyond the half width.
        if (swipeDirection != 0) {
            switch (this.players[index].animation) {
                case 0:
                    sideAim = swipeDirection == 2 ? aimFirst : -aimSecond;
                    lift = -1228;
                    forward = 7372;
                    break;
                case 6:
                case 11:
                    if ((playerPoint.x > courtHalfWidth) && (swipeDirection == 2)) {
                        sideAim = -204;
                        break;
                    }
                    if ((playerPoint.x < -courtHalfWidth) && (swipeDirection == 1)) {
                        sideAim = 204;
                        break;
                    }
                    sideAim = swipeDirection == 2 ? aimFirst : -aimSecond;
                    break;
                default:
                    return inReach;
            }
        }
        if (power > 0) {
            // sideAim is capped at ±0.2 (1638) before the launch; spin is given in whole units and
            // converted to fixed point here.
            int clampedAim = sideAim < -1638 ? -1638 : sideAim > 1638 ? 1638 : sideAim;
            this.tmpVec.set(clampedAim, lift, forward);
            TennisGameCanvas.playHitSound();
            launchBall(this.tmpVec, power, 0, spin * 8192);
            this.players[index].state = 3;
            this.swingRequested = false;
            this.downRequested = false;
            this.jumpRequested = false;
            // doubles follow-up. The far player whose x is nearer its own crossing point of the
            // new flight chases the landing through chaseLanding. The other far player takes a spot 3.6
            // to 5.4 from the chaser's target, shifted toward the centre and clamped to ±5.485.
            // Player 1 takes a similar spot relative to player 0. Each waits in state 11 from the
            // stamped time.
            if (this.doubles) {
                this.lastNearStriker = 0;
                this.tmpVec2.x = fixedMul(this.ballDirection.x, 819200);
                this.tmpVec2.y = 0;
                this.tmpVec2.z = fixedMul(this.ballDirection.z, 819200);
                int distFar = signedDistance(this.ballPos.z, -8192, this.players[2].position.z);
                int tFar = fixedDiv(distFar - 270, distFar - signedDistance(this.tmpVec2.z, -8192, this.players[2].position.z));
                int crossFar = fixedMul(8192 - tFar, this.ballPos.x) + fixedMul(tFar, this.tmpVec2.x);
                int distOther = signedDistance(this.ballPos.z, -8192, this.players[3].position.z);
                int tOther = fixedDiv(distOther - 270, distOther - signedDistance(this.tmpVec2.z, -8192, this.players[3].position.z));
                int crossOther = fixedMul(8192 - tOther, this.ballPos.x) + fixedMul(tOther, this.tmpVec2.x);
                int spread = fixedMul(randomRange(3700, 5500) << 13, 8);
                if (Math.abs(this.players[2].position.x - crossFar) < Math.abs(this.players[3].position.x - crossOther)) {
                    chaseLanding(2);
                    int shifted = this.players[2].target.x < 0 ? this.players[2].target.x + spread : this.players[2].target.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.players[3].target.x = clamped;
                    this.players[3].target.z = this.players[3].position.z;
                    this.players[3].state = 11;
                    this.players[3].waitStart = System.currentTimeMillis();
                } else {
                    chaseLanding(3);
                    int shifted = this.players[3].target.x < 0 ? this.players[3].target.x + spread : this.players[3].target.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.players[2].target.x = clamped;
                    this.players[2].target.z = this.players[2].position.z;
                    this.players[2].state = 11;
                    this.players[2].waitStart = System.currentTimeMillis();
                }
                int partnerSpread = fixedMul(randomRange(4500, 5500) << 13, 8);
                int shifted = this.players[0].position.x < 0 ? this.players[0].position.x + partnerSpread : this.players[0].position.x - partnerSpread;
                int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                this.players[1].target.x = clamped;
                this.players[1].target.z = this.players[1].position.z;
                this.players[1].state = 11;
                this.players[1].waitStart = System.currentTimeMillis();
            } else {
                chaseLanding(2);
            }
        }
        return inReach;
    }

    /**
     * State machine of player index: player 2, plus 1 and 3 in doubles, run each tick after updateUserPlayer.
     * Serve path: 6, 7 and 9 repeat a short walk, 5 picks aim and speed, −5 fills the shared
     * meter, 0 throws the body up, 1 waits for the drop, and 2 strikes. Rally path: 3 waits or
     * reacts, 11 waits and then picks a walk animation, and 10 walks and can still strike.
     */
    private void updateComputerPlayer(int index) {
        switch (this.players[index].state) {
            case -5: {
                this.meterVelocity += fixedMul(this.meterAcceleration, 81);
                this.meterCharge += fixedMul(this.meterVelocity, 81);
                // The meter stops at 25.0 × (serveSpeed − 18.0) / 12.0, so serveSpeed 24.0 stops
                // it at 12.5 (102400). The fill only shows in drawServeMeter; the launch itself uses
                // serveSpeed.
                int maxHeight = fixedMul(204800, fixedDiv(this.serveSpeed - 147456, 98304));
                if (this.meterCharge >= maxHeight) {
                    this.meterCharge = maxHeight;
                    this.players[index].state = 0;
                }
                if (this.serveSpeed == 147456) {
                    this.meterCharge = 0;
                    this.players[index].state = 0;
                }
                break;
            }
            case 0:
                // State 0 does the same throw-up as tossBall without changing the animation, and
                // clears tossHighEnough for case 1.
                placeBall(this.players[index].position.x, this.ballPos.y, this.ballPos.z, true);
                this.flightOrigin.set(this.ballPos.x, this.ballPos.y, this.ballPos.z);
                this.ballVelocity.set(0, 54932, 0);
                this.flightTime = 0;
                this.airborne = true;
                this.players[index].state = 1;
                this.tossHighEnough = false;
                break;
            case 1:
                // The drop test is skipped until the body has been at or above 3.35 at least once,
                // so a body that has not yet risen that high cannot be struck.
                if (!this.tossHighEnough) {
                    if (this.ballPos.y >= 27466) {
                        this.tossHighEnough = true;
                    }
                    break;
                }
                if ((this.previousBallPos.y > this.ballPos.y) && (this.ballPos.y <= 27466)) {
                    playAnimation(0, 2, false, index);
                    this.players[index].frameTime = System.currentTimeMillis();
                    this.players[index].state = 2;
                }
                break;
            case 2:
                // Strike: the body is set to a height of 3.35 and launched at serveSpeed toward
                // aimPoint's x and z at a height of 1.5. In doubles a strike by player 1 sends
                // the opposite player after the landing, chosen by servePosition, and a far player with servePosition 5
                // sends player 1.
                if (this.players[index].animationStep > 1) {
                    this.ballPos.y = 27466;
                    this.tmpVec.set(this.aimPoint.x - this.ballPos.x, 12288 - this.ballPos.y, this.aimPoint.z - this.ballPos.z);
                    normalize(this.tmpVec);
                    TennisGameCanvas.playHitSound();
                    launchBall(this.tmpVec, this.serveSpeed, 0, 0);
                    this.airborne = true;
                    this.players[index].state = 3;
                    if (this.doubles) {
                        if (index == 1) {
                            chaseLanding(this.players[1].servePosition == 4 ? 2 : 3);
                            this.lastNearStriker = ((byte) index);
                            break;
                        }
                        if (this.players[index].servePosition == 5) {
                            this.lastComputerStriker = ((byte) index);
                            chaseLanding(1);
                        }
                    }
                }
                break;
            case 3: {
                // While ballVelocity.z < 0, players 2 and 3 only reposition through planWaitingSpot, and not
                // even that during a swing animation (0, 6 or 11) or while arrived is set.
                if ((this.ballVelocity.z < 0) && (index != 1)) {
                    if ((this.players[index].animation != 6) && (this.players[index].animation != 11) && (this.players[index].animation != 0) && (!this.players[index].arrived)) {
                        planWaitingSpot(index);
                    }
                    break;
                }
                // Otherwise the body's crossing of the player's line is tested between previousBallPos and
                // ballPos. The line is the player's z for players 2 and 3 and z + 1.0 for player 1.
                int side = index == 1 ? 8192 : -8192;
                int before;
                int after;
                if (side < 0) {
                    before = signedDistance(this.previousBallPos.z, side, this.players[index].position.z);
                    after = signedDistance(this.ballPos.z, side, this.players[index].position.z);
                } else {
                    before = signedDistance(this.previousBallPos.z, side, this.players[index].position.z + 8192);
                    after = signedDistance(this.ballPos.z, side, this.players[index].position.z + 8192);
                }
                if ((before > 270) && (after < 270)) {
                    tryReturn(before, after, index);
                }
                break;
            }
            case 5: {
                // Computer serve aim: x between 0.5 and 2.5 (randomRange(5, 25) / 10), signed by
                // servePosition and mirrored for player 1, at z ±5.0 in the other half.
                int aimX = fixedDiv(randomRange(5, 25) << 13, 81920);
                if ((this.players[index].servePosition == 5) && (index != 1)) {
                    aimX = -aimX;
                }
                if ((this.players[index].servePosition == 4) && (index == 1)) {
                    aimX = -aimX;
                }
                int aimZ = index == 1 ? 40960 : -40960;
                this.aimPoint.set(aimX, 0, aimZ);
                // serveSpeedBand picks the speed band. Up to 4 gives 20.0–24.0, drawn again from
                // 22.0–24.0 when the first draw is 21.0 or less and TennisGameCanvas.serveCount is
                // above 1; 5–7 gives 21.0–24.0; 8–10 gives 22.0–28.0. Any other value keeps the
                // old serveSpeed.
                switch (this.serveSpeedBand) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        this.serveSpeed = randomRange(163840, 196608);
                        if ((TennisGameCanvas.serveCount > 1) && (this.serveSpeed <= 172032)) {
                            this.serveSpeed = randomRange(180224, 196608);
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        this.serveSpeed = randomRange(172032, 196608);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        this.serveSpeed = randomRange(180224, 229376);
                        break;
                    default:
                        break;
                }
                this.meterCharge = 0;
                this.meterVelocity = 0;
                this.meterAcceleration = 1228800;
                this.players[index].state = -5;
                break;
            }
            case 6:
                // Walk loop: while serveWalkCount ≤ serveWalkLimit the player walks to x ±1.0 at its baseline
                // (±12.5), pauses 150 ms in state 9, and counts one round. With serveWalkLimit 1 that
                // is two rounds before state 5.
                if (this.serveWalkCount <= this.serveWalkLimit) {
                    int direction = 1;
                    if ((this.players[index].servePosition == 4) && (index != 1)) {
                        direction = -direction;
                    }
                    if ((this.players[index].servePosition == 5) && (index == 1)) {
                        direction = -direction;
                    }
                    this.players[index].target.x = intToFixed(direction);
                    this.players[index].target.y = 0;
                    if (index == 1) {
                        this.players[index].target.z = -102400;
                    } else {
                        this.players[index].target.z = 102400;
                    }
                    playAnimation(26, 2, true, index);
                    this.players[index].state = 7;
                    break;
                }
                // The loop is done, so the player moves on to the aim and speed choice.
                this.players[index].state = 5;
                if (index == 1) {
                    playAnimation(0, 0, false, index);
                    break;
                }
                playAnimation(14, 0, false, index);
                break;
            case 7:
                // On arrival (walkToTarget returns true) the player switches to its standing frame and
                // serveWalkArrival is stamped.
                if (walkToTarget(index)) {
                    if (index == 1) {
                        playAnimation(18, 0, false, index);
                    } else {
                        playAnimation(29, 0, false, index);
                    }
                    this.serveWalkArrival = System.currentTimeMillis();
                    this.players[index].state = 9;
                }
                break;
            case 9:
                if (System.currentTimeMillis() - this.serveWalkArrival > 150L) {
                    this.serveWalkCount++;
                    this.players[index].state = 6;
                }
                break;
            case 10: {
                // Walking: the movement animations 15, 19 and 23 end in the idle frame on arrival.
                // The crossing test keeps running so the player can strike while still moving, with
                // the end sample measured 1.0 further along than in case 3.
                if (walkToTarget(index)) {
                    switch (this.players[index].animation) {
                        case 15:
                        case 19:
                        case 23:
                            if (index == 1) {
                                playAnimation(16, 0, false, index);
                                break;
                            }
                            playAnimation(9, 0, false, index);
                            break;
                        default:
                            break;
                    }
                    this.players[index].state = 3;
                }
                int side = index == 1 ? 8192 : -8192;
                int before;
                int after;
                if (side < 0) {
                    before = signedDistance(this.previousBallPos.z, side, this.players[index].position.z);
                    after = signedDistance(this.ballPos.z, side, this.players[index].position.z - 8192);
                } else {
                    before = signedDistance(this.previousBallPos.z, side, this.players[index].position.z + 8192);
                    after = signedDistance(this.ballPos.z, side, this.players[index].position.z + 16384);
                }
                if ((before > 270) && (after < 270)) {
                    tryReturn(before, after, index);
                }
                break;
            }
            case 11:
                // During a first-server turn waitStart is pulled back by waitMillis on every tick,
                // so the wait ends within a tick or two.
                if (TennisGameCanvas.firstServerTurn) {
                    this.players[index].waitStart -= this.waitMillis;
                }
                if (System.currentTimeMillis() - this.players[index].waitStart > this.waitMillis) {
                    int dx = Math.abs(this.players[index].target.x - this.players[index].position.x);
                    int dz = Math.abs(this.players[index].target.z - this.players[index].position.z);
                    // Within 0.5 of the target point on both axes the player stays where it is.
                    // Otherwise a mostly-z move uses animation 23 and a mostly-x move uses 15 or
                    // 19 by direction, mirrored for player 1.
                    if ((dx < 4096) && (dz < 4096)) {
                        this.players[index].state = 3;
                        break;
                    }
                    if (dz > dx) {
                        playAnimation(23, 2, true, index);
                    } else if (index == 1) {
                        if (this.players[index].target.x <= this.players[index].position.x) {
                            playAnimation(19, 2, true, index);
                        } else {
                            playAnimation(15, 2, true, index);
                        }
                    } else if (this.players[index].target.x <= this.players[index].position.x) {
                        playAnimation(15, 2, true, index);
                    } else {
                        playAnimation(19, 2, true, index);
                    }
                    this.players[index].state = 10;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves player index one step toward its target point along the unit direction: 0.05 in x and
     * about 0.0166 (136) in z per call. It snaps to the point and returns true once the squared
     * distance is under 328, a distance of about 0.2. A new Point3 is created on every call.
     */
    private boolean stepToTarget(int index) {
        Point3 offset = new Point3();
        offset.x = (this.players[index].target.x - this.players[index].position.x);
        offset.z = (this.players[index].target.z - this.players[index].position.z);
        if (fixedMul(offset.x, offset.x) + fixedMul(offset.z, offset.z) < 328) {
            placePlayer(this.players[index].target.x, this.players[index].target.z, index);
            return true;
        }
        normalize(offset);
        nudgePlayer(fixedMul(offset.x, 409), fixedMul(offset.z, 136), index);
        return false;
    }

    /**
     * Sends player index to a new waiting spot while players[0] is in state 3, then starts the matching
     * walk animation and sets state 10. Depth, in tenths of a unit, comes from waitDepth: 1 gives
     * 11.5–12.5, 2 gives 9.0–11.5, and 3 gives 4.0–8.0. waitDepth 1 switches to 4.0–6.0 on 9
     * draws in 11 while the player is within 7.0 of the centre line.
     */
    private void planWaitingSpot(int index) {
        if (this.players[0].state == 3) {
            int depth;
            switch (this.waitDepth) {
                case 2:
                    depth = randomRange(90, 115);
                    break;
                case 3:
                    depth = randomRange(40, 80);
                    break;
                default:
                    depth = randomRange(115, 125);
                    break;
            }
            int side;
            // Single mode x is 1.0–1.5 when the player is deeper than 6.4 and 0.5–1.0 otherwise, on
            // the player's own side. doubles uses 1.48–2.97 instead (randomRange(150, 300) × 81)
            // and puts player 1 at negative z.
            if (this.players[index].position.z > 52428) {
                side = randomRange(10, 15);
            } else {
                side = randomRange(5, 10);
            }
            if (this.players[index].position.x < 0) {
                side = -side;
            }
            if ((this.waitDepth == 1) && (randomRange(0, 10) < 9) && (Math.abs(this.players[index].position.z) < 57344)) {
                depth = randomRange(40, 60);
            }
            if (this.doubles) {
                if (index == 1) {
                    int wide = randomRange(150, 300);
                    if (this.players[1].position.x < 0) {
                        this.players[1].target.x = (-fixedMul(wide << 13, 81));
                    } else {
                        this.players[1].target.x = fixedMul(wide << 13, 81);
                    }
                    this.players[1].target.z = (-fixedMul(depth << 13, 819));
                } else {
                    int wide = randomRange(150, 300);
                    if (this.players[index].position.x < 0) {
                        this.players[index].target.x = (-fixedMul(wide << 13, 81));
                    } else {
                        this.players[index].target.x = fixedMul(wide << 13, 81);
                    }
                    this.players[index].target.z = fixedMul(depth << 13, 819);
                }
            } else {
                this.players[index].target.x = fixedMul(intToFixed(side), 819);
                this.players[index].target.z = fixedMul(intToFixed(depth), 819);
            }
            this.players[index].target.y = 0;
            // A mostly-z move uses animation 23, and a mostly-x move uses 15 or 19 by direction,
            // mirrored for player 1.
            int dx = Math.abs(this.players[index].target.x - this.players[index].position.x);
            if (Math.abs(this.players[index].target.z - this.players[index].position.z) > dx) {
                playAnimation(23, 2, true, index);
            } else if (this.players[index].target.x <= this.players[index].position.x) {
                if (index == 1) {
                    playAnimation(19, 2, true, index);
                } else {
                    playAnimation(15, 2, true, index);
                }
            } else if (index == 1) {
                playAnimation(15, 2, true, index);
            } else {
                playAnimation(19, 2, true, index);
            }
            this.players[index].state = 10;
        }
    }

    /**
     * Works like stepToTarget, but snaps when the true distance is under 328 (about 0.04) and steps by
     * walkStep on both axes. Arrival also sets arrived, which keeps case 3 from planning again.
     */
    private boolean walkToTarget(int index) {
        this.tmpVec2.x = (this.players[index].target.x - this.players[index].position.x);
        this.tmpVec2.z = (this.players[index].target.z - this.players[index].position.z);
        if (fixedSqrt(fixedMul(this.tmpVec2.x, this.tmpVec2.x) + fixedMul(this.tmpVec2.z, this.tmpVec2.z)) < 328) {
            placePlayer(this.players[index].target.x, this.players[index].target.z, index);
            this.players[index].arrived = true;
            return true;
        }
        normalize(this.tmpVec2);
        nudgePlayer(fixedMul(this.tmpVec2.x, this.walkStep), fixedMul(this.tmpVec2.z, this.walkStep), index);
        return false;
    }

    // Predicts where the current flight lands and sends the player toward it.
    private void chaseLanding(int index) {
        // The landing is found by stepping the same closed-form flight as updateBall, in ticks
        // of 81 from flightOrigin, until y reaches 0 or below. Bounces and plane hits are not
        // modelled.
        int time = 0;
        int reach = 0;
        int landX = this.flightOrigin.x;
        int landY = this.flightOrigin.y;
        int landZ = this.flightOrigin.z;
        int liftForce = fixedMul(Math.abs(this.ballVelocity.y), this.spinLift);
        int side = index == 1 ? 8192 : -8192;
        while (landY > 0) {
            time += 81;
            int timeSquared = fixedMul(time, time);
            int drift = fixedMul(this.ballVelocity.z > 0 ? fixedMul(-this.drag, timeSquared) : fixedMul(this.drag, timeSquared), 4096);
            int fall = fixedMul(fixedMul(liftForce - this.drag - 80281, 4096), timeSquared);
            landX = this.flightOrigin.x + fixedMul(this.ballVelocity.x, time);
            landY = this.flightOrigin.y + fixedMul(this.ballVelocity.y, time) + fall;
            landZ = this.flightOrigin.z + fixedMul(this.ballVelocity.z, time) + drift;
        }
        // If the landing is already behind the player's line, or on a first-server turn, the player
        // keeps its z. Otherwise it goes 2.5 behind the landing, but never nearer than 4.0 to the
        // centre line.
        if (((side < 0) && (landZ > this.players[index].position.z)) || ((side > 0) && (landZ < this.players[index].position.z)) || (TennisGameCanvas.firstServerTurn)) {
            this.players[index].target.z = this.players[index].position.z;
        } else if (side < 0) {
            this.players[index].target.z = (landZ + 20480);
            if (this.players[index].target.z < 32768) {
                this.players[index].target.z = 32768;
            }
        } else {
            this.players[index].target.z = (landZ - 20480);
            if (this.players[index].target.z > -32768) {
                this.players[index].target.z = -32768;
            }
        }
        // reach is how far along the heading the new z line lies. Only side < 0 uses it, to move x
        // along ballDirection; x is then pulled 0.5 toward the centre.
        int directionZ = fixedMul(this.ballDirection.z, side);
        int gap = this.players[index].target.z - fixedMul(this.flightOrigin.z, side);
        if (directionZ != 0) {
            reach = Math.abs(fixedDiv(gap, directionZ));
        }
        if (side < 0) {
            this.players[index].target.x = (landX + fixedMul(this.ballDirection.x, reach));
        } else {
            this.players[index].target.x = landX;
        }
        if (this.players[index].target.x < 0) {
            this.players[index].target.x += 4096;
        } else {
            this.players[index].target.x -= 4096;
        }
        // Player 1 stops here, without entering state 11, unless its target and player 0 are strictly on
        // opposite sides of x = 0.
        if (index == 1) {
            if (((this.players[0].position.x <= 0) || (this.players[index].target.x >= 0))
                    && ((this.players[0].position.x >= 0) || (this.players[index].target.x <= 0))) {
                return;
            }
        }
        // On serve turns the target x is replaced by the point where the launch heading, extended
        // by 100.0, crosses the player's z line. Player 1 also keeps its own z.
        if ((TennisGameCanvas.firstServerTurn) || (TennisGameCanvas.secondServerTurn)) {
            this.tmpVec2.set(this.ballVelocity.x, this.ballVelocity.y, this.ballVelocity.z);
            normalize(this.tmpVec2);
            this.tmpVec2.x = fixedMul(this.tmpVec2.x, 819200);
            this.tmpVec2.y = 0;
            this.tmpVec2.z = fixedMul(this.tmpVec2.z, 819200);
            int before = signedDistance(this.ballPos.z, side, this.players[index].position.z);
            int after = signedDistance(this.tmpVec2.z, side, this.players[index].position.z);
            if ((before > 270) && (after < 270)) {
                int t = fixedDiv(before - 270, before - after);
                int prevWeight = 8192 - t;
                if (index == 1) {
                    int crossX = fixedMul(prevWeight, this.ballPos.x) + fixedMul(t, this.tmpVec2.x);
                    this.players[index].target.x = crossX;
                    this.players[index].target.z = this.players[index].position.z;
                } else {
                    this.players[index].target.x = fixedMul(prevWeight, this.ballPos.x) + fixedMul(t, this.tmpVec2.x);
                }
            }
        }
        // The player then waits in state 11 from now before it starts walking.
        this.players[index].state = 11;
        this.players[index].waitStart = System.currentTimeMillis();
    }

    /**
     * Places a player's spot in a 3 × 3 grid. The x columns split at ±3.0 with outer edges at ±8.0,
     * and the depth rows are 11.0–16.0 (zones 1–3), 7.5–11.0 (4–6) and 4.0–7.5 (7–9). Depth is −z
     * for players 0 and 1 and z otherwise. Anything outside the grid returns 2, the same as the deep
     * centre cell. Example: player 2 at (−4.0, 12.0) is zone 1.
     */
    private byte classifyZone(Point3 point, int index) {
        int x = point.x;
        int depth = index <= 1 ? -point.z : point.z;
        if (x >= -24576 && x <= 24576 && depth >= 90112 && depth <= 131072) {
            return 2;
        }
        if (x >= -65536 && x < -24576 && depth >= 90112 && depth <= 131072) {
            return 1;
        }
        if (x > 24576 && x <= 65536 && depth >= 90112 && depth <= 131072) {
            return 3;
        }
        if (x >= -24576 && x <= 24576 && depth >= 61440 && depth < 90112) {
            return 5;
        }
        if (x >= -65536 && x < -24576 && depth >= 61440 && depth < 90112) {
            return 4;
        }
        if (x > 24576 && x <= 65536 && depth >= 61440 && depth < 90112) {
            return 6;
        }
        if (x >= -24576 && x <= 24576 && depth >= 32768 && depth < 61440) {
            return 8;
        }
        if (x >= -65536 && x < -24576 && depth >= 32768 && depth < 61440) {
            return 7;
        }
        if (x > 24576 && x <= 65536 && depth >= 32768 && depth < 61440) {
            return 9;
        }
        return 2;
    }

    /**
     * Decides whether player index strikes the body crossing its line this tick; before and after are
     * the signed distances from updateComputerPlayer. It gives up for the wrong direction of travel
     * (players 2 and 3 need ballDirection.z > 0 and player 1 needs < 0), above maxHitHeight, for a crossing
     * deeper than 11.0 before any ground touch, after more than two touches, or when the crossing
     * x is more than returnReach from the player.
     */
    private void tryReturn(int before, int after, int index) {
        if ((((index == 2) || (index == 3)) && (this.ballDirection.z <= 0)) || ((index == 1) && (this.ballDirection.z >= 0))) {
            return;
        }
        if (this.ballPos.y > this.maxHitHeight) {
            return;
        }
        if (((this.bounceCount == 0) && (this.players[index].position.z > 90112)) || (this.bounceCount > 2)) {
            return;
        }
        byte partner;
        // partner is the player whose position steers the aim; in single mode it is player 0.
        if (this.doubles) {
            if (index == 1) {
                partner = this.lastComputerStriker;
            } else {
                partner = this.lastNearStriker;
            }
        } else {
            partner = 0;
        }
        // The crossing point is interpolated as in applyBounce; for example, t = 0.667 puts it two
        // thirds of the way from previousBallPos to ballPos.
        int t = fixedDiv(before - 270, before - after);
        int prevWeight = 8192 - t;
        int hitX = fixedMul(prevWeight, this.previousBallPos.x) + fixedMul(t, this.ballPos.x);
        int hitY = fixedMul(prevWeight, this.previousBallPos.y) + fixedMul(t, this.ballPos.y);
        if (!((hitX > this.players[index].position.x - this.returnReach) && (hitX < this.players[index].position.x + this.returnReach))) {
            return;
        }
        // A crossing higher than 1.8 (14745) starts animation 0 already at step 2. Lower ones pick
        // 6 or 11 by side, mirrored for player 1.
        if (hitY > 14745) {
            playAnimation(0, 2, false, index);
            this.players[index].animationStep = 2;
        } else if (index == 1) {
            if (hitX < this.players[index].position.x) {
                playAnimation(11, 2, false, index);
            } else {
                playAnimation(6, 2, false, index);
            }
        } else if (hitX < this.players[index].position.x) {
            playAnimation(6, 2, false, index);
        } else {
            playAnimation(11, 2, false, index);
        }
        // After a boosted serve, a hardServeReturnLimit of 6 makes the player miss on draws 7 to 10, which is 4
        // in 11, and the flag stays set. A hit clears it.
        if (this.hardServe) {
            if (randomRange(0, 10) > this.hardServeReturnLimit) {
                playerServiceWinners++;
                return;
            }
            this.hardServe = false;
        }
        int sideAim = 0;
        int lift = 0;
        int power = 0;
        int spin = 0;
        int courtHalfWidth = this.doubles ? 36741 : 25518;
        int towardFirst;
        int towardSecond;
        if (index == 1) {
            this.tmpVec2.x = (courtHalfWidth - this.players[index].position.x);
            this.tmpVec2.y = 8192;
            this.tmpVec2.z = (97361 - this.players[index].position.z);
            normalize(this.tmpVec2);
            towardFirst = Math.abs(this.tmpVec2.x);
            this.tmpVec2.x = (-courtHalfWidth - this.players[index].position.x);
            this.tmpVec2.y = 8192;
            this.tmpVec2.z = (97361 - this.players[index].position.z);
            normalize(this.tmpVec2);
            towardSecond = Math.abs(this.tmpVec2.x);
        } else {
            this.tmpVec2.x = (-courtHalfWidth - this.players[index].position.x);
            this.tmpVec2.y = 8192;
            this.tmpVec2.z = (-97361 - this.players[index].position.z);
            normalize(this.tmpVec2);
            towardFirst = Math.abs(this.tmpVec2.x);
            this.tmpVec2.x = (courtHalfWidth - this.players[index].position.x);
            this.tmpVec2.y = 8192;
            this.tmpVec2.z = (-97361 - this.players[index].position.z);
            normalize(this.tmpVec2);
            towardSecond = Math.abs(this.tmpVec2.x);
        }
        // Lift and power depend on the body's height at the strike. For example, height 0 gives
        // lift 410 + 1638 = 2048 (0.25) and power 18.0.
        if (this.ballPos.y <= 3745) {
            lift = fixedMul(410, 8192 - fixedDiv(this.ballPos.y, 3745)) + 1638;
            power = 147456;
        } else if ((this.ballPos.y > 3745) && (this.ballPos.y <= 7490)) {
            lift = fixedMul(410, 8192 - fixedDiv(this.ballPos.y - 3745, 3745)) + 1228;
            power = 155648;
        } else if ((this.ballPos.y > 7490) && (this.ballPos.y <= 12484)) {
            lift = fixedMul(164, 8192 - fixedDiv(this.ballPos.y - 7490, 4994)) + 1146;
            power = 163840;
        } else if (this.ballPos.y > 12484) {
            lift = 819;
            power = 196608;
        }
        int forward;
        // Forward depends on the player's depth, and a high body close to the centre line gets a
        // flat, powerful shot instead. The forward value is negated for players 2 and 3, so their
        // shots head toward −z.
        if (((index == 1) && (this.players[1].position.z <= -82386)) || ((index != 1) && (this.players[index].position.z >= 82386))) {
            forward = fixedMul(574, 8192 - fixedDiv(114688 - Math.abs(this.players[index].position.z), 32302)) + 6389;
            spin = randomRange(500, 1000);
        } else if (((index == 1) && (this.players[1].position.z > -82386) && (this.players[1].position.z <= -44236))
                || ((index != 1) && (this.players[index].position.z < 82386) && (this.players[index].position.z >= 44236))) {
            forward = fixedMul(574, 8192 - fixedDiv(82386 - Math.abs(this.players[index].position.z), 38150)) + 5570;
            spin = randomRange(500, 1000);
        } else if (this.ballPos.y > 12484) {
            lift = -819;
            forward = 7782;
            power = 212992;
        } else {
            forward = 5324;
            spin = randomRange(1000, 1500);
        }
        if (index != 1) {
            forward = -forward;
        }
        // accuracy = aimAccuracy / 10; for example, 5 gives 4095 (0.5), which scales the corner
        // aims.
        byte zone = classifyZone(this.players[index].position, index);
        int accuracy = fixedMul(this.aimAccuracy * 8192, 819);
        switch (zone) {
            // Side cells: the full corner aim is used when randomRange(20, 40) / 10 (2 to 4) is
            // below difficulty and the partner is more than 3.0 away in x, so difficulty 2 never
            // passes the draw. Otherwise the aim is scaled by accuracy. A player beyond ±3.7 aims
            // back inward by 0.15.
            case 1:
            case 3:
                if ((this.difficulty >= 2) && (randomRange(20, 40) / 10 < this.difficulty) && (Math.abs(this.players[index].position.x - this.players[partner].position.x) > 24576)) {
                    if (index == 1) {
                        sideAim = zone == 1 ? towardFirst : -towardSecond;
                    } else {
                        sideAim = zone == 1 ? towardSecond : -towardFirst;
                    }
                } else if (index == 1) {
                    sideAim = zone == 1 ? fixedMul(towardFirst, accuracy) : -fixedMul(towardSecond, accuracy);
                } else {
                    sideAim = zone == 1 ? -fixedMul(towardFirst, accuracy) : fixedMul(towardSecond, accuracy);
                }
                if (this.players[index].position.x > 30310) {
                    sideAim = -1228;
                    break;
                }
                if (this.players[index].position.x < -30310) {
                    sideAim = 1228;
                }
                break;
            // Deep centre: while the partner is beyond −4.5 in z, downShotChance draws in 11 give players
            // 2 and 3 a short down shot set by depth, which becomes a low, flat shot while
            // their animation is 0. The aim still follows the player's side, scaled by accuracy.
            case 2:
                if ((this.players[partner].position.z > -36864) && (randomRange(0, 10) < this.downShotChance)) {
                    if ((index != 1) && (this.players[index].position.z >= 82386)) {
                        this.downShot = true;
                        accuracy = 8192 - fixedDiv(Math.abs(this.ballPos.y), 12484);
                        lift = fixedMul(410, accuracy) + 3276;
                        forward = 5324;
                        power = 90112;
                        spin = 3000;
                    } else if ((index != 1) && (this.players[index].position.z < 82386) && (this.players[index].position.z >= 44236)) {
                        this.downShot = true;
                        lift = 3276;
                        forward = 4096;
                        power = 90112;
                        spin = 4000;
                    } else if (index != 1) {
                        this.downShot = true;
                        lift = 3276;
                        forward = 3276;
                        power = 90112;
                        spin = 4000;
                    }
                    if (index != 1) {
                        forward = -forward;
                    }
                    if (this.players[index].animation == 0) {
                        lift = -163;
                        power = 163840;
                        forward = index != 1 ? -3276 : 3276;
                    }
                }
                if (index == 1) {
                    if (this.players[index].position.x < 0) {
                        sideAim = fixedMul(towardFirst, accuracy);
                        break;
                    }
                    sideAim = -fixedMul(towardSecond, accuracy);
                    break;
                }
                if (this.players[index].position.x < 0) {
                    sideAim = fixedMul(towardSecond, accuracy);
                    break;
                }
                sideAim = -fixedMul(towardFirst, accuracy);
                break;
            // Middle and front side cells: at aimAccuracy 8 or more the aim reacts to the
            // partner's walk animation (15 or 19); otherwise it follows the partner's side of the
            // centre.
            case 4:
            case 6:
            case 7:
            case 9:
                if ((this.aimAccuracy >= 8) && ((this.players[partner].animation == 15) || (this.players[partner].animation == 19))) {
                    if (index == 1) {
                        if ((zone == 4) && (this.players[partner].animation == 19)) {
                            sideAim = -fixedMul(towardSecond, accuracy);
                            break;
                        }
                        if ((zone == 6) && (this.players[partner].animation == 15)) {
                            sideAim = fixedMul(towardFirst, accuracy);
                            break;
                        }
                        sideAim = (zone != 4) && (zone != 7) ? -fixedMul(towardSecond, accuracy) : fixedMul(towardFirst, accuracy);
                        break;
                    }
                    if ((zone == 4) && (this.players[partner].animation == 19)) {
                        sideAim = fixedMul(towardSecond, accuracy);
                        break;
                    }
                    if ((zone == 6) && (this.players[partner].animation == 15)) {
                        sideAim = -fixedMul(towardFirst, accuracy);
                        break;
                    }
                    sideAim = (zone != 4) && (zone != 7) ? fixedMul(towardSecond, accuracy) : -fixedMul(towardFirst, accuracy);
                    break;
                }
                if (index == 1) {
                    if (this.players[partner].position.x < 0) {
                        sideAim = fixedMul(towardFirst, accuracy);
                        break;
                    }
                    sideAim = -fixedMul(towardSecond, accuracy);
                    break;
                }
                if (this.players[partner].position.x <= 0) {
                    sideAim = fixedMul(towardSecond, accuracy);
                    break;
                }
                sideAim = -fixedMul(towardFirst, accuracy);
                break;
            // Centre middle and front cells: jumpShotChance draws in 11 switch to the low-power
            // lifted shots also used for jump shots, without setting jumpShot. The aim then follows
            // the partner's side.
            case 5:
            case 8:
                if (randomRange(0, 10) < this.jumpShotChance) {
                    if (((index == 1) && (this.players[1].position.z <= -82386)) || ((index != 1) && (this.players[index].position.z >= 82386))) {
                        if (this.ballPos.y > 8192) {
                            lift = fixedMul(819, accuracy) + 2048;
                            forward = 7782;
                            power = 73728;
                            spin = 1000;
                        } else {
                            lift = fixedMul(245, accuracy) + 2867;
                            forward = 7782;
                            power = 73728;
                            spin = 1300;
                        }
                    } else if (((index == 1) && (this.players[1].position.z > -82386) && (this.players[1].position.z <= -44236))
                            || ((index != 1) && (this.players[index].position.z < 82386) && (this.players[index].position.z >= 44236))) {
                        int ramp = 8192 - fixedDiv(82386 - Math.abs(this.players[index].position.z), 38150);
                        lift = fixedMul(410, ramp) + 2457;
                        forward = fixedMul(409, ramp) + 4915;
                        power = 81920;
                        spin = 3000;
                    } else {
                        lift = 2457;
                        forward = 3686;
                        power = 90112;
                        spin = -2000;
                    }
                    if (index != 1) {
                        forward = -forward;
                    }
                }
                if (index == 1) {
                    if (this.players[partner].position.x < 0) {
                        sideAim = fixedMul(towardFirst, accuracy);
                        break;
                    }
                    sideAim = -fixedMul(towardSecond, accuracy);
                    break;
                }
                if (this.players[partner].position.x <= 0) {
                    sideAim = fixedMul(towardSecond, accuracy);
                    break;
                }
                sideAim = -fixedMul(towardFirst, accuracy);
                break;
            default:
                break;
        }
        // forwardScale / 10 scales only the forward component; for example, 8 gives 0.8.
        int scaledForward = fixedMul(forward, fixedMul(this.forwardScale * 8192, 819));
        this.tmpVec.set(sideAim, lift, scaledForward);
        TennisGameCanvas.playHitSound();
        launchBall(this.tmpVec, power, 0, spin * 8192);
        // lastComputerStriker records the striker for player 1's next tryReturn.
        this.lastComputerStriker = ((byte) index);
        // doubles follow-up. After player 1 strikes, the far players split as in tryStrike. After
        // a far player strikes, player 1 moves beside player 0 only if the body's crossing of player 1's line
        // is at least 3.0 away and not on the opposite side from player 0; otherwise it chases
        // through chaseLanding(1).
        if (this.doubles) {
            this.tmpVec2.x = fixedMul(this.ballDirection.x, 819200);
            this.tmpVec2.y = 0;
            this.tmpVec2.z = fixedMul(this.ballDirection.z, 819200);
            int spread = fixedMul(randomRange(3700, 5500) << 13, 8);
            if (index == 1) {
                this.lastNearStriker = 1;
                int distFar = signedDistance(this.ballPos.z, -8192, this.players[2].position.z);
                int tFar = fixedDiv(distFar - 270, distFar - signedDistance(this.tmpVec2.z, -8192, this.players[2].position.z));
                int crossFar = fixedMul(8192 - tFar, this.ballPos.x) + fixedMul(tFar, this.tmpVec2.x);
                int distOther = signedDistance(this.ballPos.z, -8192, this.players[3].position.z);
                int tOther = fixedDiv(distOther - 270, distOther - signedDistance(this.tmpVec2.z, -8192, this.players[3].position.z));
                int crossOther = fixedMul(8192 - tOther, this.ballPos.x) + fixedMul(tOther, this.tmpVec2.x);
                if (Math.abs(this.players[2].position.x - crossFar) < Math.abs(this.players[3].position.x - crossOther)) {
                    chaseLanding(2);
                    int shifted = this.players[2].target.x < 0 ? this.players[2].target.x + spread : this.players[2].target.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.players[3].target.x = clamped;
                    this.players[3].target.z = this.players[3].position.z;
                    this.players[3].state = 11;
                    this.players[3].waitStart = System.currentTimeMillis();
                } else {
                    chaseLanding(3);
                    int shifted = this.players[3].target.x < 0 ? this.players[3].target.x + spread : this.players[3].target.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.players[2].target.x = clamped;
                    this.players[2].target.z = this.players[2].position.z;
                    this.players[2].state = 11;
                    this.players[2].waitStart = System.currentTimeMillis();
                }
            } else {
                int distPartner = signedDistance(this.ballPos.z, -8192, this.players[1].position.z);
                int tPartner = fixedDiv(distPartner - 270, distPartner - signedDistance(this.tmpVec2.z, -8192, this.players[1].position.z));
                int crossPartner = fixedMul(8192 - tPartner, this.ballPos.x) + fixedMul(tPartner, this.tmpVec2.x);
                if ((Math.abs(this.players[1].position.x - crossPartner) >= 24576) && ((this.players[0].position.x >= 0) || (crossPartner <= 0))
                        && ((this.players[0].position.x <= 0) || (crossPartner >= 0))) {
                    int shifted = this.players[0].position.x < 0 ? this.players[0].position.x + spread : this.players[0].position.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.players[1].target.x = clamped;
                    this.players[1].target.z = this.players[1].position.z;
                    this.players[1].state = 11;
                    this.players[1].waitStart = System.currentTimeMillis();
                } else {
                    chaseLanding(1);
                }
            }
        }
        // Both the striker and player 0 go back to waiting.
        this.players[0].state = 3;
        this.players[index].state = 3;
        // After a far player strikes, waitDepth takes levelWaitDepth when the zone test or the crossing
        // test (more than 3.5 from player 0) passes; planWaitingSpot then uses that depth range.
        if (index > 1) {
            this.tmpVec2.x = fixedMul(this.ballDirection.x, 819200);
            this.tmpVec2.y = 0;
            this.tmpVec2.z = fixedMul(this.ballDirection.z, 819200);
            int distPlayer = signedDistance(this.ballPos.z, 8192, this.players[0].position.z);
            int tPlayer = fixedDiv(distPlayer - 270, distPlayer - signedDistance(this.tmpVec2.z, 8192, this.players[0].position.z));
            int crossPlayer = fixedMul(8192 - tPlayer, this.ballPos.x) + fixedMul(tPlayer, this.tmpVec2.x);
            byte playerZone = classifyZone(this.players[0].position, 0);
            if ((playerZone == 1) || (playerZone == 3) || (playerZone == 4) || (playerZone == 6) || (Math.abs(this.players[0].position.x - crossPlayer) > 28672)) {
                this.waitDepth = this.levelWaitDepth;
            }
        }
        // arrived = false lets planWaitingSpot reposition this player on a later pass.
        this.players[index].arrived = false;
    }

    /**
     * Moves a player to (x, z) on the ground and refreshes its screen anchor; y is left alone.
     */
    public void placePlayer(int x, int z, int index) {
        this.players[index].position.x = x;
        this.players[index].position.z = z;
        projectPlayer(index);
    }

    /**
     * Same as placePlayer, but relative to the player's current spot.
     */
    private void nudgePlayer(int dx, int dz, int index) {
        this.players[index].position.x += dx;
        this.players[index].position.z += dz;
        projectPlayer(index);
    }

    /**
     * Applies player input scaled by scale. Nothing moves during a playing swing (mode 2,
     * animation 6 or 11). A pure sideways move in state 3 first only switches to the sidestep
     * animation and moves from the next call on; the pairing of 15 and 19 with a direction is
     * mirrored between near and far players. Any other move in state 3 uses animation 23.
     */
    public void movePlayer(int dx, int dz, int scale, int index) {
        int moveX = fixedMul(dx, scale);
        int moveZ = fixedMul(dz, scale);
        if ((this.players[index].animationMode == 2) && ((this.players[index].animation == 6) || (this.players[index].animation == 11))) {
            return;
        }
        if ((this.players[index].state == 3) && (moveZ == 0)) {
            if ((index != 0) && (index != 1)) {
                if (moveX > 0) {
                    if (this.players[index].animation != 19) {
                        playAnimation(19, 2, true, index);
                    } else {
                        this.players[index].position.x += moveX;
                    }
                } else if (this.players[index].animation != 15) {
                    playAnimation(15, 2, true, index);
                } else {
                    this.players[index].position.x += moveX;
                }
            } else if (moveX > 0) {
                if (this.players[index].animation != 15) {
                    playAnimation(15, 2, true, index);
                } else {
                    this.players[index].position.x += moveX;
                }
            } else if (this.players[index].animation != 19) {
                playAnimation(19, 2, true, index);
            } else {
                this.players[index].position.x += moveX;
            }
        } else {
            if (this.players[index].state == 3) {
                playAnimation(23, 2, true, index);
            }
            this.players[index].position.x += moveX;
            this.players[index].position.z += moveZ;
        }
        projectPlayer(index);
    }

    /**
     * Projects a player's ground point (y = 0) with the same perspective as updateScreenPos, without
     * the −1, into screenX and screenY, which the draw methods use as the player's screen anchor.
     * Example: (0, 0) gives (88, 139).
     */
    private void projectPlayer(int index) {
        int projX = fixedMul(this.players[index].position.x, 77941) + fixedMul(this.players[index].position.z, 0) + 0;
        int projY = fixedMul(this.players[index].position.x, 0) + fixedMul(this.players[index].position.z, 24065) - 14294;
        int depth = fixedMul(this.players[index].position.x, 0) + fixedMul(this.players[index].position.z, 7791) + 595159;
        int ndcX = fixedDiv(projX, depth);
        int ndcY = fixedDiv(projY, depth);
        int pixelX = fixedMul(ndcX, 819200) - 98304 + 819200;
        int pixelY = -fixedMul(ndcY, 819200) + 303104 + 819200;
        this.players[index].screenX = fixedToInt(pixelX);
        this.players[index].screenY = fixedToInt(pixelY);
    }

    /**
     * While player 0 is aiming (state 5), draws a 1 × 2 white marker at aimPoint, then one meter
     * bar.
     */
    public void drawServeMeter(Graphics graphics) {
        if (this.players[0].state == 5) {
            int projX = fixedMul(this.aimPoint.x, 77941) + fixedMul(this.aimPoint.y, 0) + fixedMul(this.aimPoint.z, 0) + 0;
            int projY = fixedMul(this.aimPoint.x, 0) + fixedMul(this.aimPoint.y, 74133) + fixedMul(this.aimPoint.z, 24065) - 14294;
            int depth = fixedMul(this.aimPoint.x, 0) + fixedMul(this.aimPoint.y, -2529) + fixedMul(this.aimPoint.z, 7791) + 595159;
            int ndcX = fixedDiv(projX, depth);
            int ndcY = fixedDiv(projY, depth);
            int pixelX = fixedMul(ndcX, 819200) - 98304 + 819200;
            int pixelY = -fixedMul(ndcY, 819200) + 303104 + 819200;
            this.drawX = fixedToInt(pixelX);
            this.drawY = fixedToInt(pixelY);
            graphics.setClip(this.drawX, this.drawY, 1, 2);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(this.drawX, this.drawY, 1, 2);
        }
        // The bar goes to the highest-numbered active player whose state is −5, 0 or 1, 20 pixels
        // left of its anchor: a 5 × 25 black box with a red fill of meterCharge's integer part in
        // pixels, rising from the bottom. meterCharge is shared, so the fill is the same for any
        // player.
        for (int i = 3; i >= 0; i--) {
            if ((!this.doubles && ((i == 3) || (i == 1)))
                    || ((this.players[i].state != -5) && (this.players[i].state != 0) && (this.players[i].state != 1))) {
                continue;
            }
            graphics.setClip(this.players[i].screenX - 20, this.players[i].screenY - 35, 5, 25);
            int barHeight = fixedToInt(this.meterCharge);
            graphics.setColor(0);
            graphics.fillRect(this.players[i].screenX - 20, this.players[i].screenY - 10 - 25, 5, 25);
            graphics.setColor(16711680);
            graphics.fillRect(this.players[i].screenX - 20, this.players[i].screenY - 10 - barHeight, 5, barHeight);
            break;
        }
    }

    /**
     * Draws player index's current animation frame anchored at its projected point (screenX, screenY).
     * The frame is the low 16 bits of the A or B table at animation + step, except that idle
     * animations in mode 0 use the animation id as the frame. The width runs to the next frame's
     * left edge, or to the image edge for the last frame in a row.
     */
    public void drawPlayerSprite(boolean background, int index, Graphics graphics) {
        Image image;
        if (background) {
            image = backgroundPassImage;
        } else {
            image = index <= 1 ? playerImage : opponentImage;
        }
        if (null == image) {
            return;
        }
        byte step = this.players[index].animationStep;
        byte base = this.players[index].animation;
        int slot = base + step;
        // The slot must index both tables; if animation + step is out of range nothing is drawn.
        if ((slot >= 0) && (slot < this.spriteFramesA.length) && (slot < this.spriteFramesB.length)) {
            if (index <= 1) {
                int frame;
                if ((this.players[index].animationMode == 0) && ((base == 16) || (base == 18))) {
                    frame = base;
                } else {
                    frame = this.spriteFramesA[base + step] & 0xFFFF;
                }
                int width;
                switch (frame) {
                    case 7:
                    case 17:
                    case 29:
                    case 38:
                    case 42:
                        width = image.getWidth() - this.frameLeftX[frame];
                        break;
                    case 41:
                        width = 26;
                        break;
                    default:
                        width = this.frameLeftX[frame + 1] - this.frameLeftX[frame];
                        break;
                }
                if (!background) {
                    // In doubles player 0 gets a 14 × 9 marker from displayImage above its frame
                    // while TennisGameCanvas.gameState is 4 or 6.
                    if ((index == 0) && (this.doubles) && ((TennisGameCanvas.gameState == 4) || (TennisGameCanvas.gameState == 6))) {
                        int markX = this.players[0].screenX - 14;
                        int markY = this.players[0].screenY - 9 - this.frameHeight[frame];
                        if (null != displayImage) {
                            graphics.setClip(markX, markY, 14, 9);
                            graphics.drawImage(displayImage, markX - 45, markY - 16, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // left centres the frame on screenX, shifted by frameOffsetX. top puts sheet
                    // row frameBaseY at screenY, so frameBaseY is the frame's bottom edge in the
                    // sheet and the clip shows the frameHeight rows above it.
                    int left = this.players[index].screenX - ((width >> 1) + this.frameOffsetX[frame]);
                    int top = this.players[index].screenY - this.frameBaseY[frame] - this.frameOffsetY[frame];
                    graphics.setClip(left, this.players[index].screenY - this.frameHeight[frame] - this.frameOffsetY[frame], width, this.frameHeight[frame]);
                    graphics.drawImage(image, left - this.frameLeftX[frame], top, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                int frame;
                if ((this.players[index].animationMode == 0) && ((base == 9) || (base == 29) || (base == 14))) {
                    frame = base;
                } else {
                    frame = this.spriteFramesB[base + step] & 0xFFFF;
                }
                int width;
                switch (frame) {
                    case 9:
                    case 17:
                    case 25:
                    case 32:
                        width = image.getWidth() - this.frameLeftX2[frame];
                        break;
                    case 28:
                        width = 19;
                        break;
                    case 40:
                        width = 14;
                        break;
                    default:
                        width = this.frameLeftX2[frame + 1] - this.frameLeftX2[frame];
                        break;
                }
                if (!background) {
                    // Sheet B frames have no vertical offset and sit directly on the anchor.
                    int left = this.players[index].screenX - ((width >> 1) + this.frameOffsetX2[frame]);
                    int top = this.players[index].screenY - this.frameBaseY2[frame];
                    graphics.setClip(left, this.players[index].screenY - this.frameHeight2[frame], width, this.frameHeight2[frame]);
                    graphics.drawImage(image, left - this.frameLeftX2[frame], top, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Draws a whole frame from back to front: the background, the HUD, three fixed pieces of
     * displayImage, the players' background pass, the six entries in sortDrawOrder order, and finally
     * drawServeMeter on top. The order comes from the last stepSimulation, so drawing without a step
     * keeps the previous order.
     */
    public void drawCourt(int width, int height, Graphics graphics) {
        if (null != courtImage) {
            // The court image is anchored at its bottom-left corner on the given height. The
            // fallback draws its band and lines at fixed pixel positions.
            graphics.drawImage(courtImage, 0, height, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.setColor(courtColor);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(courtShade);
            graphics.fillRect(0, 0, width, 22);
            graphics.setColor(14794667);
            graphics.fillRect(19, 35, 89, 1);
            graphics.fillRect(2, 107, 124, 1);
            graphics.fillRect(28, 47, 72, 1);
            graphics.fillRect(21, 86, 86, 1);
            graphics.drawLine(19, 35, 2, 107);
            graphics.drawLine(29, 35, 17, 107);
            graphics.fillRect(64, 48, 1, 38);
            graphics.drawLine(98, 35, 110, 107);
            graphics.drawLine(108, 35, 125, 107);
        }
        if (null != standsImage) {
            graphics.drawImage(standsImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // Three fixed 13 × 27 pieces cut from displayImage.
        graphics.setClip(23, 56, 13, 27);
        graphics.drawImage(displayImage, -99, 53, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(81, 56, 13, 27);
        graphics.drawImage(displayImage, -41, 53, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(140, 56, 13, 27);
        graphics.drawImage(displayImage, 18, 53, Graphics.LEFT | Graphics.TOP);
        drawPlayerSprite(true, 2, graphics);
        if (this.doubles) {
            drawPlayerSprite(true, 3, graphics);
            drawPlayerSprite(true, 1, graphics);
        }
        drawPlayerSprite(true, 0, graphics);

        // Walks the sorted entries, farthest first, so nearer entries paint over farther ones.
        int count = this.sortedIndex.length;
        for (int j = 0; j < count; j++) {
            switch (this.sortedIndex[j]) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    int index = this.sortedIndex[j];
                    // Players 1 and 3 are left out when doubles is false, even though they are in
                    // the sort.
                    if ((!this.doubles) && ((index == 1) || (index == 3))) {
                        break;
                    }
                    drawPlayerSprite(false, index, graphics);
                    break;
                }
                case 4:
                    drawBall(graphics);
                    break;
                case 5:
                    // Slot 5 draws three displayImage pieces, placed by its fixed z = 0 key between
                    // the near and far entries.
                    if (null != displayImage) {
                        graphics.setClip(0, 126, 11, 17);
                        graphics.drawImage(displayImage, -111, 113, Graphics.LEFT | Graphics.TOP);
                        int netTop = 86;
                        graphics.setClip(164, netTop, 12, 54);
                        graphics.drawImage(displayImage, -12, netTop - 10, Graphics.LEFT | Graphics.TOP);
                        graphics.setClip(13, 126, 149, 14);
                        graphics.drawImage(displayImage, 13, 76, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                default:
                    break;
            }
        }
        drawServeMeter(graphics);
    }

    // Each entry packs the frame delay in the high 16 bits and the sprite frame in the low 16 bits.
    private void initFrameTables() {
        // Both tables have 43 entries, enough for the highest animation id (40) plus its three
        // steps. playAnimation refuses mode-2 animations at or past this length.
        this.spriteFramesA = new int[43];
        this.spriteFramesB = new int[43];
        this.spriteFramesA[0] = 6553634;
        this.spriteFramesA[1] = 6553635;
        this.spriteFramesA[2] = 6553633;
        this.spriteFramesA[3] = 6553625;
        this.spriteFramesA[4] = 6553626;
        this.spriteFramesA[5] = 13107227;
        this.spriteFramesA[6] = 3604480;
        this.spriteFramesA[7] = 4259841;
        this.spriteFramesA[8] = 4587522;
        this.spriteFramesA[9] = 4915203;
        this.spriteFramesA[10] = 9830404;
        this.spriteFramesA[11] = 3604493;
        this.spriteFramesA[12] = 4259854;
        this.spriteFramesA[13] = 4587535;
        this.spriteFramesA[14] = 9830436;
        this.spriteFramesA[15] = 4259845;
        this.spriteFramesA[16] = 4259846;
        this.spriteFramesA[17] = 4259847;
        this.spriteFramesA[18] = 4259848;
        this.spriteFramesA[19] = 4259849;
        this.spriteFramesA[20] = 4259850;
        this.spriteFramesA[21] = 4259851;
        this.spriteFramesA[22] = 4259852;
        this.spriteFramesA[23] = 16384038;
        this.spriteFramesA[24] = 16384028;
        this.spriteFramesA[25] = 16384017;
        this.spriteFramesA[26] = 6553618;
        this.spriteFramesA[27] = 6553619;
        this.spriteFramesA[28] = 6553620;
        this.spriteFramesA[29] = 6553619;
        this.spriteFramesA[30] = 6553621;
        this.spriteFramesA[31] = 6553622;
        this.spriteFramesA[32] = 6553623;
        this.spriteFramesA[33] = 6553624;
        this.spriteFramesA[34] = 6553637;
        this.spriteFramesA[35] = 6553629;
        this.spriteFramesA[36] = 6553642;
        this.spriteFramesA[37] = 4259870;
        this.spriteFramesA[38] = 4259871;
        this.spriteFramesA[39] = 4259872;
        this.spriteFramesA[40] = 4259879;
        this.spriteFramesA[41] = 4259880;
        this.spriteFramesA[42] = 4259881;

        // An animation plays the entries from its id onward; for example, animation 15 uses
        // entries 15 to 18 over its framesFor(15) = 4 steps.
        this.spriteFramesB[0] = 6553614;
        this.spriteFramesB[1] = 6553615;
        this.spriteFramesB[2] = 6553616;
        this.spriteFramesB[3] = 6553632;
        this.spriteFramesB[4] = 6553617;
        this.spriteFramesB[5] = 6553625;
        this.spriteFramesB[6] = 4915233;
        this.spriteFramesB[7] = 4915234;
        this.spriteFramesB[8] = 4915235;
        this.spriteFramesB[9] = 4915236;
        this.spriteFramesB[10] = 4915237;
        this.spriteFramesB[11] = 4915200;
        this.spriteFramesB[12] = 4915201;
        this.spriteFramesB[13] = 4915203;
        this.spriteFramesB[14] = 4915204;
        this.spriteFramesB[15] = 4259845;
        this.spriteFramesB[16] = 4259846;
        this.spriteFramesB[17] = 4259847;
        this.spriteFramesB[18] = 4259848;
        this.spriteFramesB[19] = 4259850;
        this.spriteFramesB[20] = 4259851;
        this.spriteFramesB[21] = 4259852;
        this.spriteFramesB[22] = 4259853;
        this.spriteFramesB[23] = 13107238;
        this.spriteFramesB[24] = 13107239;
        this.spriteFramesB[25] = 13107240;
        this.spriteFramesB[26] = 6553629;
        this.spriteFramesB[27] = 6553630;
        this.spriteFramesB[28] = 6553631;
        this.spriteFramesB[29] = 6553630;
        this.spriteFramesB[30] = 6553621;
        this.spriteFramesB[31] = 6553622;
        this.spriteFramesB[32] = 6553623;
        this.spriteFramesB[33] = 6553624;
        this.spriteFramesB[34] = 6553609;
        this.spriteFramesB[35] = 6553609;
        this.spriteFramesB[36] = 6553609;
        this.spriteFramesB[37] = 4259866;
        this.spriteFramesB[38] = 4259867;
        this.spriteFramesB[39] = 4259868;
        this.spriteFramesB[40] = 4259858;
        this.spriteFramesB[41] = 4259860;
        this.spriteFramesB[42] = 4259859;
    }

    /**
     * Number of steps in each animation, counted from that id's table slot. Ids not listed have 0
     * steps, so advanceFrames ends them on the first update after their delay.
     */
    private int framesFor(int animation) {
        switch (animation) {
            case 0:
                return 6;
            case 6:
                return 5;
            case 11:
                return 4;
            case 15:
                return 4;
            case 19:
                return 4;
            case 23:
                return 3;
            case 26:
                return 4;
            case 30:
                return 4;
            case 34:
                return 3;
            case 37:
                return 3;
            case 40:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Steps every animation running in mode 2 by wall-clock time. The delay is the high 16 bits of
     * the table entry at index animationStep. Whole delays are added to animationStep and the remainder is
     * kept in frameTime. Example: a 100 ms delay with 250 ms passed adds 2 steps and sets
     * frameTime 50 ms before now. At framesFor(animation) a looping one restarts at 0, and the
     * others fall back to idle: 16 for players 0 and 1, 9 for players 2 and 3.
     */
    public void advanceFrames() {
        // Player 3 is only visited in doubles, and the test below skips player 1 when doubles is
        // off.
        for (int j = this.doubles ? 3 : 2; j >= 0; j--) {
            if (((j != 1) || (this.doubles)) && (this.players[j].animationMode == 2)) {
                int delay;
                if (j <= 1) {
                    if ((this.players[j].animationStep >= 0) && (this.players[j].animationStep <= this.spriteFramesA.length)) {
                        delay = this.spriteFramesA[this.players[j].animationStep] >> 16 & 0xFFFF;
                    } else {
                        delay = framesFor(this.players[j].animation);
                    }
                } else if ((this.players[j].animationStep >= 0) && (this.players[j].animationStep <= this.spriteFramesB.length)) {
                    delay = this.spriteFramesB[this.players[j].animationStep] >> 16 & 0xFFFF;
                } else {
                    delay = framesFor(this.players[j].animation);
                }
                long now = System.currentTimeMillis();
                if (now - this.players[j].frameTime > delay) {
                    int elapsed = (int) (now - this.players[j].frameTime);
                    int steps = elapsed / delay;
                    this.players[j].animationStep += steps;
                    this.players[j].frameTime = (System.currentTimeMillis() - elapsed % delay);
                    if (this.players[j].animationStep >= framesFor(this.players[j].animation)) {
                        if (this.players[j].looping) {
                            this.players[j].animationStep = 0;
                        } else if (j <= 1) {
                            playAnimation(16, 0, false, j);
                        } else {
                            playAnimation(9, 0, false, j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches a player's animation. The id goes into animation, the mode into animationMode (2 is the
     * timed mode that advanceFrames plays), the step into animationStep and the loop flag into looping.
     * Player 0 ignores the idle id 16 while aiming or charging (state 5 or −5). Asking for the
     * current id and mode does nothing, so the timing does not restart each tick.
     */
    public void playAnimation(int animation, int mode, boolean looping, int index) {
        if ((index == 0) && ((this.players[0].state == 5) || (this.players[0].state == -5)) && (animation == 16)) {
            return;
        }
        if ((this.players[index].animation == animation) && (this.players[index].animationMode == mode)) {
            return;
        }
        // Mode 2 rejects ids past the player's table and stamps frameTime, so the first step gets its
        // full delay.
        if (mode == 2) {
            switch (index) {
                case 0:
                case 1:
                    if (animation >= this.spriteFramesA.length) {
                        return;
                    }
                    break;
                case 2:
                case 3:
                    if (animation >= this.spriteFramesB.length) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            this.players[index].frameTime = System.currentTimeMillis();
        }
        this.players[index].animation = ((byte) animation);
        this.players[index].animationMode = ((byte) mode);
        this.players[index].animationStep = 0;
        this.players[index].looping = looping;
    }

    /**
     * Ends a player's movement animation. Walk ids 15, 19 and 23 go to idle (16 or 9), and 26 goes to
     * the standing frame (18 or 29); other ids are left alone.
     */
    public void endWalkAnimation(int index) {
        switch (this.players[index].animation) {
            case 15:
            case 19:
            case 23:
                if (index <= 1) {
                    playAnimation(16, 0, false, index);
                } else {
                    playAnimation(9, 0, false, index);
                }
                break;
            case 26:
                if (index <= 1) {
                    playAnimation(18, 0, false, index);
                } else {
                    playAnimation(29, 0, false, index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds delta to every player's frameTime. advanceFrames measures now − frameTime, so passing the
     * length of a pause keeps animations from jumping ahead after it.
     */
    public void shiftTimers(long delta) {
        if (null != this.players) {
            for (int i = this.players.length - 1; i >= 0; i--) {
                this.players[i].frameTime += delta;
            }
        }
    }
}
