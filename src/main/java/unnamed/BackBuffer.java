package unnamed;

import javax.microedition.lcdui.game.Sprite;

/**
 * Turns a transform given the way the layouts give it into the MIDP transform (Sprite.TRANS_*)
 * that AnimatedSprite draws with. Both number a transform as a mirror and a count of quarter
 * turns, but a layout turns counter-clockwise and mirrors after the turn, while MIDP mirrors
 * first and turns clockwise.
 */
public final class BackBuffer {

    private static final int[] TURNS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90,
            Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };

    private static final int[] MIRRORED_TURNS = { Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
            Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270 };

    private BackBuffer() {
    }

    /**
     * Mirroring after a turn is mirroring before the opposite turn, so a mirrored transform gets
     * its turn reversed: MIRROR_ROT90 and MIRROR_ROT270 swap, the others stay.
     */
    public static int mapTransform(int transform) {
        switch (transform) {
        case Sprite.TRANS_MIRROR_ROT90:
            return Sprite.TRANS_MIRROR_ROT270;
        case Sprite.TRANS_MIRROR_ROT270:
            return Sprite.TRANS_MIRROR_ROT90;
        default:
            return transform;
        }
    }

    /**
     * The transform with the mirror of the one given and quarterTurns counter-clockwise, that is
     * 4 - quarterTurns clockwise. Example: ROT90 with 1 gives ROT270.
     */
    public static int withQuarterTurns(int transform, int quarterTurns) {
        boolean mirrored = transform == Sprite.TRANS_MIRROR || transform == Sprite.TRANS_MIRROR_ROT90
                || transform == Sprite.TRANS_MIRROR_ROT180 || transform == Sprite.TRANS_MIRROR_ROT270;
        return (mirrored ? MIRRORED_TURNS : TURNS)[(4 - quarterTurns) % 4];
    }
}
