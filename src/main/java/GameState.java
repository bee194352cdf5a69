public final class GameState {

    public Point3 primary = new Point3();
    public Point3 secondary = new Point3();

    public int scoreA;
    public int scoreB;
    public byte serveCount;
    public byte setCount;
    public byte gameCount;
    public boolean serving;
    public byte fault;
    public byte rally;

    public long startTime;
    public long elapsed;
    public int speed;
    public boolean paused;
    public long lastTick;
    public boolean finished;
    public int level;

    /**
     * Drops both points; any later access to primary or secondary will fail until they are
     * reassigned.
     */
    public void clear() {
        primary = null;
        secondary = null;
    }

}
