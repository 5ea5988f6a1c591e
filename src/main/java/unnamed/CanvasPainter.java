/*
 * Wraps a MediaUtil canvas and forwards drawing, clipping and color calls to it, changing a few
 * arguments on the way. The Skin constructor makes a canvas over the skin's image and passes its
 * coordinates to MediaUtil.copyCoords; the no-argument constructor leaves canvas null and visible
 * false, so canvas must be set before any draw call.
 */
package unnamed;

public final class CanvasPainter {

    public boolean visible;
    public MediaUtil canvas;

    public final void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
        canvas.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height) {
        // Width and height are passed as width + 1 and height + 1, so 10 by 10 becomes 11 by 11.
        canvas.drawRect(x, y, width + 1, height + 1);
    }

    public final void drawImage(Skin image, int srcX, int srcY, int width, int height, int transform, int destX, int destY, int anchor) {
        // The transform code is converted by MediaUtil.toOrientation before drawing.
        canvas.drawTransformedImage(image.image.getNativeImage(), srcX, srcY, width, height, MediaUtil.toOrientation(transform), destX, destY, anchor);
    }

    public final void drawPixels(int rgb[], int offset, int scanlength, int x, int y, int width, int height, boolean alpha) {
        // The offset is not passed on: the pixels always start at element 0.
        canvas.drawRgb(rgb, 0, x, y, width, height, scanlength, alpha);
    }

    public final void drawDot(int x, int y) {
        // A filled 6 by 4 ellipse whose bounding box starts at x, y.
        canvas.fillArc(x, y, 6, 4, 0, 360);
    }

    public final void fillRect(int x, int y, int width, int height) {
        canvas.fillRect(x, y, width, height);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        canvas.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public final int getClipWidth() {
        return canvas.getClipWidth();
    }

    public final int getClipHeight() {
        return canvas.getClipHeight();
    }

    public final int getClipX() {
        return canvas.getClipX();
    }

    public final int getClipY() {
        return canvas.getClipY();
    }

    public final void setClip(int x, int y, int width, int height) {
        MediaUtil.setClip(x, y, width, height, canvas);
    }

    public final void setColor(int color) {
        canvas.setColor(color);
    }

    public final void drawImageAt(Skin img, int x, int y, int anchor) {
        // Draws the whole image with transform 0.
        drawImage(img, 0, 0, img.image.width, img.image.height, 0, x, y, anchor);
    }

    public CanvasPainter(Skin image) {
        visible = true;
        canvas = MediaUtil.create(image.image);
        MediaUtil.copyCoords(canvas.getCoords());
    }

    public CanvasPainter() {
    }
}
