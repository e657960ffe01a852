// Stand-in for the TWAIN scanner driver library (a device that no registry serves): a scanned image.
// It scans the source's glass and delivers the pixels synchronously, gray when the source is in gray mode.
package SK.gnome.morena;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;

import SK.gnome.twain.TwainException;
import SK.gnome.twain.TwainSource;

public class MorenaImage implements ImageProducer {
	private final BufferedImage scan;
	private final boolean gray;

	public MorenaImage(TwainSource source) throws TwainException {
		this.scan = source.scan();
		this.gray = source.getActualPixelType() == 1;
	}

	public void startProduction(ImageConsumer consumer) {
		int width = scan.getWidth(), height = scan.getHeight();
		int[] rgb = scan.getRGB(0, 0, width, height, null, 0, width);
		if (scan.getRaster().getNumBands() == 1) {
			// a gray file's own levels, without the colour space conversion of getRGB
			int[] levels = scan.getRaster().getPixels(0, 0, width, height, (int[]) null);
			for (int i = 0; i < rgb.length; i++) {
				rgb[i] = 0xff000000 | levels[i] * 0x010101;
			}
		}
		consumer.setDimensions(width, height);
		consumer.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEFRAME);
		if (gray) {
			byte[] levels = new byte[256];
			for (int i = 0; i < 256; i++) {
				levels[i] = (byte) i;
			}
			byte[] pixels = new byte[rgb.length];
			for (int i = 0; i < rgb.length; i++) {
				int p = rgb[i];
				pixels[i] = (byte) Math.round(0.299 * (p >> 16 & 0xff) + 0.587 * (p >> 8 & 0xff) + 0.114 * (p & 0xff));
			}
			ColorModel model = new IndexColorModel(8, 256, levels, levels, levels);
			consumer.setColorModel(model);
			consumer.setPixels(0, 0, width, height, model, pixels, 0, width);
		} else {
			consumer.setColorModel(ColorModel.getRGBdefault());
			consumer.setPixels(0, 0, width, height, ColorModel.getRGBdefault(), rgb, 0, width);
		}
		consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
	}

	public void addConsumer(ImageConsumer consumer) {
		startProduction(consumer);
	}

	public boolean isConsumer(ImageConsumer consumer) {
		return false;
	}

	public void removeConsumer(ImageConsumer consumer) {
	}

	public void requestTopDownLeftRightResend(ImageConsumer consumer) {
		startProduction(consumer);
	}
}
