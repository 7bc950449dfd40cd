/*
 * Live NPCs kept by upper-cased name and created on demand from the definitions in sources. get
 * builds a missing NPC from a named parent definition, gives it a keyword id unused by stored
 * NPCs, and runs a restock on every lookup. initFromDefined merges a binary definition file into
 * the table. Save and load write a count followed by name and NPC data pairs, and each loaded NPC
 * is relinked to its definition by its stored NPCDef name.
 */
package lorbetia.system;

import lorbetia.MyImage;
import lorbetia.io.FileInputEx;
import lorbetia.io.FileOutputEx;
import lorbetia.io.Saver;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class NPCs extends Saver {

	public Hashtable list = new Hashtable();

	public NPCList sources;

	public NPCs(final NPCList sources) {
		super("NPCs");
		this.sources = sources;
	}

	public void clear() {
		list.clear();
	}

	/**
	 * Returns null when the NPC is unknown and no parent is given or the parent isn't found. The
	 * restock check runs on every successful lookup, not only on creation.
	 */
	public NPC get(final String name, final String parent) {
		NPC npc = (NPC) list.get(name.toUpperCase());
		if ((npc == null) && (sources != null) && (parent != null)
				&& (parent.length() > 0)) {
			final NPCDef ba = sources.get(parent);
			if (ba == null) {
				MyImage.message("Source person " + parent + " for NPC " + name
						+ " doesn't exists!");
			} else {
				npc = new NPC(name, ba);
				ba.generateBeeing(npc);
				npc.params.setValueInt("kwId", getFreeKwId());
				list.put(name.toUpperCase(), npc);
			}
		}
		if (npc != null) {
			npc.generateInventory();
		}
		return npc;
	}

	/**
	 * Draws a number from 1 to 99999 and redraws while any stored NPC already holds it as kwId.
	 */
	public int getFreeKwId() {
		boolean ok;
		int a;
		do {
			ok = true;
			a = MyImage.rnd.nextInt(99999) + 1;
			final Enumeration e = list.keys();
			while (e.hasMoreElements() && ok) {
				final String name = (String) e.nextElement();
				final NPC my = (NPC) list.get(name);
				if (my.params.getValueInt("kwId") == a) {
					ok = false;
				}
			}
		} while (!ok);
		return a;
	}

	public void initFromDefined(final String filename) {
		final NPCList def = new NPCList(true);
		def.loadFromFile(filename);
		NPC npc;
		if (def.list.size() > 0) {
			final Enumeration e = def.list.keys();
			while (e.hasMoreElements()) {
				final String name = (String) e.nextElement();
				final NPCDef my = def.get(name);
				npc = (NPC) list.get(name.toUpperCase());
				// The parent comes from each entry's parent param. An existing NPC keeps its kwId,
				// but its params are set from the entry through setFromParent, and its events and
				// keywords are taken from the entry.
				final NPCDef par = sources.get(my.params.getValue("parent"));
				if (npc == null) {
					npc = new NPC(my.name, par);
					list.put(name.toUpperCase(), npc);
				}
				if (npc != null) {
					if (!npc.params.hasValue("kwId")) {
						npc.params.setValueInt("kwId", getFreeKwId());
					}
					npc.params.setFromParent(my.params);
					npc.events = my.events;
					npc.keyWords = my.keyWords;
					BAtom.generateBeeingStatic(npc, null);
				}
			}
		}
	}

	@Override
	public void saveToStream(final FileOutputEx file) throws IOException {
		Enumeration e;
		String name;
		NPC my;

		file.writeInt(list.size());
		e = list.keys();
		while (e.hasMoreElements()) {
			name = (String) e.nextElement();
			my = (NPC) list.get(name);
			file.writeString(name.toUpperCase());
			my.saveToStream(file);
		}
	}

	@Override
	public void loadFromStream(final FileInputEx file) throws IOException {
		int count;
		int ci;
		String s;
		NPC c;

		count = file.readInt();
		for (ci = 0; ci < count; ci++) {
			s = file.readString();
			c = new NPC(file);
			list.put(s.toUpperCase(), c);
			// Relinking depends on the NPCDef param that setMasterChar stored before saving.
			c.setMasterChar(sources.get(c.getParam("NPCDef")));
			MyImage.message("NPC " + s + " " + c.params.size());
		}
	}
}
