/*
 * Picks a playable Video from source lists: the first HLS source wins, otherwise the first DASH
 * source with its Widevine DRM value, otherwise null. hasHLS and hasDASH check that the first
 * entry has a non-empty src before getVideo reads it.
 */
package pl.prilatro.obvolor.portal.models;

import android.text.TextUtils;

public class Playlist {

    Sources sources;
    Drm drm;

    public Sources getSources() {
        return this.sources;
    }

    public Drm getDrm() {
        return this.drm;
    }

    /**
     * Relies on hasHLS having confirmed that HLS[0] exists; marks the video as not DASH and sets
     * no id.
     */
    private Video getUrlHls() {
        final Video video = new Video();
        video.setUrl(sources.HLS[0].getSrc());

        video.setDash(false);
        return video;
    }

    /**
     * Uses the first DASH source and stores the Widevine value as the video id. getVideo() calls
     * this only when hasHLS() is false and hasDASH() is true; without DRM data the id stays null.
     */
    private Video getUrlDash() {
        final Video video = new Video();
        video.setUrl(sources.DASH[0].getSrc());
        if (drm != null) video.setId(drm.getWIDEVINE());

        video.setDash(true);
        return video;
    }

    public boolean hasHLS() {
        return sources.hasHLS();
    }

    public boolean hasDASH() {
        return sources.hasDASH();
    }

    /**
     * Order matters: HLS is checked first, so a playlist with both kinds yields the HLS video.
     */
    public Video getVideo() {
        if (hasHLS()) return getUrlHls();
        if (!hasDASH()) return null;

        return getUrlDash();
    }

    public class Sources {
        Source[] DASH;
        Source[] HLS;

        public Source[] getHLS() {
            return this.HLS;
        }

        public Source[] getDASH() {
            return this.DASH;
        }

        /**
         * False for a null array, an empty array or a first source whose src is null or empty;
         * later entries are never looked at.
         */
        public boolean hasHLS() {
            if (HLS == null) return false;
            if (HLS.length == 0) return false;
            return !TextUtils.isEmpty(HLS[0].getSrc());
        }

        public boolean hasDASH() {
            if (DASH == null) return false;
            if (DASH.length == 0) return false;
            return !TextUtils.isEmpty(DASH[0].getSrc());
        }

        public class Source {
            String src;

            public String getSrc() {
                return this.src;
            }

        }
    }

    public class Drm {
        String PLAYREADY;
        String WIDEVINE;

        public String getPLAYREADY() {
            return this.PLAYREADY;
        }

        public String getWIDEVINE() {
            return this.WIDEVINE;
        }
    }
}
