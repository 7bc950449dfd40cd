/*
 * A named definition that reads its keywords right after the base data, so the stream must hold a
 * keyword block after every definition.
 */
package lorbetia.system;

import lorbetia.io.FileInputEx;

import java.io.IOException;

public class NPCDef extends BAtom {

	public KeyWords keyWords;

	public NPCDef(final FileInputEx file, final String name)
			throws IOException {
		super(file, name);
	}

	@Override
	public void loadFromStream(final FileInputEx file, final String name)
			throws IOException {
		super.loadFromStream(file, name);
		keyWords = new KeyWords(false);
		keyWords.loadFromStream(file);
	}
}
