public final class GameState {

    public Point3 position = new Point3();
    public Point3 target = new Point3();

    public int screenX;
    public int screenY;
    public byte animation;
    public byte animationStep;
    public byte animationMode;
    public boolean looping;
    public byte state;
    public byte servePosition;

    public long frameTime;
    public long waitStart;
    public int swipeDirection;
    public boolean swipeDone;
    public long swipeTime;
    public boolean arrived;
    public int inputBits;

    /**
     * Drops both points; any later access to position or target will fail until they are
     * reassigned.
     */
    public void clear() {
        position = null;
        target = null;
    }

}
