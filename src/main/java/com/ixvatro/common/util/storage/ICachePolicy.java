package com.ixvatro.common.util.storage;

import java.io.File;
import java.util.List;

/**
 * Decides which files of a cache folder may be deleted; caches report every file they write or
 * read so the policy can keep its age.
 */
public interface ICachePolicy {

	public List<File> filesToDelete(File folder);

	public void updateFile(File file);
}
