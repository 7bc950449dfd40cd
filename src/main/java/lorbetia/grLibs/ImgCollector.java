/*
 * Loads images from a directory, falling back to a "data/" folder, and caches them by name. It
 * also builds variants from names of the form "file|commands", where the command string is read
 * one character at a time. M and F mirror; L/l lay the image out as a perspective floor; % and ]
 * add depth shading; ^, <, > and D rescale with a darkness gradient. Depth positions and darkness
 * come from the shared View.space table and MyImage settings. The cache is static, so the
 * constructor and clearCache replace it for every instance.
 */
package lorbetia.grLibs;

import lorbetia.MyImage;
import lorbetia.View;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.util.Hashtable;

//	########################################################################
//	##
//	##	Image operations
//	##
//	########################################################################

public class ImgCollector extends Component {

	public int[]	prevData	= null;
	public Image	prevImage	= null;
	/**
	 * Shared by all instances and keyed by the plain image name; getImage stores only names
	 * without a '|' command part.
	 */
	private static Hashtable	cache;
	public String	dir;

	/**
	 * count is only the initial capacity of the fresh static table, which replaces any table built
	 * by an earlier instance.
	 */
	public ImgCollector(int count, String dir) {
		cache = new Hashtable(count);
		this.dir = dir;
	}

	public void clearCache() {
		cache = new Hashtable(20);
	}

	public Image getImage(String name) {
		return getImage(name, true);
	}

	/**
	 * A cached hit is returned first. For "wall.png|M^2" the base "wall.png" is fetched
	 * recursively (and may be cached), then "M^2" is applied by fastTransformImage. needToCleanUp
	 * is false only when the base name ends in .JPG in any case. Returns null when the cache is
	 * null.
	 */
	public Image getImage(String name, boolean inCache) {
		Image img = null;
		if (cache != null) {
			img = (Image) cache.get(name);
			if (img != null) return img;
			int i = name.indexOf('|');
			if (i >= 0) {
				String fname = name.substring(0, i);
				img = fastTransformImage(getImage(fname, inCache), name.substring(i + 1), !fname.toUpperCase().endsWith(".JPG"));
			} else {
				img = loadImage(name);
			}
			// Transformed results are never stored, so each call with a '|' name rebuilds the
			// variant from the cached base.
			if (inCache && img != null) {
				if (i == -1) {
					cache.put(name, img);
				}
			}
			return img;
		}
		return img;
	}

