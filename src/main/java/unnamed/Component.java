/*
 * Moves a game object in integer world units, either by free velocity and acceleration or by
 * following a path of 5-int records. advance and stepTime call stepSegments. With no path, it
 * passes the elapsed milliseconds to integrate. With a path, it puts the object back at the
 * current segment's start, restores the segment's saved velocity and integrates all the time spent
 * in that segment. Once segmentTime is used up, loadSegment and updateSegment move it to the next
 * segment. Any velocity setter drops the path, and subclasses receive the results through
 * setPosition and movePosition.
 */
package unnamed;

// Base class for game objects (components). It handles position, velocity,
// acceleration, animation phase and path following. Positions can be kept
// relative to the view (see isAdjusted()).
// NOTE: there is no view adjustment applied to the aux X variable.
public abstract class Component {

    /**
     * The accelerated branch of integrate keeps this in millionths of a unit; once its magnitude
     * passes half a unit, one whole unit moves into the step and is subtracted here.
     */
    private int fracX = 0; // fractional remainder of the X movement
    private int fracY = 0; // fractional remainder of the Y movement

    private int posX; // position of the component
    private int posY;

    private int auxX; // auxiliary X value

    private int originX; // origin of the component
    private int originY;

    private boolean adjusted; // true means the position is relative to the view

    private int velX; // velocity of the component
    private int velY;

    /**
     * Milliseconds not yet turned into a whole unit of movement at constant velocity; integrate
     * keeps only the time behind the leftover fraction.
     */
    private long accumX; // accumulated time for movement without acceleration
    private long accumY;

    /**
     * Reset to zero after each accelerated integrate call, so each call covers only its own
     * interval, starting from the current velocity.
     */
    private long elapsedAccelX; // time elapsed for movement under acceleration
    private long elapsedAccelY;

    private int accelX; // x and y components of acceleration
    private int accelY;

    protected int phaseX = 0; // X and Y phase offsets for animation
    protected int phaseY = 0;

    /**
     * The flat array's length must be a multiple of 5 for the shifting loop in setPath and for the
     * record offsets used by the segment methods.
     */
    private int[] path = null; // path definition
    // Note: the path array is formatted like this:
    //   [ [x_1, y_1, vel_x1, vel_y1, event_1],
    //     [x_2, y_2, vel_x2, vel_y2, event_2],
    //     [x_3, y_3, vel_x3, vel_y3, event_3],
    //   ...]
    // where x_N and y_N define the position of the Nth target point to reach,
    // and vel_xN and vel_yN define the xy velocity vector to travel to the
    // target point.
    // When the component reaches target point N, event_N is reported.

    private int segmentIndex; // index of next segment of path
    /**
     * Set to 0 when a path starts and to -1 when there is none; path events of -1 never overwrite
     * it.
     */
    private int nextEvent = -1; // event index reported by segment

    /**
     * updateSegment multiplies path vectors by this and divides by 1000000, so 1000000 leaves them
     * unchanged; adjustSpeed adds to it, and each finished segment raises it by segmentTime *
     * accelScale / 1000.
     */
    private int speedScale = 0; // path speed adjustment
    /**
     * loadSegment saves these and stepSegments restores them before each step, because accelerated
     * integration changes velX and velY.
     */
    private int savedVelX = 0; // velocity at last path segment
    private int savedVelY = 0;

    private int accelScale = 0;
    private int savedAccelX = 0; // acceleration at last path segment
    private int savedAccelY = 0;

    /**
     * loadSegment flips between 3 and 4 at the ends of the path; at the end, any mode other than
     * 1, 2 or 3 clears the path.
     */
    private int pathMode; // 1=loop, 2=restart, 3=reverse, 4=play reverse
    /**
     * segmentTime is the milliseconds needed to reach the current target; elapsedTime counts
     * milliseconds since the segment began and carries any excess into the next one;
     * phaseRemainder collects sub-millisecond remainders of segment times.
     */
    private int segmentTime = -1;
    private int phaseRemainder = 0;
    private int elapsedTime = 0;

    public Component(boolean adjusted) {
        posX = 0;
        posY = 0;
        auxX = 0;
        velX = 0;
        velY = 0;
        setAdjusted(adjusted);
    }

    protected final void setOrigin(int nx, int ny) {
        originY = ny;
        originX = nx;
    }

    public final int getVelocityX() {
        return velX;
    }

