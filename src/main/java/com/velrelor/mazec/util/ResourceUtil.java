/*
 * Copies asset files into a directory when they are missing, and reads a plist-style XML resource
 * into nested HashMaps. loadMapXML looks for the first dict start tag, then loadDict walks its key
 * and value pairs, calling itself for nested dicts and loadList for arrays. The helpers share one
 * parser, and each stops on its own closing tag, so the caller's next() continues after it. Parse
 * errors end reading quietly, and whatever was gathered so far is returned.
 */
package com.velrelor.mazec.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.velrelor.mazec.MazecIms;
import com.velrelor.mazec.RHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceUtil {

    /**
     * Element names of the plist-style XML: a key element names the value element that follows it,
     * which is a string, real, array or dict.
     */
    private static final String TAG_KEY = "key";
    private static final String TAG_STRING = "string";
    private static final String TAG_REAL = "real";
    private static final String TAG_ARRAY = "array";
    private static final String TAG_DICT = "dict";

    /*
     * Functions for Copy Resorce
     */

    public static void copyAssetsResource(
            String src_dir, String dst_dir, String fname,
            String src_ext, String dst_ext)
    {
        copyAssetsResource(MazecIms.getInstance(),
                src_dir, dst_dir, fname, src_ext, dst_ext);
    }

    /**
     * The asset path is src_dir + fname + src_ext with no separator added, so src_dir must end in
     * "/" or be empty; for example "dic/" + "main" + ".dat" opens "dic/main.dat", written to
     * dst_dir as fname + dst_ext.
     */
    public static void copyAssetsResource(
            Context context, String src_dir, String dst_dir, String fname,
            String src_ext, String dst_ext)
    {
        File path = new File(dst_dir);
        if (!path.exists()) {
            // The result of mkdirs is ignored; if the directory cannot be made, the
            // FileOutputStream below throws and the catch block handles it.
            path.mkdirs();
        }

        File file = new File(path, fname + dst_ext);
        // An existing target is never overwritten, so copying happens only the first time, even if
        // the asset later changes.
        if (!file.exists()) {
            try {
                AssetManager assets = context.getResources().getAssets();
                String src_name = src_dir + fname + src_ext;
                InputStream is = assets.open(src_name);

                BufferedInputStream bis = new BufferedInputStream(is);
                BufferedOutputStream bos = null;
                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    bos = new BufferedOutputStream(fos);
                    // The copy goes in 1 KB chunks until read returns -1 at the end of the stream.
                    byte[] buf = new byte[1024];
                    int n;
                    while ((n = bis.read(buf)) != -1) {
                        bos.write(buf, 0, n);
                    }
                } finally {
                    // Closing bos flushes its buffered tail to the file; if the FileOutputStream
                    // constructor threw, bos is still null and only the input is closed.
                    if (null != bis) {
                        bis.close();
                    }
                    if (null != bos) {
                        bos.close();
                    }
                }

            } catch (IOException e) {
                // An IOException is printed and not rethrown, so callers cannot tell whether the
                // copy happened. A partly written file is removed, so the next call copies again.
                e.printStackTrace();
                file.delete();
            }

        }
    }

    /*
     * Class Methods for Plist Parser
     */
    public static HashMap<String, ?> loadMapXML(String fname)
    {
        Context context = MazecIms.getInstance();
        // The id is found by name through RHelper, for example fname "keymap" looks up
        // "xml.keymap".
        int id = RHelper.getResource("xml." + fname);
        Resources res = context.getResources();
        XmlResourceParser parser = res.getXml(id);

        HashMap<String, ?> map;
        map = null;

        try {
            int eventType = parser.getEventType();
            // Everything before the first dict start tag is skipped, and the break means only that
            // first top-level dict is read.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    if (TAG_DICT.equals(tag)) {
                        // This moves off the dict start tag, so loadDict begins with the dict's
                        // contents.
                        parser.next();
                        map = loadDict(parser);
                        break;
                    }
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            parser.close();
        }

        // If no dict was found, an empty map is returned, so callers never get null.
        if (map == null) {
            map = new HashMap<String, Object>();
        }

        return map;
    }

    /**
     * A key element's text is held until the next value element, which stores under it and clears
     * it. A value with no pending key is dropped, a second key replaces the first, and a repeated
     * key overwrites the earlier entry.
     */
    private static HashMap<String, ?> loadDict(XmlResourceParser parser)
    {
        HashMap<String, Object> map = new HashMap<String, Object>();
        String key = null;
        String tag;
        Object val;

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (TAG_KEY.equals(tag)) {
                        val = parser.nextText();
                        key = (String)val; //cast

                    } else if (TAG_STRING.equals(tag)) {
                        val = parser.nextText();
                        if (key != null && val != null) {
                            // An empty key or empty string value is stored as a single space.
                            if (key.length() == 0) key = " ";
                            if (((String)val).length() == 0) val = " ";
                            map.put(key, val);
                        }
                        key = null;

                    } else if (TAG_REAL.equals(tag)) {
                        val = parser.nextText();
                        if (key != null && val != null) {
                            // "1.5" becomes 1.5f; a NumberFormatException is not caught here and
                            // leaves through loadMapXML.
                            float flt = Float.parseFloat((String)val);
                            map.put(key, flt);
                        }
                        key = null;

                    } else if (TAG_ARRAY.equals(tag)) {
                        parser.next();
                        val = loadList(parser);
                        if (key != null && val != null) {
                            map.put(key, val);
                        }
                        key = null;

                    } else if (TAG_DICT.equals(tag)) {
                        // This moves off the nested dict's start tag; the recursive call consumes
                        // everything up to its own closing tag.
                        parser.next();
                        val = loadDict(parser);
                        if (key != null && val != null) {
                            map.put(key, val);
                        }
                        key = null;
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    tag = parser.getName();
                    // Nested dicts are consumed by their own calls, so the first closing dict seen
                    // here is this level's own.
                    if (TAG_DICT.equals(tag)) {
                    	break;
                    }
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }

        return map;
    }

    /**
     * Only string children are collected, until the closing array tag; any other elements are
     * skipped.
     */
    private static ArrayList<String> loadList(XmlResourceParser parser)
    {
        ArrayList<String> list = new ArrayList<String>();
        String tag;
        String val;

        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (TAG_STRING.equals(tag)) {
                        val = parser.nextText();
                        if (val != null) {
                            list.add(val);
                        }
                    }

                } else if (eventType == XmlPullParser.END_TAG) {
                    tag = parser.getName();
                    if (TAG_ARRAY.equals(tag)) {
                        break;
                    }
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        }

        return list;
    }
}
