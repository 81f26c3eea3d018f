/*
 * Describes one video variant by its source, type, params, bitrate and a "WxH" screen-size string.
 * Width and height are parsed from that string on first use, using -1 to mean not yet parsed.
 * filter accepts a variant only if it fits inside the given bounds and has a type=HLS param.
 */
package pl.obvolor.player.models;

import java.util.List;

public class SMILVideo {

    private String type;
    private String src;
    private List<SMILParam> param;
    private String systemScreenSize;
    private long systemBitrate;

    private int width = -1;
    private int height = -1;

    public boolean filter(int w, int h) {
        return getWidth() <= w && getHeight() <= h && isParamEqual("type", "HLS");
    }

    public String getSrc() {
        return src;
    }

    public int getWidth() {
        if (width == -1) {
            calcDimens();
        }
        return width;
    }

    public int getHeight() {
        if (height == -1) {
            calcDimens();
        }
        return height;
    }

    /**
     * Splits on "x" and fills both fields at once, so either getter parses for both. For example,
     * "1280x720" gives width 1280 and height 720.
     */
    private void calcDimens() {
        String[] wh = systemScreenSize.split("x");
        width = Integer.parseInt(wh[0]);
        height = Integer.parseInt(wh[1]);
    }

    private boolean isParamEqual(String name, String value) {
        for (SMILParam p : param) {
            if (p.getName().equals(name) && p.getValue().equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Video w: " + getWidth() + " h: " + getHeight() + " src: " + src;
    }
}
