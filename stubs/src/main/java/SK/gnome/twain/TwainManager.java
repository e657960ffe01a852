// Stand-in for the TWAIN scanner driver library (a device that no registry serves): the source manager.
// The sources are the image files in the folder named by the system property "twain.sources".
package SK.gnome.twain;

import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

public final class TwainManager {
	private TwainManager() {
	}

	/** One source per image file in the folder of "twain.sources", sorted by name; none when unset. */
	public static TwainSource[] listSources() throws TwainException {
		String folder = System.getProperty("twain.sources");
		if (folder == null) {
			return new TwainSource[0];
		}
		File[] files = new File(folder).listFiles((dir, name) -> Arrays.asList(ImageIO.getReaderFileSuffixes())
				.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
		if (files == null) {
			throw new TwainException("No source folder " + folder);
		}
		Arrays.sort(files);
		TwainSource[] sources = new TwainSource[files.length];
		for (int i = 0; i < files.length; i++) {
			sources[i] = new TwainSource(files[i]);
		}
		return sources;
	}

	/** Closes the source manager; the stand-in holds nothing open between scans. */
	public static void close() throws TwainException {
	}
}
