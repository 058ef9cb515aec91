/* Stand-in for ZBar's Java Image (not the real library). */
package net.sourceforge.zbar;

/**
 * A camera frame. Only grey data is understood (Y800): the first width*height bytes, which is
 * also the Y plane of an NV21 frame, so the format name is not kept.
 */
public class Image {

    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
