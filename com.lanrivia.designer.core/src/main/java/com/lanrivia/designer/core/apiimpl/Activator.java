package com.lanrivia.designer.core.apiimpl;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * The images of the designer core's extension API support, under icons/.
 */
public final class Activator {
	private Activator() {
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return ImageDescriptor.createFromURL(Activator.class.getResource("/icons/" + path));
	}
}
