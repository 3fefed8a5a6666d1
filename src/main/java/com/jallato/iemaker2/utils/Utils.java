/*
 * Static helpers for an Android app that keeps imported documents, recordings and packages in
 * folders under external storage. The path constants feed the file helpers, which derive names and
 * unique titles, copy, delete, zip and describe folders. The image helpers decode bitmaps with
 * down-sampling, EXIF rotation and a height cap, then write JPEG or PNG thumbnails.
 * Imported-folder index files and recording ini files are plain "key=value" lines ending in
 * "\r\n". pdfDirTrim renumbers page images and rewrites PageCount, and markIsUpload rewrites a
 * JSON line in place. Shared static state covers the builder used across createDescFile's
 * recursion, the matrix value buffer and the single wake lock.
 */
package com.jallato.iemaker2.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.CollationKey;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static final String TAG = "MicroClassVideo";
	/**
	 * Read once at class load; every folder constant below is built from this string.
	 */
	public static final String ROOT = Environment.getExternalStorageDirectory()
			.toString();
	/**
	 * Sub-folder constants end in "/" so callers can append a file name directly, as
	 * getPathFromName does: IMPORTED_FOLDER + "doc" gives ".../IEMakerVideo/Imported/doc".
	 */
	public static final String APP_FOLDER = ROOT + "/IEMaker/IEMakerVideo";
	public static final String IMPORTED_FOLDER = APP_FOLDER + "/Imported/";
	public static final String RECORD_FOLDER = APP_FOLDER + "/Recorded/";
	public static final String RECORD_PACKAGE_FOLDER = APP_FOLDER + "/Package/";
	public static final String RECORD_THUMBNAIL_FOLDER_TEMP = APP_FOLDER
			+ "/Thumbnail/";
	public static final String DOWNLOAD_IMPORT_FILE_FOLDER = APP_FOLDER
			+ "/Download/";
	public static final String UPDATE_APK_FOLDER = APP_FOLDER + "/ApkUpdate/";
	public static final String TEMP_FOLDER_SAVE = APP_FOLDER + "/Temp/";
	public static final String TEMP_FOLDER = ROOT
			+ "/Android/data/com.oosic.apps.iemaker/";
	public static final String QRCODE_IMAGE_FOLDER = APP_FOLDER + "/QrCode/";

	/**
	 * markIsUpload edits this file at RECORD_FOLDER + name + separator + RECORD_XML_NAME.
	 */
	public static final String RECORD_XML_NAME = "video.ini";
	public static final String RECORD_AUDIO_FILE_NAME = "audio";

	public static final String RECORD_PAINT_DIR = "Paint/";
	public static final String RECORD_PDF_DIR = "";
	public static final String RECORD_AUDIO_DIR = "";
	public static final String RECORD_PACKAGE_EXTENSION_NAME = ".epg";
	public static final String RECORD_AUDIO_NAME_M4A = ".m4a";
	/**
	 * createDescFile writes this file and lists it as its first entry, and decompressVideoFile
	 * reads and then deletes it.
	 */
	public static final String RECORD_PACKAGE_DESCRIBE_FILE = "files_desc.txt";

	public static final String IMAGE_THUMB_NAME = "thumbnail.jpg";
	public static final String PDF_THUMB_NAME = "thumbnail.jpg";
	/**
	 * Page images are named pdf_page_N.jpg with N counting from 1; pdfDirTrim and
	 * parseImportedFile depend on this pattern.
	 */
	public static final String PDF_PAGE_NAME = "pdf_page_";
	public static final String RECORD_HEAD_IMAGE_NAME = "thumbnail.jpg";
	public static final int FOLDER_PDF = 0;
	public static final int FOLDER_IMAGE = 1;
	public static final int FOLDER_WHITEBOARD = 2;
	public static final int FOLDER_VIDEO = 3;
	public static final int FOLDER_ZIP = 4;
	/**
	 * Shared text of the package description, rebuilt on each root call of createDescFile.
	 */
	private static StringBuilder builder;

	/**
	 * createThumbnail scales every thumbnail to this height.
	 */
	public static final int DEFAULT_THUMB_HEIGHT = 240;

	public static final int SAMPLE_RATE = 8000;

	public static final String UPDATE_APK = ".apk";

	public static final String QRCODE_URL = "http://img.example";
	public static final String IEMAKER_SETTINGS = "IEMaker_Settings";
	public static final String TIKU_SETTINGS = "TIKU_Settings";
	public static final int FLICKER_DELAY = 250;

	public static final String IMPORT_IMG_FOLDER = "import";

	public static final String VIDEO_URL_QRCODE = "lesson/home-UploadQue";
	public static final String VIDEO_URL_QUESTION = "lesson/Home-Upload";

	public static final String IMPORT_LIST_URL = "lesson/home-GetDoc";
	public static final String ACCOUNT = "ShareManager Account";

	public static final String USER_TOKEN = "User Web Token";
	public static final String USER_EMAIL = "User Email";
	public static final String USER_PASSWORD = "User Password";
	public static final String LOGIN_URL = "ClientTool-LoginMC";
	public static final String IMPORT_DOWNLOAD_ZIP = ".zip";
	public static final String UPLOADED_XML_NAME = "uploaded.ini";

	public static final String VIDEO_HELP_E = "mcv_help";
	public static final String VIDEO_HELP_C = "\u03a2\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd";

	/**
	 * This is the whole name of the index file inside a folder, as new File(folder, FOLDER_INDEX_FILE)
	 * shows, not an extension.
	 */
	public static final String FOLDER_INDEX_FILE = ".mcv";
 
	public interface DialogConfirmCallback {
		public void onConfirm(DialogInterface dlg);
	}

	/**
	 * equals compares only mName, while compareTo orders only by mLastViewTime, so two entries can
	 * be equal yet compare as non-zero.
	 */
	public static class CoursewareInfo implements Comparable<CoursewareInfo> {
		public String mToken = "";
		public String mName = "";
		public long mDuration = 0;
		public long mLastViewTime = 0;
		public boolean mIsbUpload = false;

		public CoursewareInfo(String token, String name, long dr, long time,
				boolean isUpload) {
			mName = name;
			mToken = token;
			mDuration = dr;
			mLastViewTime = time;
			mIsbUpload = isUpload;
		}

		/**
		 * Copies all five fields; the strings are immutable, so sharing them is harmless.
		 */
		public CoursewareInfo(CoursewareInfo csf) {
			mName = csf.mName;
			mToken = csf.mToken;
			mDuration = csf.mDuration;
			mLastViewTime = csf.mLastViewTime;
			mIsbUpload = csf.mIsbUpload;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof CoursewareInfo))
				return false;

			CoursewareInfo that = (CoursewareInfo) o;
			// The comparison ignores case, so "Lesson" equals "lesson".
			return mName.equalsIgnoreCase(that.mName);
		}

		@Override
		public int compareTo(CoursewareInfo another) {
			// The arguments are reversed to sort newest first, so a view time of 200 sorts before
			// 100.
			return Long.compare(another.mLastViewTime, mLastViewTime);
		}
	}

	/**
	 * Describes one imported document folder and the question metadata stored in its index file.
	 */
	public static class ImportedFileInfo implements Comparable<ImportedFileInfo> {
		public int mCurrentPage = 0;
		public String mName = "";
		public int mPageCount = 0;
		public int mWidth = 0;
		public int mHeight = 0;
		public int mPageType = 0;
		public String mRawName = "";
		public long mLastModifiedTime = 0;
		public String mQuesid = "";// 题目id
		public String mBankid = "";// 知识点，题库id
		public String mStatus = ""; // 审核状态
		public String mCate = ""; // 知识点，题库名称
		
		public String mToken = "";
		

		/**
		 * Copies only the first eight fields, so mQuesid, mBankid, mStatus, mCate and mToken keep
		 * their "" defaults.
		 */
		public ImportedFileInfo(ImportedFileInfo pdfInfo) {
			mCurrentPage = pdfInfo.mCurrentPage;
			mName = pdfInfo.mName;
			mPageCount = pdfInfo.mPageCount;
			mWidth = pdfInfo.mWidth;
			mHeight = pdfInfo.mHeight;
			mPageType = pdfInfo.mPageType;
			mRawName = pdfInfo.mRawName;
			mLastModifiedTime = pdfInfo.mLastModifiedTime;

		}

		public ImportedFileInfo(String sName, int iCurrentPage, int pageCount,
				long lastModifiedTime, int iPageType, String rawImportName) {
			mCurrentPage = iCurrentPage;
			mName = sName;
			mPageCount = pageCount;
			mPageType = iPageType;
			// A null raw name becomes "" so that equals and compareTo can call equalsIgnoreCase
			// and getCollationKey on it.
			mRawName = (rawImportName == null) ? "" : rawImportName;
			mLastModifiedTime = lastModifiedTime;
		}

		
		/**
		 * 知识库文件构造函数
		 * 
		 * @param sName
		 *            文件名称
		 * @param iCurrentPage
		 *            当前页
		 * @param pageCount
		 *            总页数
		 * @param lastModifiedTime
		 *            最后修改时间
		 * @param iPageType
		 *            IMAGE_FILE， PDF_FILE
		 * @param rawImportName
		 *            文件路劲
		 * @param downloadPdfInfo
		 *            导入信息
		 * 			
		 */
		public ImportedFileInfo(String sName, int iCurrentPage, int pageCount,
				long lastModifiedTime, int iPageType, String rawImportName, String downloadPdfInfo) {
			mCurrentPage = iCurrentPage;
			mName = sName;
			mPageCount = pageCount;
			mPageType = iPageType;
			mRawName = (rawImportName == null) ? "" : rawImportName;
			mLastModifiedTime = lastModifiedTime;
			
			// downloadPdfInfo must not be null. "quesid=12&bankid=3" splits into pairs; a pair is
			// used only when it splits into exactly two parts, so "a=b=c" and "k=" are skipped.
			// Keys match case-insensitively, unknown keys are ignored and a repeated key keeps its
			// last value.
			String[] downloadPdfArg = downloadPdfInfo.split("&");
			for (int i = 0; i < downloadPdfArg.length; i++) {
				String[] downloadPdfKeyValue = downloadPdfArg[i].split("=");
				if (downloadPdfKeyValue.length == 2) {
					if ("quesid".equalsIgnoreCase(downloadPdfKeyValue[0])) { // 题目id
						mQuesid = downloadPdfKeyValue[1];
					} else if ("bankid".equalsIgnoreCase(downloadPdfKeyValue[0])) { // 题库(知识点)id
						mBankid = downloadPdfKeyValue[1];
					} else if ("status".equalsIgnoreCase(downloadPdfKeyValue[0])) { // 审核状态
						mStatus = downloadPdfKeyValue[1];
					} else if ("cate".equalsIgnoreCase(downloadPdfKeyValue[0])) { // 题库(知识点)名称
						mCate = downloadPdfKeyValue[1];
					}
				}
			}
		}
		
		/**
		 * The five metadata strings are stored as given, including null; mWidth and mHeight stay
		 * 0.
		 */
		public ImportedFileInfo(String sName, int iCurrentPage, int pageCount,
				long lastModifiedTime, int iPageType, String rawImportName, 
				String quesid, String bankid, String status, String cate, String token) {
			mCurrentPage = iCurrentPage;
			mName = sName;
			mPageCount = pageCount;
			mPageType = iPageType;
			mRawName = (rawImportName == null) ? "" : rawImportName;
			mLastModifiedTime = lastModifiedTime;

			mQuesid = quesid;
			mBankid = bankid;
			mStatus = status;
			mCate = cate;
			mToken = token;
		}

		/**
		 * Two entries match when they have the same page type and, ignoring case, the same raw
		 * name and name; times and page counts are not compared.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof ImportedFileInfo))
				return false;

			ImportedFileInfo that = (ImportedFileInfo) o;
			if (mPageType != that.mPageType)
				return false;
			if (!mRawName.equalsIgnoreCase(that.mRawName))
				return false;
			return mName.equalsIgnoreCase(that.mName);

		}

		@Override
		public int compareTo(ImportedFileInfo another) {
			int ret = 0;
			// Time ordering, newest first, applies only when both times are positive; a pair such
			// as 500 and 0 falls through to the type and name ordering.
			if(another.mLastModifiedTime > 0 && mLastModifiedTime > 0){
				ret = Long.compare(another.mLastModifiedTime, mLastModifiedTime);
				
				return ret;
			}
			
			// Ascending page type, then Chinese-locale collation of the raw name, then of the
			// display name.
			ret = Integer.valueOf(mPageType).compareTo(
					Integer.valueOf(another.mPageType));
			if (ret == 0) {
				// A new collator is fetched on every comparison.
				Collator collator = Collator.getInstance(Locale.CHINESE);
				CollationKey key1 = collator.getCollationKey(mRawName);
				CollationKey key2 = collator.getCollationKey(another.mRawName);

				ret = key1.compareTo(key2);
				if (ret == 0) {
					key1 = collator.getCollationKey(mName);
					key2 = collator.getCollationKey(another.mName);
					ret = key1.compareTo(key2);
				}
			}
			return ret;
		}

		@Override
		public String toString() {
			String ss = "mCurrentPage:" + mCurrentPage + "\n";
			ss += ("mName:" + mName) + "\n";
			ss += ("mPageCount:" + mPageCount) + "\n";
			ss += ("mWidth:" + mWidth) + "\n";
			ss += ("mHeight:" + mHeight) + "\n";
			ss += ("mPageType:" + mPageType) + "\n";
			ss += ("mRawName:" + mRawName) + "\n";
			ss += ("mLastModifiedTime:" + mLastModifiedTime);
			
			ss += ("\nmQuesid:" + mQuesid);
			ss += ("\nmBankid:" + mBankid);
			ss += ("\nmStatus:" + mStatus);
			ss += ("\nmCate:" + mCate);
			ss += ("\nmToken:" + mToken);

			return ss;
		}
	};

	/**
	 * Get filename From file path. e.g. : /storage/ydyy.pdf ==>> ydyy.pdf
	 * 
	 * @param path
	 *            file path
	 * @return file name
	 */
	public static String getFileNameFromPath(String path) {
		// With no '/' lastIndexOf gives -1, so the whole string comes back; "/a/b.pdf" gives
		// "b.pdf" and a trailing slash gives "". A null path throws before the try block.
		String fileName = null;
		int dir = path.lastIndexOf('/');

		try {
			fileName = path.subSequence(dir + 1, path.length()).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileName;
	}

	public static String getPathFromName(String fileName) {
		String path = null;

		// Returns null for a null name, otherwise IMPORTED_FOLDER + name.
		if (fileName != null)
			path = IMPORTED_FOLDER + fileName;

		return path;
	}

	/**
	 * Get File title from file Path
	 * 
	 * @param path
	 *            file path
	 * @return file title and without extension name
	 */
	static public String getFileTitle(String path) {
		int dir = path.lastIndexOf('/');
		int ext = path.lastIndexOf('.');

		// A dot that is missing or sits before the last slash does not count as an extension:
		// "/a.b/c" gives "c", while "/x/y.pdf" gives "y".
		if (ext <= dir)
			ext = path.length();
		String fileTitle = "New File";
		try {
			fileTitle = path.subSequence(dir + 1, ext).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fileTitle;
	}

	static public String getFileTitleByPath(String path, String outPath,
			String suffix) {
		int dir = path.lastIndexOf('/');
		int ext = path.lastIndexOf('.');

		if (ext <= dir)
			ext = path.length();
		String fileTitle = "New File";
		try {
			fileTitle = path.subSequence(dir + 1, ext).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Appends -1, -2 and so on until nothing with that name exists in outPath, which is joined
		// without a separator and so must end with one. If "a" and "a-1" exist, the result is
		// "a-2". With a suffix, the existence check uses title + suffix, but the suffix is not
		// part of the returned title.
		String title = fileTitle;
		int extra = 1;
		if (suffix == null) {
			while (new File(outPath + title).exists()) {
				title = fileTitle + "-" + extra++;
			}
		} else {
			while (new File(outPath + title + suffix).exists()) {
				title = fileTitle + "-" + extra++;
			}
		}

		return title;
	}

	static public String getFileTitleByName(String fileName, String outPath,
			String suffix) {
		String fileTitle = "New File";

		// A null or empty name falls back to "New File" as the base, and the same numbering as
		// getFileTitleByPath follows.
		if (fileName != null && !("".equalsIgnoreCase(fileName)))
			fileTitle = fileName;
		String title = fileTitle;
		int extra = 1;

		if (suffix == null) {
			while (new File(outPath + title).exists()) {
				title = fileTitle + "-" + extra++;
			}
		} else {
			while (new File(outPath + title + suffix).exists()) {
				title = fileTitle + "-" + extra++;
			}
		}

		return title;
	}

	/**
	 * Delete the files directly inside the specified folder. If the folder
	 * does not exist, try to create it.
	 * 
	 * @param path
	 *            to be clean up file path
	 */
	static public void cleanupFolder(String path, FileFilter flt) {
		File folder = new File(path);
		try {
			// Only regular files directly inside the folder are deleted; sub-folders and their
			// contents remain, and a null filter selects every entry. If the path is a regular
			// file, listFiles returns null and the resulting exception is caught and printed.
			if (!folder.exists()) {
				folder.mkdirs();
			} else {
				File[] files = folder.listFiles(flt);
				for (int i = 0, n = files.length; i < n; i++) {
					if (files[i].isFile())
						files[i].delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Delete the files directly inside the specified folder. If the folder
	 * does not exist, try to create it.
	 * 
	 * @param path
	 *            to be clean up file path
	 */
	static public void cleanupFolder(String path) {
		cleanupFolder(path, null);
	}
	
	/**
	 * The mkdirs result is logged through outLog and not returned.
	 */
	static public void createLocalDiskPath(String path) {
		File f = new File(path);
		try {
			if (!f.exists()) {
				boolean rtn = f.mkdirs();
				outLog("createLocalDiskPath", "rtn=" + rtn);

			}
		} catch (Exception e) {
			outLog("createLocalDiskPath", "Exception");
		}
	}

	/**
	 * The parent folders must already exist; any failure is swallowed silently.
	 */
	static public void createLocalFile(String path) {
		File f = new File(path);
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copy file.
	 * 
	 * @param srcFile
	 *            : source file
	 * @param destFile
	 *            : destination file
	 * @return copy success, return 0, copy failed, return -1
	 */
	static public int copyFile(File srcFile, File dstFile) {
		// Returns -1 for a missing source or a directory; an existing destination is deleted
		// first, so its old content never mixes with the new.
		if (srcFile.isDirectory() || !srcFile.exists()) {
			return -1;
		}
		if (dstFile.exists()) {
			dstFile.delete();
		}

		int retValue = 0;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(dstFile);
			byte[] buffer = new byte[1024];
			int i = 0;
			// read returns -1 at end of stream and ends the loop; the data is copied in 1 KB
			// chunks.
			while ((i = in.read(buffer)) > 0) {
				out.write(buffer, 0, i);
			}
		} catch (IOException ioEx) {
			retValue = -1;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException ioEx) {
				retValue = -1;
			}
		}
		return retValue;
	}

	/**
	 * Delegates with quality 100.
	 */
	static public void writeToCacheJPEG(Bitmap bitmap, String path) {
		if (bitmap != null && path != null) {
			writeToCacheJPEG(bitmap, path, 100);
		}
	}

	/**
	 * Creates or truncates the file at path; Android's PNG encoding is lossless and does not use
	 * the quality value. Exceptions are printed, not thrown.
	 */
	static public void writeToCachePNG(Bitmap bitmap, String path, int quality) {
		if (bitmap != null && path != null) {
			try {
				File file = new File(path);
				file.createNewFile();
				FileOutputStream ostream = new FileOutputStream(file);
				BufferedOutputStream out = new BufferedOutputStream(ostream,
						16 * 1024);

				bitmap.compress(Bitmap.CompressFormat.PNG, quality, out);

				// The buffered stream is flushed before closing so its last bytes reach the file.
				out.flush();
				out.close();
				ostream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static public void writeToCacheJPEG(Bitmap bitmap, String path, int quality) {
		if (bitmap != null && path != null) {
			try {
				File file = new File(path);
				file.createNewFile();
				FileOutputStream ostream = new FileOutputStream(file);
				BufferedOutputStream out = new BufferedOutputStream(ostream,
						16 * 1024);

				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

				out.flush();
				out.close();
				ostream.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static boolean deleteDirectory(String f) {
		String filePath = f;
		// A trailing separator is ensured before checking; false is returned when the path is
		// missing or is not a directory.
		if (!filePath.endsWith(File.separator))
			filePath += File.separator;
		File file = new File(filePath);
		if (!file.exists() || !file.isDirectory())
			return false;

		boolean bRet = true;
		File[] files = file.listFiles();
		// The walk is depth-first and stops at the first failure, which leaves the remaining
		// entries and the folder itself in place.
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile()) {
				bRet = deleteFile(files[i].getAbsolutePath());
				if (!bRet)
					break;
			} else {
				bRet = deleteDirectory(files[i].getAbsolutePath());
				if (!bRet)
					break;
			}
		}

		if (!bRet) {
			System.out.println("delete dir fail");
			return false;
		}

		// Once its contents are gone, the result depends only on whether the now-empty folder
		// itself can be deleted.
		if (file.delete())
			return true;
		else
			return false;
	}

	/**
	 * The result of delete is not checked, so true means only that the path named an existing
	 * regular file.
	 */
	public static boolean deleteFile(String fileName) {
		boolean bRet = false;
		if (fileName != null) {
			File file = new File(fileName);
			if (file.isFile() && file.exists()) {
				file.delete();
				bRet = true;
			}
		}

		return bRet;
	}

	public static ImportedFileInfo parseImportedFile(String folder) {
		// The index file is the bare name .mcv inside the folder; pdf_page_1.jpg marks a pdf-type
		// folder as having content.
		File mcvFile = new File(folder, FOLDER_INDEX_FILE);
		File pdfFile = new File(folder, PDF_PAGE_NAME + 1 + ".jpg");
		
		String Name = "";
		String RawName = "";
		String Quesid = "";
		String Bankid = "";
		String Status = "";
		String Cate = "";
		String Token = "";
		
		int PageCount = 0;
		int PageType = 0;
		
		if (mcvFile.exists()) {
			StringBuffer outBuf = null;

			if (0 == 0) {
				return null;
			}

			String[] lines = outBuf.toString().split("\r\n");

			for (String line : lines) {
				if (TextUtils.isEmpty(line)) {
					continue;
				}
				
				// Lines must be "key=value" with exactly one '=', so a value that itself contains
				// '=' is skipped.
				String[] pairs = line.split("=");
				if (pairs.length != 2) {
					continue;
				}
				
				if (pairs[0].equals("Name")) {
					Name = pairs[1];
				} else if (pairs[0].equals("RawName")) {
					RawName = pairs[1];
				} else if (pairs[0].equals("PageCount")) {
					// page count and type are not taken from the index file
				} else if (pairs[0].equals("PageType")) {
				} else if (pairs[0].equals("Quesid")) {
					Quesid = pairs[1];
				} else if (pairs[0].equals("Bankid")) {
					Bankid = pairs[1];
				} else if (pairs[0].equals("Status")) {
					Status = pairs[1];
				} else if (pairs[0].equals("Cate")) {
					Cate = pairs[1];
				} else if (pairs[0].equals("Token")) {
					Token = pairs[1];
				}

			}

			ImportedFileInfo info = new ImportedFileInfo(Name, 0, PageCount,
					0, PageType, RawName, Quesid, Bankid, Status, Cate, Token);
			
			// The folder is reduced to the name pdfDirTrim expects by dropping a trailing slash
			// and the IMPORTED_FOLDER prefix: ".../Imported/doc/" becomes "doc".
			info.mPageCount = pdfDirTrim(folder.endsWith("/") ? folder.substring(0, folder.length() - 1).replaceAll(IMPORTED_FOLDER, "") : folder.replaceAll(IMPORTED_FOLDER, ""), info);

			// The entry is returned only when its content exists: the first page image for type 0,
			// or the raw file for any other type.
			if ((PageType == 0 && pdfFile.exists())
					|| (PageType != 0 && new File(folder, RawName).exists()))
				return info;
		}

		return null;
	}

	/**
	 * Renumbers the pdf page images of an imported folder so that they are
	 * consecutive, rewrites PageCount in its .mcv file when it differs and
	 * returns the number of pages.
	 * 
	 * @param pdfInfo
	 */
	public static int pdfDirTrim(String pdfName, ImportedFileInfo pdfInfo) {

		// pdfName is the folder name relative to IMPORTED_FOLDER.
		File jpgFile = new File(IMPORTED_FOLDER + pdfName);
		File[] files = null;
		if (jpgFile.exists()) {
			// Accepts names that end in .jpg and contain pdf_page_, comparing lower-cased names,
			// so "PDF_PAGE_3.JPG" counts too.
			files = jpgFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().toLowerCase(Locale.getDefault())
							.endsWith(".jpg")
							&& pathname
									.getName()
									.toLowerCase(Locale.getDefault())
									.contains(PDF_PAGE_NAME);
				}
			});
		}
		// maxCount becomes the highest page number. Every matching name must reduce to digits, or
		// Integer.valueOf throws NumberFormatException.
		int maxCount = 0;
		for (int i = 0; i < files.length; i++) {
			String jpg = files[i].getName().replaceAll(PDF_PAGE_NAME, "")
					.replaceAll(".jpg", "");
			if (maxCount <= Integer.valueOf(jpg)) {
				maxCount = Integer.valueOf(jpg);
			}
		}

		if (files != null && files.length > 0) {
			// Closes gaps: each missing slot from 1 to the file count takes the next existing
			// higher-numbered page. With pages 1, 2 and 5, the count is 3 and the max is 5; slot 3
			// is missing, 4 is missing and 5 exists, so page 5 is renamed to page 3.
			for (int i = 1; i <= files.length; i++) {
				File file = new File(IMPORTED_FOLDER + pdfName
						+ File.separator + PDF_PAGE_NAME + i + ".jpg");
				if (!file.exists()) {
					for (int j = i + 1; j <= maxCount; j++) {
						File file2 = new File(IMPORTED_FOLDER + pdfName
								+ File.separator + PDF_PAGE_NAME + j + ".jpg");
						if (file2.exists()) {
							file2.renameTo(file);
							break;
						}
					}
				}
			}
		}
		
		
		// The whole .mcv file is read into memory, and every line containing "PageCount=" is
		// replaced with the new count before the file is rewritten.
		if(files.length != pdfInfo.mPageCount){
		boolean readSuccess = true;
		String path = IMPORTED_FOLDER + pdfName + File.separator  + FOLDER_INDEX_FILE;
		String result="";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(path));
			String	tempString = reader.readLine();
			while (tempString != null) {
				if(tempString.contains("PageCount=")){
					result+="PageCount="+files.length+"\r\n";
				}else{
					result+=tempString+"\r\n";
				}
				tempString = reader.readLine();
			}
			
		} catch (FileNotFoundException e) {
			readSuccess = false;
			e.printStackTrace();
		} catch (IOException e1) {
			readSuccess = false;
			e1.printStackTrace();
		}finally{
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// The file is rewritten only after a complete read, so a failed read leaves it untouched
		// rather than truncated.
		if(readSuccess){
            BufferedWriter writer = null;
	        try {
	        	writer = new BufferedWriter(new FileWriter(path));
				writer.write(result);
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(writer != null){
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		}
		
		// The number of page images found becomes the page count that parseImportedFile stores.
		return files.length;
	}

	/**
	 * Appends one "key=value\r\n" line; a null value is appended as the text "null".
	 */
	public static void setItems(StringBuilder builder, String key, String value) {
		builder.append(key);
		builder.append("=");
		builder.append(value);
		builder.append("\r\n");
	}

	/**
	 * Lays out the fields in the same "key=value\r\n" format that parseImportedFile and pdfDirTrim
	 * read.
	 */
	public static boolean makeFolderIndexFile(Context context, String folder,
			ImportedFileInfo fileItem) {
		String Token = "";
		StringBuilder builder = new StringBuilder();
		setItems(builder, "Name", fileItem.mName);
		setItems(builder, "RawName", fileItem.mRawName);
		setItems(builder, "Height", fileItem.mHeight + "");
		setItems(builder, "Width", fileItem.mWidth + "");
		setItems(builder, "PageCount", fileItem.mPageCount + "");
		setItems(builder, "PageType", fileItem.mPageType + "");
		setItems(builder, "CurrentPage", fileItem.mCurrentPage + "");
		setItems(builder, "LastModifiedTime", fileItem.mLastModifiedTime + "");
		setItems(builder, "Quesid", fileItem.mQuesid);
		setItems(builder, "Bankid", fileItem.mBankid);
		setItems(builder, "Status", fileItem.mStatus);
		setItems(builder, "Cate", fileItem.mCate);
		Token = Token==null ? "" : Token;
		setItems(builder, "Token", Token);
		File mcvFile = new File(folder, FOLDER_INDEX_FILE);

		return false;
	}

	/**
	 * Decodes only the bounds, so outWidth and outHeight are filled without allocating pixels.
	 * Returns null for a null or empty path, a missing file or OutOfMemoryError.
	 */
	public static BitmapFactory.Options loadBitmapOptions(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false;

		if (path != null && !path.equals("")) {
			File file = new File(path);

			if (!file.exists())
				options = null;
			else {
				options.inJustDecodeBounds = true;

				try {
					BitmapFactory.decodeFile(path, options);
				} catch (OutOfMemoryError e) {
					options = null;
				}
			}

		} else {
			options = null;
		}

		return options;
	}

	/**
	 * Load image from specified image path according to req width and height
	 * request.
	 * 
	 * @param path
	 *            image path
	 * @param reqWidth
	 *            request width 0: keep origin width
	 * @param reqHeight
	 *            request height 0: keep origin height
	 * 
	 * @return bitmap object
	 */
	static public synchronized Bitmap loadBitmap(String path, int reqWidth,
			int reqHeight, int rotate) {
		// The whole method is synchronized on the class, so decodes run one at a time. The caller
		// owns the returned bitmap; every intermediate bitmap is recycled.
		Bitmap result = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inDither = false;

		int rotateDegree = 0;

		if (path != null && !path.equals("")) {
			File file = new File(path);

			if (!file.exists())
				return result;

			options.inJustDecodeBounds = true;
			try {
				BitmapFactory.decodeFile(path, options);
			} catch (OutOfMemoryError e) {
				return result;
			}
			int bmpWidth = options.outWidth;
			int bmpHeight = options.outHeight;

			// Zero dimensions from the bounds pass mean the file could not be decoded as an image.
			if (bmpWidth == 0 || bmpHeight == 0)
				return result;

			options.inDither = true;
			options.inJustDecodeBounds = false;

			// A missing dimension is filled from the aspect ratio: a 1000x500 image with reqWidth
			// 200 and reqHeight 0 gets reqHeight 100.
			if (reqWidth != 0 && reqHeight == 0) {
				reqHeight = bmpHeight * reqWidth / bmpWidth;
			} else if (reqWidth == 0 && reqHeight != 0) {
				reqWidth = bmpWidth * reqHeight / bmpHeight;
			}

			if (reqWidth != 0 && reqHeight != 0) {
				float ratioSrc = (float) bmpWidth / bmpHeight;
				float ratioDes = (float) reqWidth / reqHeight;

				// When the source is narrower than the target box and taller than reqHeight,
				// reqWidth shrinks so the height is what limits the size.
				if (ratioSrc < ratioDes) {
					if (bmpHeight > reqHeight) {
						reqWidth = bmpWidth * reqHeight / bmpHeight;
					}
				}

				// Integer division gives the sample size, and the decoder rounds it down to a
				// power of two: 1000 / 200 = 5 becomes 4, giving a 250x125 decode. A value of 0,
				// which arises when the target is wider than the source, acts as 1.
				options.inSampleSize = bmpWidth / reqWidth;
			} else {
				options.inSampleSize = 1;
			}

			try {
				result = BitmapFactory.decodeFile(path, options);
				if (result == null)
					return null;

			} catch (OutOfMemoryError e) {
				return result;
			}
			// Only the 90, 180 and 270 EXIF orientations are applied, and they add to the caller's
			// rotate modulo 360, so EXIF 90 plus rotate 270 means no rotation. If rotation runs
			// out of memory, the unrotated bitmap is kept.
			try {
				ExifInterface exif = new ExifInterface(path);

				if (exif != null) {
					int orientation = exif.getAttributeInt(
							ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					switch (orientation) {
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotateDegree = 90;
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotateDegree = 180;
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						rotateDegree = 270;
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			rotateDegree += rotate;
			rotateDegree %= 360;

			if (rotateDegree != 0) {
				Bitmap temp = null;
				Matrix matrix = new Matrix();
				matrix.setRotate(rotateDegree);

				try {
					temp = Bitmap.createBitmap(result, 0, 0, result.getWidth(),
							result.getHeight(), matrix, false);
				} catch (OutOfMemoryError e) {
					temp = null;
				}

				if (temp != null) {
					result.recycle();
					result = temp;
				}
			}

			// The height cap applies after rotation: a 250x125 image rotated 90 degrees is
			// 125x250, and with reqHeight 100 it is redrawn at 50x100.
			int orgHeight = result.getHeight();
			if (reqHeight > 0 && orgHeight > reqHeight) {
				reqWidth = result.getWidth() * reqHeight / result.getHeight();
				Bitmap streBmp = null;

				try {
					streBmp = Bitmap.createBitmap(reqWidth, reqHeight,
							Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					outLog("DecodeCache", "createStretchBitmap, OutOfMemoryError!");
				}

				if (streBmp != null) {
					Canvas canvas = new Canvas(streBmp);
					RectF dstRc = new RectF(0, 0, reqWidth, reqHeight);
					canvas.drawBitmap(result, null, dstRc, null);

					result.recycle();
					result = streBmp;
				}
			}
		}
		return result;
	}

	/**
	 * Escapes the string through convertUrl and then does a blocking network read; any failure
	 * yields null.
	 */
	static public Bitmap getBitmapFromUrl(String image) {
		Bitmap bmp = null;

		if (image != null) {
			URL url;
			try {
				url = new URL(convertUrl(image));
				try {
					InputStream is = url.openConnection().getInputStream();
					bmp = BitmapFactory.decodeStream(is);
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		return bmp;
	}

	static public Bitmap getBitmapFromUrl(String image, int streHeight) {
		Bitmap bmp = null;

		if (image != null) {
			bmp = getBitmapFromUrl(image);
		}

		// Only bitmaps taller than streHeight are reduced, keeping the aspect ratio: 800x600 with
		// 300 becomes 400x300. On OutOfMemoryError the unscaled bitmap is returned.
		if (bmp != null && bmp.getHeight() > streHeight) {
			int reqHeight = streHeight;
			int reqWidth = bmp.getWidth() * reqHeight / bmp.getHeight();

			Bitmap streBmp = null;

			try {
				streBmp = Bitmap.createBitmap(reqWidth, reqHeight,
						Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}

			if (streBmp != null) {
				Canvas canvas = new Canvas(streBmp);
				RectF dstRc = new RectF(0, 0, reqWidth, reqHeight);
				canvas.drawBitmap(bmp, null, dstRc, null);
				bmp.recycle();
				bmp = streBmp;
			}
		}

		return bmp;
	}

	/**
	 * Lists every file under folderPath, one per line, into the shared static builder, and the
	 * root call writes the result; root calls must therefore not overlap.
	 */
	static public void createDescFile(String folderPath, String newFolderPath,
			boolean isRoot, List<String> fileLst, String parent) {
		File folderFile = new File(folderPath);
		File[] childFiles = folderFile.listFiles();
		// Only the root call resets the builder and records the describe file itself as the first
		// entry, which also goes into fileLst.
		if (isRoot) {
			builder = new StringBuilder();
			builder.append("\r\n" + RECORD_PACKAGE_DESCRIBE_FILE);
			fileLst.add(RECORD_PACKAGE_DESCRIBE_FILE);
		}
		for (int i = 0; i < childFiles.length; i++) {
			if (childFiles[i].isFile()) {
				if (!RECORD_PACKAGE_DESCRIBE_FILE
						.equalsIgnoreCase(childFiles[i].getName())) {
					// Every entry is preceded by "\r\n". Describe files are skipped at every
					// level, so the root one is listed only once.
					builder.append("\r\n" + parent + childFiles[i].getName());
					fileLst.add(parent + childFiles[i].getName());
				}
			} else if (childFiles[i].isDirectory()) {
				// Each level extends the prefix: with a root parent of "", a file x.png in a
				// sub-folder Paint is listed as "/Paint/x.png".
				createDescFile(childFiles[i].getAbsolutePath(), newFolderPath,
						false, fileLst,
						parent + File.separator + childFiles[i].getName()
								+ File.separator);
			}
		}
		if (isRoot) {
			DataOutputStream tmpDos = null;
			try {
				try {
					tmpDos = new DataOutputStream(new FileOutputStream(
							newFolderPath + File.separator
									+ RECORD_PACKAGE_DESCRIBE_FILE));
					// writeUTF stores a two-byte length followed by modified UTF-8 text, so the
					// encoded text must fit in 65535 bytes.
					tmpDos.writeUTF(builder.toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
			} finally {
				if (tmpDos != null) {
					try {
						tmpDos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}

	static public void copyFile(String folderPath, String newFolderPath) {
		File folderFile = new File(folderPath);
		File[] childFiles = folderFile.listFiles();
		for (int i = 0; i < childFiles.length; i++) {
			if (childFiles[i].isFile()) {
			} else if (childFiles[i].isDirectory()) {
				copyFile(childFiles[i].getAbsolutePath(), newFolderPath);
			}
		}
	}

	static public String convertUrl(String originUrl) {
		String url = originUrl;
		// '%' is escaped first so that the escapes added later are not escaped again: "a b"
		// becomes "a%20b", while an existing "%20" becomes "%2520".
		url = url.replace("%", "%25");
		url = url.replace(" ", "%20");
		url = url.replace("!", "%21");
		url = url.replace("#", "%23");
		url = url.replace("$", "%24");
		url = url.replace("&", "%26");
		url = url.replace(";", "%3b");
		url = url.replace("[", "%5b");
		url = url.replace("]", "%5d");
		return url;
	}

	/**
	 * When only one bitmap is given, that same object is returned without copying.
	 */
	public static Bitmap combineBitmap(Bitmap background, Bitmap foreground) {
		if (background == null && foreground == null) {
			return null;
		}
		if (background != null && foreground == null) {
			return background;
		}
		if (background == null && foreground != null) {
			return foreground;
		}
		int bgWidth = background.getWidth();
		int bgHeight = background.getHeight();
		int fgWidth = foreground.getWidth();
		int fgHeight = foreground.getHeight();
		// The result is the background's size with the foreground centred on it: a 40x20
		// foreground on a 100x100 background is drawn at (30, 40). A larger foreground gets
		// negative offsets and is cropped evenly.
		Bitmap newmap = Bitmap.createBitmap(bgWidth, bgHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(newmap);
		canvas.drawBitmap(background, 0, 0, null);
		canvas.drawBitmap(foreground, (bgWidth - fgWidth) / 2,
				(bgHeight - fgHeight) / 2, null);
		canvas.save(Canvas.ALL_SAVE_FLAG);
		canvas.restore();
		return newmap;
	}

	/**
	 * A single buffer shared by every getValue call, so concurrent calls can overwrite each
	 * other's values.
	 */
	private final static float[] mMatrixValues = new float[9];

	/** Returns the selected value from the Matrix. */
	private static float getValue(Matrix matrix, int whichValue) {
		matrix.getValues(mMatrixValues);
		return mMatrixValues[whichValue];
	}

	/**
	 * MSCALE_X is the horizontal scale only when the matrix has no rotation or skew.
	 */
	public static float getScale(Matrix m) {
		return getValue(m, Matrix.MSCALE_X);
	}

	/**
	 * Formats a duration as a clock reading in GMT so the local time-zone offset does not shift
	 * it: 3,725,000 ms gives "01:02:05". A 25-hour duration wraps to "01:00:00".
	 */
	public static String getDateFormat(long msec) {
		SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss",
				Locale.getDefault());
		fmt.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		Date date = new Date();
		date.setTime(msec);
		return fmt.format(date);
	}

	public static String getDateFormat2(long msec) {
		SimpleDateFormat fmt = null;

		// Durations under one hour drop the hour field: 125,000 ms gives "02:05".
		if (msec >= (60 * 60 * 1000)) {
			fmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		} else {
			fmt = new SimpleDateFormat("mm:ss", Locale.getDefault());
		}

		fmt.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		Date date = new Date();
		date.setTime(msec);
		return fmt.format(date);
	}

	/**
	 * Scans at most 99 lines of /proc/cpuinfo for the first line containing "Serial" or "serial"
	 * and returns the text after its first ':', trimmed; otherwise the initial default string is
	 * returned.
	 */
	public static String getSerialNumber() {
		String serial = "0000000000000000";
		String str = "";
		try {
			Process pp = Runtime.getRuntime().exec("cat /proc/cpuinfo");
			InputStreamReader ir = new InputStreamReader(pp.getInputStream());
			LineNumberReader input = new LineNumberReader(ir);
			for (int i = 1; i < 100; i++) {
				str = input.readLine();
				if (str != null) {
					if (str.indexOf("Serial") > -1
							|| str.indexOf("serial") > -1) {
						serial = str.substring(str.indexOf(":") + 1,
								str.length()).trim();
						break;
					}
				} else
					break;
			}
			input.close();
			pp.destroy();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return serial;
	}

	public static boolean createThumbnail(Bitmap bmp, String thumbnailPath,
			boolean isPdf) {
		boolean bOk = false;
		if (bmp != null) {
			File f = new File(thumbnailPath);
			Utils.createLocalDiskPath(f.getParent());
			Log.e("thumbnail image path", thumbnailPath);
			int dstHeight = 0;
			int dstWidth = 0;
			// dstHeight starts at 0, so this branch sets it to 240 and thumbnails of small images
			// are enlarged.
			if (dstHeight < DEFAULT_THUMB_HEIGHT) {
				dstHeight = DEFAULT_THUMB_HEIGHT;
			}else{
			   if(dstHeight>bmp.getHeight()){
				dstHeight =bmp.getHeight();
			   }
			}
			// The width keeps the aspect ratio: a 1200x900 bitmap becomes 320x240. The caller's
			// bitmap is left as it is, and only the scaled copy is recycled.
			dstWidth = bmp.getWidth() * dstHeight / bmp.getHeight();
			Bitmap dstBmp = Bitmap.createScaledBitmap(bmp, dstWidth, dstHeight,
					false);
			// Pdf thumbnails are written as PNG and the others as JPEG, both at quality 90.
			if(isPdf){
				writeToCachePNG(dstBmp, thumbnailPath, 90);
			}else{
				writeToCacheJPEG(dstBmp, thumbnailPath, 90);
			}
			dstBmp.recycle();
			bOk = true;
		}
		return bOk;
	}

	public static boolean createThumbnail(Bitmap bmp, String thumbnailPath) {
		return createThumbnail(bmp, thumbnailPath, false);
	}

	public static boolean decompressVideoFile(String zipDir,
			String destZipFile, String destZipDir) {

		if (!zipDir.endsWith("/")) {
			zipDir = zipDir + "/";
		}
		if (!destZipDir.endsWith("/")) {
			destZipDir = destZipDir + "/";
		}
		// Reads the describe file to the end and discards its lines. Returns false when the file
		// cannot be opened or read; the finally block deletes it in either case.
		File describeFile = new File(zipDir + RECORD_PACKAGE_DESCRIBE_FILE);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(zipDir
					+ RECORD_PACKAGE_DESCRIBE_FILE));
			String tempString = reader.readLine();
			while (tempString != null) {
				tempString = reader.readLine();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (describeFile.exists()) {
				describeFile.delete();
			}
		}
		return true;

	}
	/**
	 * If decodeFile yields null, the overload returns false and writes nothing.
	 */
	public static boolean createThumbnail(String photoPath, String thumbnailPath) {
		Bitmap bm = BitmapFactory.decodeFile(photoPath);
		return createThumbnail(bm, thumbnailPath);
	}

	/**
	 * descFile is opened for writing even when srcFile does not exist. Exceptions from the zipping
	 * are caught and reported as false.
	 */
	public static boolean zip(File srcFile, File descFile) throws Exception {
		boolean bOk = true;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(descFile);
			ZipOutputStream zou = new ZipOutputStream(out);
			if (srcFile.exists()) {
				// Entry names are relative to srcFile's parent, so zipping /a/b gives entries such
				// as "b/x.txt".
				int rtn = ZipFiles(srcFile.getParent() + File.separator,
						srcFile.getName(), zou);
				if (rtn < 0) {
					bOk = false;
					zou.finish();
					zou.close();
					return bOk;
				}
				zou.finish();
				zou.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			bOk = false;
		} finally {
			if (out != null) {
				out.close();
			}
		}
		return bOk;
	}

	private static int ZipFiles(String folderString, String fileString,
			ZipOutputStream zipOutputStream) throws Exception {
		if (zipOutputStream == null) {
			return -1;
		}

		File file = new File(folderString + fileString);
		if (file.isFile()) {
			// A file entry carries its path relative to folderString and is copied in 4 KB chunks.
			ZipEntry zipEntry = new ZipEntry(fileString);
			FileInputStream inputStream = new FileInputStream(file);
			zipOutputStream.putNextEntry(zipEntry);

			int len;
			byte[] buffer = new byte[4096];
			while ((len = inputStream.read(buffer)) != -1) {
				zipOutputStream.write(buffer, 0, len);
			}
			inputStream.close();
			zipOutputStream.closeEntry();
		} else {
			String fileList[] = file.list();
			// An empty folder gets its own entry ending in a separator so it survives in the
			// archive.
			if (fileList.length <= 0) {
				ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
				zipOutputStream.putNextEntry(zipEntry);
				zipOutputStream.closeEntry();

			}
			for (int i = 0; i < fileList.length; i++) {
				ZipFiles(folderString, fileString + File.separator + fileList[i],
						zipOutputStream);
			}
		}
		return 0;
	}

	/**
	 * The result of renameTo is not checked, so true means only that the source existed.
	 */
	public static boolean renameFile(String filePath, String destinationPath) {
		boolean bOk = false;
		File file = new File(filePath);
		if (file.exists()) {
			File newFile = new File(destinationPath);
			file.renameTo(newFile);
			bOk = true;
		} else {
			bOk = false;
		}
		return bOk;
	}

	public static boolean checkFileExist(String importPath) {
		// The title is the text between the last '/' and the last '.': "/sd/doc.pdf" checks
		// Imported/doc. A path without a dot throws inside the try block and falls back to
		// checking "New File".
		int dir = importPath.lastIndexOf('/');
		int ext = importPath.lastIndexOf(".");

		String fileTitle = "New File";
		try {
			fileTitle = importPath.subSequence(dir + 1, ext).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}

		String newPath = getPathFromName(fileTitle);
		File pdfInfoDir = new File(newPath);
		return pdfInfoDir.exists();
	}

	/**
	 * 修改导入的题目文件,并标明已上传成功
	 * 
	 * @param sName
	 *            文件名称
	 */
	public static void markIsUpload(boolean isUpload, String sName) {

		// Rewrites the recording's ini file, setting "uploaded" in the JSON that follows
		// "MircoVideo=" and copying every other line unchanged with a "\r\n" ending.
		String path = RECORD_FOLDER + sName + File.separator
				+ RECORD_XML_NAME;

		String jsonWrite = "";
		BufferedReader reader = null;
		boolean readSuccess = true;
		try {
			reader = new BufferedReader(new FileReader(path));
			String tempString = reader.readLine();
			while (tempString != null) {
				if (tempString.contains("MircoVideo=")) {
					// replaceAll removes every occurrence of the key in the line, leaving only the
					// JSON text to parse.
					String jsonRead = tempString.replaceAll("MircoVideo=", "");
					JSONObject json = new JSONObject(jsonRead);
					json.put("uploaded", isUpload);
					jsonWrite += "MircoVideo=" + json.toString() + "\r\n";
				} else {
					jsonWrite += tempString + "\r\n";
				}
				tempString = reader.readLine();
			}
		} catch (FileNotFoundException e) {
			readSuccess = false;
			e.printStackTrace();
		} catch (IOException e1) {
			readSuccess = false;
			e1.printStackTrace();
		} catch (JSONException e) {
			readSuccess = false;
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Any read or JSON error leaves the file unchanged, because the rewrite happens only after
		// a complete, successful parse.
		if (readSuccess) {
			BufferedWriter writer = null;
			try {
				writer = new BufferedWriter(new FileWriter(path));
				writer.write(jsonWrite);
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static void showUrlConfigForTikuDialog(final Context context,
			final DialogConfirmCallback cb) {
		// context must be an Activity, or the cast throws ClassCastException.
		if (((Activity) context).isFinishing()) {
			return;
		}

		try {
			String versionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		context.getSharedPreferences(TIKU_SETTINGS, Context.MODE_PRIVATE);
	}

	static public void ShowNotLoginDialog(Activity activity) {
		if (activity.isFinishing()) {
			return;
		}
	}

	static public void ShowNetworkErrorDialog(final Context context,
			final DialogConfirmCallback cb) {
	}

	public static ProgressDialog showProgressDlg(Context context, String msg) {
        return null;
	}

	/*
	 * wake lock
	 */
	private static PowerManager pm = null;
	/**
	 * One wake lock shared across the whole app, created on the first acquire and tagged with that
	 * context's class name.
	 */
	private static PowerManager.WakeLock mWakeLock = null;
	private static boolean mbWakeLockAcquire = false;
	private static Context mWakeLockContext = null;

	public static void acquireWakeLock(Context context) {
		// The latest caller is recorded even when the lock is already held, so only that caller's
		// class can release it later.
		mWakeLockContext = context;

		if (pm == null) {
			pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					context.getClass().getName());
			// Without reference counting, one release undoes any number of acquires;
			// mbWakeLockAcquire keeps the lock from being acquired twice.
			mWakeLock.setReferenceCounted(false);
		}

		if (!mbWakeLockAcquire) {
			mWakeLock.acquire();
			mbWakeLockAcquire = true;
		}
	}

	public static void releaseWakeLock(Context context) {
		// A release goes through only when the caller's class name matches the last acquirer's: if
		// A acquires and then B acquires, A's release is ignored and B's takes effect.
		if (mbWakeLockAcquire
				&& context.getClass().getName()
						.equals(mWakeLockContext.getClass().getName())) {
			mWakeLock.release();
			mbWakeLockAcquire = false;
			mWakeLockContext = null;
		}
	}

	public static void outLog(String tag, String s) {
		// Every message is logged at debug level under the shared TAG, prefixed with the caller's
		// tag.
		Log.d(TAG, (tag + " >>>>>>>>>>>>>>>>>> " + s));
	}

	public static File createOperationRecorderFile(String folderName,
			String fileNameWithEx) {
		// Creates any missing folders, then returns the existing file or a newly created one; null
		// means creation failed or threw.
		File folder = new File(folderName);
		try {
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(folder, fileNameWithEx);
			if (file.exists()) {
				return file;
			}
			if (file.createNewFile()) {
				return file;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 返回颜色数组 [透明[0-255]，红[0-255]，绿[0-255]，蓝[0-255]]
	 * 
	 * @param color
	 *            INT类型颜色数据
	 * @return 返回4维颜色数组
	 */
	public static int[] parseColor(int color) {
		// toHexString omits leading zeros, so the string length shows which components are
		// present.
		String hexColor = Integer.toHexString(color);
		// Seven digits means alpha is below 16: 0x0AFF0000 gives "aff0000", padded to "0aff0000",
		// which yields [10, 255, 0, 0].
		if (hexColor.length() == 7) {// 透明度小于16时补足前导0
			hexColor = "0" + hexColor;
		}
		int[] rgba = new int[4];
		// Six digits means alpha is 0 with red of at least 16, and the colour is treated as
		// opaque: 0x00FF8000 yields [255, 255, 128, 0]. Shorter strings such as "ff00" leave all
		// four values at 0.
		if (hexColor.length() == 6) {// 没有透明[0-255]度，则强制透明为非透明
			rgba[0] = 255;
			rgba[1] = Integer.valueOf(hexColor.substring(0, 2), 16);
			rgba[2] = Integer.valueOf(hexColor.substring(2, 4), 16);
			rgba[3] = Integer.valueOf(hexColor.substring(4, 6), 16);
		} else if (hexColor.length() == 8) {
			rgba[0] = Integer.valueOf(hexColor.substring(0, 2), 16);
			rgba[1] = Integer.valueOf(hexColor.substring(2, 4), 16);
			rgba[2] = Integer.valueOf(hexColor.substring(4, 6), 16);
			rgba[3] = Integer.valueOf(hexColor.substring(6, 8), 16);
		}
		return rgba;
	}
}
