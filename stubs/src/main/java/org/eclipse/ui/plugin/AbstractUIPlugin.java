// Stand-in for the Eclipse workbench (the host's RCP shell, which runs only as a whole OSGi application):
// the base class of a UI plug-in's activator.
package org.eclipse.ui.plugin;

import org.eclipse.jface.resource.ImageDescriptor;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public abstract class AbstractUIPlugin implements BundleActivator {

	public void start(BundleContext context) throws Exception {
	}

	public void stop(BundleContext context) throws Exception {
	}

	/** The image at that path on the class path; JFace shows its missing-image placeholder where there is none. */
	public static ImageDescriptor imageDescriptorFromPlugin(String pluginId, String imageFilePath) {
		return ImageDescriptor.createFromURL(AbstractUIPlugin.class.getClassLoader().getResource(imageFilePath));
	}
}
