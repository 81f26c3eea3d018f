/*
 * Holder of a list of language strings, kept by reference in a public field.
 */
package pl.obvolor.recorder;

import java.util.List;

/**
 * Audio languages chosen for a recording, as stored by ChunkNameUtil.
 */
public class Langs {

	public List<String> langs;

	public Langs(List<String> langs) {
		this.langs = langs;
	}
}
