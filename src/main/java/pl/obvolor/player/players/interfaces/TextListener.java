package pl.obvolor.player.players.interfaces;

/**
 * Receiver of subtitle text; backends render cues to their caption layout.
 */
public interface TextListener {
}
