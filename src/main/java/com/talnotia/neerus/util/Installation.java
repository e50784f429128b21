/*
 * Caches the id after the first call in a process. The file is written before it is read, so the
 * first run returns exactly what later runs read. If any file step fails, a random UUID is kept
 * only in memory.
 */
package com.talnotia.neerus.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.UUID;

/**
 * One id per installation: made on first use, kept in a private file, and read back afterwards.
 */
public class Installation {

	private static final String INSTALLATION = "INSTALLATION";
	private static String sID = null;

	public synchronized static String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists()) {
					FileOutputStream out = new FileOutputStream(installation);
					out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
					out.close();
				}
				FileInputStream in = new FileInputStream(installation);
				byte[] bytes = new byte[(int) installation.length()];
				in.read(bytes);
				in.close();
				sID = new String(bytes, "UTF-8");
			} catch (Exception e) {
				sID = UUID.randomUUID().toString();
			}
		}
		return sID;
	}
}
