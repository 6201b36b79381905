/*
 * Maps resource names to ids by reflection, so other classes can look up ids by text. When the
 * class loads, it finds APP_PACKAGE_NAME + ".R" and, for the color, dimen, drawable, id, integer,
 * layout, string and xml nested classes, stores each public field under "type.name". getResource
 * returns the stored id, or 0 for an unknown name.
 */
package com.velrelor.mazec;

import java.lang.reflect.Field;
import java.util.HashMap;

public class RHelper {
	private static HashMap<String, Integer> mResourceMap = new HashMap<String, Integer>();

	static {
		try {
			// If this class cannot be found, the map stays empty and every lookup returns 0.
			Class<?> rs = Class.forName(MazecConfig.APP_PACKAGE_NAME + ".R");
			Class<?>[] classes = rs.getClasses();
			for (Class<?> klass : classes) {
				if (klass.getSimpleName().equals("color")) {
					getMap("color.", klass);
				} else if (klass.getSimpleName().equals("dimen")) {
					getMap("dimen.", klass);
				} else if (klass.getSimpleName().equals("drawable")) {
					getMap("drawable.", klass);
				} else if (klass.getSimpleName().equals("id")) {
					getMap("id.", klass);
				} else if (klass.getSimpleName().equals("integer")) {
					getMap("integer.", klass);
				} else if (klass.getSimpleName().equals("layout")) {
					getMap("layout.", klass);
				} else if (klass.getSimpleName().equals("string")) {
					getMap("string.", klass);
				} else if (klass.getSimpleName().equals("xml")) {
					getMap("xml.", klass);
				}
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	private static void getMap(String key, Class<?> klass) {
		Field[] fields = klass.getFields();
		for (Field field : fields) {
			try {
				String name = field.getName();
				// For example, field mazec_android_72 in the drawable class is stored under
				// "drawable.mazec_android_72". Fields whose value is not an Integer fail the cast
				// and are skipped by the empty catch.
				mResourceMap.put(key+name, (Integer)field.get(name));
			} catch (Exception ex) {
			}
		}
	}

	public static int getResource(String path) {
		Integer val = mResourceMap.get(path);
		// 0 stands for "not found", for example a misspelled path or a type not in the list above.
		return val == null ? 0 : val.intValue();
	}
}
