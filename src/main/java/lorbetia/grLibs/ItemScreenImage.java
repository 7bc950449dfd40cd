/*
 * Holds one item picture and, after doRender, one copy per depth: index 0 is the source and index
 * d is fastTransformImage(source, "^d"). paint centres the copy for a depth on (x, y), or draws
 * nothing before rendering or beyond the array.
 */
package lorbetia.grLibs;

import lorbetia.MyImage;
import lorbetia.View;

import java.awt.Graphics2D;
import java.awt.Image;

public class ItemScreenImage {

	public Image[]	img;
	public Image	source;
	public String	name;

	public ItemScreenImage(String name, Image source) {
		this.source = source;
		this.name = name;
	}

	public void doRender() {
		int ci;
		img = new Image[View.spaceVisibleY];
		img[0] = source;
		for (ci = 1; ci < View.spaceVisibleY; ci++) {
			img[ci] = MyImage.dImage.fastTransformImage(source, "^" + ci, false);
		}
	}

	public void paint(Graphics2D g, int x, int y, int deep) {
		if (img == null) return;
		if (deep >= img.length) return;
		Image i = img[deep];
		// A missing depth copy falls back to the unscaled source.
		if (i==null) i = source;
		if (i==null) return;
		g.drawImage(i, x-i.getWidth(null)/2, y-i.getHeight(null)/2, null);
	}

}
