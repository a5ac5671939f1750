// Stand-in for the Cycles renderer binary (Blender's Cycles standalone, which the app runs on the device as
// libcycles.so; a renderer, not rebuilt here). RenderCycles starts it through the system property
// obrera.cycles.command, e.g. "java -cp <classes> org.blender.cycles.CyclesStandIn". It takes the same arguments,
// reads the scene as the renderer does (the XML file and every file it includes), then writes the tiles as plain
// shaded images and prints the renderer's progress lines; it computes no real image. The system property
// cycles.standin.tile.delay (ms, default 0) makes each tile take that long.
package org.blender.cycles;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class CyclesStandIn {

	public static void main(String[] args) {
		try {
			render(args);
		} catch (Exception e) {
			System.err.println("Error: " + e);
			System.exit(1);
		}
	}

	private static void render(String[] args) throws Exception {
		final Map<String, String> options = new HashMap<>();
		String scene = null;

		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--version")) {
				System.out.println("Cycles 1.0 (stand-in)");
				return;
			} else if (args[i].equals("--background") || args[i].equals("--denoising")) {
				continue;
			} else if (args[i].startsWith("--")) {
				options.put(args[i], args[++i]);
			} else {
				scene = args[i];
			}
		}
		if (scene == null) throw new IllegalArgumentException("No scene file given");
		if (!options.containsKey("--output")) throw new IllegalArgumentException("No output given");

		final Element root = read(new File(scene));
		// Only the main file's root is searched, so a camera given in an included file is missed
		// and the size falls back to --width and --height.
		final Element camera = (Element) root.getElementsByTagName("camera").item(0);
		final int width = Integer.parseInt(camera != null && camera.hasAttribute("width") ? camera.getAttribute("width") : options.get("--width"));
		final int height = Integer.parseInt(camera != null && camera.hasAttribute("height") ? camera.getAttribute("height") : options.get("--height"));
		final int samples = Integer.parseInt(options.getOrDefault("--samples", "1"));
		final int tileWidth = Integer.parseInt(options.getOrDefault("--tile-width", "64"));
		final int tileHeight = Integer.parseInt(options.getOrDefault("--tile-height", "64"));
		final long delay = Long.getLong("cycles.standin.tile.delay", 0);

		// Tiles are named <name>.<x>.<y from bottom>.<width>.<height>.<extension> beside the output.
		final File output = new File(options.get("--output"));
		final String name = output.getName();
		final int dot = name.lastIndexOf('.');
		final String base = dot < 0 ? name : name.substring(0, dot), extension = dot < 0 ? "png" : name.substring(dot + 1);
		final int columns = (width + tileWidth - 1) / tileWidth, total = columns * ((height + tileHeight - 1) / tileHeight);

		for (int tile = 0; tile < total; tile++) {
			final int x = (tile % columns) * tileWidth, y = (tile / columns) * tileHeight;
			final int w = Math.min(tileWidth, width - x), h = Math.min(tileHeight, height - y);

			System.out.println("Rendering | Path Tracing Tile " + (tile + 1) + "/" + total + ", Sample " + samples + "/" + samples);
			if (delay > 0) Thread.sleep(delay);

			final File file = new File(output.getParentFile(), base + "." + x + "." + y + "." + w + "." + h + "." + extension);
			// Written beside the tiles folder first, so a reader never sees half a file in it.
			final File temp = new File(output.getAbsoluteFile().getParentFile().getParentFile(), "." + file.getName());
			ImageIO.write(shade(x, y, w, h, height), extension, temp);
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);

			System.out.println("Written tile to file: " + file.getAbsolutePath() + " (" + (tile + 1) + "/" + total + ")");
		}
	}

	/**
	 * Parses the scene file and, relative to it, every file it includes; a missing or broken file
	 * fails the render as it fails the renderer.
	 */
	private static Element read(File file) throws Exception {
		if (!file.isFile()) throw new IllegalArgumentException("Scene file not found: " + file);

		final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		final NodeList includes = root.getElementsByTagName("include");

		for (int i = 0; i < includes.getLength(); i++) {
			// Included files are parsed only so that a missing or malformed one fails; their
			// elements are discarded, unlike the renderer, which loads them into the scene.
			read(new File(file.getAbsoluteFile().getParentFile(), ((Element) includes.item(i)).getAttribute("src")));
		}
		return root;
	}

	/**
	 * A sky-to-floor gradient over the whole image, with each tile's top and left edge darkened.
	 */
	private static BufferedImage shade(int x, int y, int w, int h, int height) {
		final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

		for (int row = 0; row < h; row++) {
			final float up = (y + h - 1 - row) / (float) Math.max(1, height - 1);
			for (int column = 0; column < w; column++) {
				final float edge = row == 0 || column == 0 ? 0.8f : 1f;
				final int r = (int) ((150 + 40 * up) * edge), g = (int) ((150 + 70 * up) * edge), b = (int) ((150 + 100 * up) * edge);
				image.setRGB(column, row, (r << 16) | (g << 8) | b);
			}
		}
		return image;
	}
}
