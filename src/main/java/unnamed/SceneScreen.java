package unnamed;

/**
 * Loading screen shown while a stage builds: the title and a progress bar over a black
 * background. The stage builder first tells it how many refreshes it will make (setRefreshCount), and
 * each refresh moves the bar on by step of them, so the bar runs from min to max over the build.
 */
public class SceneScreen extends Widget {

    public SceneScreen(int left, int top, int width, int height, int min, int max, int step, String title, boolean visible, GameScreen gameScreen, BitmapFont font) {
        super(left, top, width, height, visible ? Widget.FLAG_VISIBLE : Widget.FLAG_NONE, gameScreen, font);
        this.min = min;
        this.max = max;
        this.step = step;
        this.title = title;
        value = min;
        refreshCount = 0;
        position = 0;
        // The border fill of Widget.paint is the background, black as behind the rotate message.
        setBorderColor(0);
        setBordered(true);
    }

    /**
     * Starts the bar again for a build that refreshes the screen the given number of times.
     * LevelBuilder's stage builders pass their refreshView counts (6 to 9).
     */
    public void setRefreshCount(int refreshCount) {
        this.refreshCount = refreshCount;
        position = 0;
        value = min;
    }

    /**
     * Moves the bar on by one step; called before each paint while the stage builds.
     */
    public void refresh() {
        position += step;
        value = min + (max - min) * position / refreshCount;
    }

    public void update(long frameTimeMs) {
    }

    public void paint(OrientedGraphics g) {
        if (!isEnabled()) {
            return;
        }

        super.paint(g);

        // The title sits above the middle of the screen and the bar, half the screen wide and
        // half a line high, below it.
        int lineHeight = font.getLineHeight();
        int centerY = getTop() + getHeight() / 2;
        font.drawAnchored(g, title, getLeft() + getWidth() / 2, centerY - lineHeight / 2, BitmapFont.ANCHOR_HCENTER | BitmapFont.ANCHOR_BOTTOM);

        int barWidth = getWidth() / 2;
        int barHeight = lineHeight / 2;
        int barX = getLeft() + (getWidth() - barWidth) / 2 + GameScreen.offsetX;
        int barY = centerY + lineHeight / 2 + GameScreen.offsetY;
        int savedColor = g.getColor();
        g.setColor(0xFFFFFF);
        g.drawRotatedRect(barX, barY, barWidth, barHeight);
        g.fillRotatedRect(barX, barY, barWidth * (value - min) / (max - min), barHeight);
        g.setColor(savedColor);
    }

    private int min;
    private int max;
    private int step;
    private String title;
    /**
     * The number of refreshes the current build makes, and how many of them are done.
     */
    private int refreshCount;
    private int position;
    private int value;
}
