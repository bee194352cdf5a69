/**
 * Holds a mutable three-coordinate integer point whose fields start at zero unless the constructor
 * or set assigns all three.
 */
public final class Point3 {

    public int x;
    public int y;
    public int z;

    public Point3() {

    }

    public Point3(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

}