	/**
	 * Prefers dir + name when that file exists, otherwise "data/" + name. Blocks until the toolkit
	 * finishes or fails loading. On error it shows a message but still returns the image object.
	 */
	public Image loadImage(String name) {
		File f = new File(dir + name);
		if (f.exists()) {
			name = dir + name;
		} else {
			name = "data/" + name;
		}
		Image img = getToolkit().createImage(name);
		// MediaTracker needs a Component, which is why this object is passed.
		MediaTracker mt = new MediaTracker(this);
		mt.addImage(img, 0);
		try {
			mt.waitForID(0);
			if (mt.isErrorAny()) {
				MyImage.message("Error loading image " + name, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Moves a channel away from or toward middle by the factor dark, then clamps to 0..255; e.g.
	 * cl=200, dark=0.5, middle=128 gives (72*0.5)+128 = 164, while middle=0 gives 100.
	 */
	private int doDark(int cl, double dark, int middle) {
		return Math.max(0, Math.min(255, (int) ((cl - middle) * dark) + middle));
	}

	/**
	 * Applies doDark to red, green and blue only; alpha is carried through, and the sign extension
	 * from >> 24 is removed by the 0xff mask when it is packed back.
	 */
	private int darkColor(int c, double drk, int middle) {
		int colorbuf[] = new int[4];
		colorbuf[0] = (c & (0xff << 24)) >> 24;
		colorbuf[1] = doDark((c & 0xff0000) >> 16, drk, middle);
		colorbuf[2] = doDark((c & 0xff00) >> 8, drk, middle);
		colorbuf[3] = doDark(c & 0xff, drk, middle);
		c = colorbuf[3] & 0xff;
		c |= (colorbuf[2] & 0xff) << 8;
		c |= (colorbuf[1] & 0xff) << 16;
		c |= (colorbuf[0] & 0xff) << 24;
		return c;
	}

	/**
	 * Looks up the screen y of depth row cy in column 0 and converts that y into a darkness
	 * factor.
	 */
	private double getDarkLevel(int cy) {
		return getDarkGround(View.space[cy][0][1]);
	}

	/**
	 * Piecewise linear brightness over screen y. Each row boundary crossed multiplies the target
	 * by MyImage.dark/100. Past the last visible row the target is 0.03, and past row
	 * spaceVisibleY it is 0 at y=150. Example with dark=50: y halfway between rows 1 and 2 gives
	 * f=row1, t=row2, pdrk=1, drk=0.5, so 1+0.5*(0.5-1)=0.75; below row 1 the result is 1.
	 */
	private double getDarkGround(int cy) {
		double f = 0, t = View.space[1][0][1], pdrk = 1.0, drk = 1.0;
		int ci;
		for (ci = 1; ci < View.spaceVisibleY - 1; ci++) {
			if (cy < View.space[ci][0][1]) break;
			f = t;
			t = View.space[ci + 1][0][1];
			pdrk = drk;
			drk = drk * MyImage.dark / 100;
		}
		if (cy > View.space[View.spaceVisibleY - 1][0][1]) {
			f = t;
			t = View.space[View.spaceVisibleY][0][1];
			pdrk = drk;
			drk = 0.03;
		}
		if (cy > View.space[View.spaceVisibleY][0][1]) {
			f = t;
			t = 150;
			pdrk = drk;
			drk = 0;
		}
		drk = pdrk + ((cy - f) / (t - f)) * (drk - pdrk);
		return drk;
	}

	/**
	 * Pixel-array form of the command language. Each command's output array and size become the
	 * next command's input (the assignments after the command blocks). A zero size returns the
	 * input unchanged.
	 */
	private Image transformImage(Image image, String how) {
		if (image == null) return null;
		int oldWidth = image.getWidth(null);
		int oldHeight = image.getHeight(null);
		int nx = +1, ny = +1;
		int[] newData, oldData;
		int newWidth, newHeight;
		int middle = MyImage.darkColor;
		if (oldWidth > 0 && oldHeight > 0) {
			oldData = new int[oldWidth * oldHeight];
			PixelGrabber imagegrabber = new PixelGrabber(image, 0, 0, oldWidth, oldHeight, oldData, 0, oldWidth);
			try {
				imagegrabber.grabPixels();
			} catch (InterruptedException e) {
			}
			newData = oldData;
			newWidth = oldWidth;
			newHeight = oldHeight;
			// Each pass consumes one character. ^, <, > and their digit arguments end processing
			// by clearing how, so anything after them is ignored.
			while (how.length() > 0) {
				char cmd = how.charAt(0);
				how = how.substring(1);
				if (cmd == 'M') {
					nx = -nx;
				}
				if (cmd == 'F') {
					ny = -ny;
				}
				// Shades 150 rows by getDarkGround(cy), writing in place. newData still aliases
				// oldData here unless a scaling command replaced both.
				if (cmd == '%' || cmd == ']') {
					int cy;
					for (cy = 0; cy < 150; cy++) {
						double drk = getDarkGround(cy);
						int py = cy;
						int py2 = 600 - cy;
						if (cmd == '%') {
							py = newHeight - (300 - cy);
							py2 = newHeight - cy - 1;
						}
						for (int cx = 0; cx < newWidth; cx++) {
							if (py <= newHeight && py > 0) {
								int p = cx + py * newWidth;
								newData[p] = darkColor(oldData[p], drk, middle);
							}
							if (py2 >= 0 && py2 < newHeight) {
								int p = cx + py2 * newWidth;
								newData[p] = darkColor(oldData[p], drk, middle);
							}
						}
					}
				}
				// Rebuilds the image as a sizex by sizey/2 floor strip. For each depth row, source
				// rows are scaled by the ratio of the front row width to that row's width. l uses
				// a fixed mid-row width and offset instead of interpolating per scanline.
				if (cmd == 'L' || cmd == 'l') {
					double oax, oay;
					int ow, oh, cys, cye, ty, sy, sadd, color;
					boolean noDeform = false;
					if (cmd == 'l') noDeform = true;
					newWidth = MyImage.sizex;
					newHeight = MyImage.sizey / 2;
					newData = new int[newWidth * newHeight];
					oh = View.space[1][View.spaceMiddle][1] - View.space[0][View.spaceMiddle][1];
					ow = View.space[0][View.spaceMiddle][2];
					for (int my = 0; my < View.spaceVisibleY; my++) {
						int ys = newHeight - View.space[my][View.spaceMiddle][1];
						int wss = View.space[0][View.spaceMiddle][2];
						int wse = View.space[1][View.spaceMiddle][2];
						int wts = View.space[my][View.spaceMiddle][2];
						int wte = View.space[my + 1][View.spaceMiddle][2];
						int hh = View.space[my + 1][View.spaceMiddle][1] - View.space[my][View.spaceMiddle][1];
						oay = View.space[0][View.spaceMiddle][2] / (double) View.space[my][View.spaceMiddle][2];
						oax = (double) wss / wts;
						cys = Math.max(0, (int) ((oh - oldHeight) / 2 / oay));
						cye = Math.min(hh, cys + (int) (oldHeight / oay) + 1);
						for (int cy = cys; cy <= cye; cy++) {
							double drk = getDarkGround(newHeight - ys + cy);
							// aw narrows linearly from wts to wte over the hh rows of the band,
							// and ax is half the matching narrowing of the front band, giving the
							// trapezoid slant.
							int aw = wts - (wts - wte) * cy / hh;
							int ax = (wss - wse) * cy / hh / 2;
							if (noDeform) {
								aw = wts - (wts - wte) / 2;
								ax = (wss - wse) / 4;
							}
							sy = oldHeight - (int) (oay * (cy - cys));
							sadd = oldWidth * sy;
							ty = (ys - cy) * newWidth;
							int yd = Math.min(ax, Math.max(0, aw - (int) (oldWidth / oax)) / 2);
							int sx = Math.max(0, (int) ((ow - oldWidth) / 2 / oax)) - (int) (yd / oax);
							int ex = Math.min(aw, sx + (int) (oldWidth / oax));
							if (sy < oldHeight && sy >= 0) {
								for (int cx = sx; cx < ex; cx++) {
									int ox = (int) (oax * (cx - sx)) + ax - yd;
									if (ox < oldWidth) {
										color = darkColor(oldData[sadd + ox], drk, middle);
										// the floor row is repeated once per visible column
										int sdx = MyImage.sizex / 2 - aw / 2 - aw * 2 + cx;
										for (int ci = 0; ci < View.spaceSizeX; ci++) {
											if (sdx >= 0 && sdx < MyImage.sizex) {
												newData[ty + sdx] = color;
											}
											sdx += aw;
										}
									}
								}
							}
						}
					}
				} else
				if (cmd == '^' || cmd == '<' || cmd == '>' || cmd == 'D') {
					double ax, ay;
					int cy, px, py;
					double darkness = 1;
					double tDarkness = 1;
					// D scales by MyImage.decr at constant darkness dark/100. Otherwise the first
					// char of how is the depth p1, and darkness is (dark/100)^p1; e.g. dark=80,
					// p1=2 gives 0.64.
					if (cmd == 'D') {
						darkness = MyImage.dark / 100.0;
						newWidth = (int) Math.ceil(oldWidth * MyImage.decr);
						newHeight = (int) Math.ceil(oldHeight * MyImage.decr);
					} else {
						int p1 = MyImage.strToInt(how.substring(0, 1));
						int g;
						for (g = 0; g < p1; g++) {
							darkness = darkness * MyImage.dark / 100;
						}
						tDarkness = darkness;
						// ^ clamps darkness to 0.04 from depth 3 on and scales width by
						// getWidthFront(p1+1)/getWidthFront(1).
						if (cmd == '^') {
							if (p1 >= 3) {
								darkness = 0.04;
								tDarkness = 0.04;
							}
							p1++;
							newWidth = oldWidth * MyImage.getWidthFront(p1) / MyImage.getWidthFront(1);
							newHeight = oldHeight * MyImage.getWidthFront(p1, 1) / MyImage.getWidthFront(1, 1);
						} else {
							// < and > read a second digit p2. The near edge is one dark step
							// lighter than the far edge when p1>0, and > swaps the ends.
							int p2 = MyImage.strToInt(how.substring(1, 2));
							if (p1 > 0)
								darkness = tDarkness / (MyImage.dark / 100.0);
							if (p1 >= 3)
								tDarkness = 0.04;
							if (cmd == '<') {
								newWidth = oldWidth * MyImage.getWidthRight(p1, p2) / MyImage.getWidthRight(0, 0);
								newHeight = oldHeight * MyImage.getHeightRight(p1, p2) / MyImage.getHeightRight(0, 0);
							} else {
								double swap = darkness;
								darkness = tDarkness;
								tDarkness = swap;
								newWidth = oldWidth * MyImage.getWidthRight(p1, p2) / MyImage.getWidthRight(0, 0);
								newHeight = oldHeight * MyImage.getHeightRight(p1, p2) / MyImage.getHeightRight(0, 0);
							}
						}
						how = "";
					}
					newData = new int[newWidth * newHeight];
					ax = (double) oldWidth / newWidth;
					ay = (double) oldHeight / newHeight;
					px = 0;
					py = 0;
					// Mirroring writes from the opposite edge and swaps the gradient ends so the
					// shading follows the mirrored content.
					if (nx == -1) {
						px = newWidth - 1;
						double swap = darkness;
						darkness = tDarkness;
						tDarkness = swap;
					}
					if (ny == -1) py = newHeight - 1;
					// cy walks columns and cx walks rows. drk moves linearly from darkness to
					// tDarkness across the width, and source pixels are taken by nearest-neighbour
					// sampling.
					for (cy = 0; cy < newWidth; cy++) {
						double drk = darkness;
						if (tDarkness != darkness) {
							drk += (tDarkness - darkness) * cy / newWidth;
						}
						for (double cx = 0; cx < newHeight; cx++) {
							int p = (int) (Math.floor(cx * ay) * oldWidth + cy * ax);
							int p2 = (int) ((py + ny * cx) * newWidth + cy * nx + px);
							newData[p2] = darkColor(oldData[p], drk, middle);
						}
					}
				}
				oldWidth = newWidth;
				oldHeight = newHeight;
				oldData = newData;
			}
			return createImage(new MemoryImageSource(oldWidth, oldHeight, oldData, 0, newWidth));
		} else {
			return image;
		}
	}

	/**
	 * Graphics2D form of the command language, returning the input unchanged for "^0" and "<00".
	 * Flips accumulate in nx/ny and are applied when drawing. L/l and %/] apply pending flips
	 * themselves and then reset them to 1.
	 */
	public Image fastTransformImage(Image image, String how, boolean needToCleanUp) {
		if (image == null) return null;
		if (how.equals("^0")) return image;
		if (how.equals("<00")) return image;
		int oldWidth = image.getWidth(null);
		int oldHeight = image.getHeight(null);
		int nx = +1, ny = +1;
		int newWidth, newHeight;
		double darkness = 1, tDarkness = 1;
		if (oldWidth > 0 && oldHeight > 0) {
			newWidth = oldWidth;
			newHeight = oldHeight;
			while (how.length() > 0) {
				char cmd = how.charAt(0);
				how = how.substring(1);
				if (cmd == 'M') {
					nx = -nx;
				}
				if (cmd == 'F') {
					ny = -ny;
				}
				if (cmd == 'L' || cmd == 'l') { // Render environment
					// Forces transparency cleanup when the source is shorter than row 1's y or
					// narrower than the front tile.
					if (image.getHeight(null)<View.space[1][0][1] || image.getWidth(null)<View.space[0][View.spaceMiddle][2]) {
						needToCleanUp = true;
					}
					image = combineFloor(image, cmd=='l', nx, ny);
					nx = 1;ny = 1;
					oldWidth = newWidth = image.getWidth(null);
					oldHeight = newHeight = image.getHeight(null);
					// When L/l is the last command, the floor is returned without the final
					// scaling and cleanup.
					if (how.length()==0) return image;
				}
				if (cmd == '%' || cmd == ']') {
					image = addFloorShadow(image, cmd=='%', nx, ny, needToCleanUp);
					nx = 1;ny = 1;
					if (how.length()==0) return image;
				}
				if (cmd == '^' || cmd == '<' || cmd == '>' || cmd == 'D') {
					darkness = 1;
					tDarkness = 1;
					if (cmd == 'D') {
						// D uses a flat darkness from depth 0. ^ uses one level at both ends. <
						// and > take the same path, running from level p1+1 at the left to level
						// p1 at the right.
						darkness = getDarkLevel(0);
						newWidth = (int) Math.ceil(oldWidth * MyImage.decr);
						newHeight = (int) Math.ceil(oldHeight * MyImage.decr);
					} else {
						int p1 = MyImage.strToInt(how.substring(0, 1));
						if (cmd == '^') {
							p1++;
							darkness = getDarkLevel(p1);
							tDarkness = getDarkLevel(p1);
							newWidth = oldWidth * MyImage.getWidthFront(p1) / MyImage.getWidthFront(1);
							newHeight = oldHeight * MyImage.getWidthFront(p1, 1) / MyImage.getWidthFront(1, 1);
						} else {
							int p2 = MyImage.strToInt(how.substring(1, 2));
							darkness = getDarkLevel(p1+1);
							tDarkness = getDarkLevel(p1);
							newWidth = oldWidth * MyImage.getWidthRight(p1, p2) / MyImage.getWidthRight(0, 0);
							newHeight = oldHeight * MyImage.getHeightRight(p1, p2) / MyImage.getHeightRight(0, 0);
						}
						how = "";
					}
				}
			}
			// A scale that rounds to zero size yields a blank 1x1 transparent image.
			if (newWidth <= 0 || newHeight <= 0) return new BufferedImage(1,1,BufferedImage.TYPE_INT_ARGB);
			BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gl = (Graphics2D)result.getGraphics();
			int px=0,py=0;
			// A negative scale draws toward negative coordinates, so the origin moves to the far
			// edge first to keep the result inside 0..new size.
			if (nx==-1) {
				px = newWidth;
			}
			if (ny==-1) {
				py = newHeight;
			}
			gl.translate(px, py);
			// Maps the old size onto the new one; e.g. 64 to 32 pixels gives 0.5, or -0.5 when
			// mirrored.
			double sx = (double)nx*newWidth/oldWidth;
			double sy = (double)ny*newHeight/oldHeight;
			gl.scale(sx, sy);
			gl.drawImage(image, 0, 0, null);
			// Darkness 1 gives alpha 0, so there is no overlay; darkness 0.25 gives 255-63 = 192.
			// The fill uses the scaled coordinate space, so an oldWidth by oldHeight rectangle
			// covers the drawn image.
			int fcl = 255-(int)(darkness*255);
			int tcl = 255-(int)(tDarkness*255);
			gl.setPaint(new GradientPaint(0, 0, getDarkColor(tcl), oldWidth, 0, getDarkColor(fcl), false));
			gl.fill(new Rectangle(0, 0, oldWidth, oldHeight));
			// Overlay pixels left partly transparent are cleared here because they are not fully
			// opaque.
			return cleanTransparency(result);
		} else {
			return image;
		}
	}

	/**
	 * Gray of level MyImage.darkColor with the given alpha; Color rejects values outside 0..255.
	 */
	public Color getDarkColor(int dark) {
		return new Color(MyImage.darkColor, MyImage.darkColor, MyImage.darkColor, dark);
	}

	/**
	 * Builds a sizex by sizey/2 floor. It covers each visible depth row and the seven columns
	 * middle-3..middle+3 whose next-row width is above -1. Each tile is a scaled, optionally
	 * sheared copy of the image, clipped to the trapezoid between row cd and row cd+1. View.space
	 * entries are used as x, height from the bottom, and width.
	 */
	public Image combineFloor(Image image, boolean shear, int nx, int ny) {
		int newWidth = MyImage.sizex;
		int newHeight = MyImage.sizey/2;
		int iWidth = image.getWidth(null);
		int iHeight = image.getHeight(null);
		int oiWidth = iWidth, oiHeight = iHeight;
		int[][][] space = View.space;
		int middle = View.spaceMiddle;
		BufferedImage result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D gl = (Graphics2D)result.getGraphics();
		Image is = image;
		for(int cd=0; cd<View.spaceVisibleY;cd++) {
			for(int ci=middle-3;ci<=middle+3;ci++) {
				if (space[cd+1][ci][2]>-1) {
					// Takes the widest of the front width and the two edge spans so the sheared
					// tile still covers the whole trapezoid.
					int nw = Math.max(space[cd][middle][2], Math.max(space[cd+1][ci][0]-space[cd][ci][0] + space[cd+1][middle][2],
												space[cd][ci+1][0]-space[cd+1][ci+1][0] + space[cd+1][middle][2]));
					int nh = (space[cd+1][ci][1]-space[cd][ci][1]);
					iWidth = oiWidth * nw / (space[0][middle][2]);
					iHeight = oiHeight * nh / (space[1][middle][1] - space[0][middle][1]);
					is = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_ARGB);
					Graphics2D g = (Graphics2D)is.getGraphics();
					// Drawing around the tile centre makes scaling, shear and flips pivot on the
					// middle.
					g.translate(nw/2.0,nh/2.0);
					g.scale((double)iWidth / oiWidth, (double)iHeight / oiHeight);
					if (shear) {
						int ap = space[cd][middle][0]-space[cd+1][middle][0];
						int np = space[cd][ci][0]-space[cd+1][ci][0];
						// Compares how far this column's edge recedes with the middle column; the
						// middle gets 0, and ap=20 with np=30 gives -0.5.
						double a = (double)(ap - (np)) / ap;
						g.shear(a, 0);
					}
					g.scale(nx, ny);
					g.drawImage(image, -oiWidth/2, -oiHeight/2, null);
					Polygon pol = new Polygon();
					int sx = Math.min(space[cd][ci][0], space[cd+1][ci][0]);
					int sy = newHeight - space[cd+1][ci][1];
					pol.addPoint(space[cd+1][ci][0],
										newHeight-space[cd+1][middle][1]);
					pol.addPoint(space[cd][ci][0],
										newHeight-space[cd][middle][1]);
					pol.addPoint(space[cd][ci][0]+space[cd][middle][2],
										newHeight-space[cd][middle][1]);
					pol.addPoint(space[cd+1][ci][0]+space[cd+1][middle][2],
										newHeight-space[cd+1][middle][1]);
					// Corners are back-left, front-left, front-right, back-right; y is flipped so
					// deeper rows sit higher.
					gl.setClip(pol);
					gl.drawImage(is, sx, sy, null);
					gl.setClip(null);
				}
			}
		}
		return result;
	}

	/**
	 * Copies the image with pending flips into a new ARGB buffer. The exception is an unflipped
	 * BufferedImage, which is painted directly, so the caller's image changes. It then paints one
	 * gradient band per depth row, from getDarkLevel(ci) to getDarkLevel(ci+1). With floor set,
	 * the bands are measured up from the bottom.
	 */
	public Image addFloorShadow(Image image, boolean floor, int nx, int ny, boolean needToCleanUp) {
		int newWidth = image.getWidth(null);
		int newHeight = image.getHeight(null);
		boolean skipPaint = false;
		BufferedImage result;
		if (image.getClass()!=BufferedImage.class || nx!=1 || ny!=1) {
			result = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);
		} else {
			result = (BufferedImage)image;
			skipPaint = true;
		}
		Graphics2D gl = (Graphics2D)result.getGraphics();
		if (!skipPaint) {
			int px=0,py=0;
			if (nx==-1) {
				px = newWidth;
			}
			if (ny==-1) {
				py = newHeight;
			}
			gl.translate(px, py);
			gl.scale(nx, ny);
			gl.drawImage(image, 0, 0, null);
			// Scaling by the same ±1 again and translating back restores the identity, so the
			// shading bands are never mirrored.
			gl.scale(nx, ny);
			gl.translate(-px, -py);
		}
		int prev=0;
		if (floor) prev = newHeight;
		int act = 0;
		// Runs spaceVisibleY+2 bands, and the last one is stretched to the image edge.
		for(int ci=0;ci<=View.spaceVisibleY+1;ci++) {
			int fc = 255-(int)(getDarkLevel(ci)*255);
			int tc = 255-(int)(getDarkLevel(ci+1)*255);
			if (ci==View.spaceVisibleY+1) {
				act = newHeight;
			} else {
				act = View.space[ci+1][0][1];
			}
			if (floor) {
				act = newHeight-act;
				gl.setPaint(new GradientPaint(0, act, getDarkColor(tc), 0, prev, getDarkColor(fc), false));
				gl.fill(new Rectangle(0, act, newWidth, prev-act));
			} else {
				gl.setPaint(new GradientPaint(0, act, getDarkColor(tc), 0, prev, getDarkColor(fc), false));
				gl.fill(new Rectangle(0, prev, newWidth, act-prev));
			}
			prev=act;
		}
		if (needToCleanUp) {
			return cleanTransparency(result);
		} else {
			return result;
		}
	}

	/**
	 * Grabs the pixels and zeroes every one whose alpha is not 255; e.g. 0x80FF0000 becomes 0. The
	 * result is a new image built from the array.
	 */
	public Image cleanTransparency(Image image) {
		int newWidth = image.getWidth(null);
		int newHeight = image.getHeight(null);
		int[] oldData = new int[newHeight*newWidth];
		PixelGrabber imagegrabber = new PixelGrabber(image, 0, 0, newWidth, newHeight, oldData, 0, newWidth);
		try { imagegrabber.grabPixels(); } catch (InterruptedException e){}
		int d = newHeight*newWidth,c1;
		for(c1=0;c1<d;c1++) {
			if ((oldData[c1]&0xFF000000)!=0xFF000000) {
				oldData[c1] = 0;
			}
		}
		return createImage(new MemoryImageSource(newWidth, newHeight, oldData, 0, newWidth));
	}

}
