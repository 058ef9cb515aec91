/* Stand-in for ZBar's Java ImageScanner (not the real library); ZXing does the decoding. */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.UPCEReader;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Scans grey frames with ZXing, as they are and turned by 90 degrees, so that codes lying
 * horizontally or vertically are found. Settings follow ZBar's numbering: symbology 0 means all,
 * config 0 enables a symbology, configs 256 and 257 are the horizontal and vertical scan
 * densities (0 turns that direction off). UPC-A and UPC-E are reported as 13-digit EAN-13.
 */
public class ImageScanner {

    private static final int ENABLE = 0;
    private static final int X_DENSITY = 256;
    private static final int Y_DENSITY = 257;

    /** ZXing formats and the ZBar symbology that enables each. */
    private static final BarcodeFormat[] FORMATS = {
            BarcodeFormat.EAN_13, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_8,
            BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.QR_CODE };
    /**
     * In ZBar, UPC-A and UPC-E have their own symbology numbers (12 and 9) and their own settings.
     * In this stub, both go on and off with EAN-13 (13).
     */
    private static final int[] SYMBOLOGIES = { 13, 13, 13, 8, 25, 38, 39, 93, 128, 34, 35, 64 };

    /** Keyed by symbology << 16 | config. */
    private final Map<Integer, Integer> mConfig = new HashMap<Integer, Integer>();
    private SymbolSet mResults = new SymbolSet();

    /**
     * Symbology 0 sets the config for all symbologies, replacing their own settings.
     */
    public void setConfig(int symbology, int config, int value) {
        if (symbology == 0) {
            for (Iterator<Integer> it = mConfig.keySet().iterator(); it.hasNext(); ) {
                if ((it.next() & 0xffff) == config) {
                    it.remove();
                }
            }
        }
        mConfig.put(symbology << 16 | config, value);
    }

    /**
     * Returns the number of symbols found (0 or 1); getResults then holds them.
     */
    public int scanImage(Image image) {
        mResults = new SymbolSet();
        EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        for (int i = 0; i < FORMATS.length; i++) {
            if (config(SYMBOLOGIES[i], ENABLE) != 0) {
                formats.add(FORMATS[i]);
            }
        }
        if (formats.isEmpty()) {
            return 0;
        }
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        int w = image.width;
        int h = image.height;
        Result result = null;
        // ZBar reads a density above 1 as a stride, scanning only every nth line. In this stub,
        // any nonzero density only turns that direction on, and the whole frame is always decoded.
        if (config(0, X_DENSITY) != 0) {
            result = decode(image.data, w, h, hints);
        }
        if (result == null && config(0, Y_DENSITY) != 0) {
            byte[] turned = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    turned[x * h + h - 1 - y] = image.data[y * w + x];
                }
            }
            result = decode(turned, h, w, hints);
        }
        if (result != null) {
            String text = result.getText();
            if (result.getBarcodeFormat() == BarcodeFormat.UPC_A) {
                text = "0" + text;
            } else if (result.getBarcodeFormat() == BarcodeFormat.UPC_E) {
                text = "0" + UPCEReader.convertUPCEtoUPCA(text);
            }
            mResults.symbols.add(new Symbol(text));
        }
        return mResults.size();
    }

    public SymbolSet getResults() {
        return mResults;
    }

    /**
     * The value set for this symbology, else the one set for all; 1 when neither was set.
     */
    private int config(int symbology, int config) {
        Integer value = mConfig.get(symbology << 16 | config);
        if (value == null) {
            value = mConfig.get(config);
        }
        return value == null ? 1 : value;
    }

    private static Result decode(byte[] data, int width, int height, Map<DecodeHintType, Object> hints) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
    }
}