    public final int getVelocityY() {
        return velY;
    }

    /**
     * The squares are taken as long so that large components don't overflow int.
     */
    public final int getSpeed() {
        return (int) MathUtil.sqrt((long) velX * velX + (long) velY * velY);
    }

    public final int getDirection() { // direction of the velocity vector
        // Multiplies before dividing by 1000 so that integer division doesn't drop small angles to
        // zero.
        return MathUtil.angle(velX, velY) * Units.TICKS_PER_UNIT / 1000;
    }

    /**
     * Each velocity setter drops any active path and sets segmentIndex and nextEvent to -1, so
     * path following stops.
     */
    public final void setVelocityX(int x) {
        path = null;
        nextEvent = segmentIndex = -1;
        velX = x;
    }

    public final void setVelocityY(int ny) {
        path = null;
        nextEvent = segmentIndex = -1;
        velY = ny;
    }

    public final void setVelocity(int vx, int vy) {
        path = null;
        nextEvent = segmentIndex = -1;
        velX = vx;
        velY = vy;
    }

    /**
     * With a path, delta is added to speedScale and the current segment is recomputed. Without a
     * path, motion along one axis gains delta in its direction of travel, and diagonal motion has
     * both components scaled by (|v| + delta) / |v|. A resting object stays at rest. Example: (30,
     * 40) has length 50, and delta 10 gives factor 60/50, so (36, 48).
     */
    public final void adjustSpeed(int delta) {
        long stepX = 0;
        long stepY = 0;
        if (path != null) { // path constrains the component's speed
            speedScale += delta;
            updateSegment(segmentIndex);
        } else if (getVelocityX() == 0) {
            if (getVelocityY() == 0) {
                return;
            }
            // The sign follows the direction, so a positive delta speeds up either way: velY -20
            // with delta 5 becomes -25.
            stepY = getVelocityY() > 0 ? delta : -delta;
            velY = (int) (getVelocityY() + stepY);
        } else if (getVelocityY() == 0) {
            if (getVelocityX() == 0) {
                return;
            }
            stepX = getVelocityX() > 0 ? delta : -delta;
            velX = (int) (getVelocityX() + stepX);
        } else {
            long oldhyp = MathUtil.sqrt(
                    (long) getVelocityX() * getVelocityX() + (long) getVelocityY() * getVelocityY());
            long newhyp = oldhyp + delta;

            velX = (int) (velX * newhyp / oldhyp);
            velY = (int) (velY * newhyp / oldhyp);
        }
    }

    public final void advance(long elapsedMillis) {
        this.stepTime(elapsedMillis);
    }

    /**
     * Solves dx = vel*t + accel*t*t/2 for the earliest non-negative t, with velocity in units per
     * second, and returns milliseconds multiplied by TICKS_PER_UNIT; -1 means the target is never
     * reached. Example: dx 10, vel 5, accel 0 gives TICKS_PER_UNIT * 2000, that is two seconds.
     */
    private final long solveTime(long dx, long vel, long accel) {
        if (dx == 0) {
            return 0L;
        } else if (accel == 0) {
            if (vel == 0) {
                return -1L;
            }
            return (Units.TICKS_PER_UNIT * dx) * 1000 / vel;
        }
        // This is the discriminant: a negative value means the motion turns back before covering
        // dx, and zero leaves the single root -vel/accel.
        long underneath = vel * vel + 2 * accel * dx;
        if (underneath <= 0) {
            if (underneath == 0) {
                long t = (Units.TICKS_PER_UNIT * (-vel)) * 1000 / accel;
                if (t < 0) {
                    return -1;
                }
                return t;
            }
            return -1;
        }
        long root = MathUtil.sqrt(underneath);
        long tp = (Units.TICKS_PER_UNIT * (-vel + root)) * 1000 / accel;
        long tn = (Units.TICKS_PER_UNIT * (-vel - root)) * 1000 / accel;

        // Keeps the smaller root when it is positive, otherwise the one that isn't negative; if
        // that is still negative, the result is -1.
        if (tn < tp) {
            if (tn > 0) {
                tp = tn;
            }
        } else if (tp < 0) {
            tp = tn;
        }
        if (tp < 0) {
            return -1;
        }
        return tp;
    }

