/*
 * Target for decoded pixels: single-pixel writes, size queries, and direct access to the backing
 * pixel array.
 */
package utils.vnc.encoders.datatarget;

/**
 * ベースのインタフェース
 */
public interface ImageDataInterface {

    public void setRGB(int x, int y, int rgb);

    public int getWidth();

    public int getHeight();

    // ピクセル配列を直接取得する
    public int[] getPixels();

}
