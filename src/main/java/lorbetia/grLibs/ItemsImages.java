/*
 * Walks data/images/items recursively at construction and caches each .gif or .png under its path
 * relative to that folder, minus the extension; e.g. weapons/sword.png becomes "weapons/sword".
 * getImage returns null on a miss. The table is static, so a new instance replaces it.
 */
package lorbetia.grLibs;

import lorbetia.MyImage;

import java.awt.Image;
import java.io.File;
import java.util.Hashtable;

//	########################################################################
//	##
//	##	Image operations
//	##
//	########################################################################

public class ItemsImages {

	private static Hashtable	cache;
	static String dir = "data/images/items";

	public ItemsImages() {
		cache = new Hashtable();
		load(dir, "");
	}

	public void load(String dir, String add) {
		int i;
		File file = new File(dir);
		String names[] = file.list();
		if (names==null) return;
		// Nothing is loaded while MyImage.testing is nonzero, and a folder that cannot be listed
		// is skipped.
		if (MyImage.testing == 0) {
			MyImage.message("Loading items images .. ", 0);
			for(i=0; i<names.length; i++) {
				String nelm = names[i];
				if (nelm.toUpperCase().endsWith(".GIF")||nelm.toUpperCase().endsWith(".PNG")) {
					cache.put(add+nelm.substring(0, nelm.length()-4), loadImage(dir, names[i]));
				} else if (new File(dir + "/" + nelm).isDirectory()) {
					load(dir + "/" + nelm, add + nelm + "/");
				}
			}
			MyImage.message("ok", 0);
		}
	}

	public Image getImage(String name) {
		Image img = null;
		if (cache != null) {
			img = (Image) cache.get(name);
			if (img != null) {
				return img;
			}
		}
		return img;
	}

	public Image loadImage(String dir, String name) {
		return MyImage.loadImage(dir +"/"+ name);
	}

}
