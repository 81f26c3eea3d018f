package pl.obvolor.player.players.interfaces;

/**
 * Receiver of timed ID3 metadata; the DASH backend carries none.
 */
public interface Id3MetadataListener {
}
