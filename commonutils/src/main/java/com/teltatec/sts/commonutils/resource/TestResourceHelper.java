package com.teltatec.sts.commonutils.resource;

import java.net.URI;
import java.net.URISyntaxException;

public class TestResourceHelper {
	private static final String EMPTY_STRING = "";

	/** Get a URI for the given resource file. */
	public static URI makeResourceUri(Class unitTestClass, String resFilePath)
			throws URISyntaxException {
		if (unitTestClass == null) {
			throw new IllegalArgumentException("unitTestClass is null");
		}
		if (resFilePath == null) {
			throw new IllegalArgumentException("resFilePath is null");
		}
		String packageName = unitTestClass.getPackage().getName();
		String packagePath = packageName.replace('.', '/') + '/';
		// getResource("") gives the URL of the class's package directory, e.g.
		// ".../classes/com/x/y/". Cutting at "com/x/y/" leaves the root ".../classes/".
		String classUrl = unitTestClass.getResource(EMPTY_STRING).toString();
		int targetPos = classUrl.indexOf(packagePath);
		if (targetPos < 0) {
			// package name differs from path - should never be the case
			throw new RuntimeException("Package structure \"" + classUrl
					+ "\" is invalid");
		}
		String path = classUrl.substring(0, targetPos);
		// an empty resFilePath yields the resource root folder itself
		if (resFilePath.length() != 0)
			path += resFilePath;
		// resFilePath is appended unescaped, so it must already be valid URI syntax. A space, for
		// example, causes URISyntaxException.
		return new URI(path);
	}
}
