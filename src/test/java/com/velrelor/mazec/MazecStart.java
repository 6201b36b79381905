package com.velrelor.mazec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velrelor.mazec.ui.MazecView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * The program's start, with Robolectric as the Android host:
 * {@code mvn -q test -Dtest=MazecStart -Dstrokes=FILE} binds the IME to a plain text editor,
 * writes the strokes of FILE (one stroke a line, points "x,y" separated by spaces) on the
 * handwriting view, lets recognition and conversion run, saves the input view as a PNG
 * ({@code -Dpng=FILE}, default target/mazec.png), takes the first conversion candidate and prints
 * the editor's text. {@code -Dactivity=CLASS} starts that activity instead and saves its screen.
 */
@RunWith(MazecTestRunner.class)
public class MazecStart {

	@Test
	public void start() throws Exception {
		File png = new File(System.getProperty("png", "target/mazec.png"));
		String activity = System.getProperty("activity");
		if (activity != null) {
			Activity a = Robolectric.buildActivity(Class.forName(activity).asSubclass(Activity.class)).setup().get();
			save(a.getWindow().getDecorView(), png);
			System.out.println(activity + " -> " + png);
			return;
		}
		System.out.println(run(new ImeHost(), readStrokes(new File(System.getProperty("strokes"))), png));
	}

	/** Writes the strokes, takes the first conversion candidate and returns the editor's text. */
	static String run(ImeHost host, List<float[]> strokes, File png) throws Exception {
		MazecView view = host.start(null);
		for (float[] stroke : strokes) {
			host.stroke(stroke);
		}
		host.idle();
		save(view, png);
		host.tapFirstConversionCandidate();
		return host.text();
	}

	static List<float[]> readStrokes(File file) throws Exception {
		List<float[]> strokes = new java.util.ArrayList<float[]>();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] points = line.trim().split("\\s+");
			if (points[0].isEmpty()) {
				continue;
			}
			float[] xy = new float[points.length * 2];
			for (int i = 0; i < points.length; i++) {
				String[] p = points[i].split(",");
				xy[i * 2] = Float.parseFloat(p[0]);
				xy[i * 2 + 1] = Float.parseFloat(p[1]);
			}
			strokes.add(xy);
		}
		return strokes;
	}

	static void save(View view, File png) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
