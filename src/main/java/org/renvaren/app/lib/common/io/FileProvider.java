/*
 * Platform hook through which the lib reads a file as lines.
 */
package org.renvaren.app.lib.common.io;

import java.util.List;

// File access the lib needs from the platform. resAsset: the path names a bundled asset.
public interface FileProvider
{
	List<String> readLines(String path, boolean resAsset);
}
