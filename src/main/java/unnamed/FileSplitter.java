package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

/**
 * Paths and helpers for the parts of a split file
 * 
 *
 */
public class FileSplitter {

	public static long splitSizeLimit = 20 * 1024 * 1024;

	public static boolean splitInProgress = false;

	public static boolean splitCancelled = false;

	public static String voiceSplitDir = Environment
			.getExternalStorageDirectory().toString()
			+ File.separator
			+ "VoiceSplit";

	public static String tempWavPath = voiceSplitDir + File.separator
			+ "temp.wav";

	public static ArrayList<File> splitFiles = new ArrayList<File>();

	/**
	 * finds part file names next to the given file that cannot be opened yet
	 * (name_p_1.ext, name_p_2.ext, ...)
	 * 
	 * @param path
	 *            file to be split
	 * @param parts
	 *            number of part files wanted
	 * @return list of file part
	 * @throws IOException
	 *             if not enough free names were found among the first 1000
	 */
	public static ArrayList<File> splitFile(String path, int parts)
			throws IOException {

		ArrayList<File> files = new ArrayList<File>();
		File inputFile = new File(path);

		int count = 1;
		String dir = inputFile.getParent();
		String inputName = inputFile.getName();
		// Throws StringIndexOutOfBoundsException when the name has no dot, since lastIndexOf
		// returns -1.
		String fileExt = inputName.substring(inputName.lastIndexOf("."));
		String fileName = inputName.substring(0, inputName.lastIndexOf("."))
				+ "_p";
		// Only suffixes 1 to 1000 are tried, and the numbers found need not be consecutive.
		while (count <= 1000) {
			String partPath = dir + File.separator + fileName + "_" + count
					+ fileExt;
			try {
				// A name counts as free only when opening it for reading fails, so existing parts
				// are skipped rather than overwritten.
				new RandomAccessFile(new File(partPath), "r").close();
			} catch (Exception e) {
				files.add(new File(partPath));
				// Returns as soon as the requested count is reached; parts of 0 or less never
				// match, so they always end in the IOException.
				if (files.size() == parts) {
					return files;
				}
			}
			count++;
		}

		throw new IOException("Can't creating file split");
	}
}
