/*
 * Stand-in for the vendor's resource manager, which no registry serves: SWT fonts and images
 * created once, cached per owning bundle and disposed with it. OSS images (pin.gif, a blank
 * placeholder) sit beside this class and belong to its bundle.
 */
package com.st.stm32cube.ide.common.ui.oss.resources;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class SWTResourceManager {
	private static final Map<Bundle, Map<String, Resource>> resources = new HashMap<>();

	public static Color getColor(int systemColorId) {
		return Display.getCurrent().getSystemColor(systemColorId);
	}

	public static Font getFont(Bundle bundle, String name, int size, int style) {
		return (Font) get(bundle, name + '|' + size + '|' + style, () -> new Font(Display.getCurrent(), name, size, style));
	}

	public static Image getOssImage(String name) {
		return (Image) get(FrameworkUtil.getBundle(SWTResourceManager.class), name,
				() -> new Image(Display.getCurrent(), SWTResourceManager.class.getResourceAsStream(name)));
	}

	private static Resource get(Bundle bundle, String key, Supplier<Resource> create) {
		return resources.computeIfAbsent(bundle, b -> new HashMap<>()).computeIfAbsent(key, k -> create.get());
	}

	public static void dispose(Bundle bundle) {
		Map<String, Resource> owned = resources.remove(bundle);
		if (owned != null) {
			owned.values().forEach(Resource::dispose);
		}
	}
}
