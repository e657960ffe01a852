// Stand-in for the TWAIN scanner driver library (a device that no registry serves): one scanner source.
// Its glass is an image file; it reports back the frame, resolution and pixel type that were set.
package SK.gnome.twain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class TwainSource {

	/** The scan region in the source's units. */
	public static class Frame {
		public double left, top, right, bottom;
	}

	private final File file;
	private BufferedImage glass;
	private final Frame frame = new Frame();
	private double resolution = 300;
	private int pixelType = -1;

	TwainSource(File file) {
		this.file = file;
	}

	/** Reads the image on the glass; gray (1) or colour (2) is the file's own pixel type until one is set. */
	public BufferedImage scan() throws TwainException {
		if (glass == null) {
			try {
				glass = ImageIO.read(file);
			} catch (IOException e) {
				glass = null;
			}
			if (glass == null) {
				throw new TwainException("Cannot scan " + file);
			}
			if (pixelType < 0) {
				pixelType = glass.getColorModel().getNumColorComponents() == 1 ? 1 : 2;
			}
			if (frame.right == 0 && frame.bottom == 0) {
				setFrame(0, 0, glass.getWidth() / resolution, glass.getHeight() / resolution);
			}
		}
		return glass;
	}

	/**
	 * The units argument is ignored in this stub, so frame values are always image pixels divided
	 * by the resolution; a TWAIN source's units capability changes what frame values mean.
	 */
	public void setUnits(int units) throws TwainException {
	}

	public void setFrame(double left, double top, double right, double bottom) throws TwainException {
		frame.left = left;
		frame.top = top;
		frame.right = right;
		frame.bottom = bottom;
	}

	public Frame getFrame() throws TwainException {
		scan();
		return frame;
	}

	public void setResolution(double resolution) throws TwainException {
		this.resolution = resolution;
	}

	public double getActualXResolution() throws TwainException {
		return resolution;
	}

	public double getActualYResolution() throws TwainException {
		return resolution;
	}

	public void setColorMode() throws TwainException {
		pixelType = 2;
	}

	public void setGrayScaleMode() throws TwainException {
		pixelType = 1;
	}

	public int getActualPixelType() throws TwainException {
		scan();
		return pixelType;
	}

	/** The stand-in has no dialog of its own to show or hide. */
	public void setVisible(boolean visible) {
	}

	@Override
	public String toString() {
		String name = file.getName();
		return name.substring(0, name.lastIndexOf('.'));
	}
}
