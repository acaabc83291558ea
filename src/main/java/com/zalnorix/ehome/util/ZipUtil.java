package com.zalnorix.ehome.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.SwingUtilities;

/**
 * A utility to zip or unzip a file or files
 */
public class ZipUtil {

	private static final int BUFFER = 2048;

	/**
	 *  Creates a zip file at the specified path with the contents of the specified files or directories.
	 * 
	 * @param files 
	 *            The files or directories whose data will be zipped.
	 * @param zipFileName
	 *            The full path and name of the zip file you want to create.
	 *  @param runnable
	 *            A runable to be run while the file is processing.
	 * @return the Adler32 checksum of the written zip data
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public long zip(File[] files, String zipFileName, final Runnable runnable)
			throws FileNotFoundException, IOException, InterruptedException {
		/** accept an array file paths
		 * if you want to zip mutil files
		 * */
		FileOutputStream fileOutputStream = new FileOutputStream(
				zipFileName);
		CheckedOutputStream checkedOutPutStream = new CheckedOutputStream(
				fileOutputStream, new Adler32());
		ZipOutputStream zipOutputStream = new ZipOutputStream(
				new BufferedOutputStream(checkedOutPutStream));
		try {
			for (int i = 0; i < files.length; i++) {
				// The top-level path is passed as basePath so files found deeper keep names relative
				// to its parent.
				zipping(files[i],zipOutputStream,files[i].toString(),runnable);
			}
		} finally {
			// Closing writes the central directory and flushes the buffer, so the checksum must be
			// read after this.
			zipOutputStream.close();
		}
		return checkedOutPutStream.getChecksum().getValue();
	}

	/**
	 * Writes one entry per file under root, walking directories depth-first.
	 */
	private void zipping(File root, ZipOutputStream zipOutputStream,String basePath,final Runnable runnable)
	throws FileNotFoundException, IOException, InterruptedException {
		if(root.isFile()){
			String entryName = root.toString();
			int spot = basePath.lastIndexOf(File.separator);
			if(spot != -1){
				// Keeps the name from the separator onward, so it starts with a separator.
				// Example: basePath "C:\dir\sub" gives spot 6, so "C:\dir\sub\a.txt" becomes
				// "\sub\a.txt".
				entryName = entryName.substring(spot);//parse the zip entry path 
			}
			zipOutputStream.putNextEntry(new ZipEntry(entryName));
			int count;
			byte data[] = new byte[BUFFER];
			FileInputStream fileInputStream = new FileInputStream(root);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					fileInputStream, BUFFER);
			try {
				while ((count = bufferedInputStream.read(data, 0, BUFFER)) != -1) {
					zipOutputStream.write(data, 0, count);
					if (runnable != null) {
						// Queued on the event thread once per chunk of up to 2048 bytes, so it may
						// still run after zip returns.
						SwingUtilities.invokeLater(runnable);
					}
				}
			} finally {
				bufferedInputStream.close();
				fileInputStream.close();
			}
		}
		else{
			File[] entry = root.listFiles();
			if (entry == null) {
				throw new FileNotFoundException(root.toString());
			}
			for(int i = 0;i<entry.length;i++){
				zipping(entry[i],zipOutputStream,basePath,runnable);
			}
		}
	}

	/**
	 * Extracts every entry under unZipTo and returns the Adler32 of the bytes the zip stream read.
	 */
	public long UnZip(String zipFileName, String unZipTo)
			throws FileNotFoundException, IOException {
		ZipEntry zipEntry = null;
		FileInputStream fileInputStream = new FileInputStream(new File(
				zipFileName));
		CheckedInputStream checkedInputStream = new CheckedInputStream(
				fileInputStream, new Adler32());
		ZipInputStream zipInputStream = new ZipInputStream(
				new BufferedInputStream(checkedInputStream));
		try {
			while ((zipEntry = zipInputStream.getNextEntry()) != null) {
				int count, spot;
				byte data[] = new byte[BUFFER];
				String path = unZipTo + File.separator + zipEntry.getName();
				// skip entries that would be written outside the target directory
				if (!new File(path).getCanonicalPath().startsWith(
						new File(unZipTo).getCanonicalPath() + File.separator)) {
					continue;
				}
				// a directory entry has no data: only the directory is made
				if (zipEntry.isDirectory()) {
					new File(path).mkdirs();
					continue;
				}
				spot = path.lastIndexOf(File.separator);
				// Entries with nested names need their parent directories created before the file is
				// opened.
				File targetFileParentDir = new File((path).substring(0, spot));
				if(!targetFileParentDir.exists())
					targetFileParentDir.mkdirs();
				FileOutputStream fileOutPutStream = new FileOutputStream(unZipTo
						+ File.separator + zipEntry.getName());
				BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
						fileOutPutStream, BUFFER);
				try {
					while ((count = zipInputStream.read(data, 0, BUFFER)) != -1) {
						bufferedOutputStream.write(data, 0, count);
					}
					bufferedOutputStream.flush();
				} finally {
					bufferedOutputStream.close();
				}
			}
		} finally {
			zipInputStream.close();
		}
		return checkedInputStream.getChecksum().getValue();
	}

	public static void main(String[] args) throws Exception {
		long checksum = new ZipUtil().zip(new File[] {
				new File(
						"C:\\Documents and Settings\\someuser\\桌面\\大眼睛3.jpg"),
				new File("C:\\Documents and Settings\\someuser\\桌面\\假女人1.bmp") },
				"C:\\Documents and Settings\\someuser\\桌面\\archive.zip",null);
		System.out.println(checksum);
	}
}
