/*
 * Constants shared across the portal code: content type strings, and the API major and minor
 * version this client supports.
 */
package pl.prilatro.obvolor.portal.contract;

public interface Protocol {
    String TYPE_CATCHUP = "CATCHUP";
    String TYPE_RECORDING = "RECORDING";
    String TYPE_LIVE = "LIVE";
    String TYPE_MOVIE = "MOVIE";
    String TYPE_TRAILER = "TRAILER";
    String TYPE_FAV_LIVE_PROG = "LIVE_EPG_PROGRAMME";
    int SupportedApiVersionMajor = 3;
    int SupportedApiVersionMinor = 0;
}
