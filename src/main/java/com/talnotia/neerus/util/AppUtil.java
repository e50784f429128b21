/*
 * Maps a category ID to a class code string: 27 gives "142", and any other ID gives "141".
 */
package com.talnotia.neerus.util;

public class AppUtil {

	public static String getCategoryClass(int categoryId) {
		
		String categoryClass = "141";
		if (categoryId == 27)
			categoryClass = "142";
		
		return categoryClass;
	}

}
