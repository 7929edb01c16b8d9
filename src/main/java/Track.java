/**
 * Mutable 2D integer vector used by GameMidlet's vector helpers. minus returns a new Track, while
 * set and scale change this one, with scale using mulShifted's shifted 22.10 multiply.
 */
public final class Track {
    public int x;
    public int y;

    public Track() {
        this.x = 0;
        this.y = 0;
    }

    public Track(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public Track(Track o) {
        this.x = o.x;
        this.y = o.y;
    }

    public final void set(Track o) {
        this.x = o.x;
        this.y = o.y;
    }

    public final void set(int _x, int _y) {
        this.x = _x;
        this.y = _y;
    }

    public final Track minus(Track o) {
        return new Track(x - o.x, y - o.y);
    }

    public final void scale(int val) {
        this.x = GameMidlet.mulShifted(this.x, val);
        this.y = GameMidlet.mulShifted(this.y, val);
    }
}
