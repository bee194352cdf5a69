/*
 * Simulates one flying body and four player objects in 13-bit fixed point, and draws them in
 * perspective. stepSimulation runs fixed ticks of 81 (about 0.01 time units). In each tick
 * updateAirborne moves the body in closed form and handles crossings of the ground, the z = 0
 * plane and the end planes, then updateAi and updateCarState advance each car's state machine,
 * keyed on GameState.fault. Every strike ends in startJump, and planPath predicts the landing so a
 * receiving car can walk there. Results go to static TennisGameCanvas calls and static tallies.
 * Drawing projects the same points, sorts them by z and cuts sprite frames from packed tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MatchEngine {
    /**
     * Static tally raised by checkLanding when a ground touch is not one of its reported cases.
     * planOvertake also reads it in twoCarMode: while it is 0, car 0 cannot strike when
     * cars[2].rally is 5, and car 1 cannot strike when it is 4.
     */
    public static int missCount;
    /**
     * Static factor that scales ground friction in applyBounce. At 0 a ground bounce leaves the
     * magnitude of angVel.z unchanged.
     */
    public static int windStrength;
    /**
     * Position of the body at the end of the latest tick. updateAirborne copies it into camPos
     * before moving it, so the pair always spans one tick for the crossing tests and for the draw
     * blend.
     */
    private Point3 carPos;
    /**
     * Position one tick earlier. resetCamera can set it equal to the new point, so that no
     * crossing is seen between the two samples.
     */
    private Point3 camPos;
    /**
     * Unit-length copy of angVel, taken at each launch and bounce. The sign of its z picks the
     * side used by the crossing tests and which cars may react.
     */
    private Point3 carVel;
    /**
     * Origin of the current flight segment. Both the closed-form flight in updateAirborne and the
     * landing prediction in planPath measure from it, so every launch and every bounce resets it
     * together with airTimer.
     */
    private Point3 smoothPos;
    /**
     * Velocity of the body at the start of the segment. Gravity, drag and lift are added in closed
     * form on top of it and never change it.
     */
    private Point3 angVel;
    /**
     * Scratch vector for launch directions. shiftGoal leaves the body-to-target vector here, but
     * updateAi and the strikers overwrite it.
     */
    private Point3 tmpVec;
    private Point3 deltaVec;
    private boolean airborne;
    /**
     * Time since the segment began. It grows by 81 (about 0.0099) per tick, and startJump and
     * applyBounce set it back to 0.
     */
    private int airTimer;
    /**
     * Lift factor from spin, limited to ±1.5 after a bounce. Multiplied by |angVel.y| it gives the
     * lift term of the fall equation.
     */
    private int tilt;
    /**
     * Drag term, about 0.0095 times the squared speed at the start of the segment. It pushes
     * against the z motion and is subtracted from the vertical acceleration.
     */
    private int drag;
    /**
     * Spin value. startJump sets it to about 0.105 times its spin argument, and each ground bounce
     * adds a share of the friction; tilt is derived from it.
     */
    private int pitchRate;
    /**
     * Pixel position of the body with its height included, from the second projection in
     * updateScreenPos.
     */
    private int shadowX;
    private int shadowY;
    /**
     * Pixel position of the body's ground point with height ignored, from the first projection in
     * updateScreenPos.
     */
    private int screenX;
    private int screenY;
    /**
     * Ground touches since the last launch; startJump sets it to 0. updateAirborne, checkLanding,
     * planOvertake and tryPass each choose a different outcome for 0, 1, 2 and more touches.
     */
    private int bounceCount;
    /**
     * Set by the requestE shots and the deep-centre shots in tryPass. It changes how the next
     * bounce of either kind is handled, and applyBounce clears it at the end of that bounce.
     */
    private boolean hitWall;
    /**
     * Set by requestB shots. The next ground bounce then keeps 0.8 of angVel.z, and applyBounce
     * clears the flag together with hitWall.
     */
    private boolean onRamp;
    /**
     * Charge of the power meter, filled while a car's fault is -5. drawProgress shows its integer
     * part as bar pixels. It is one field shared by all cars.
     */
    private int jumpHeight;
    /**
     * Speed chosen for a computer serve in updateCarState case 5, between 20.0 and 28.0 according
     * to lastMoveDir.
     */
    private int launchSpeed;
    /**
     * Acceleration of the meter, 150.0 when a meter starts. updateAi flips its sign whenever the
     * charge leaves (0, 25.0], so the meter rises and falls.
     */
    private int gravity = 40960;
    /**
     * Meter velocity, integrated from gravity once per tick.
     */
    private int gravityTimer = 0;
    /**
     * Public bounds around cars[0]'s x. requestOvertake sets them from the predicted crossing, and
     * they return to ±43417 (about ±5.3) when a swing ends or is cancelled.
     */
    public int limitLow = 0;
    public int limitHigh = 0;
    /**
     * When true, cars 1 and 3 take part. When false they are skipped in the updates, the animation
     * and the drawing, and the zone and width limits are narrower.
     */
    public boolean twoCarMode;
    /**
     * Time left over in tick units after the loop in stepSimulation; it is below 81 between calls.
     */
    private int frameAccum;
    /**
     * Fraction, from 0 to 1.0, of the next tick that has already passed. updateScreenPos uses it
     * to blend camPos toward carPos.
     */
    private int lerpWeight;
    /**
     * Packed animation tables: A for cars 0 and 1, B for cars 2 and 3. initFrameTables fills them,
     * and they are indexed by animation id plus step.
     */
    public int[] spriteFramesA;
    public int[] spriteFramesB;
    /**
     * Static tallies raised by updateAirborne, checkLanding and tryPass as outcomes are decided.
     * This class only increments them.
     */
    public static int nearMissLeft;
    public static int nearMissRight;
    public static int skippedPasses;
    public static int blockCount;
    public static int leftPasses;
    public static int leftOvertakes;
    public static int rightOvertakes;
    public static int crashCount;
    public static int leftLaneWins;
    public static int rightLaneWins;
    public static int hazardCount;
    public static int rightBlocks;
    public static int rightPasses;
    public static int leftBlocks;
    public static int leftOvertakeAllowed;
    public static int rightHits;
    /**
     * The four player objects. updateAi and the public input methods drive index 0, and
     * updateCarState drives 2, plus 1 and 3 in twoCarMode. Each car's fault field holds the state
     * number of its machine.
     */
    public GameState[] cars;
    private Random rng;
    /**
     * Set together with requestFlagE and requestFlagB by requestOvertake. While any of them is
     * set, updateAi case 3 tests whether the body's path crosses cars[0], and a planOvertake
     * launch clears all three.
     */
    public boolean overtakeRequested;
    private boolean requestFlagE;
    private boolean requestFlagB;
    /**
     * Set when cars[0] serves at a speed above 27.0. The next tryPass that reaches its check may
     * then miss at random, and a strike clears the flag.
     */
    private boolean speedBoost;
    /**
     * Sweep rate of the aim point, ±0.5 per second. updateSteering flips it at the ends of the
     * sweep.
     */
    private int swayDir;
    /**
     * Pixel position of the aim marker, computed and used by drawProgress.
     */
    private int drawX;
    private int drawY;
    /**
     * Keeps updateCarState case 1 from reacting until the body has been at or above 3.35 (27466)
     * at least once.
     */
    private boolean reachedHalf;
    /**
     * While true, updateAi case 4 keeps moving cars[0] toward its secondary point with tryDrive.
     */
    private boolean passPending;
    /**
     * Parallel arrays of six draw entries. Keys are z values. Index values 0 to 3 mean cars, 4 the
     * body and 5 the items drawn at z = 0.
     */
    private int[] sortedKeys;
    private int[] sortedIndex;
    private Point3 tmpVec2;
    private Point3 tmpVec3;
    /**
     * Aim point for serves. Strikes aim at its x and z with a height of 1.5, and drawProgress
     * marks it while cars[0].fault is 5.
     */
    private Point3 targetPos;
    private byte difficulty;
    /**
     * Counter and limit for the repeat loop of the computer serve in updateCarState cases 6, 7 and
     * 9. The loop runs while frameStep ≤ frameLimit.
     */
    private byte frameStep;
    private byte frameLimit;
    /**
     * Time the serve loop reached its point; case 9 waits 150 ms after it.
     */
    private long actionTime;
    /**
     * Step length per tick for trySteer: 409, about 0.05.
     */
    private int spacing;
    private byte maxRounds;
    private byte speedLimitA;
    private byte speedLimitB;
    private byte laneStyle;
    private byte driveStyle;
    private byte passChance;
    private byte blockChance;
    private byte passLimit;
    private byte lastMoveDir;
    /**
     * Half-width of the band around a car's x in which tryPass accepts a crossing: 9011, about
     * 1.1.
     */
    private int carSpacing;
    /**
     * Height above which tryPass does nothing: 36864, or 4.5. It stays 0 until setDifficulty runs,
     * and tryPass then returns for any positive height.
     */
    private int maxHitHeight;
    private int waitMillis;
    public int camHeight;
    public int camDistance;
    /**
     * Reach box for planOvertake: ±laneWidth in x, shoulderWidth above the car, and up to
     * nearDistance in z. All stay 0 until initPhysics runs.
     */
    private int laneWidth;
    private int shoulderWidth;
    private int nearDistance;
    private int cameraLag;
    /**
     * Strikers recorded for the follow-up logic. In twoCarMode tryPass takes leadCarIndex as car
     * 1's reference car and chaseCarIndex as the reference for cars 2 and 3.
     */
    private byte leadCarIndex;
    private byte chaseCarIndex;
    /**
     * Static images shared by every instance; release clears most of them for all instances at
     * once.
     */
    public static Image shadowImage;
    public static Image carImageLeft;
    public static Image sideImage;
    public static Image carImageRight;
    public static Image carImageFront;
    public static Image skyImage;
    public static String label = null;
    /**
     * Colours drawTrack uses for the flat background when skyImage is null.
     */
    public static int skyColor;
    public static int groundColor;
    public static Image hudImage;
    public static Image spriteSheet;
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
     * The same rectangles for sheet B, used by cars 2 and 3. Sheet B has no vertical offset table.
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
                return -2147483647;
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
     * Places the body at (x, y, z). With keepPrevious the old carPos becomes camPos; without it
     * both are the same point. updateAirborne overwrites camPos at its next run, so the choice
     * only matters to code that reads camPos before then. lerpWeight = 1.0 makes updateScreenPos
     * draw exactly the new point.
     */
    public void resetCamera(int x, int y, int z, boolean keepPrevious) {
        if (keepPrevious) {
            this.camPos.set(this.carPos.x, this.carPos.y, this.carPos.z);
        } else {
            this.camPos.set(x, y, z);
        }
        this.carPos.set(x, y, z);
        this.lerpWeight = 8192;
        updateScreenPos();
    }

    /**
     * Clears the flight parameters but leaves positions, bounceCount, hitWall and onRamp alone.
     * With angVel at 0 and airborne false, updateAirborne then leaves the body where it is.
     */
    public void resetState() {
        this.airTimer = 0;
        this.tilt = 0;
        this.pitchRate = 0;
        this.drag = 0;
        this.airborne = false;
        this.deltaVec.set(0, 0, 0);
        this.angVel.set(0, 0, 0);
    }

    /**
     * Starts a new flight segment from the current carPos. angVel ends at about 1.5 × speed ×
     * direction: deltaVec becomes −speed × direction, and the impulse −1.775 ×
     * (deltaVec·direction) / (|direction|² × 20.45) / 0.058 works out to about 1.497 × speed. A
     * direction longer or shorter than 1.0 therefore scales the launch speed too. Example: speed
     * 24.0 along z = 1.0 gives angVel.z near 35.9.
     */
    private void startJump(Point3 direction, int speed, int offset, int spin) {
        this.bounceCount = 0;
        this.airTimer = 0;
        // The segment origin moves to the launch point, because updateAirborne and planPath
        // measure the flight from it.
        this.smoothPos.set(this.carPos.x, this.carPos.y, this.carPos.z);
        this.angVel.set(0, 0, 0);
        // A spin of 0 means no lift during the flight. tilt below is pitchRate / 8192 / 0.058.
        this.pitchRate = (spin == 0 ? 0 : fixedMul(857, spin));
        this.tilt = fixedDiv(fixedMul(1, this.pitchRate), 475);
        // Drag stays fixed for the whole segment at the value from the launch speed; applyBounce
        // recomputes it from the new velocity.
        this.drag = fixedMul(155, fixedMul(4096, fixedMul(speed, speed)));
        int restitution = -14537;
        this.deltaVec.x = fixedMul(speed, direction.x);
        this.deltaVec.y = fixedMul(speed, direction.y);
        this.deltaVec.z = fixedMul(speed, direction.z);
        // angVel was set to zero above, so this leaves −speed × direction.
        this.deltaVec.x = (this.angVel.x - this.deltaVec.x);
        this.deltaVec.y = (this.angVel.y - this.deltaVec.y);
        this.deltaVec.z = (this.angVel.z - this.deltaVec.z);
        int impulse = fixedDiv(fixedDiv(fixedMul(restitution, dot(this.deltaVec, direction)), fixedMul(dot(direction, direction), 167510)), 475);
        this.angVel.x += fixedMul(impulse, direction.x);
        this.angVel.y += fixedMul(impulse, direction.y);
        this.angVel.z += fixedMul(impulse, direction.z);
        // carVel gets the unit direction; its z sign drives the side logic in updateAirborne and
        // the car states.
        this.carVel.set(this.angVel.x, this.angVel.y, this.angVel.z);
        normalize(this.carVel);
    }

    /**
     * Handles a crossing found by updateAirborne. groundHit is true for the floor and false for a
     * vertical plane crossed on side. before and after are the signed distances to the crossed
     * surface at the start and end of the tick, and they place the body back at the crossing
     * before the new segment starts.
     */
    private void applyBounce(boolean groundHit, int side, int before, int after) {
        int friction = 0;
        if (groundHit) {
            // Ground friction is windStrength × 1.8 × |angVel.y|. It cuts the z speed but keeps
            // its direction: a positive value stays non-negative through Math.abs, and a
            // non-positive one is forced back to non-positive.
            friction = fixedMul(windStrength, fixedMul(14745, Math.abs(this.angVel.y)));
            if (this.angVel.z > 0) {
                this.angVel.z = Math.abs(this.angVel.z - friction);
            } else {
                this.angVel.z += friction;
                if (this.angVel.z > 0) {
                    this.angVel.z = (-this.angVel.z);
                }
            }
            // Rebound strength. hitWall and plain bounces keep 0.8 of the vertical speed, a server
            // turn keeps all of it, and onRamp also keeps 0.8 of the z speed. hitWall additionally
            // caps |angVel.x| at 1.0 and drops the spin.
            if (this.hitWall) {
                this.angVel.y = (-fixedMul(6553, this.angVel.y));
                if (Math.abs(this.angVel.x) > 8192) {
                    this.angVel.x = (this.angVel.x < 0 ? -8192 : 8192);
                }
                this.pitchRate = 0;
            } else if (this.onRamp) {
                this.angVel.z = fixedMul(6553, this.angVel.z);
                this.angVel.y = (-fixedMul(6553, this.angVel.y));
            } else if ((TennisGameCanvas.secondServerTurn) || (TennisGameCanvas.firstServerTurn)) {
                this.angVel.y = (-this.angVel.y);
            } else {
                this.angVel.y = (-fixedMul(6553, this.angVel.y));
            }
            // On every ground branch the body leaves the floor moving upward.
            if (this.angVel.y < 0) {
                this.angVel.y = (-this.angVel.y);
            }
        } else {
            // Plane hit. The unit direction of the last tick has its z component mirrored (z −
            // side × 2 × z × side = −z, since side is ±1.0), and the new z speed is 0.2 ×
            // |angVel.z| along it. Example: angVel.z 30.0 with direction z 0.9 becomes −0.9 × 30.0
            // × 0.2 = −5.4. The x and y speeds are kept.
            this.deltaVec.x = (this.carPos.x - this.camPos.x);
            this.deltaVec.y = (this.carPos.y - this.camPos.y);
            this.deltaVec.z = (this.carPos.z - this.camPos.z);
            normalize(this.deltaVec);
            int reflect = fixedMul(16384, fixedMul(this.deltaVec.z, side));
            this.deltaVec.z = (this.deltaVec.z - fixedMul(side, reflect));
            this.angVel.z = fixedMul(Math.abs(this.angVel.z), this.deltaVec.z);
            this.angVel.z = fixedMul(1638, this.angVel.z);
        }
        this.airTimer = 0;
        // t is the part of the tick that passed before the crossing, with the surface taken at 270
        // (about 0.033). Example: before 4096 and after −1638 give t = 3826 / 5734 ≈ 0.667 (about
        // 5465), so carPos is set two thirds of the way from camPos to its old value.
        int t = fixedDiv(before - 270, before - after);
        int prevWeight = 8192 - t;
        this.carPos.x = (fixedMul(prevWeight, this.camPos.x) + fixedMul(t, this.carPos.x));
        this.carPos.y = (fixedMul(prevWeight, this.camPos.y) + fixedMul(t, this.carPos.y));
        this.carPos.z = (fixedMul(prevWeight, this.camPos.z) + fixedMul(t, this.carPos.z));
        // The crossing point becomes the new segment origin, matching airTimer, which was set to 0
        // above.
        this.smoothPos.set(this.carPos.x, this.carPos.y, this.carPos.z);
        // Only ground hits add spin here, since friction stays 0 for plane hits.
        this.pitchRate += fixedDiv(fixedMul(405, friction), 7);
        this.tilt = fixedDiv(fixedMul(1, this.pitchRate), 475);
        this.tilt = (this.tilt < -12288 ? -12288 : this.tilt > 12288 ? 12288 : this.tilt);
        if ((this.hitWall) || (this.onRamp)) {
            this.tilt = 0;
        }
        // Drag and carVel are recomputed from the velocity after the bounce, so the next segment
        // uses consistent values.
        int speed = fixedSqrt(fixedMul(this.angVel.x, this.angVel.x) + fixedMul(this.angVel.y, this.angVel.y) + fixedMul(this.angVel.z, this.angVel.z));
        this.drag = fixedMul(155, fixedMul(4096, fixedMul(speed, speed)));
        this.carVel.set(this.angVel.x, this.angVel.y, this.angVel.z);
        normalize(this.carVel);
        // Both strike flags last for exactly one bounce.
        this.hitWall = false;
        this.onRamp = false;
    }

    /**
     * Advances the body by one tick. While airborne the position is computed in closed form from
     * smoothPos, angVel and airTimer rather than integrated. Three crossings are then checked in
     * order: the ground, the z = 0 plane at or below 7487 (about 0.91) high, and the planes at z =
     * ±18.29 beyond each end. scoring only gates the outcome calls; the bounce physics always
     * runs.
     */
    private void updateAirborne(boolean scoring) {
        // The previous position is saved first, since every crossing test compares camPos with
        // carPos.
        this.camPos.set(this.carPos.x, this.carPos.y, this.carPos.z);
        if (this.airborne) {
            this.airTimer += 81;
            int timeSquared = fixedMul(this.airTimer, this.airTimer);
            int liftForce = fixedMul(Math.abs(this.angVel.y), this.tilt);
            // drift = ∓drag × t² × 0.5, working against the z direction, and fall = (lift − drag −
            // 80281) × 0.5 × t², where 80281 is about 9.8. Example: after 10 ticks (t ≈ 0.099, t²
            // ≈ 0.0098) with drag 3.0 and no lift, fall ≈ −12.8 × 0.5 × 0.0098 ≈ −0.063.
            int drift = fixedMul(fixedMul(this.angVel.z > 0 ? -this.drag : this.drag, timeSquared), 4096);
            int fall = fixedMul(fixedMul(liftForce - this.drag - 80281, 4096), timeSquared);
            this.carPos.x = (this.smoothPos.x + fixedMul(this.angVel.x, this.airTimer));
            this.carPos.z = (this.smoothPos.z + fixedMul(this.angVel.z, this.airTimer) + drift);
            this.carPos.y = (this.smoothPos.y + fixedMul(this.angVel.y, this.airTimer) + fall);
            // side is −1.0 while the body moves toward +z and +1.0 otherwise, so side × z always
            // falls as the body advances.
            int side = this.carVel.z > 0 ? -8192 : 8192;
            int prevY = this.camPos.y;
            int curY = this.carPos.y;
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
                        if ((!TennisGameCanvas.secondServerTurn) && (isInZone(this.carPos, 0))) {
                            TennisGameCanvas.startMatchMode(0, 0);
                            crashCount++;
                            scoring = false;
                        }
                    } else if ((!TennisGameCanvas.firstServerTurn) && (isInZone(this.carPos, 1))) {
                        TennisGameCanvas.startMatchMode(0, 2);
                        rightHits++;
                        scoring = false;
                    }
                }
                // The bounce runs whether or not an outcome was reported, so the body keeps
                // moving.
                applyBounce(true, 8192, prevY, curY);
                // checkLanding sees bounceCount already counting this touch and carVel already
                // renewed by applyBounce.
                if (scoring) {
                    checkLanding();
                }
            }
            // The z = 0 plane is crossed when side × z drops through 270. Only bodies at or below
            // 7487 high hit it; higher ones pass over.
            int prevNet = fixedMul(this.camPos.z, side);
            int curNet = fixedMul(this.carPos.z, side);
            if ((prevNet > 270) && (curNet < 270) && (this.carPos.y <= 7487)) {
                // On the mover's own serve turn serveCount counts attempts: once it exceeds 2 mode
                // 4 is reported, otherwise mode 3. Outside serve turns mode 2 is reported.
                if (scoring) {
                    if (side < 0) {
                        if (TennisGameCanvas.firstServerTurn) {
                            TennisGameCanvas.serveCount++;
                            if (TennisGameCanvas.serveCount > 2) {
                                TennisGameCanvas.startMatchMode(4, 2);
                                blockCount++;
                            } else {
                                TennisGameCanvas.startMatchMode(3, 4);
                            }
                        } else {
                            TennisGameCanvas.startMatchMode(2, 2);
                            leftPasses++;
                        }
                    } else if (TennisGameCanvas.secondServerTurn) {
                        TennisGameCanvas.serveCount++;
                        if (TennisGameCanvas.serveCount > 2) {
                            TennisGameCanvas.startMatchMode(4, 0);
                            rightBlocks++;
                        } else {
                            TennisGameCanvas.startMatchMode(3, 4);
                        }
                    } else {
                        TennisGameCanvas.startMatchMode(2, 0);
                        rightPasses++;
                    }
                }
                // The plane hit sends the body back with 0.2 of its z speed.
                applyBounce(false, side, prevNet, curNet);
            }
            // End plane: side × z − (−149815) falls through 270 when the body passes z ≈ ±18.25 in
            // its direction of travel.
            int baseline = -149815;
            int prevBase = fixedMul(this.camPos.z, side) - baseline;
            int curBase = fixedMul(this.carPos.z, side) - baseline;
            if ((prevBase > 270) && (curBase < 270)) {
                if (scoring) {
                    // With no ground touch yet the outcome is mode 1. After a touch it is mode 0,
                    // and outside the matching server turn cars[0]'s z (≤ −11.0 or ≥ −5.5,
                    // mirrored for side > 0) picks which extra tally to raise.
                    if (this.bounceCount == 0) {
                        if (side < 0) {
                            TennisGameCanvas.startMatchMode(1, 2);
                            leftPasses++;
                        } else {
                            TennisGameCanvas.startMatchMode(1, 0);
                            rightPasses++;
                        }
                    } else if (side < 0) {
                        TennisGameCanvas.startMatchMode(0, 0);
                        if (!TennisGameCanvas.firstServerTurn) {
                            if (this.cars[0].primary.z <= -90112) {
                                rightOvertakes++;
                            } else if (this.cars[0].primary.z >= -45056) {
                                leftOvertakes++;
                            }
                        }
                        crashCount++;
                    } else {
                        TennisGameCanvas.startMatchMode(0, 2);
                        if (!TennisGameCanvas.secondServerTurn) {
                            if (this.cars[0].primary.z >= 90112) {
                                leftOvertakeAllowed++;
                            } else if (this.cars[0].primary.z <= 45056) {
                                leftBlocks++;
                            }
                        }
                        rightHits++;
                    }
                }
                // This crossing also reflects the body, with the end-plane distances setting the
                // crossing time.
                applyBounce(false, side, prevBase, curBase);
            }
        } else {
            // When not airborne, the body moves in a straight line by angVel × 81 each tick, with
            // no gravity or drag.
            this.carPos.x += fixedMul(this.angVel.x, 81);
            this.carPos.y += fixedMul(this.angVel.y, 81);
            this.carPos.z += fixedMul(this.angVel.z, 81);
        }
    }

    /**
     * Decides the result of a ground touch reported with scoring on. It runs after applyBounce, so
     * bounceCount already counts this touch. carVel.z ≥ 0 selects the +z half and the first-server
     * rules; otherwise the −z half and the second-server rules apply.
     */
    private void checkLanding() {
        if (this.carVel.z >= 0) {
            if (TennisGameCanvas.firstServerTurn) {
                boolean inLeft = false;
                boolean inRight = false;
                // A serve is good only in the box that matches the server's rally value: zone 2
                // for rally 4 and zone 3 for rally 5 (read from cars[0]), and on the other half
                // zone 4 for rally 5 and zone 5 for rally 4 (read from cars[2]).
                if ((isInZone(this.carPos, 2)) && (this.cars[0].rally == 4)) {
                    inLeft = true;
                } else if ((isInZone(this.carPos, 3)) && (this.cars[0].rally == 5)) {
                    inRight = true;
                }
                // A serve outside the box counts as another attempt. A good one records which
                // attempt it was and ends the first-server turn.
                if (!inLeft && !inRight) {
                    TennisGameCanvas.serveCount++;
                    if (TennisGameCanvas.serveCount > 2) {
                        TennisGameCanvas.startMatchMode(4, 2);
                        blockCount++;
                    } else {
                        TennisGameCanvas.startMatchMode(3, 4);
                    }
                } else {
                    if (TennisGameCanvas.serveCount == 1) {
                        nearMissLeft++;
                    } else if (TennisGameCanvas.serveCount == 2) {
                        nearMissRight++;
                    }
                    TennisGameCanvas.firstServerTurn = false;
                }
            } else {
                // Outside the serve turn, a first touch past z = 2457 (about 0.3) and outside zone
                // 0 reports mode 1; every other touch raises missCount. A second or later touch
                // then also reports mode 0.
                if ((this.bounceCount == 1) && (this.carPos.z > 2457) && (!isInZone(this.carPos, 0))) {
                    TennisGameCanvas.startMatchMode(1, 2);
                    leftPasses++;
                } else {
                    missCount++;
                }
                if (this.bounceCount > 1) {
                    TennisGameCanvas.startMatchMode(0, 0);
                    if (this.cars[0].primary.z <= -90112) {
                        rightOvertakes++;
                    } else if (this.cars[0].primary.z >= -45056) {
                        leftOvertakes++;
                    }
                    crashCount++;
                }
            }
        } else if (TennisGameCanvas.secondServerTurn) {
            boolean inLeft = false;
            boolean inRight = false;
            if ((isInZone(this.carPos, 4)) && (this.cars[2].rally == 5)) {
                inLeft = true;
            } else if ((isInZone(this.carPos, 5)) && (this.cars[2].rally == 4)) {
                inRight = true;
            }
            if (!inLeft && !inRight) {
                TennisGameCanvas.serveCount++;
                if (TennisGameCanvas.serveCount > 2) {
                    TennisGameCanvas.startMatchMode(4, 0);
                    rightBlocks++;
                } else {
                    TennisGameCanvas.startMatchMode(3, 4);
                }
            } else {
                if (TennisGameCanvas.serveCount == 1) {
                    leftLaneWins++;
                } else if (TennisGameCanvas.serveCount == 2) {
                    rightLaneWins++;
                }
                TennisGameCanvas.secondServerTurn = false;
            }
        } else {
            // Mirror of the +z rules, using z < −0.3 and zone 1.
            if ((this.bounceCount == 1) && (this.carPos.z < -2457) && (!isInZone(this.carPos, 1))) {
                TennisGameCanvas.startMatchMode(1, 0);
                rightPasses++;
            } else {
                missCount++;
            }
            if (this.bounceCount > 1) {
                TennisGameCanvas.startMatchMode(0, 2);
                if (this.cars[0].primary.z >= 90112) {
                    leftOvertakeAllowed++;
                } else if (this.cars[0].primary.z <= 45056) {
                    leftBlocks++;
                }
                rightHits++;
            }
        }
    }

    /**
     * Tests axis-aligned x–z rectangles with inclusive edges and ignores height. Zones 0 and 1 are
     * the z ≥ 0 and z ≤ 0 halves, with |x| ≤ 4.115 (5.485 in twoCarMode) and |z| ≤ 11.88. Zones 2
     * to 5 split the first 6.4 of each half at x = 0, so points on x = 0 or z = 0 belong to both
     * neighbours. Unknown zone numbers return false.
     */
    private boolean isInZone(Point3 point, int zone) {
        switch (zone) {
            case 0:
                if (this.twoCarMode) {
                    return (point.x >= -44933) && (point.x <= 44933) && (point.z >= 0) && (point.z <= 97361);
                }
                return (point.x >= -33710) && (point.x <= 33710) && (point.z >= 0) && (point.z <= 97361);
            case 1:
                if (this.twoCarMode) {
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
     * Draws two 3 × 3 windows of shadowImage at the positions updateScreenPos last computed. The
     * first sits at the ground point (screenX, screenY) with the image shifted 3 pixels left, so
     * it shows columns 3 to 5; the second sits at the raised point (shadowX, shadowY) and shows
     * columns 0 to 2. The clip stays set to the second window afterwards.
     */
    public void drawShadow(Graphics graphics) {
        if (null != shadowImage) {
            graphics.setClip(this.screenX, this.screenY, 3, 3);
            graphics.drawImage(shadowImage, this.screenX - 3, this.screenY, Graphics.LEFT | Graphics.TOP);
            graphics.setClip(this.shadowX, this.shadowY, 3, 3);
            graphics.drawImage(shadowImage, this.shadowX, this.shadowY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Blends camPos and carPos by lerpWeight and projects the result twice with a fixed
     * perspective. Screen x uses x × 9.51; screen y uses y × 9.05 + z × 2.94 − 1.745; depth is
     * 0.951 × z − 0.309 × y + 72.65. Pixels are then 88 + 100 × ndcX and 137 − 100 × ndcY, minus
     * 1. Example: the origin gives ndcY = −14294 / 595159 ≈ −196 (−0.024), which becomes pixel
     * (88, 139) before the −1.
     */
    private void updateScreenPos() {
        int prevWeight = 8192 - this.lerpWeight;
        int x = fixedMul(this.carPos.x, this.lerpWeight) + fixedMul(this.camPos.x, prevWeight);
        int y = fixedMul(this.carPos.y, this.lerpWeight) + fixedMul(this.camPos.y, prevWeight);
        int z = fixedMul(this.carPos.z, this.lerpWeight) + fixedMul(this.camPos.z, prevWeight);
        // The first projection leaves out y and scales x and z by 30.0. The depth constant 595159
        // is scaled the same way while the 2529 term is not. The result is the ground point in
        // screenX and screenY.
        int groundX = fixedMul(x, 245760);
        int groundZ = fixedMul(z, 245760);
        int depth = fixedMul(groundX, 0) + fixedMul(-8192, -2529) + fixedMul(groundZ, 7791) + fixedMul(245760, 595159);
        int projX = fixedMul(groundX, 77941) + fixedMul(groundZ, 0) + 0;
        int projY = fixedMul(groundX, 0) + fixedMul(groundZ, 24065) - 14294;
        int ndcX = fixedDiv(projX, depth);
        int ndcY = fixedDiv(projY, depth);
        int pixelX = fixedMul(ndcX, 819200) - 98304 + 819200;
        int pixelY = -fixedMul(ndcY, 819200) + 303104 + 819200;
        this.screenX = (fixedToInt(pixelX) - 1);
        this.screenY = (fixedToInt(pixelY) - 1);
        // The second projection uses the full blended point, height included, for shadowX and
        // shadowY.
        projX = fixedMul(x, 77941) + fixedMul(y, 0) + fixedMul(z, 0) + 0;
        projY = fixedMul(x, 0) + fixedMul(y, 74133) + fixedMul(z, 24065) - 14294;
        depth = fixedMul(x, 0) + fixedMul(y, -2529) + fixedMul(z, 7791) + 595159;
        ndcX = fixedDiv(projX, depth);
        ndcY = fixedDiv(projY, depth);
        pixelX = fixedMul(ndcX, 819200) - 98304 + 819200;
        pixelY = -fixedMul(ndcY, 819200) + 303104 + 819200;
        this.shadowX = (fixedToInt(pixelX) - 1);
        this.shadowY = (fixedToInt(pixelY) - 1);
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
    private static int diff3(int value, int scale, int offset) {
        return fixedMul(value, scale) - fixedMul(scale, offset);
    }

    /**
     * Builds all tables and vectors in an order later calls depend on: carPos and camPos exist
     * before updateScreenPos, and the four GameState objects exist before sortCarsByPos reads
     * their positions. The body starts at (0, 1.85, 12.0) with zero velocity and is not airborne.
     */
    public MatchEngine() {
        // Sheet A rectangles: 43 entries with row ends at 7, 17, 29, 38 and 42. drawCarSprite has
        // cases for exactly these row ends, so they must be updated together.
        this.frameLeftX = new short[]{0, 25, 54, 90, 113, 134, 163, 193, 0, 25, 54, 86, 114, 139, 155, 179, 195, 212, 0, 14, 25, 39, 58, 71, 85, 103, 128, 155, 183, 197, 0, 53, 100, 124, 141, 157, 176, 190, 214, 0, 53, 100, 190};
        this.frameBaseY = new short[]{39, 39, 39, 39, 39, 39, 39, 39, 77, 77, 77, 77, 77, 77, 77, 77, 77, 77, 114, 114, 114, 114, 114, 114, 114, 114, 114, 114, 114, 114, 148, 148, 148, 174, 174, 174, 174, 150, 151, 182, 182, 182, 182};
        this.frameHeight = new short[]{36, 37, 37, 38, 39, 36, 37, 36, 35, 36, 36, 36, 35, 36, 38, 38, 36, 37, 37, 37, 37, 35, 37, 37, 37, 34, 34, 29, 38, 33, 34, 29, 32, 57, 46, 40, 49, 33, 37, 34, 29, 32, 32};
        this.frameOffsetX = new short[]{0, -3, -6, 1, 1, 0, 2, -2, -3, 0, -2, 2, 6, 10, 8, 1, 0, -1, 0, 0, 0, 0, -1, -5, -5, 0, -2, 4, 0, 0, 0, -1, 9, 4, 0, 8, -1, 0, 0, 0, 1, -5, 0};
        this.frameOffsetY = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, -1, -1, -1, 5, 2, 1, 0, 0, 0, 1, 1, 1, 0, 1, 0, 0, 0, 0, 0, -1, 0};
        // Sheet B rectangles: 41 entries with row ends at 9, 17, 25, 32 and 40, again matched by
        // cases in drawCarSprite.
        this.frameLeftX2 = new short[]{0, 10, 27, 36, 47, 58, 75, 95, 118, 141, 0, 17, 37, 60, 83, 98, 111, 128, 0, 43, 74, 93, 107, 117, 126, 138, 0, 43, 74, 108, 116, 128, 138, 0, 17, 35, 48, 59, 72, 85, 94};
        this.frameBaseY2 = new short[]{30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 57, 57, 57, 57, 57, 57, 57, 57, 76, 76, 76, 83, 83, 83, 83, 77, 95, 95, 95, 108, 108, 108, 111, 122, 122, 122, 122, 122, 120, 120, 120};
        this.frameHeight2 = new short[]{28, 24, 24, 28, 30, 25, 25, 26, 25, 25, 25, 25, 26, 25, 27, 26, 19, 22, 19, 19, 17, 25, 26, 26, 24, 20, 19, 19, 17, 25, 25, 25, 34, 26, 22, 27, 27, 24, 24, 25, 24};
        this.frameOffsetX2 = new short[]{0, -3, 0, 0, 0, 0, -1, -2, -3, 0, 0, 0, 1, 2, 0, 0, 0, 1, 0, 0, 0, 0, -2, -2, -4, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1, 0, 2, 0};

        this.tmpVec = new Point3();
        this.tmpVec2 = new Point3();
        this.tmpVec3 = new Point3();
        this.targetPos = new Point3();
        this.airborne = false;
        this.carPos = new Point3(0, 15155, 98304);
        this.camPos = new Point3(this.carPos.x, this.carPos.y, this.carPos.z);
        this.smoothPos = new Point3(this.carPos.x, this.carPos.y, this.carPos.z);
        this.deltaVec = new Point3(0, 0, 0);
        this.angVel = new Point3(0, 0, 0);
        this.carVel = new Point3(0, 0, 0);
        // Six draw slots: four cars, the body and the items at z = 0.
        this.sortedKeys = new int[6];
        this.sortedIndex = new int[6];
        updateScreenPos();
        initFrameTables();
        this.cars = new GameState[4];
        this.cars[0] = new GameState();
        this.cars[1] = new GameState();
        this.cars[2] = new GameState();
        this.cars[3] = new GameState();
        sortCarsByPos();
        // Seeded from the clock, so the AI's random choices differ from run to run.
        this.rng = new Random(System.currentTimeMillis());
    }

    /**
     * Drops references so the engine and the shared static images can be collected. cars and the
     * vectors become null, so no other method may be called on this instance afterwards. The
     * static images are cleared for every instance at once.
     */
    public void release() {
        if (null != this.cars) {
            // Each GameState is cleared before its slot is dropped.
            for (int i = this.cars.length - 1; i >= 0; i--) {
                this.cars[i].clear();
                this.cars[i] = null;
            }
            this.cars = null;
        }
        shadowImage = null;
        carImageLeft = null;
        carImageFront = null;
        sideImage = null;
        carImageRight = null;
        skyImage = null;
        hudImage = null;
        this.smoothPos = null;
        this.carPos = null;
        this.camPos = null;
        this.angVel = null;
        this.carVel = null;
        this.tmpVec = null;
        this.deltaVec = null;
        this.spriteFramesA = null;
        this.spriteFramesB = null;
        this.rng = null;
        this.tmpVec = null;
        this.tmpVec2 = null;
        this.tmpVec3 = null;
        this.targetPos = null;
    }

    /**
     * Places the cars, the aim point and the body for a new point. side 0 makes car 0 the server,
     * or car 1 in twoCarMode when (round + game) % 4 == 2, for example round 1 and game 1. Any
     * other side makes car 2 serve. swapSides toggles the server's rally between 4 and 5, and k is
     * +1.0 for rally 4 and −1.0 for rally 5, mirroring every x below.
     */
    public void startRound(int round, int game, int side, boolean swapSides) {
        int server = 0;
        int partner = 1;
        if (side == 0) {
            if ((this.twoCarMode) && ((round + game) % 4 == 2)) {
                server = 1;
                partner = 0;
            }
            if (swapSides) {
                // When car 1 serves, car 0's rally flips as well; the placement and zone checks
                // below read cars[0].rally.
                this.cars[server].rally = this.cars[server].rally == 4 ? (byte) 5 : (byte) 4;
                if (server == 1) {
                    this.cars[0].rally = this.cars[0].rally == 4 ? (byte) 5 : (byte) 4;
                }
            }
            int k = this.cars[server].rally == 4 ? 8192 : -8192;
            // Single mode puts the server at x = 0.8k, z = −12.5. twoCarMode moves it to 1.8k,
            // adds the partner at −3.2k, z = −9.0, and puts cars 2 and 3 at −3.7k and 3.3k on the
            // far side, in an order chosen by cars[0].rally.
            setCarTarget(fixedMul(k, 6553), -102400, server);
            if (this.twoCarMode) {
                this.chaseCarIndex = ((byte) server);
                setCarTarget(fixedMul(k, 14745), -102400, server);
                setCarTarget(fixedMul(k, -26215), -73728, partner);
                if (this.cars[0].rally == 4) {
                    setCarTarget(fixedMul(k, -30310), 102400, 2);
                    setCarTarget(fixedMul(k, 27034), 73728, 3);
                } else {
                    setCarTarget(fixedMul(k, -30310), 102400, 3);
                    setCarTarget(fixedMul(k, 27034), 73728, 2);
                }
                // Cars that are not serving start in fault 3, the waiting state of updateCarState.
                this.cars[3].fault = 3;
                this.cars[partner].fault = 3;
            } else {
                setCarTarget(fixedMul(k, -22118), 102400, 2);
            }
            // The aim point starts at x = −0.305k, 5.0 into the far half; updateSteering sweeps it
            // from there.
            this.targetPos.set(fixedMul(k, -2496), 0, 40960);
            // The body is parked at x = −100.0 until a throw-up state moves it to the server's x.
            resetCamera(-819200, 15155, -98304, true);
            // Car 0 serves through its own meter (fault 5 in updateAi). Car 1 serves through the
            // automatic routine (fault 6), with the repeat loop reset.
            if (server == 0) {
                this.cars[server].fault = 5;
            } else {
                this.cars[server].fault = 6;
                this.frameStep = 0;
                this.frameLimit = ((byte) randomRange(1, 1));
            }
            this.cars[2].fault = 3;
            this.swayDir = 4096;
        } else {
            // Car 2 serves: swapSides flips only its rally, and the near cars are placed by the
            // same mirrored offsets.
            if (swapSides) {
                this.cars[2].rally = this.cars[2].rally == 4 ? (byte) 5 : (byte) 4;
            }
            int k = this.cars[2].rally == 4 ? 8192 : -8192;
            if (this.twoCarMode) {
                this.leadCarIndex = 2;
                if (this.cars[2].rally == 5) {
                    setCarTarget(fixedMul(k, -9831), -73728, 0);
                    setCarTarget(fixedMul(k, 28672), -102400, 1);
                } else {
                    setCarTarget(fixedMul(k, 28672), -102400, 0);
                    setCarTarget(fixedMul(k, -9831), -73728, 1);
                }
                setCarTarget(fixedMul(k, -13926), 102400, 2);
                setCarTarget(fixedMul(k, 18842), 73728, 3);
                this.cars[3].fault = 3;
                this.cars[1].fault = 3;
            } else {
                setCarTarget(fixedMul(k, 20480), -102400, 0);
                setCarTarget(fixedMul(k, -22118), 102400, 2);
            }
            this.targetPos.set(fixedMul(k, 2496), 0, 40960);
            resetCamera(-819200, 15155, 98304, true);
            this.cars[2].fault = 6;
            this.cars[0].fault = 3;
            this.frameStep = 0;
            this.frameLimit = ((byte) randomRange(1, 1));
        }
        // k is reused here as the index of the receiving car: 2 when the near side serves,
        // otherwise 0. side itself is used as a car index for the serve frame, so with side 2 that
        // frame goes to car 2.
        int k = side == 0 ? 2 : 0;
        if (side == 0) {
            if (server == 0) {
                setCarFrame(18, 0, false, side);
            } else {
                setCarFrame(16, 0, false, side);
            }
            setCarFrame(9, 0, false, k);
        } else {
            setCarFrame(29, 0, false, side);
            setCarFrame(16, 0, false, k);
        }
        if (this.twoCarMode) {
            setCarFrame(9, 0, false, 3);
            if (server == 1) {
                setCarFrame(18, 0, false, 1);
            } else {
                setCarFrame(16, 0, false, 1);
            }
        }
        // Recomputes tmpVec toward the new aim point without moving it.
        shiftGoal(0);
        this.overtakeRequested = false;
        this.requestFlagE = false;
        this.requestFlagB = false;
        // Resets the per-point AI state. driveStyle 1 gives the deep 11.5–12.5 waiting spot in
        // planAiTurn, and finished = true keeps AI cars out of planAiTurn until they next strike.
        this.driveStyle = 1;
        this.cars[2].finished = true;
        this.cars[3].finished = true;
        this.cars[1].finished = true;
        this.airborne = false;
        this.smoothPos.set(this.carPos.x, this.carPos.y, this.carPos.z);
        this.angVel.set(0, 0, 0);
    }

    /**
     * Sets the same reach geometry on every call. It must run before cars[0] can strike, because
     * laneWidth and nearDistance are 0 until then and the reach box in planOvertake is empty.
     */
    public void initPhysics(byte level) {
        this.camHeight = 31129;
        this.camDistance = 40960;
        this.laneWidth = 11468;
        this.shoulderWidth = 32768;
        this.nearDistance = 8192;
        this.cameraLag = 24576;
    }

    /**
     * Loads the opponent tuning for a level. Levels 2 to 6 have their own values, and any other
     * value gets level 1's. It must run before play, because tryPass reads maxHitHeight,
     * carSpacing and speedLimitA, which are all 0 until then.
     */
    public void setDifficulty(byte level) {
        this.carSpacing = 9011;
        this.maxHitHeight = 36864;
        this.spacing = 409;
        switch (level) {
            case 2:
                // passLimit: after a boosted serve tryPass misses when randomRange(0, 10) exceeds
                // it, so 6 misses on 4 draws in 11. lastMoveDir picks the serve speed band.
                // passChance and blockChance are also counted out of 11 draws. waitMillis delays
                // repositioning. speedLimitA and speedLimitB scale forward speed and aim in
                // tenths.
                this.difficulty = 2;
                this.passLimit = 6;
                this.lastMoveDir = 3;
                this.passChance = 5;
                this.waitMillis = 400;
                this.laneStyle = 1;
                this.blockChance = 2;
                this.maxRounds = 10;
                this.speedLimitA = 9;
                this.speedLimitB = 3;
                break;
            case 3:
                this.difficulty = 3;
                this.passLimit = 7;
                this.lastMoveDir = 5;
                this.passChance = 6;
                this.waitMillis = 350;
                this.laneStyle = 2;
                this.blockChance = 2;
                this.maxRounds = 10;
                this.speedLimitA = 9;
                this.speedLimitB = 5;
                break;
            case 4:
                this.difficulty = 4;
                this.passLimit = 7;
                this.lastMoveDir = 5;
                this.passChance = 7;
                this.waitMillis = 350;
                this.laneStyle = 2;
                this.blockChance = 3;
                this.maxRounds = 10;
                this.speedLimitA = 10;
                this.speedLimitB = 6;
                break;
            case 5:
                this.difficulty = 5;
                this.passLimit = 8;
                this.lastMoveDir = 10;
                this.passChance = 8;
                this.waitMillis = 300;
                this.laneStyle = 3;
                this.blockChance = 3;
                this.maxRounds = 10;
                this.speedLimitA = 10;
                this.speedLimitB = 7;
                break;
            case 6:
                this.difficulty = 6;
                this.passLimit = 9;
                this.lastMoveDir = 10;
                this.passChance = 9;
                this.waitMillis = 250;
                this.laneStyle = 3;
                this.blockChance = 3;
                this.maxRounds = 10;
                this.speedLimitA = 10;
                this.speedLimitB = 8;
                break;
            default:
                this.difficulty = 1;
                this.passLimit = 6;
                this.lastMoveDir = 3;
                this.passChance = 5;
                this.waitMillis = 400;
                this.laneStyle = 1;
                this.blockChance = 0;
                this.maxRounds = 10;
                this.speedLimitA = 8;
                this.speedLimitB = 2;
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
     * leaves 3. elapsedMillis only sets step, the seconds value updateSteering uses; 50 ms gives
     * about 409.
     */
    public void stepSimulation(int elapsedMillis, boolean scoring) {
        int step = fixedDiv(elapsedMillis << 13, 8192000);
        this.frameAccum += 409;
        while (this.frameAccum >= 81) {
            // Order within a tick matters: the body moves first, so every state machine sees this
            // tick's camPos and carPos.
            updateAirborne(scoring);
            updateAi(step);
            updateCarState(2);
            if (this.twoCarMode) {
                updateCarState(3);
                updateCarState(1);
            }
            this.frameAccum -= 81;
        }
        // lerpWeight is the leftover as a fraction of a tick. For example, 4 / 81 gives about 404
        // (0.049), so the body is drawn 4.9% of the way from camPos to carPos.
        this.lerpWeight = fixedDiv(this.frameAccum, 81);
        updateScreenPos();
        // Animations and draw order update once per call, after all ticks.
        advanceFrames();
        sortCarsByPos();
    }

    // Orders the draw list by depth, farthest first.
    private void sortCarsByPos() {
        // Slot 5 has a fixed key of 0, so the z = 0 items in drawTrack fall between the entries at
        // positive and negative z.
        this.sortedKeys[0] = this.cars[2].primary.z;
        this.sortedIndex[0] = 2;
        this.sortedKeys[1] = this.cars[3].primary.z;
        this.sortedIndex[1] = 3;
        this.sortedKeys[2] = 0;
        this.sortedIndex[2] = 5;
        this.sortedKeys[3] = this.cars[1].primary.z;
        this.sortedIndex[3] = 1;
        this.sortedKeys[4] = this.carPos.z;
        this.sortedIndex[4] = 4;
        this.sortedKeys[5] = this.cars[0].primary.z;
        this.sortedIndex[5] = 0;
        // Selection sort in which each pass moves the largest remaining key forward. Example: keys
        // 12.5 (car 2), 3.0 (body), 0 (slot 5) and −12.5 (car 0) draw car 2, then the body, then
        // the z = 0 items, then car 0.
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
     * State machine of cars[0], keyed on cars[0].fault and run each tick after updateAirborne. −5
     * charges the meter, 0 throws the body up, 1 waits for it to drop, 2 strikes the serve, 3
     * waits, 4 reaches for the body, and 5 sweeps the aim point. step is the call's elapsed time
     * in seconds.
     */
    private void updateAi(int step) {
        switch (this.cars[0].fault) {
            case -5: {
                // Meter: gravityTimer integrates gravity and jumpHeight integrates gravityTimer,
                // with gravity's sign setting the direction. Example, first tick: gravityTimer =
                // 150.0 × 0.0099 gives 12150, and jumpHeight gains 120. gravity flips when
                // jumpHeight leaves (0, 25.0], or when the falling phase has used up gravityTimer
                // and jumpHeight is reset to 0.
                this.gravityTimer += fixedMul(this.gravity, 81);
                int rise = fixedMul(this.gravityTimer, 81);
                this.jumpHeight += this.gravity > 0 ? rise : -rise;
                if (this.gravityTimer <= 0) {
                    this.jumpHeight = 0;
                }
                if (this.jumpHeight <= 204800 && this.jumpHeight > 0) {
                    break;
                }
                this.gravity = (-this.gravity);
                break;
            }
            case 0:
                // Fault 0, set when toggleCarState ends the meter, throws the body up from car 0.
                startCar(0);
                break;
            case 1:
                // Waits for the body to fall back to 3.35 (27466); camPos.y > carPos.y means it
                // moved down this tick.
                if ((this.camPos.y > this.carPos.y) && (this.carPos.y <= 27466)) {
                    this.cars[0].fault = 2;
                    setCarFrame(0, 2, false, 0);
                }
                break;
            case 2:
                // Strikes once the swing animation is past its second step. Speed = 12.0 ×
                // jumpHeight / 25.0 + 18.0, so an empty meter gives 18.0, a full one 30.0, and
                // jumpHeight 12.5 gives 24.0. Speeds above 27.0 set speedBoost.
                if (this.cars[0].setCount > 1) {
                    TennisGameCanvas.playHitSound();
                    this.angVel.y = 0;
                    this.carPos.y = 27466;
                    // The shot aims from the body toward the x and z of the sweep point, at a
                    // height of 1.5.
                    this.tmpVec.set(this.targetPos.x - this.carPos.x, 12288 - this.carPos.y, this.targetPos.z - this.carPos.z);
                    normalize(this.tmpVec);
                    this.jumpHeight = fixedMul(98304, fixedDiv(this.jumpHeight, 204800)) + 147456;
                    if (this.jumpHeight > 221184) {
                        this.speedBoost = true;
                    }
                    startJump(this.tmpVec, this.jumpHeight, 0, 0);
                    int target = 2;
                    // The receiving car chases the predicted landing: car 2 in single mode, and in
                    // twoCarMode car 2 for rally 4 and car 3 otherwise.
                    if (this.twoCarMode) {
                        planPath(this.cars[0].rally == 4 ? 2 : 3);
                    } else {
                        planPath(target);
                    }
                    this.cars[0].fault = 3;
                }
                break;
            case 3: {
                // Checks a requested reach. The body's heading over the last tick is extended by
                // 100.0, and t is where it meets cars[0]'s z line. If that crossing is within 2.0
                // of the car in x and still ahead, car 0 starts animation 30 and moves to a point
                // 1.2 beside it; otherwise the reach is dropped. In every case fault becomes 4.
                if ((this.overtakeRequested || this.requestFlagE || this.requestFlagB) && Math.abs(this.cars[0].primary.z - this.carPos.z) <= 40960) {
                    this.deltaVec.x = (this.carPos.x - this.camPos.x);
                    this.deltaVec.y = (this.carPos.y - this.camPos.y);
                    this.deltaVec.z = (this.carPos.z - this.camPos.z);
                    normalize(this.deltaVec);
                    this.deltaVec.x = fixedMul(this.deltaVec.x, 819200);
                    this.deltaVec.z = fixedMul(this.deltaVec.z, 819200);
                    int distNow = diff3(this.carPos.z, 8192, this.cars[0].primary.z);
                    int distAhead = diff3(this.deltaVec.z, 8192, this.cars[0].primary.z);
                    int t = fixedDiv(distNow - 270, distNow - distAhead);
                    int crossX = fixedMul(8192 - t, this.carPos.x) + fixedMul(t, this.deltaVec.x);
                    if (Math.abs(crossX - this.cars[0].primary.x) < 16384) {
                        if ((distNow > 270) && (distAhead < 270)) {
                            setCarFrame(30, 2, true, 0);
                            if (crossX <= this.cars[0].primary.x) {
                                this.cars[0].secondary.x = (crossX + 9830);
                            } else {
                                this.cars[0].secondary.x = (crossX - 9830);
                            }
                        } else {
                            this.passPending = false;
                            this.cars[0].elapsed = System.currentTimeMillis();
                        }
                    } else {
                        this.passPending = false;
                    }
                    this.cars[0].fault = 4;
                }
                boolean done = false;
                // The waiting state ends on its own when animation 0, 6 or 11 has played out, or
                // in twoCarMode once the body heads toward +z. The request flags are then cleared
                // and the limits reset.
                switch (this.cars[0].serveCount) {
                    case 0:
                    case 6:
                    case 11:
                        if (this.cars[0].setCount >= framesFor(this.cars[0].serveCount)) {
                            done = true;
                        }
                        break;
                    default:
                        break;
                }
                if ((this.twoCarMode) && (this.carVel.z > 0)) {
                    done = true;
                }
                if (done) {
                    this.overtakeRequested = false;
                    this.passPending = false;
                    this.requestFlagE = false;
                    this.requestFlagB = false;
                    this.limitLow = -43417;
                    this.limitHigh = 43417;
                }
                break;
            }
            case 4: {
                // Fault 4, reaching. In twoCarMode a body heading toward +z cancels the reach at
                // once.
                if ((this.twoCarMode) && (this.carVel.z > 0)) {
                    this.overtakeRequested = false;
                    this.passPending = false;
                    this.requestFlagE = false;
                    this.requestFlagB = false;
                    this.limitLow = -43417;
                    this.limitHigh = 43417;
                    this.cars[0].fault = 3;
                    setCarFrame(16, 0, false, 0);
                    return;
                }
                int distance = Math.abs(this.cars[0].primary.z - this.carPos.z);
                // Nothing happens after two ground touches. Within 2.5 (nearDistance + 1.5), a
                // non-swing animation is replaced by chooseTurn's pick, and restarting it in mode
                // 2 makes advanceFrames play it. A swing close to its last step cancels the reach
                // instead.
                if (this.bounceCount < 2) {
                    if (distance <= this.nearDistance + 12288) {
                        byte frame = this.cars[0].serveCount;
                        if (frame != 6 && frame != 11 && frame != 0) {
                            chooseTurn(0);
                            setCarFrame(this.cars[0].serveCount, 2, false, 0);
                            this.passPending = false;
                        } else if (this.cars[0].setCount >= framesFor(this.cars[0].serveCount) - 1) {
                            this.overtakeRequested = false;
                            this.passPending = false;
                            this.requestFlagE = false;
                            this.requestFlagB = false;
                            this.limitLow = -43417;
                            this.limitHigh = 43417;
                            this.cars[0].fault = 3;
                            return;
                        }
                    }
                    // Within 1.0 planOvertake may strike; if the body is outside the reach box it
                    // returns without launching.
                    if (distance <= this.nearDistance) {
                        planOvertake(this.cars[0].primary, this.carPos, 0);
                    }
                    // tryDrive moves car 0 one step toward its secondary point each tick and
                    // returns true on arrival, which ends the pending move.
                    if ((this.passPending) && (tryDrive(0))) {
                        setCarFrame(16, 0, false, 0);
                        this.passPending = false;
                        this.cars[0].elapsed = System.currentTimeMillis();
                    }
                }
                break;
            }
            case 5:
                updateSteering(step);
                break;
            default:
                break;
        }
    }

    // Sweeps the serve target back and forth while the first server is aiming.
    private void updateSteering(int step) {
        // step scales the ±0.5 per second rate, so a 50 ms call (step 409) moves the point about
        // 0.025. Rally 4 sweeps between −3.05 and −0.305, and rally 5 sweeps the mirror range.
        if (TennisGameCanvas.firstServerTurn) {
            if (this.cars[0].rally == 4) {
                this.targetPos.x -= fixedMul(this.swayDir, step);
                if (this.targetPos.x <= -24969) {
                    this.swayDir = -4096;
                } else if (this.targetPos.x >= -2496) {
                    this.swayDir = 4096;
                }
            } else {
                this.targetPos.x += fixedMul(this.swayDir, step);
                if (this.targetPos.x >= 24969) {
                    this.swayDir = -4096;
                } else if (this.targetPos.x <= 2496) {
                    this.swayDir = 4096;
                }
            }
        }
    }

    /**
     * Moves the aim point in x by offset and leaves the unnormalised body-to-target vector in
     * tmpVec. This uses the target's own y, while strikes aim at a height of 1.5.
     */
    public void shiftGoal(int offset) {
        this.targetPos.x += offset;
        this.tmpVec.set(this.targetPos.x - this.carPos.x, this.targetPos.y - this.carPos.y, this.targetPos.z - this.carPos.z);
    }

    /**
     * The first call starts the meter for that car: fault −5, gravity 150.0 and an empty charge. A
     * second call sets fault 0, which for car 0 throws the body up in updateAi. gravity,
     * gravityTimer and jumpHeight are single fields shared by all cars.
     */
    public void toggleCarState(int index) {
        if (this.cars[index].fault == -5) {
            this.cars[index].fault = 0;
        } else {
            this.gravityTimer = 0;
            this.gravity = 1228800;
            this.jumpHeight = 0;
            this.cars[index].fault = -5;
        }
    }

    /**
     * Throws the body up from a car: animation 14 for cars 2 and 3 and 0 for cars 0 and 1. The
     * body moves to the car's x, keeping its y and z, and gets a vertical speed of 6.7 (54932);
     * the car's fault becomes 1.
     */
    private void startCar(int index) {
        if ((index != 0) && (index != 1)) {
            setCarFrame(14, 0, false, index);
        } else {
            setCarFrame(0, 0, false, index);
        }
        resetCamera(this.cars[index].primary.x, this.carPos.y, this.carPos.z, true);
        this.angVel.y = 54932;
        this.smoothPos.set(this.carPos.x, this.carPos.y, this.carPos.z);
        this.airborne = true;
        this.cars[index].fault = 1;
    }

    /**
     * Picks a side animation for a car facing an incoming body: cars 0 and 1 only while carVel.z <
     * 0, and cars 2 and 3 only while it is > 0. The body's heading, extended by 100.0, gives the x
     * where it crosses the car's z line. Above a height of 3.0 animation 0 is used; otherwise 6 or
     * 11, chosen by which side of the car the crossing falls on and swapped between the two
     * halves.
     */
    private void chooseTurn(int index) {
        int nearSide = (index != 0 && index != 1 || this.carVel.z >= 0) ? 0 : 1;
        int farSide = (index != 2 && index != 3 || this.carVel.z <= 0) ? 0 : 1;
        if (nearSide == 0 && farSide == 0) {
            return;
        }
        this.tmpVec3.set(this.carVel.x, this.carVel.y, this.carVel.z);
        this.tmpVec3.x = fixedMul(this.tmpVec3.x, 819200);
        this.tmpVec3.y = 8192;
        this.tmpVec3.z = fixedMul(this.tmpVec3.z, 819200);
        int side = nearSide != 0 ? 8192 : -8192;
        int distNow = diff3(this.carPos.z, side, this.cars[index].primary.z);
        int t = fixedDiv(distNow - 270, distNow - diff3(this.tmpVec3.z, side, this.cars[index].primary.z));
        int crossX = fixedMul(8192 - t, this.carPos.x) + fixedMul(t, this.tmpVec3.x);
        if (this.carPos.y > 24576) {
            setCarFrame(0, 0, false, index);
            return;
        }
        if (crossX >= this.cars[index].primary.x) {
            if (nearSide != 0) {
                setCarFrame(6, 0, false, index);
            } else {
                setCarFrame(11, 0, false, index);
            }
        } else if (nearSide != 0) {
            setCarFrame(11, 0, false, index);
        } else {
            setCarFrame(6, 0, false, index);
        }
    }

    /**
     * Starts a reach for cars[0] when the body heads toward −z and is within 18.0 of the car in z;
     * otherwise nothing changes. The car is stopped (speed 0, paused, lastTick −1), and its
     * secondary point becomes the spot where the body's last-tick heading, extended by 100.0,
     * meets the car's z line. limitLow and limitHigh take that x on its side of the car and ±5.3
     * on the other side.
     */
    public void requestOvertake(boolean requestE, boolean requestB) {
        if (this.carVel.z >= 0) {
            return;
        }
        if ((this.carVel.z < 0) && (Math.abs(this.carPos.z - this.cars[0].primary.z) > 147456)) {
            return;
        }
        setCarFrame(16, 0, false, 0);
        this.overtakeRequested = true;
        this.passPending = true;
        this.requestFlagE = requestE;
        this.requestFlagB = requestB;
        this.cars[0].paused = true;
        this.cars[0].lastTick = -1L;
        this.cars[0].speed = 0;
        this.deltaVec.x = (this.carPos.x - this.camPos.x);
        this.deltaVec.y = (this.carPos.y - this.camPos.y);
        this.deltaVec.z = (this.carPos.z - this.camPos.z);
        normalize(this.deltaVec);
        this.deltaVec.x = fixedMul(this.deltaVec.x, 819200);
        this.deltaVec.z = fixedMul(this.deltaVec.z, 819200);
        int distNow = diff3(this.carPos.z, 8192, this.cars[0].primary.z);
        int t = fixedDiv(distNow - 270, distNow - diff3(this.deltaVec.z, 8192, this.cars[0].primary.z));
        int prevWeight = 8192 - t;
        this.cars[0].secondary.x = (fixedMul(prevWeight, this.carPos.x) + fixedMul(t, this.deltaVec.x));
        this.cars[0].secondary.z = (fixedMul(prevWeight, this.carPos.z) + fixedMul(t, this.deltaVec.z));
        this.limitLow = (this.cars[0].secondary.x < this.cars[0].primary.x ? this.cars[0].secondary.x : -43417);
        this.limitHigh = (this.cars[0].secondary.x > this.cars[0].primary.x ? this.cars[0].secondary.x : 43417);
    }

    /**
     * Tries a strike by car index when the body is inside its reach box, and returns whether it
     * was. A stationary car (speed 0) aims with the x share of the unit vector toward a random
     * point 1.48–1.98 off centre, signed toward +x for a car left of centre. A moving car aims
     * toward the far corners in proportion to how long the input was held, up to 700 ms. Forward,
     * lift and power come from the car's depth band, the request flags and the body's height.
     */
    private boolean planOvertake(Point3 carPoint, Point3 target, int index) {
        if (this.bounceCount >= 2) {
            return false;
        }
        if ((this.twoCarMode) && (missCount == 0)) {
            if ((index == 0) && (this.cars[2].rally == 5)) {
                return false;
            }
            if ((index == 1) && (this.cars[2].rally == 4)) {
                return false;
            }
        }
        int spin = 0;
        int sideAim = 0;
        int aimFirst = 0;
        int aimSecond = 0;
        // Reach box: ±laneWidth in x, up to shoulderWidth above the car, and from 0.5 to
        // nearDistance in front of it, toward +z for cars 0 and 1 and toward −z for the others.
        // Example with the initPhysics values and a car at z −12.0: the body must be between z
        // −11.5 and −11.0.
        int minX = carPoint.x - this.laneWidth;
        int maxX = carPoint.x + this.laneWidth;
        int maxY = carPoint.y + this.shoulderWidth;
        boolean inReach;
        if ((index != 0) && (index != 1)) {
            int nearZ = carPoint.z - 4096;
            int farZ = carPoint.z - this.nearDistance;
            inReach = (target.x >= minX) && (target.x <= maxX) && (target.y <= maxY) && (target.z >= farZ) && (target.z <= nearZ);
        } else {
            int nearZ = carPoint.z + 4096;
            int farZ = carPoint.z + this.nearDistance;
            inReach = (target.x >= minX) && (target.x <= maxX) && (target.y <= maxY) && (target.z >= nearZ) && (target.z <= farZ);
        }
        if (!inReach) {
            return false;
        }
        int courtHalfWidth = this.twoCarMode ? 36741 : 25518;
        int speed = this.cars[index].speed;
        long held = this.cars[index].lastTick;
        // lastTick holds a duration while the car is paused or the value is small, and a timestamp
        // otherwise; a running car's value above 5000 is turned into the time held since then.
        if (speed != 0) {
            if ((!this.cars[index].paused) && (held > 5000L)) {
                held = System.currentTimeMillis() - held;
            }
            int heldMillis = (int) held;
            int clampedMillis = heldMillis < 0 ? 0 : heldMillis > 700 ? 700 : heldMillis;
            int towardFirst;
            int towardSecond;
            if (index <= 1) {
                this.tmpVec3.x = (courtHalfWidth - carPoint.x);
                this.tmpVec3.y = 8192;
                this.tmpVec3.z = (97361 - carPoint.z);
                normalize(this.tmpVec3);
                towardFirst = Math.abs(this.tmpVec3.x);
                this.tmpVec3.x = (-courtHalfWidth - carPoint.x);
                this.tmpVec3.y = 8192;
                this.tmpVec3.z = (97361 - carPoint.z);
                normalize(this.tmpVec3);
                towardSecond = Math.abs(this.tmpVec3.x);
            } else {
                this.tmpVec3.x = (-courtHalfWidth - carPoint.x);
                this.tmpVec3.y = 8192;
                this.tmpVec3.z = (-97361 - carPoint.z);
                normalize(this.tmpVec3);
                towardFirst = Math.abs(this.tmpVec3.x);
                this.tmpVec3.x = (courtHalfWidth - carPoint.x);
                this.tmpVec3.y = 8192;
                this.tmpVec3.z = (-97361 - carPoint.z);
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
            if (carPoint.x < 0) {
                offsetX = -offsetX;
            }
            this.tmpVec3.x = (offsetX - carPoint.x);
            this.tmpVec3.y = 8192;
            this.tmpVec3.z = (97361 - carPoint.z);
            normalize(this.tmpVec3);
            int toward = Math.abs(this.tmpVec3.x);
            sideAim = carPoint.x < 0 ? toward : -toward;
        }
        int depth = Math.abs(carPoint.z);
        boolean requestE = this.requestFlagE;
        boolean requestB = this.requestFlagB;
        int forward;
        int zone;
        // Depth bands: beyond 10.06 (82386), between 5.4 and 10.06, and nearer. A depth of exactly
        // 82386 fails both of the first tests and falls into the near band. In the far band
        // forward = 0.07 × (1 − (14.0 − |z|) / 3.94) + 0.78, so |z| = 14.0 gives 6963 (0.85).
        if (depth > 82386) {
            forward = fixedMul(574, 8192 - fixedDiv(114688 - Math.abs(carPoint.z), 32302)) + 6389;
            spin = randomRange(500, 1000);
            zone = 1;
        } else if ((depth < 82386) && (depth >= 44236)) {
            forward = fixedMul(328, 8192 - fixedDiv(82386 - Math.abs(carPoint.z), 38150)) + 5242;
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
        // requestE sets hitWall and requestB sets onRamp for the next bounce, each with fixed
        // low-power shots. Their middle band uses a strict > 44236, so a depth of exactly 44236
        // takes the last branch.
        if (requestE) {
            this.hitWall = true;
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
        } else if (requestB) {
            this.onRamp = true;
            if (depth > 82386) {
                int ramp = 8192 - fixedDiv(114688 - Math.abs(carPoint.z), 32302);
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
                int ramp = 8192 - fixedDiv(82386 - Math.abs(carPoint.z), 38150);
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
        // A moving car strikes only during animation 0, 6 or 11; any other animation returns true
        // without a launch. Animation 0 uses the corner aim from the held time, with speed 2
        // picking the first corner. Animations 6 and 11 switch to a small ±0.025 aim when the car
        // is already beyond the half width.
        if (speed != 0) {
            switch (this.cars[index].serveCount) {
                case 0:
                    sideAim = speed == 2 ? aimFirst : -aimSecond;
                    lift = -1228;
                    forward = 7372;
                    break;
                case 6:
                case 11:
                    if ((carPoint.x > courtHalfWidth) && (speed == 2)) {
                        sideAim = -204;
                        break;
                    }
                    if ((carPoint.x < -courtHalfWidth) && (speed == 1)) {
                        sideAim = 204;
                        break;
                    }
                    sideAim = speed == 2 ? aimFirst : -aimSecond;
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
            startJump(this.tmpVec, power, 0, spin * 8192);
            this.cars[index].fault = 3;
            this.overtakeRequested = false;
            this.requestFlagE = false;
            this.requestFlagB = false;
            // twoCarMode follow-up. The far car whose x is nearer its own crossing point of the
            // new flight chases the landing through planPath. The other far car takes a spot 3.6
            // to 5.4 from the chaser's target, shifted toward the centre and clamped to ±5.485.
            // Car 1 takes a similar spot relative to car 0. Each waits in fault 11 from the
            // stamped time.
            if (this.twoCarMode) {
                this.chaseCarIndex = 0;
                this.tmpVec2.x = fixedMul(this.carVel.x, 819200);
                this.tmpVec2.y = 0;
                this.tmpVec2.z = fixedMul(this.carVel.z, 819200);
                int distFar = diff3(this.carPos.z, -8192, this.cars[2].primary.z);
                int tFar = fixedDiv(distFar - 270, distFar - diff3(this.tmpVec2.z, -8192, this.cars[2].primary.z));
                int crossFar = fixedMul(8192 - tFar, this.carPos.x) + fixedMul(tFar, this.tmpVec2.x);
                int distOther = diff3(this.carPos.z, -8192, this.cars[3].primary.z);
                int tOther = fixedDiv(distOther - 270, distOther - diff3(this.tmpVec2.z, -8192, this.cars[3].primary.z));
                int crossOther = fixedMul(8192 - tOther, this.carPos.x) + fixedMul(tOther, this.tmpVec2.x);
                int spread = fixedMul(randomRange(3700, 5500) << 13, 8);
                if (Math.abs(this.cars[2].primary.x - crossFar) < Math.abs(this.cars[3].primary.x - crossOther)) {
                    planPath(2);
                    int shifted = this.cars[2].secondary.x < 0 ? this.cars[2].secondary.x + spread : this.cars[2].secondary.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.cars[3].secondary.x = clamped;
                    this.cars[3].secondary.z = this.cars[3].primary.z;
                    this.cars[3].fault = 11;
                    this.cars[3].elapsed = System.currentTimeMillis();
                } else {
                    planPath(3);
                    int shifted = this.cars[3].secondary.x < 0 ? this.cars[3].secondary.x + spread : this.cars[3].secondary.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.cars[2].secondary.x = clamped;
                    this.cars[2].secondary.z = this.cars[2].primary.z;
                    this.cars[2].fault = 11;
                    this.cars[2].elapsed = System.currentTimeMillis();
                }
                int partnerSpread = fixedMul(randomRange(4500, 5500) << 13, 8);
                int shifted = this.cars[0].primary.x < 0 ? this.cars[0].primary.x + partnerSpread : this.cars[0].primary.x - partnerSpread;
                int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                this.cars[1].secondary.x = clamped;
                this.cars[1].secondary.z = this.cars[1].primary.z;
                this.cars[1].fault = 11;
                this.cars[1].elapsed = System.currentTimeMillis();
            } else {
                planPath(2);
            }
        }
        return inReach;
    }

    /**
     * State machine of car index: car 2, plus 1 and 3 in twoCarMode, run each tick after updateAi.
     * Serve path: 6, 7 and 9 repeat a short walk, 5 picks aim and speed, −5 fills the shared
     * meter, 0 throws the body up, 1 waits for the drop, and 2 strikes. Rally path: 3 waits or
     * reacts, 11 waits and then picks a walk animation, and 10 walks and can still strike.
     */
    private void updateCarState(int index) {
        switch (this.cars[index].fault) {
            case -5: {
                this.gravityTimer += fixedMul(this.gravity, 81);
                this.jumpHeight += fixedMul(this.gravityTimer, 81);
                // The meter stops at 25.0 × (launchSpeed − 18.0) / 12.0, so launchSpeed 24.0 stops
                // it at 12.5 (102400). The fill only shows in drawProgress; the launch itself uses
                // launchSpeed.
                int maxHeight = fixedMul(204800, fixedDiv(this.launchSpeed - 147456, 98304));
                if (this.jumpHeight >= maxHeight) {
                    this.jumpHeight = maxHeight;
                    this.cars[index].fault = 0;
                }
                if (this.launchSpeed == 147456) {
                    this.jumpHeight = 0;
                    this.cars[index].fault = 0;
                }
                break;
            }
            case 0:
                // Fault 0 does the same throw-up as startCar without changing the animation, and
                // clears reachedHalf for case 1.
                resetCamera(this.cars[index].primary.x, this.carPos.y, this.carPos.z, true);
                this.smoothPos.set(this.carPos.x, this.carPos.y, this.carPos.z);
                this.angVel.set(0, 54932, 0);
                this.airTimer = 0;
                this.airborne = true;
                this.cars[index].fault = 1;
                this.reachedHalf = false;
                break;
            case 1:
                // The drop test is skipped until the body has been at or above 3.35 at least once,
                // so a body that has not yet risen that high cannot be struck.
                if (!this.reachedHalf) {
                    if (this.carPos.y >= 27466) {
                        this.reachedHalf = true;
                    }
                    break;
                }
                if ((this.camPos.y > this.carPos.y) && (this.carPos.y <= 27466)) {
                    setCarFrame(0, 2, false, index);
                    this.cars[index].startTime = System.currentTimeMillis();
                    this.cars[index].fault = 2;
                }
                break;
            case 2:
                // Strike: the body is set to a height of 3.35 and launched at launchSpeed toward
                // targetPos's x and z at a height of 1.5. In twoCarMode a strike by car 1 sends
                // the opposite car after the landing, chosen by rally, and a far car with rally 5
                // sends car 1.
                if (this.cars[index].setCount > 1) {
                    this.carPos.y = 27466;
                    this.tmpVec.set(this.targetPos.x - this.carPos.x, 12288 - this.carPos.y, this.targetPos.z - this.carPos.z);
                    normalize(this.tmpVec);
                    TennisGameCanvas.playHitSound();
                    startJump(this.tmpVec, this.launchSpeed, 0, 0);
                    this.airborne = true;
                    this.cars[index].fault = 3;
                    if (this.twoCarMode) {
                        if (index == 1) {
                            planPath(this.cars[1].rally == 4 ? 2 : 3);
                            this.chaseCarIndex = ((byte) index);
                            break;
                        }
                        if (this.cars[index].rally == 5) {
                            this.leadCarIndex = ((byte) index);
                            planPath(1);
                        }
                    }
                }
                break;
            case 3: {
                // While angVel.z < 0, cars 2 and 3 only reposition through planAiTurn, and not
                // even that during a swing animation (0, 6 or 11) or while finished is set.
                if ((this.angVel.z < 0) && (index != 1)) {
                    if ((this.cars[index].serveCount != 6) && (this.cars[index].serveCount != 11) && (this.cars[index].serveCount != 0) && (!this.cars[index].finished)) {
                        planAiTurn(index);
                    }
                    break;
                }
                // Otherwise the body's crossing of the car's line is tested between camPos and
                // carPos. The line is the car's z for cars 2 and 3 and z + 1.0 for car 1.
                int side = index == 1 ? 8192 : -8192;
                int before;
                int after;
                if (side < 0) {
                    before = diff3(this.camPos.z, side, this.cars[index].primary.z);
                    after = diff3(this.carPos.z, side, this.cars[index].primary.z);
                    diff3(this.carPos.z, side, this.cars[index].primary.z - 9011);
                } else {
                    before = diff3(this.camPos.z, side, this.cars[index].primary.z + 8192);
                    after = diff3(this.carPos.z, side, this.cars[index].primary.z + 8192);
                    diff3(this.carPos.z, side, this.cars[index].primary.z + 8192 + 9011);
                }
                if ((before > 270) && (after < 270)) {
                    tryPass(before, after, index);
                }
                break;
            }
            case 5: {
                // Computer serve aim: x between 0.5 and 2.5 (randomRange(5, 25) / 10), signed by
                // rally and mirrored for car 1, at z ±5.0 in the other half.
                int aimX = fixedDiv(randomRange(5, 25) << 13, 81920);
                if ((this.cars[index].rally == 5) && (index != 1)) {
                    aimX = -aimX;
                }
                if ((this.cars[index].rally == 4) && (index == 1)) {
                    aimX = -aimX;
                }
                int aimZ = index == 1 ? 40960 : -40960;
                this.targetPos.set(aimX, 0, aimZ);
                // lastMoveDir picks the speed band. Up to 4 gives 20.0–24.0, drawn again from
                // 22.0–24.0 when the first draw is 21.0 or less and TennisGameCanvas.serveCount is
                // above 1; 5–7 gives 21.0–24.0; 8–10 gives 22.0–28.0. Any other value keeps the
                // old launchSpeed.
                switch (this.lastMoveDir) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        this.launchSpeed = randomRange(163840, 196608);
                        if ((TennisGameCanvas.serveCount > 1) && (this.launchSpeed <= 172032)) {
                            this.launchSpeed = randomRange(180224, 196608);
                        }
                        break;
                    case 5:
                    case 6:
                    case 7:
                        this.launchSpeed = randomRange(172032, 196608);
                        break;
                    case 8:
                    case 9:
                    case 10:
                        this.launchSpeed = randomRange(180224, 229376);
                        break;
                    default:
                        break;
                }
                this.jumpHeight = 0;
                this.gravityTimer = 0;
                this.gravity = 1228800;
                this.cars[index].fault = -5;
                break;
            }
            case 6:
                // Walk loop: while frameStep ≤ frameLimit the car walks to x ±1.0 at its baseline
                // (±12.5), pauses 150 ms in fault 9, and counts one round. With frameLimit 1 that
                // is two rounds before fault 5.
                if (this.frameStep <= this.frameLimit) {
                    int direction = 1;
                    if ((this.cars[index].rally == 4) && (index != 1)) {
                        direction = -direction;
                    }
                    if ((this.cars[index].rally == 5) && (index == 1)) {
                        direction = -direction;
                    }
                    this.cars[index].secondary.x = intToFixed(direction);
                    this.cars[index].secondary.y = 0;
                    if (index == 1) {
                        this.cars[index].secondary.z = -102400;
                    } else {
                        this.cars[index].secondary.z = 102400;
                    }
                    setCarFrame(26, 2, true, index);
                    this.cars[index].fault = 7;
                    break;
                }
                // The loop is done, so the car moves on to the aim and speed choice.
                this.cars[index].fault = 5;
                if (index == 1) {
                    setCarFrame(0, 0, false, index);
                    break;
                }
                setCarFrame(14, 0, false, index);
                break;
            case 7:
                // On arrival (trySteer returns true) the car switches to its standing frame and
                // actionTime is stamped.
                if (trySteer(index)) {
                    if (index == 1) {
                        setCarFrame(18, 0, false, index);
                    } else {
                        setCarFrame(29, 0, false, index);
                    }
                    this.actionTime = System.currentTimeMillis();
                    this.cars[index].fault = 9;
                }
                break;
            case 9:
                if (System.currentTimeMillis() - this.actionTime > 150L) {
                    this.frameStep++;
                    this.cars[index].fault = 6;
                }
                break;
            case 10: {
                // Walking: the movement animations 15, 19 and 23 end in the idle frame on arrival.
                // The crossing test keeps running so the car can strike while still moving, with
                // the end sample measured 1.0 further along than in case 3.
                if (trySteer(index)) {
                    switch (this.cars[index].serveCount) {
                        case 15:
                        case 19:
                        case 23:
                            if (index == 1) {
                                setCarFrame(16, 0, false, index);
                                break;
                            }
                            setCarFrame(9, 0, false, index);
                            break;
                        default:
                            break;
                    }
                    this.cars[index].fault = 3;
                }
                int side = index == 1 ? 8192 : -8192;
                int before;
                int after;
                if (side < 0) {
                    before = diff3(this.camPos.z, side, this.cars[index].primary.z);
                    after = diff3(this.carPos.z, side, this.cars[index].primary.z - 8192);
                } else {
                    before = diff3(this.camPos.z, side, this.cars[index].primary.z + 8192);
                    after = diff3(this.carPos.z, side, this.cars[index].primary.z + 16384);
                }
                if ((before > 270) && (after < 270)) {
                    tryPass(before, after, index);
                }
                break;
            }
            case 11:
                // During a first-server turn elapsed is pulled back by waitMillis on every tick,
                // so the wait ends within a tick or two.
                if (TennisGameCanvas.firstServerTurn) {
                    this.cars[index].elapsed -= (long) this.waitMillis;
                }
                if (System.currentTimeMillis() - this.cars[index].elapsed > this.waitMillis) {
                    int dx = Math.abs(this.cars[index].secondary.x - this.cars[index].primary.x);
                    int dz = Math.abs(this.cars[index].secondary.z - this.cars[index].primary.z);
                    // Within 0.5 of the secondary point on both axes the car stays where it is.
                    // Otherwise a mostly-z move uses animation 23 and a mostly-x move uses 15 or
                    // 19 by direction, mirrored for car 1.
                    if ((dx < 4096) && (dz < 4096)) {
                        this.cars[index].fault = 3;
                        break;
                    }
                    if (dz > dx) {
                        setCarFrame(23, 2, true, index);
                    } else if (index == 1) {
                        if (this.cars[index].secondary.x <= this.cars[index].primary.x) {
                            setCarFrame(19, 2, true, index);
                        } else {
                            setCarFrame(15, 2, true, index);
                        }
                    } else if (this.cars[index].secondary.x <= this.cars[index].primary.x) {
                        setCarFrame(15, 2, true, index);
                    } else {
                        setCarFrame(19, 2, true, index);
                    }
                    this.cars[index].fault = 10;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves car index one step toward its secondary point along the unit direction: 0.05 in x and
     * about 0.0166 (136) in z per call. It snaps to the point and returns true once the squared
     * distance is under 328, a distance of about 0.2. A new Point3 is created on every call.
     */
    private boolean tryDrive(int index) {
        Point3 offset = new Point3();
        offset.x = (this.cars[index].secondary.x - this.cars[index].primary.x);
        offset.z = (this.cars[index].secondary.z - this.cars[index].primary.z);
        if (fixedMul(offset.x, offset.x) + fixedMul(offset.z, offset.z) < 328) {
            setCarTarget(this.cars[index].secondary.x, this.cars[index].secondary.z, index);
            return true;
        }
        normalize(offset);
        nudgeCar(fixedMul(offset.x, 409), fixedMul(offset.z, 136), index);
        return false;
    }

    /**
     * Sends car index to a new waiting spot while cars[0] is in fault 3, then starts the matching
     * walk animation and sets fault 10. Depth, in tenths of a unit, comes from driveStyle: 1 gives
     * 11.5–12.5, 2 gives 9.0–11.5, and 3 gives 4.0–8.0. driveStyle 1 switches to 4.0–6.0 on 9
     * draws in 11 while the car is within 7.0 of the centre line.
     */
    private void planAiTurn(int index) {
        if (this.cars[0].fault == 3) {
            int depth;
            switch (this.driveStyle) {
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
            // Single mode x is 1.0–1.5 when the car is deeper than 6.4 and 0.5–1.0 otherwise, on
            // the car's own side. twoCarMode uses 1.48–2.97 instead (randomRange(150, 300) × 81)
            // and puts car 1 at negative z.
            if (this.cars[index].primary.z > 52428) {
                side = randomRange(10, 15);
            } else {
                side = randomRange(5, 10);
            }
            if (this.cars[index].primary.x < 0) {
                side = -side;
            }
            if ((this.driveStyle == 1) && (randomRange(0, 10) < 9) && (Math.abs(this.cars[index].primary.z) < 57344)) {
                depth = randomRange(40, 60);
            }
            if (this.twoCarMode) {
                if (index == 1) {
                    int wide = randomRange(150, 300);
                    if (this.cars[1].primary.x < 0) {
                        this.cars[1].secondary.x = (-fixedMul(wide << 13, 81));
                    } else {
                        this.cars[1].secondary.x = fixedMul(wide << 13, 81);
                    }
                    this.cars[1].secondary.z = (-fixedMul(depth << 13, 819));
                } else {
                    int wide = randomRange(150, 300);
                    if (this.cars[index].primary.x < 0) {
                        this.cars[index].secondary.x = (-fixedMul(wide << 13, 81));
                    } else {
                        this.cars[index].secondary.x = fixedMul(wide << 13, 81);
                    }
                    this.cars[index].secondary.z = fixedMul(depth << 13, 819);
                }
            } else {
                this.cars[index].secondary.x = fixedMul(intToFixed(side), 819);
                this.cars[index].secondary.z = fixedMul(intToFixed(depth), 819);
            }
            this.cars[index].secondary.y = 0;
            // A mostly-z move uses animation 23, and a mostly-x move uses 15 or 19 by direction,
            // mirrored for car 1.
            int dx = Math.abs(this.cars[index].secondary.x - this.cars[index].primary.x);
            if (Math.abs(this.cars[index].secondary.z - this.cars[index].primary.z) > dx) {
                setCarFrame(23, 2, true, index);
            } else if (this.cars[index].secondary.x <= this.cars[index].primary.x) {
                if (index == 1) {
                    setCarFrame(19, 2, true, index);
                } else {
                    setCarFrame(15, 2, true, index);
                }
            } else if (index == 1) {
                setCarFrame(15, 2, true, index);
            } else {
                setCarFrame(19, 2, true, index);
            }
            this.cars[index].fault = 10;
        }
    }

    /**
     * Works like tryDrive, but snaps when the true distance is under 328 (about 0.04) and steps by
     * spacing on both axes. Arrival also sets finished, which keeps case 3 from planning again.
     */
    private boolean trySteer(int index) {
        this.tmpVec2.x = (this.cars[index].secondary.x - this.cars[index].primary.x);
        this.tmpVec2.z = (this.cars[index].secondary.z - this.cars[index].primary.z);
        if (fixedSqrt(fixedMul(this.tmpVec2.x, this.tmpVec2.x) + fixedMul(this.tmpVec2.z, this.tmpVec2.z)) < 328) {
            setCarTarget(this.cars[index].secondary.x, this.cars[index].secondary.z, index);
            this.cars[index].finished = true;
            return true;
        }
        normalize(this.tmpVec2);
        nudgeCar(fixedMul(this.tmpVec2.x, this.spacing), fixedMul(this.tmpVec2.z, this.spacing), index);
        return false;
    }

    // Predicts where the current flight lands and sends the car toward it.
    private void planPath(int index) {
        // The landing is found by stepping the same closed-form flight as updateAirborne, in ticks
        // of 81 from smoothPos, until y reaches 0 or below. Bounces and plane hits are not
        // modelled.
        int time = 0;
        int reach = 0;
        int landX = this.smoothPos.x;
        int landY = this.smoothPos.y;
        int landZ = this.smoothPos.z;
        int liftForce = fixedMul(Math.abs(this.angVel.y), this.tilt);
        int side = index == 1 ? 8192 : -8192;
        while (landY > 0) {
            time += 81;
            int timeSquared = fixedMul(time, time);
            int drift = fixedMul(this.angVel.z > 0 ? fixedMul(-this.drag, timeSquared) : fixedMul(this.drag, timeSquared), 4096);
            int fall = fixedMul(fixedMul(liftForce - this.drag - 80281, 4096), timeSquared);
            landX = this.smoothPos.x + fixedMul(this.angVel.x, time);
            landY = this.smoothPos.y + fixedMul(this.angVel.y, time) + fall;
            landZ = this.smoothPos.z + fixedMul(this.angVel.z, time) + drift;
        }
        // If the landing is already behind the car's line, or on a first-server turn, the car
        // keeps its z. Otherwise it goes 2.5 behind the landing, but never nearer than 4.0 to the
        // centre line.
        if (((side < 0) && (landZ > this.cars[index].primary.z)) || ((side > 0) && (landZ < this.cars[index].primary.z)) || (TennisGameCanvas.firstServerTurn)) {
            this.cars[index].secondary.z = this.cars[index].primary.z;
        } else if (side < 0) {
            this.cars[index].secondary.z = (landZ + 20480);
            if (this.cars[index].secondary.z < 32768) {
                this.cars[index].secondary.z = 32768;
            }
        } else {
            this.cars[index].secondary.z = (landZ - 20480);
            if (this.cars[index].secondary.z > -32768) {
                this.cars[index].secondary.z = -32768;
            }
        }
        // reach is how far along the heading the new z line lies. Only side < 0 uses it, to move x
        // along carVel; x is then pulled 0.5 toward the centre.
        int directionZ = fixedMul(this.carVel.z, side);
        int gap = this.cars[index].secondary.z - fixedMul(this.smoothPos.z, side);
        if (directionZ != 0) {
            reach = Math.abs(fixedDiv(gap, directionZ));
        }
        if (side < 0) {
            this.cars[index].secondary.x = (landX + fixedMul(this.carVel.x, reach));
        } else {
            this.cars[index].secondary.x = landX;
        }
        if (this.cars[index].secondary.x < 0) {
            this.cars[index].secondary.x += 4096;
        } else {
            this.cars[index].secondary.x -= 4096;
        }
        // Car 1 stops here, without entering fault 11, unless its target and car 0 are strictly on
        // opposite sides of x = 0.
        if (index == 1) {
            if (((this.cars[0].primary.x <= 0) || (this.cars[index].secondary.x >= 0))
                    && ((this.cars[0].primary.x >= 0) || (this.cars[index].secondary.x <= 0))) {
                return;
            }
        }
        // On serve turns the target x is replaced by the point where the launch heading, extended
        // by 100.0, crosses the car's z line. Car 1 also keeps its own z.
        if ((TennisGameCanvas.firstServerTurn) || (TennisGameCanvas.secondServerTurn)) {
            this.tmpVec2.set(this.angVel.x, this.angVel.y, this.angVel.z);
            normalize(this.tmpVec2);
            this.tmpVec2.x = fixedMul(this.tmpVec2.x, 819200);
            this.tmpVec2.y = 0;
            this.tmpVec2.z = fixedMul(this.tmpVec2.z, 819200);
            int before = diff3(this.carPos.z, side, this.cars[index].primary.z);
            int after = diff3(this.tmpVec2.z, side, this.cars[index].primary.z);
            if ((before > 270) && (after < 270)) {
                int t = fixedDiv(before - 270, before - after);
                int prevWeight = 8192 - t;
                if (index == 1) {
                    int crossX = fixedMul(prevWeight, this.carPos.x) + fixedMul(t, this.tmpVec2.x);
                    this.cars[index].secondary.x = crossX;
                    this.cars[index].secondary.z = this.cars[index].primary.z;
                } else {
                    this.cars[index].secondary.x = fixedMul(prevWeight, this.carPos.x) + fixedMul(t, this.tmpVec2.x);
                }
            }
        }
        // The car then waits in fault 11 from now before it starts walking.
        this.cars[index].fault = 11;
        this.cars[index].elapsed = System.currentTimeMillis();
    }

    /**
     * Places a car's spot in a 3 × 3 grid. The x columns split at ±3.0 with outer edges at ±8.0,
     * and the depth rows are 11.0–16.0 (zones 1–3), 7.5–11.0 (4–6) and 4.0–7.5 (7–9). Depth is −z
     * for cars 0 and 1 and z otherwise. Anything outside the grid returns 2, the same as the deep
     * centre cell. Example: car 2 at (−4.0, 12.0) is zone 1.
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
     * Decides whether car index strikes the body crossing its line this tick; before and after are
     * the signed distances from updateCarState. It gives up for the wrong direction of travel
     * (cars 2 and 3 need carVel.z > 0 and car 1 needs < 0), above maxHitHeight, for a crossing
     * deeper than 11.0 before any ground touch, after more than two touches, or when the crossing
     * x is more than carSpacing from the car.
     */
    private void tryPass(int before, int after, int index) {
        if ((((index == 2) || (index == 3)) && (this.carVel.z <= 0)) || ((index == 1) && (this.carVel.z >= 0))) {
            return;
        }
        if (this.carPos.y > this.maxHitHeight) {
            return;
        }
        if (((this.bounceCount == 0) && (this.cars[index].primary.z > 90112)) || (this.bounceCount > 2)) {
            return;
        }
        byte partner;
        // partner is the car whose position steers the aim; in single mode it is car 0.
        if (this.twoCarMode) {
            if (index == 1) {
                partner = this.leadCarIndex;
            } else {
                partner = this.chaseCarIndex;
            }
        } else {
            partner = 0;
        }
        // The crossing point is interpolated as in applyBounce; for example, t = 0.667 puts it two
        // thirds of the way from camPos to carPos.
        int t = fixedDiv(before - 270, before - after);
        int prevWeight = 8192 - t;
        int hitX = fixedMul(prevWeight, this.camPos.x) + fixedMul(t, this.carPos.x);
        int hitY = fixedMul(prevWeight, this.camPos.y) + fixedMul(t, this.carPos.y);
        if (!((hitX > this.cars[index].primary.x - this.carSpacing) && (hitX < this.cars[index].primary.x + this.carSpacing))) {
            return;
        }
        // A crossing higher than 1.8 (14745) starts animation 0 already at step 2. Lower ones pick
        // 6 or 11 by side, mirrored for car 1.
        if (hitY > 14745) {
            setCarFrame(0, 2, false, index);
            this.cars[index].setCount = 2;
        } else if (index == 1) {
            if (hitX < this.cars[index].primary.x) {
                setCarFrame(11, 2, false, index);
            } else {
                setCarFrame(6, 2, false, index);
            }
        } else if (hitX < this.cars[index].primary.x) {
            setCarFrame(6, 2, false, index);
        } else {
            setCarFrame(11, 2, false, index);
        }
        // After a boosted serve, a passLimit of 6 makes the car miss on draws 7 to 10, which is 4
        // in 11, and the flag stays set. A hit clears it.
        if (this.speedBoost) {
            if (randomRange(0, 10) > this.passLimit) {
                skippedPasses++;
                return;
            }
            this.speedBoost = false;
        }
        int sideAim = 0;
        int lift = 0;
        int power = 0;
        int spin = 0;
        int courtHalfWidth = this.twoCarMode ? 36741 : 25518;
        int towardFirst;
        int towardSecond;
        if (index == 1) {
            this.tmpVec2.x = (courtHalfWidth - this.cars[index].primary.x);
            this.tmpVec2.y = 8192;
            this.tmpVec2.z = (97361 - this.cars[index].primary.z);
            normalize(this.tmpVec2);
            towardFirst = Math.abs(this.tmpVec2.x);
            this.tmpVec2.x = (-courtHalfWidth - this.cars[index].primary.x);
            this.tmpVec2.y = 8192;
            this.tmpVec2.z = (97361 - this.cars[index].primary.z);
            normalize(this.tmpVec2);
            towardSecond = Math.abs(this.tmpVec2.x);
        } else {
            this.tmpVec2.x = (-courtHalfWidth - this.cars[index].primary.x);
            this.tmpVec2.y = 8192;
            this.tmpVec2.z = (-97361 - this.cars[index].primary.z);
            normalize(this.tmpVec2);
            towardFirst = Math.abs(this.tmpVec2.x);
            this.tmpVec2.x = (courtHalfWidth - this.cars[index].primary.x);
            this.tmpVec2.y = 8192;
            this.tmpVec2.z = (-97361 - this.cars[index].primary.z);
            normalize(this.tmpVec2);
            towardSecond = Math.abs(this.tmpVec2.x);
        }
        // Lift and power depend on the body's height at the strike. For example, height 0 gives
        // lift 410 + 1638 = 2048 (0.25) and power 18.0.
        if (this.carPos.y <= 3745) {
            lift = fixedMul(410, 8192 - fixedDiv(this.carPos.y, 3745)) + 1638;
            power = 147456;
        } else if ((this.carPos.y > 3745) && (this.carPos.y <= 7490)) {
            lift = fixedMul(410, 8192 - fixedDiv(this.carPos.y - 3745, 3745)) + 1228;
            power = 155648;
        } else if ((this.carPos.y > 7490) && (this.carPos.y <= 12484)) {
            lift = fixedMul(164, 8192 - fixedDiv(this.carPos.y - 7490, 4994)) + 1146;
            power = 163840;
        } else if (this.carPos.y > 12484) {
            lift = 819;
            power = 196608;
        }
        int forward;
        // Forward depends on the car's depth, and a high body close to the centre line gets a
        // flat, powerful shot instead. The forward value is negated for cars 2 and 3, so their
        // shots head toward −z.
        if (((index == 1) && (this.cars[1].primary.z <= -82386)) || ((index != 1) && (this.cars[index].primary.z >= 82386))) {
            forward = fixedMul(574, 8192 - fixedDiv(114688 - Math.abs(this.cars[index].primary.z), 32302)) + 6389;
            spin = randomRange(500, 1000);
        } else if (((index == 1) && (this.cars[1].primary.z > -82386) && (this.cars[1].primary.z <= -44236))
                || ((index != 1) && (this.cars[index].primary.z < 82386) && (this.cars[index].primary.z >= 44236))) {
            forward = fixedMul(574, 8192 - fixedDiv(82386 - Math.abs(this.cars[index].primary.z), 38150)) + 5570;
            spin = randomRange(500, 1000);
        } else if (this.carPos.y > 12484) {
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
        // accuracy = speedLimitB / 10; for example, 5 gives 4095 (0.5), which scales the corner
        // aims.
        byte zone = classifyZone(this.cars[index].primary, index);
        int accuracy = fixedMul(this.speedLimitB * 8192, 819);
        switch (zone) {
            // Side cells: the full corner aim is used when randomRange(20, 40) / 10 (2 to 4) is
            // below difficulty and the partner is more than 3.0 away in x, so difficulty 2 never
            // passes the draw. Otherwise the aim is scaled by accuracy. A car beyond ±3.7 aims
            // back inward by 0.15.
            case 1:
            case 3:
                if ((this.difficulty >= 2) && (randomRange(20, 40) / 10 < this.difficulty) && (Math.abs(this.cars[index].primary.x - this.cars[partner].primary.x) > 24576)) {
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
                if (this.cars[index].primary.x > 30310) {
                    sideAim = -1228;
                    break;
                }
                if (this.cars[index].primary.x < -30310) {
                    sideAim = 1228;
                }
                break;
            // Deep centre: while the partner is beyond −4.5 in z, passChance draws in 11 give cars
            // 2 and 3 a short hitWall shot set by depth, which becomes a low, flat shot while
            // their animation is 0. The aim still follows the car's side, scaled by accuracy.
            case 2:
                if ((this.cars[partner].primary.z > -36864) && (randomRange(0, 10) < this.passChance)) {
                    if ((index != 1) && (this.cars[index].primary.z >= 82386)) {
                        this.hitWall = true;
                        accuracy = 8192 - fixedDiv(Math.abs(this.carPos.y), 12484);
                        lift = fixedMul(410, accuracy) + 3276;
                        forward = 5324;
                        power = 90112;
                        spin = 3000;
                    } else if ((index != 1) && (this.cars[index].primary.z < 82386) && (this.cars[index].primary.z >= 44236)) {
                        this.hitWall = true;
                        lift = 3276;
                        forward = 4096;
                        power = 90112;
                        spin = 4000;
                    } else if (index != 1) {
                        this.hitWall = true;
                        lift = 3276;
                        forward = 3276;
                        power = 90112;
                        spin = 4000;
                    }
                    if (index != 1) {
                        forward = -forward;
                    }
                    if (this.cars[index].serveCount == 0) {
                        lift = -163;
                        power = 163840;
                        forward = index != 1 ? -3276 : 3276;
                    }
                }
                if (index == 1) {
                    if (this.cars[index].primary.x < 0) {
                        sideAim = fixedMul(towardFirst, accuracy);
                        break;
                    }
                    sideAim = -fixedMul(towardSecond, accuracy);
                    break;
                }
                if (this.cars[index].primary.x < 0) {
                    sideAim = fixedMul(towardSecond, accuracy);
                    break;
                }
                sideAim = -fixedMul(towardFirst, accuracy);
                break;
            // Middle and front side cells: at speedLimitB 8 or more the aim reacts to the
            // partner's walk animation (15 or 19); otherwise it follows the partner's side of the
            // centre.
            case 4:
            case 6:
            case 7:
            case 9:
                if ((this.speedLimitB >= 8) && ((this.cars[partner].serveCount == 15) || (this.cars[partner].serveCount == 19))) {
                    if (index == 1) {
                        if ((zone == 4) && (this.cars[partner].serveCount == 19)) {
                            sideAim = -fixedMul(towardSecond, accuracy);
                            break;
                        }
                        if ((zone == 6) && (this.cars[partner].serveCount == 15)) {
                            sideAim = fixedMul(towardFirst, accuracy);
                            break;
                        }
                        sideAim = (zone != 4) && (zone != 7) ? -fixedMul(towardSecond, accuracy) : fixedMul(towardFirst, accuracy);
                        break;
                    }
                    if ((zone == 4) && (this.cars[partner].serveCount == 19)) {
                        sideAim = fixedMul(towardSecond, accuracy);
                        break;
                    }
                    if ((zone == 6) && (this.cars[partner].serveCount == 15)) {
                        sideAim = -fixedMul(towardFirst, accuracy);
                        break;
                    }
                    sideAim = (zone != 4) && (zone != 7) ? fixedMul(towardSecond, accuracy) : -fixedMul(towardFirst, accuracy);
                    break;
                }
                if (index == 1) {
                    if (this.cars[partner].primary.x < 0) {
                        sideAim = fixedMul(towardFirst, accuracy);
                        break;
                    }
                    sideAim = -fixedMul(towardSecond, accuracy);
                    break;
                }
                if (this.cars[partner].primary.x <= 0) {
                    sideAim = fixedMul(towardSecond, accuracy);
                    break;
                }
                sideAim = -fixedMul(towardFirst, accuracy);
                break;
            // Centre middle and front cells: blockChance draws in 11 switch to the low-power
            // lifted shots also used for requestB, without setting onRamp. The aim then follows
            // the partner's side.
            case 5:
            case 8:
                if (randomRange(0, 10) < this.blockChance) {
                    if (((index == 1) && (this.cars[1].primary.z <= -82386)) || ((index != 1) && (this.cars[index].primary.z >= 82386))) {
                        fixedDiv(114688 - Math.abs(this.cars[index].primary.z), 32302);
                        if (this.carPos.y > 8192) {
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
                    } else if (((index == 1) && (this.cars[1].primary.z > -82386) && (this.cars[1].primary.z <= -44236))
                            || ((index != 1) && (this.cars[index].primary.z < 82386) && (this.cars[index].primary.z >= 44236))) {
                        int ramp = 8192 - fixedDiv(82386 - Math.abs(this.cars[index].primary.z), 38150);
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
                    if (this.cars[partner].primary.x < 0) {
                        sideAim = fixedMul(towardFirst, accuracy);
                        break;
                    }
                    sideAim = -fixedMul(towardSecond, accuracy);
                    break;
                }
                if (this.cars[partner].primary.x <= 0) {
                    sideAim = fixedMul(towardSecond, accuracy);
                    break;
                }
                sideAim = -fixedMul(towardFirst, accuracy);
                break;
            default:
                break;
        }
        // speedLimitA / 10 scales only the forward component; for example, 8 gives 0.8.
        int scaledForward = fixedMul(forward, fixedMul(this.speedLimitA * 8192, 819));
        this.tmpVec.set(sideAim, lift, scaledForward);
        TennisGameCanvas.playHitSound();
        startJump(this.tmpVec, power, 0, spin * 8192);
        // leadCarIndex records the striker for car 1's next tryPass.
        this.leadCarIndex = ((byte) index);
        // twoCarMode follow-up. After car 1 strikes, the far cars split as in planOvertake. After
        // a far car strikes, car 1 moves beside car 0 only if the body's crossing of car 1's line
        // is at least 3.0 away and not on the opposite side from car 0; otherwise it chases
        // through planPath(1).
        if (this.twoCarMode) {
            this.tmpVec2.x = fixedMul(this.carVel.x, 819200);
            this.tmpVec2.y = 0;
            this.tmpVec2.z = fixedMul(this.carVel.z, 819200);
            int spread = fixedMul(randomRange(3700, 5500) << 13, 8);
            if (index == 1) {
                this.chaseCarIndex = 1;
                int distFar = diff3(this.carPos.z, -8192, this.cars[2].primary.z);
                int tFar = fixedDiv(distFar - 270, distFar - diff3(this.tmpVec2.z, -8192, this.cars[2].primary.z));
                int crossFar = fixedMul(8192 - tFar, this.carPos.x) + fixedMul(tFar, this.tmpVec2.x);
                int distOther = diff3(this.carPos.z, -8192, this.cars[3].primary.z);
                int tOther = fixedDiv(distOther - 270, distOther - diff3(this.tmpVec2.z, -8192, this.cars[3].primary.z));
                int crossOther = fixedMul(8192 - tOther, this.carPos.x) + fixedMul(tOther, this.tmpVec2.x);
                if (Math.abs(this.cars[2].primary.x - crossFar) < Math.abs(this.cars[3].primary.x - crossOther)) {
                    planPath(2);
                    int shifted = this.cars[2].secondary.x < 0 ? this.cars[2].secondary.x + spread : this.cars[2].secondary.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.cars[3].secondary.x = clamped;
                    this.cars[3].secondary.z = this.cars[3].primary.z;
                    this.cars[3].fault = 11;
                    this.cars[3].elapsed = System.currentTimeMillis();
                } else {
                    planPath(3);
                    int shifted = this.cars[3].secondary.x < 0 ? this.cars[3].secondary.x + spread : this.cars[3].secondary.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.cars[2].secondary.x = clamped;
                    this.cars[2].secondary.z = this.cars[2].primary.z;
                    this.cars[2].fault = 11;
                    this.cars[2].elapsed = System.currentTimeMillis();
                }
            } else {
                int distPartner = diff3(this.carPos.z, -8192, this.cars[1].primary.z);
                int tPartner = fixedDiv(distPartner - 270, distPartner - diff3(this.tmpVec2.z, -8192, this.cars[1].primary.z));
                int crossPartner = fixedMul(8192 - tPartner, this.carPos.x) + fixedMul(tPartner, this.tmpVec2.x);
                if ((Math.abs(this.cars[1].primary.x - crossPartner) >= 24576) && ((this.cars[0].primary.x >= 0) || (crossPartner <= 0))
                        && ((this.cars[0].primary.x <= 0) || (crossPartner >= 0))) {
                    int shifted = this.cars[0].primary.x < 0 ? this.cars[0].primary.x + spread : this.cars[0].primary.x - spread;
                    int clamped = shifted < -44933 ? -44933 : shifted > 44933 ? 44933 : shifted;
                    this.cars[1].secondary.x = clamped;
                    this.cars[1].secondary.z = this.cars[1].primary.z;
                    this.cars[1].fault = 11;
                    this.cars[1].elapsed = System.currentTimeMillis();
                } else {
                    planPath(1);
                }
            }
        }
        // Both the striker and car 0 go back to waiting.
        this.cars[0].fault = 3;
        this.cars[index].fault = 3;
        // After a far car strikes, driveStyle takes laneStyle when the zone test or the crossing
        // test (more than 3.5 from car 0) passes; planAiTurn then uses that depth range.
        if (index > 1) {
            this.tmpVec2.x = fixedMul(this.carVel.x, 819200);
            this.tmpVec2.y = 0;
            this.tmpVec2.z = fixedMul(this.carVel.z, 819200);
            int distPlayer = diff3(this.carPos.z, 8192, this.cars[0].primary.z);
            int tPlayer = fixedDiv(distPlayer - 270, distPlayer - diff3(this.tmpVec2.z, 8192, this.cars[0].primary.z));
            int crossPlayer = fixedMul(8192 - tPlayer, this.carPos.x) + fixedMul(tPlayer, this.tmpVec2.x);
            byte playerZone = classifyZone(this.cars[0].primary, 0);
            if ((playerZone == 1) || (playerZone == 3) || (playerZone == 4) || (playerZone == 6) || (Math.abs(this.cars[0].primary.x - crossPlayer) > 28672)) {
                this.driveStyle = this.laneStyle;
            }
        }
        // finished = false lets planAiTurn reposition this car on a later pass.
        this.cars[index].finished = false;
    }

    /**
     * Moves a car to (x, z) on the ground and refreshes its screen anchor; y is left alone.
     */
    public void setCarTarget(int x, int z, int index) {
        this.cars[index].primary.x = x;
        this.cars[index].primary.z = z;
        projectCar(index);
    }

    /**
     * Same as setCarTarget, but relative to the car's current spot.
     */
    private void nudgeCar(int dx, int dz, int index) {
        this.cars[index].primary.x += dx;
        this.cars[index].primary.z += dz;
        projectCar(index);
    }

    /**
     * Applies player input scaled by scale. Nothing moves during a playing swing (mode 2,
     * animation 6 or 11). A pure sideways move in fault 3 first only switches to the sidestep
     * animation and moves from the next call on; the pairing of 15 and 19 with a direction is
     * mirrored between near and far cars. Any other move in fault 3 uses animation 23.
     */
    public void moveCar(int dx, int dz, int scale, int index) {
        int moveX = fixedMul(dx, scale);
        int moveZ = fixedMul(dz, scale);
        if ((this.cars[index].gameCount == 2) && ((this.cars[index].serveCount == 6) || (this.cars[index].serveCount == 11))) {
            return;
        }
        if ((this.cars[index].fault == 3) && (moveZ == 0)) {
            if ((index != 0) && (index != 1)) {
                if (moveX > 0) {
                    if (this.cars[index].serveCount != 19) {
                        setCarFrame(19, 2, true, index);
                    } else {
                        this.cars[index].primary.x += moveX;
                    }
                } else if (this.cars[index].serveCount != 15) {
                    setCarFrame(15, 2, true, index);
                } else {
                    this.cars[index].primary.x += moveX;
                }
            } else if (moveX > 0) {
                if (this.cars[index].serveCount != 15) {
                    setCarFrame(15, 2, true, index);
                } else {
                    this.cars[index].primary.x += moveX;
                }
            } else if (this.cars[index].serveCount != 19) {
                setCarFrame(19, 2, true, index);
            } else {
                this.cars[index].primary.x += moveX;
            }
        } else {
            if (this.cars[index].fault == 3) {
                setCarFrame(23, 2, true, index);
            }
            this.cars[index].primary.x += moveX;
            this.cars[index].primary.z += moveZ;
        }
        projectCar(index);
    }

    /**
     * Projects a car's ground point (y = 0) with the same perspective as updateScreenPos, without
     * the −1, into scoreA and scoreB, which the draw methods use as the car's screen anchor.
     * Example: (0, 0) gives (88, 139).
     */
    private void projectCar(int index) {
        int projX = fixedMul(this.cars[index].primary.x, 77941) + fixedMul(this.cars[index].primary.z, 0) + 0;
        int projY = fixedMul(this.cars[index].primary.x, 0) + fixedMul(this.cars[index].primary.z, 24065) - 14294;
        int depth = fixedMul(this.cars[index].primary.x, 0) + fixedMul(this.cars[index].primary.z, 7791) + 595159;
        int ndcX = fixedDiv(projX, depth);
        int ndcY = fixedDiv(projY, depth);
        int pixelX = fixedMul(ndcX, 819200) - 98304 + 819200;
        int pixelY = -fixedMul(ndcY, 819200) + 303104 + 819200;
        this.cars[index].scoreA = fixedToInt(pixelX);
        this.cars[index].scoreB = fixedToInt(pixelY);
    }

    /**
     * While car 0 is aiming (fault 5), draws a 1 × 2 white marker at targetPos, then one meter
     * bar.
     */
    public void drawProgress(Graphics graphics) {
        if (this.cars[0].fault == 5) {
            int projX = fixedMul(this.targetPos.x, 77941) + fixedMul(this.targetPos.y, 0) + fixedMul(this.targetPos.z, 0) + 0;
            int projY = fixedMul(this.targetPos.x, 0) + fixedMul(this.targetPos.y, 74133) + fixedMul(this.targetPos.z, 24065) - 14294;
            int depth = fixedMul(this.targetPos.x, 0) + fixedMul(this.targetPos.y, -2529) + fixedMul(this.targetPos.z, 7791) + 595159;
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
        // The bar goes to the highest-numbered active car whose fault is −5, 0 or 1, 20 pixels
        // left of its anchor: a 5 × 25 black box with a red fill of jumpHeight's integer part in
        // pixels, rising from the bottom. jumpHeight is shared, so the fill is the same for any
        // car.
        for (int i = 3; i >= 0; i--) {
            if ((!this.twoCarMode && ((i == 3) || (i == 1)))
                    || ((this.cars[i].fault != -5) && (this.cars[i].fault != 0) && (this.cars[i].fault != 1))) {
                continue;
            }
            graphics.setClip(this.cars[i].scoreA - 20, this.cars[i].scoreB - 35, 5, 25);
            int barHeight = fixedToInt(this.jumpHeight);
            graphics.setColor(0);
            graphics.fillRect(this.cars[i].scoreA - 20, this.cars[i].scoreB - 10 - 25, 5, 25);
            graphics.setColor(16711680);
            graphics.fillRect(this.cars[i].scoreA - 20, this.cars[i].scoreB - 10 - barHeight, 5, barHeight);
            break;
        }
    }

    /**
     * Draws car index's current animation frame anchored at its projected point (scoreA, scoreB).
     * The frame is the low 16 bits of the A or B table at animation + step, except that idle
     * animations in mode 0 use the animation id as the frame. The width runs to the next frame's
     * left edge, or to the image edge for the last frame in a row.
     */
    public void drawCarSprite(boolean background, int index, Graphics graphics) {
        Image image;
        if (background) {
            image = index <= 1 ? carImageFront : carImageFront;
        } else {
            image = index <= 1 ? carImageLeft : carImageRight;
        }
        if (null == image) {
            return;
        }
        byte step = this.cars[index].setCount;
        byte base = this.cars[index].serveCount;
        int slot = base + step;
        // The slot must index both tables; if animation + step is out of range nothing is drawn.
        if ((slot >= 0) && (slot < this.spriteFramesA.length) && (slot < this.spriteFramesB.length)) {
            if (index <= 1) {
                int frame;
                if ((this.cars[index].gameCount == 0) && ((base == 16) || (base == 18))) {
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
                    // In twoCarMode car 0 gets a 14 × 9 marker from spriteSheet above its frame
                    // while TennisGameCanvas.gameState is 4 or 6.
                    if ((index == 0) && (this.twoCarMode) && ((TennisGameCanvas.gameState == 4) || (TennisGameCanvas.gameState == 6))) {
                        int markX = this.cars[0].scoreA - 14;
                        int markY = this.cars[0].scoreB - 9 - this.frameHeight[frame];
                        if (null != spriteSheet) {
                            graphics.setClip(markX, markY, 14, 9);
                            graphics.drawImage(spriteSheet, markX - 45, markY - 16, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                    // left centres the frame on scoreA, shifted by frameOffsetX. top puts sheet
                    // row frameBaseY at scoreB, so frameBaseY is the frame's bottom edge in the
                    // sheet and the clip shows the frameHeight rows above it.
                    int left = this.cars[index].scoreA - ((width >> 1) + this.frameOffsetX[frame]);
                    int top = this.cars[index].scoreB - this.frameBaseY[frame] - this.frameOffsetY[frame];
                    graphics.setClip(left, this.cars[index].scoreB - this.frameHeight[frame] - this.frameOffsetY[frame], width, this.frameHeight[frame]);
                    graphics.drawImage(image, left - this.frameLeftX[frame], top, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                int frame;
                if ((this.cars[index].gameCount == 0) && ((base == 9) || (base == 29) || (base == 14))) {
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
                    int left = this.cars[index].scoreA - ((width >> 1) + this.frameOffsetX2[frame]);
                    int top = this.cars[index].scoreB - this.frameBaseY2[frame];
                    graphics.setClip(left, this.cars[index].scoreB - this.frameHeight2[frame], width, this.frameHeight2[frame]);
                    graphics.drawImage(image, left - this.frameLeftX2[frame], top, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * Draws a whole frame from back to front: the background, the HUD, three fixed pieces of
     * spriteSheet, the cars' background pass, the six entries in sortCarsByPos order, and finally
     * drawProgress on top. The order comes from the last stepSimulation, so drawing without a step
     * keeps the previous order.
     */
    public void drawTrack(int width, int height, Graphics graphics) {
        if (null != skyImage) {
            // The sky image is anchored at its bottom-left corner on the given height. The
            // fallback draws its band and lines at fixed pixel positions.
            graphics.drawImage(skyImage, 0, height, Graphics.LEFT | Graphics.BOTTOM);
        } else {
            graphics.setColor(skyColor);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(groundColor);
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
        if (null != hudImage) {
            graphics.drawImage(hudImage, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // Three fixed 13 × 27 pieces cut from spriteSheet.
        graphics.setClip(23, 56, 13, 27);
        graphics.drawImage(spriteSheet, -99, 53, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(81, 56, 13, 27);
        graphics.drawImage(spriteSheet, -41, 53, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(140, 56, 13, 27);
        graphics.drawImage(spriteSheet, 18, 53, Graphics.LEFT | Graphics.TOP);
        drawCarSprite(true, 2, graphics);
        if (this.twoCarMode) {
            drawCarSprite(true, 3, graphics);
            drawCarSprite(true, 1, graphics);
        }
        drawCarSprite(true, 0, graphics);

        // Walks the sorted entries, farthest first, so nearer entries paint over farther ones.
        int count = this.sortedIndex.length;
        for (int j = 0; j < count; j++) {
            switch (this.sortedIndex[j]) {
                case 0:
                case 1:
                case 2:
                case 3: {
                    int index = this.sortedIndex[j];
                    // Cars 1 and 3 are left out when twoCarMode is false, even though they are in
                    // the sort.
                    if ((!this.twoCarMode) && ((index == 1) || (index == 3))) {
                        break;
                    }
                    drawCarSprite(false, index, graphics);
                    break;
                }
                case 4:
                    drawShadow(graphics);
                    break;
                case 5:
                    // Slot 5 draws three spriteSheet pieces, placed by its fixed z = 0 key between
                    // the near and far entries.
                    if (null != spriteSheet) {
                        graphics.setClip(0, 126, 11, 17);
                        graphics.drawImage(spriteSheet, -111, 113, Graphics.LEFT | Graphics.TOP);
                        int netTop = 86;
                        graphics.setClip(164, netTop, 12, 54);
                        graphics.drawImage(spriteSheet, -12, netTop - 10, Graphics.LEFT | Graphics.TOP);
                        graphics.setClip(13, 126, 149, 14);
                        graphics.drawImage(spriteSheet, 13, 76, Graphics.LEFT | Graphics.TOP);
                    }
                    break;
                default:
                    break;
            }
        }
        drawProgress(graphics);
    }

    // Each entry packs the frame delay in the high 16 bits and the sprite frame in the low 16 bits.
    private void initFrameTables() {
        // Both tables have 43 entries, enough for the highest animation id (40) plus its three
        // steps. setCarFrame refuses mode-2 animations at or past this length.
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
     * the table entry at index setCount. Whole delays are added to setCount and the remainder is
     * kept in startTime. Example: a 100 ms delay with 250 ms passed adds 2 steps and sets
     * startTime 50 ms before now. At framesFor(animation) a looping one restarts at 0, and the
     * others fall back to idle: 16 for cars 0 and 1, 9 for cars 2 and 3.
     */
    public void advanceFrames() {
        // Car 3 is only visited in twoCarMode, and the test below skips car 1 when twoCarMode is
        // off.
        for (int j = this.twoCarMode ? 3 : 2; j >= 0; j--) {
            if (((j != 1) || (this.twoCarMode)) && (this.cars[j].gameCount == 2)) {
                int delay;
                if (j <= 1) {
                    if ((this.cars[j].setCount >= 0) && (this.cars[j].setCount <= this.spriteFramesA.length)) {
                        delay = this.spriteFramesA[this.cars[j].setCount] >> 16 & 0xFFFF;
                    } else {
                        delay = framesFor(this.cars[j].serveCount);
                    }
                } else if ((this.cars[j].setCount >= 0) && (this.cars[j].setCount <= this.spriteFramesB.length)) {
                    delay = this.spriteFramesB[this.cars[j].setCount] >> 16 & 0xFFFF;
                } else {
                    delay = framesFor(this.cars[j].serveCount);
                }
                long now = System.currentTimeMillis();
                if (now - this.cars[j].startTime > delay) {
                    int elapsed = (int) (now - this.cars[j].startTime);
                    int steps = elapsed / delay;
                    this.cars[j].setCount += steps;
                    this.cars[j].startTime = (System.currentTimeMillis() - elapsed % delay);
                    if (this.cars[j].setCount >= framesFor(this.cars[j].serveCount)) {
                        if (this.cars[j].serving) {
                            this.cars[j].setCount = 0;
                        } else if (j <= 1) {
                            setCarFrame(16, 0, false, j);
                        } else {
                            setCarFrame(9, 0, false, j);
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches a car's animation. The id goes into serveCount, the mode into gameCount (2 is the
     * timed mode that advanceFrames plays), the step into setCount and the loop flag into serving.
     * Car 0 ignores the idle id 16 while aiming or charging (fault 5 or −5). Asking for the
     * current id and mode does nothing, so the timing does not restart each tick.
     */
    public void setCarFrame(int animation, int mode, boolean looping, int index) {
        if ((index == 0) && ((this.cars[0].fault == 5) || (this.cars[0].fault == -5)) && (animation == 16)) {
            return;
        }
        if ((this.cars[index].serveCount == animation) && (this.cars[index].gameCount == mode)) {
            return;
        }
        // Mode 2 rejects ids past the car's table and stamps startTime, so the first step gets its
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
            this.cars[index].startTime = System.currentTimeMillis();
        }
        this.cars[index].serveCount = ((byte) animation);
        this.cars[index].gameCount = ((byte) mode);
        this.cars[index].setCount = 0;
        this.cars[index].serving = looping;
    }

    /**
     * Ends a car's movement animation. Walk ids 15, 19 and 23 go to idle (16 or 9), and 26 goes to
     * the standing frame (18 or 29); other ids are left alone.
     */
    public void fixCarFrame(int index) {
        switch (this.cars[index].serveCount) {
            case 15:
            case 19:
            case 23:
                if (index <= 1) {
                    setCarFrame(16, 0, false, index);
                } else {
                    setCarFrame(9, 0, false, index);
                }
                break;
            case 26:
                if (index <= 1) {
                    setCarFrame(18, 0, false, index);
                } else {
                    setCarFrame(29, 0, false, index);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds delta to every car's startTime. advanceFrames measures now − startTime, so passing the
     * length of a pause keeps animations from jumping ahead after it.
     */
    public void shiftTimers(long delta) {
        if (null != this.cars) {
            for (int i = this.cars.length - 1; i >= 0; i--) {
                this.cars[i].startTime += delta;
            }
        }
    }
}