    /**
     * Turns elapsed milliseconds into whole-unit moves on each axis, handling Y before X with the
     * same steps, and then reports the move to movePosition.
     */
    private final void integrate(long elapsedMillis) {
        long dx = 0;
        long dy = 0;

        if (getAccelY() != 0) {
            elapsedAccelY += elapsedMillis;
            long increment = elapsedAccelY * accelY;

            // The new velocity is v + a*t/1000, and displacement in millionths of a unit is
            // v*t*1000 + a*t*t/2. Example: v 1, a 10, t 100 gives 150000, which is no whole unit
            // yet, so fracY grows by 150000.
            int newy = getVelocityY() + (int) increment / 1000;
            long yy = (getVelocityY() * elapsedAccelY * 1000
                    + getAccelY() * elapsedAccelY * elapsedAccelY / 2);
            fracY += yy % 1000000;
            dy = yy / 1000000;
            if (Math.abs(fracY) > 500000) {
                int adjustment = fracY > 0 ? 1 : -1;
                dy += adjustment;
                fracY -= adjustment * 1000000;
            }
            velY = newy;
            elapsedAccelY = 0;
        } else if (getVelocityY() != 0) {
            accumY += elapsedMillis;
            // Milliseconds times units per second gives thousandths; the remainder is turned back
            // into time so the fraction carries over. Example: velY 3 over 500 ms gives 1500, so
            // one unit moves and 500/3 = 166 ms is kept.
            dy = (int) (accumY * getVelocityY());

            accumY = (dy % 1000) / getVelocityY();
            dy /= 1000;
        } else {
            accumY = 0;
        }

        if (getAccelX() != 0) {
            elapsedAccelX += elapsedMillis;
            long increment = elapsedAccelX * accelX;

            int newx = getVelocityX() + (int) increment / 1000;
            long xx = (getVelocityX() * elapsedAccelX * 1000
                    + getAccelX() * elapsedAccelX * elapsedAccelX / 2);
            fracX += xx % 1000000;
            dx = xx / 1000000;
            if (Math.abs(fracX) > 500000) {
                int adjustment = fracX > 0 ? 1 : -1;
                dx += adjustment;
                fracX -= adjustment * 1000000;
            }
            velX = newx;
            elapsedAccelX = 0;
        } else if (getVelocityX() != 0) {
            accumX += elapsedMillis;
            dx = (int) (accumX * getVelocityX());

            accumX = (dx % 1000) / getVelocityX();
            dx /= 1000;
        } else {
            accumX = 0;
        }
        // The subclass is told only of non-zero moves.
        if (dx != 0 || dy != 0) {
            movePosition((int) dx, (int) dy);
        }
    }

    /**
     * Copies the records, starts on the segment toward the second point (index 5) with event 0,
     * and loads it, which places the object on the first point. With fromCurrentPosition, every
     * point shifts by the offset from the first point to the current position; for example,
     * current x 100 and first x 20 add 80 to every x. An array of fewer than two ints is cleared
     * at once.
     */
    public final void setPath(int[] npath, int speedScale, int accelScale, int pathMode, boolean fromCurrentPosition) {
        path = new int[npath.length];
        for (int i = 0; i < npath.length; i++) {
            path[i] = npath[i];
        }
        segmentIndex = 5;
        nextEvent = 0;
        this.speedScale = speedScale;
        this.accelScale = accelScale;
        this.pathMode = pathMode;
        elapsedTime = 0;
        phaseRemainder = 0;
        if (path.length > 1) {
            if (fromCurrentPosition) {
                // shift the path so that it starts at the current position
                int offx = getX() - path[0];
                int offy = getY() - path[1];
                int j = 0;
                while (j < path.length) {
                    path[j] += offx;
                    path[j + 1] += offy;
                    j += 5;
                }
            }
            loadSegment(segmentIndex);
        } else {
            clear();
        }
    }

    /**
     * Does nothing without an active path; otherwise it stops all motion and resets the path
     * state, leaving the position where it is.
     */
    public final void clear() {
        if (path != null) {
            velX = velY = 0;
            accelX = accelY = 0;
            path = null;
            nextEvent = segmentIndex = -1;
            phaseRemainder = 0;
        }
    }

