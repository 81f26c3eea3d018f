/*
 * Wraps a Subtitle list in a public field, keeping the given reference.
 */
package pl.obvolor.recorder;

import java.util.List;

import pl.obvolor.player.models.Subtitle;

public class Subtitles {

	public List<Subtitle> subtitles;

	public Subtitles(List<Subtitle> subtitles) {
		this.subtitles = subtitles;
	}
}
