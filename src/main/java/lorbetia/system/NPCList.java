/*
 * NPC definitions kept by upper-cased name. They are read either as a text list or, when existing
 * is set, as a binary stream with a leading count.
 */
package lorbetia.system;

import lorbetia.io.FileInputEx;
import lorbetia.io.Saver;

import java.io.IOException;
import java.util.Hashtable;

public class NPCList extends Saver {

	public Hashtable list = new Hashtable();

	boolean existing = false;

	public NPCList(final boolean existing) {
		super("NPCList");
		this.existing = existing;
	}

	public void clear() {
		list.clear();
	}

	public NPCDef get(final String name) {
		return (NPCDef) list.get(name.toUpperCase());
	}

	@Override
	public void loadFromStream(final FileInputEx file) throws IOException {
		// With a count, reading stops after that many entries. With -1 it runs until an empty or
		// missing name. Parents are linked only in text mode.
		int count = -1;
		if (existing) {
			file.binary = existing;
			count = file.readInt();
		}
		String s = file.readTextString();
		while ((s != null) && (s.length() != 0)) {
			final NPCDef c = new NPCDef(file, s);
			list.put(s.toUpperCase(), c);
			if (count > 0) {
				--count;
			}
			if (count == 0) {
				s = null;
			} else {
				s = file.readTextString();
			}
		}
		if (!existing) {
			BAtom.setParents(list);
		}
	}
}