    /**
     * Places the object at the start of the segment ending at segmentIndex (in reverse play, the
     * following record), handles running off the end by pathMode, then computes the segment and
     * saves its motion. At the end, mode 1 wraps to index 0, a closing segment from the last point
     * to the first; mode 2 jumps back to the first point; mode 3 becomes reverse play toward the
     * second-to-last point.
     */
    private final void loadSegment(int segmentIndex) {
        if (pathMode != 4) {
            setPosition(path[segmentIndex - 5], path[segmentIndex - 4]);
        } else {
            setPosition(path[segmentIndex + 5], path[segmentIndex + 6]);
        }
        if (segmentIndex >= path.length) {
            if (pathMode == 1) {
                nextEvent = path[path.length - 5 + 4];
                this.segmentIndex = segmentIndex = 0;
            } else if (pathMode == 2) {
                this.segmentIndex = segmentIndex = 5;
                nextEvent = 0;
                setPosition(path[segmentIndex - 5], path[segmentIndex - 4]);
            } else if (pathMode == 3) {
                pathMode = 4;
                this.segmentIndex = segmentIndex = path.length - 10;
                nextEvent = path[path.length - 5 + 4];
            } else {
                clear();
                return;
            }
        } else if ((segmentIndex == -5) && (pathMode == 4)) {
            pathMode = 3;
            this.segmentIndex = segmentIndex = 5;
            nextEvent = 0;
        }
        updateSegment(segmentIndex);
        savedVelX = getVelocityX();
        savedVelY = getVelocityY();
        savedAccelX = accelX;
        savedAccelY = accelY;
    }

    /**
     * In reverse play it uses the following record's vector negated, since that vector led forward
     * into this record. The segment time is the larger of the two axis times, so one axis
     * returning -1 doesn't decide it. Once phaseRemainder exceeds 1440, one TICKS_PER_UNIT is
     * moved out of it and added as one millisecond.
     */
    private final void updateSegment(int segmentIndex) {
        if (pathMode != 4) {
            velX = (int) ((long) path[segmentIndex + 2] * speedScale / 1000000);
            velY = (int) ((long) path[segmentIndex + 3] * speedScale / 1000000);
            accelX = (int) ((long) path[segmentIndex + 2] * accelScale / 1000000);
            accelY = (int) ((long) path[segmentIndex + 3] * accelScale / 1000000);
        } else {
            velX = -(int) ((long) path[segmentIndex + 7] * speedScale / 1000000);
            velY = -(int) ((long) path[segmentIndex + 8] * speedScale / 1000000);
            accelX = -(int) ((long) path[segmentIndex + 7] * accelScale / 1000000);
            accelY = -(int) ((long) path[segmentIndex + 8] * accelScale / 1000000);
        }

        long dt = Math.max(solveTime(path[segmentIndex] - posX, getVelocityX(), getAccelX()),
                solveTime(path[segmentIndex + 1] - posY, getVelocityY(), getAccelY()));
        phaseRemainder += Units.remainder(dt);
        segmentTime = (int) (dt / Units.TICKS_PER_UNIT);
        if (phaseRemainder > 1440) {

            phaseRemainder -= Units.TICKS_PER_UNIT;
            segmentTime++;
        }
        // A negative segment time prints a resource string and ends the path.
        if (segmentTime < 0) {
            System.out.println(Resources.strings[72]);
            clear();
        }
    }

    /**
     * Each call recomputes the position from the segment's start instead of adding to the last
     * position: it writes posX and posY directly, restores the saved motion and integrates all of
     * elapsedTime. In forward play, index 0 is the wrap-around segment, whose start is the last
     * point.
     */
    private final void stepSegments(long elapsedMillis) {
        if (path != null) {
            elapsedTime += elapsedMillis;
            if (pathMode != 4) {
                if (segmentIndex != 0) {
                    posX = path[segmentIndex - 5];
                    posY = path[segmentIndex - 4];
                } else {

                    posX = path[path.length - 5];
                    posY = path[path.length - 4];
                }
            } else {
                posX = path[segmentIndex + 5];
                posY = path[segmentIndex + 6];
            }
            velX = savedVelX;
            velY = savedVelY;
            accelX = savedAccelX;
            accelY = savedAccelY;

            if (elapsedTime < segmentTime) {
                integrate(elapsedTime);
            } else if (elapsedTime >= segmentTime) {
                // Once the segment's time is used up, the excess carries over, a non -1 event
                // becomes nextEvent and the index moves one record. stepTime(0) then places the
                // object inside the new segment, recursing through further short segments if the
                // excess covers them.
                speedScale += segmentTime * accelScale / 1000;
                elapsedTime -= segmentTime;
                int event = path[segmentIndex + 4];
                if (event != -1) {
                    nextEvent = event;
                }
                if (pathMode != 4) {
                    segmentIndex += 5;
                } else {
                    segmentIndex -= 5;
                }
                loadSegment(segmentIndex);
                this.stepTime(0);
            }
        } else {
            integrate(elapsedMillis);
        }
    }

