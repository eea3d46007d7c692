package unnamed;

/**
 * Shows lines of text (story, instructions) centred and wrapped with the bitmap font. Its close
 * button pops it from the host's screen stack and marks it finished until the next reset.
 */
public class TextScreen extends Widget implements ActionListener {

    /**
     * A visible screen stops game time while it shows (GameLoop.tickScreen). Keys are always
     * consumed, so they do not reach the game.
     */
    public TextScreen(int left, int top, int width, int height, String[] lines, GameLoop gameLoop, BitmapFont font, boolean visible) {
        super(left, top, width, height, (visible ? Widget.FLAG_VISIBLE : Widget.FLAG_NONE) | Widget.FLAG_MARKED, gameLoop, font);
        // The lines are kept as one text, so the font breaks it at each line end and wraps the
        // lines too long for the width.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            if (i > 0) {
                buffer.append('\n');
            }
            buffer.append(lines[i]);
        }
        text = buffer.toString();
        closeButton = new Button(Resources.strings[16], Button.STYLE_2, 1);
        setPrimaryButton(closeButton);
        setListener(this);
        finished = false;
    }

    /**
     * Makes the screen ready to be shown again.
     */
    public void reset() {
        finished = false;
    }

    /**
     * Returns whether the screen has been closed since the last reset.
     */
    public boolean isFinished() {
        return finished;
    }

    public void update(long frameTimeMs) {
    }

    public void paint(OrientedGraphics g) {
        if (!isEnabled()) {
            return;
        }

        super.paint(g);

        // The text is centred in the content area above the button line.
        int textHeight = font.getWrappedHeight(text, getWidth(), getWidth());
        int y = getContentTop() + (getContentHeight() - textHeight) / 2;
        font.drawWrapped(g, text, getLeft(), y, getWidth(), textHeight, BitmapFont.POS_CENTER, true);
    }

    public void onAction(Button sender, Object data) {
        if (sender == closeButton) {
            finished = true;
            getHost().popScreen();
        }
    }

    private String text;
    private Button closeButton;
    private boolean finished;
}
