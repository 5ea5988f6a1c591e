package unnamed;

/**
 * Thin wrapper that forwards drawing calls to a MediaUtil canvas.
 */
public final class CanvasPainter {

    public boolean visible;
    public MediaUtil canvas;

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        canvas.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void drawRect(int x, int y, int width, int height) {
        canvas.drawLine(x, y, width, height);
    }

    public final void fillRect(int x, int y, int width, int height) {
        // Forwards the size grown by one pixel in each direction.
        canvas.drawRect(x, y, width + 1, height + 1);
    }

    public final void drawImage(Skin image, int x, int y, int anchorPos, int orientationIndex, int scalePercent, int width, int height, int anchorPos2) {
        canvas.drawTransformedImage(image.image.getNativeImage(), x, y, anchorPos, orientationIndex, MediaUtil.toFixed(scalePercent), width, height, anchorPos2);
    }

    public final void drawPixels(int rgb[], int scanlength, int y, int x, int width, int height, int offset, boolean alpha) {
        // Forwards the arguments in a different order; scanlength is not passed on.
        canvas.drawRgb((int[]) rgb, 0, x, width, height, offset, y, alpha);
    }

    public final void drawDot(int x, int y) {
        canvas.fillArc(x, y, 6, 4, 0, 360);
    }

    public final void clearRect(int width, int height, int x, int y) {
        canvas.fillRect(width, height, x, y);
    }

    public final void fillTriangleRect(int color, int alpha, int x, int y, int width, int height) {
        canvas.fillTriangle(color, alpha, x, y, width, height);
    }

    public final int getWidth() {
        return canvas.getClipWidth();
    }

    public final int getHeight() {
        return canvas.getClipHeight();
    }

    public final int getOffsetX() {
        return canvas.getClipX();
    }

    public final int getOffsetY() {
        return canvas.getClipY();
    }

    public final void blitTo(int x, int y, int xd, int yd) {
        MediaUtil.setClip(x, y, xd, yd, canvas);
    }

    public final void setThickness(int i) {
        canvas.setColor(i);
    }

    public final void drawImageAt(Skin img, int x, int y, int anchor) {
        drawImage(img, 0, 0, ((Source) img.image).width, img.image.height, 0, x, y, anchor);
    }

    /**
     * Draws onto the given skin's image.
     */
    public CanvasPainter(Skin image) {
        visible = true;
        canvas = MediaUtil.create(image.image);
        MediaUtil.copyCoords(canvas.getCoords());
    }

    /**
     * Leaves canvas null, so drawing calls fail until it is assigned.
     */
    public CanvasPainter() {
    }
}