    protected final void setPhase(int x, int y) {
        phaseY = y;
        phaseX = x;
    }

    // derives the animation phase offsets from the current position
    public void computePhase() {
        // Scales x by FULL_SIDE / VIEW_WORLD_WIDTH in ticks and takes it modulo TICKS_PER_UNIT;
        // values above 1440 become TICKS_PER_UNIT minus the value, others are negated, and the
        // last step scales the result back to world units; Y does the same with SHORT_SIDE and
        // VIEW_WORLD_HEIGHT.
        phaseX = (int) ((long) getX() * GameLoop.FULL_SIDE * Units.TICKS_PER_UNIT / GameLoop.VIEW_WORLD_WIDTH % Units.TICKS_PER_UNIT);
        if (phaseX > 1440)
            phaseX = Units.TICKS_PER_UNIT - phaseX;
        else
            phaseX = -phaseX;
        phaseX = (int) ((long) phaseX * GameLoop.VIEW_WORLD_WIDTH / GameLoop.FULL_SIDE / Units.TICKS_PER_UNIT);

        phaseY = (int) ((long) getY() * GameLoop.SHORT_SIDE * Units.TICKS_PER_UNIT / GameLoop.VIEW_WORLD_HEIGHT % Units.TICKS_PER_UNIT);
        if (phaseY > 1440)
            phaseY = Units.TICKS_PER_UNIT - phaseY;
        else
            phaseY = -phaseY;
        phaseY = phaseY * GameLoop.VIEW_WORLD_HEIGHT / GameLoop.SHORT_SIDE / Units.TICKS_PER_UNIT;
    }

    /**
     * Both advance and the segment recursion come through here; stepSegments chooses between path
     * following and free motion.
     */
    public final void stepTime(long elapsedMillis) {
        stepSegments(elapsedMillis);
    }

    public abstract boolean isEnabled();

    public abstract int getSpanX();

    public abstract int getSpanY();

    public abstract int getTotalTime();

    public abstract int getStepCount();

    /**
     * loadSegment uses this for segment start points, while movePosition receives the relative
     * moves from integrate.
     */
    public abstract void setPosition(int x, int y);

    protected final void setAdjusted(boolean adjusted) {
        this.adjusted = adjusted;
    }

    public final boolean isAdjusted() {
        return adjusted;
    }

    public abstract void movePosition(int dx, int dy);

    public final int getX() {
        // An adjusted object stores its position relative to the view, so the view offset is added
        // to give world coordinates; setX and setY subtract it again.
        return !adjusted ? posX : posX + SpriteManager.getViewX();
    }

    public final int getY() {
        return !adjusted ? posY : posY + SpriteManager.getViewY();
    }

    public final int getAuxX() {
        return auxX;
    }

    protected final void setX(int nx) {
        if (!adjusted)
            posX = nx;
        else
            posX = nx - SpriteManager.getViewX();
    }

    protected final void setY(int ny) {
        if (!adjusted)
            posY = ny;
        else
            posY = ny - SpriteManager.getViewY();
    }

    protected void setAuxX(int nx) {
        auxX = nx;
    }

    public final int getScreenX() {
        // An adjusted position is already in screen terms; otherwise the viewport origin is
        // subtracted.
        return !adjusted ? posX - SpriteManager.viewportX : posX;
    }

    public final int getScreenY() {
        return !adjusted ? posY - SpriteManager.viewportY : posY;
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    /**
     * Acceleration set during a path doesn't last, because stepSegments restores the saved path
     * acceleration before each step.
     */
    public final void setAccelX(int ax) {
        accelX = ax;
    }

    public final void setAccelY(int ay) {
        accelY = ay;
    }

    public final void setAccel(int ax, int ay) {
        accelX = ax;
        accelY = ay;
    }

    public final int getAccelX() {
        return accelX;
    }

    public final int getAccelY() {
        return accelY;
    }

    public final int getNextEvent() {
        return nextEvent;
    }
}
