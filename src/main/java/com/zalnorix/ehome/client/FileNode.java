/*
 * Wraps a File as a tree node whose children load on demand: explore lists a directory, adding
 * subdirectories first and then files, and skips hidden entries unless Helper.isShowSysFile is
 * true.
 */
package com.zalnorix.ehome.client;

import java.io.File;

import javax.swing.tree.DefaultMutableTreeNode;

public class FileNode extends DefaultMutableTreeNode {
	private boolean explored = false;
	private String driveLabel = null;

	public FileNode(File dir) {
		setUserObject(dir);
	}

	public FileNode(String driveLabel, File dir) {
		this.driveLabel = driveLabel;
		setUserObject(dir);
	}

	public File getFile() {
		return (File)getUserObject();
	}

	public boolean isDirectory() {
		return getFile().isDirectory();
	}

	public boolean getAllowsChildren() {
		return isDirectory();
	}

	public boolean isLeaf() {
		return !isDirectory();
	}

	public boolean isExplored() {
		return explored;
	}

	/**
	 * Shows the last path segment, so "/home/me/docs" gives "docs"; a root ending in the
	 * separator, such as "C:\", shows the whole path, or the drive label when one was given.
	 */
	public String toString() {
		String path = ((File)getUserObject()).toString();
		int pos = path.lastIndexOf(File.separator);
		if (driveLabel == null) {
			if (pos == -1 || pos == path.length() - 1)
				return path;
			else
				return path.substring(pos + 1);
		} else {
			if (pos == -1 || pos == path.length() - 1)
				return driveLabel;
			else
				return path.substring(pos + 1);
		}
	}

	public void explore() {
		File current = getFile();
		File[] files = current.listFiles();
		// unreadable directories yield no listing
		if (files == null) {
			// Marked explored anyway, so the node is not listed again.
			explored = true;
			return;
		}

		for (int i = 0; i < files.length; i++) {
			if (Helper.isShowSysFile()) {
				if (files[i].isDirectory()) add(new FileNode(files[i]));
			} else {
				if (!files[i].isHidden() && files[i].isDirectory()) add(new FileNode(files[i]));
			}
		}
		// This second pass puts files after all directories. Calling explore twice appends the
		// children again; refresh clears them first.
		for (int i = 0; i < files.length; i++) {
			if (Helper.isShowSysFile()) {
				if (files[i].isFile()) add(new FileNode(files[i]));
			} else {
				if (!files[i].isHidden() && files[i].isFile()) add(new FileNode(files[i]));
			}
		}
		explored = true;
	}

	public void refresh() {
		removeAllChildren();
		explore();
	}
}
