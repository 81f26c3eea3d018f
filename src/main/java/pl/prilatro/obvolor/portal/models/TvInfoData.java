/*
 * Empty marker interface; implementers share only the type.
 */
package pl.prilatro.obvolor.portal.models;

public interface TvInfoData {

}
