/*
 * Composites a progress indicator into an off-screen image: a base image with a fill image drawn
 * over it to an extent set by fillAmount / maxAmount, in one of four fill modes. setImages must
 * run first to create the buffer; setProgress and setStartOffset rebuild it only when a value
 * changes, and paint just copies it to drawX, drawY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class ProgressBar {

    private Image buffer;
    private Image baseImage;
    private Image fillImage;
    private short frameWidth;
    private short frameHeight;
    private short maskWidth;
    private short maskHeight;
    private short maxAmount;
    private short fillAmount;
    /**
     * 1 slides the fill up from the bottom, 3 crops it from the bottom, 2 crops it from the left,
     * and any other value slides it in from the left.
     */
    private byte fillMode;
    /**
     * Pixels shown in the sliding modes even at zero progress.
     */
    private short startOffset;
    private short drawX;
    private short drawY;
    private Graphics bufferGraphics;
    private int fillExtent;

    public ProgressBar() {
        this.baseImage = null;
        this.fillImage = null;
        this.buffer = null;
        this.startOffset = 0;
        this.fillAmount = 0;
        this.maxAmount = 2;
        this.bufferGraphics = null;
    }

    /**
     * The buffer matches the base image's size, or is 1 by 1 without one.
     */
    private void createBuffer() {
        if (this.baseImage != null) {
            this.frameWidth = (short) this.baseImage.getWidth();
            this.frameHeight = (short) this.baseImage.getHeight();
        } else {
            this.frameHeight = 1;
            this.frameWidth = 1;
        }
        this.bufferGraphics = null;
        this.buffer = null;
        this.buffer = Image.createImage(this.frameWidth, this.frameHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    private void measureMask() {
        if (this.fillImage != null) {
            this.maskWidth = (short) this.fillImage.getWidth();
            this.maskHeight = (short) this.fillImage.getHeight();
        } else {
            this.maskHeight = 1;
            this.maskWidth = 1;
        }
    }

    /**
     * The overlay is drawn permanently into the base image itself, which needs a mutable base; any
     * failure is ignored.
     */
    public final void setImages(Image overlay, Image base, Image fill, byte mode) {
        boolean hasOverlay = overlay != null;
        if (hasOverlay & (base != null)) {
            try {
                base.getGraphics().drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
            }
        }
        this.baseImage = null;
        this.baseImage = base;
        this.fillImage = null;
        this.fillImage = fill;
        createBuffer();
        measureMask();
        setFillMode(mode);
        redraw();
    }

    private void setFillMode(byte mode) {
        if (mode != this.fillMode) {
            this.fillMode = mode;
            redraw();
        }
    }

    /**
     * Stored as shorts and clamped: an amount below 0 becomes 0 and one above max becomes max; a
     * max below 1 forces the amount to 0 and then becomes 1. Max 10 with amount 15 gives 10/10;
     * max 0 with amount 5 gives 0/1, an empty bar.
     */
    public final void setProgress(int max, int amount) {
        boolean changed = (max != this.maxAmount) | (amount != this.fillAmount);
        if (changed) {
            this.maxAmount = (short) max;
            this.fillAmount = (short) amount;
            if (this.maxAmount < 1) {
                this.maxAmount = 0;
            }
            if (this.fillAmount < 0) {
                this.fillAmount = 0;
            }
            if ((this.maxAmount < this.fillAmount) & (this.maxAmount != 0)) {
                this.fillAmount = this.maxAmount;
            } else if ((this.maxAmount < this.fillAmount) & (this.maxAmount == 0)) {
                this.fillAmount = 0;
            }
            if (this.maxAmount == 0) {
                this.maxAmount = 1;
            }
            redraw();
        }
    }

    public final void setStartOffset(int offset) {
        if (this.startOffset != offset) {
            this.startOffset = (short) offset;
            if (this.startOffset < 0) {
                this.startOffset = 0;
            }
            redraw();
        }
    }

    public final void setPosition(int x, int y) {
        this.drawX = (short) x;
        this.drawY = (short) y;
    }

    /**
     * The base is redrawn first so a shrinking fill leaves nothing behind.
     */
    private void redraw() {
        if (!((this.buffer != null) & (this.bufferGraphics != null))) {
            return;
        }
        if (this.baseImage != null) {
            this.bufferGraphics.drawImage(this.baseImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (this.fillImage == null) {
            return;
        }
        if (this.fillMode == 1) {
            // Vertical slide: height 40, offset 0 and 3/4 progress give an extent of 30, so the
            // fill's top is drawn at y 10 and its upper 30 rows show.
            this.fillExtent = (((this.frameHeight - this.startOffset) * this.fillAmount) / this.maxAmount) + this.startOffset;
            this.bufferGraphics.drawImage(this.fillImage, 0, this.frameHeight - this.fillExtent, Graphics.TOP | Graphics.LEFT);
        } else if (this.fillMode == 3) {
            this.fillExtent = (this.frameHeight * this.fillAmount) / this.maxAmount;
            if (this.fillExtent == 0) {
                return;
            }
            // Copies the bottom fillExtent rows of the fill image to the same rows of the buffer;
            // a zero extent returns early since a zero-height image cannot be created.
            Image cropped = Image.createImage(this.fillImage, 0, this.frameHeight - this.fillExtent, this.maskWidth, this.fillExtent, Sprite.TRANS_NONE);
            this.bufferGraphics.drawImage(cropped, 0, this.frameHeight - this.fillExtent, Graphics.TOP | Graphics.LEFT);
        } else if (this.fillMode == 2) {
            this.fillExtent = (this.frameWidth * this.fillAmount) / this.maxAmount;
            if (this.fillExtent == 0) {
                return;
            }
            // Keeps the left fillExtent columns of the fill image.
            Image cropped = Image.createImage(this.fillImage, 0, 0, this.fillExtent, this.maskHeight, Sprite.TRANS_NONE);
            this.bufferGraphics.drawImage(cropped, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // Horizontal slide: width 100, offset 10 and 5/10 give 90 * 5 / 10 + 10 = 55, drawn at
            // x -45 so only the fill's right 55 columns show.
            this.fillExtent = (((this.frameWidth - this.startOffset) * this.fillAmount) / this.maxAmount) + this.startOffset;
            this.bufferGraphics.drawImage(this.fillImage, this.fillExtent - this.frameWidth, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void paint(Graphics g) {
        // Needs the buffer that setImages creates.
        g.drawImage(this.buffer, this.drawX, this.drawY, Graphics.TOP | Graphics.LEFT);
    }
}
