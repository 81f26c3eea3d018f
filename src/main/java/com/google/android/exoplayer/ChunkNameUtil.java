package com.google.android.exoplayer;

import android.net.Uri;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import pl.obvolor.player.models.Subtitle;
import pl.obvolor.recorder.Langs;
import pl.obvolor.recorder.Subtitles;

import timber.log.Timber;

/**
 * Maps a content id to disk paths. Metadata lives in <base>/<id>/m/, and chunks sit directly in
 * <base>/<id>/ with a type-letter prefix.
 */
public class ChunkNameUtil {

    private static final String MANIFEST_FILE = "manifest";
    private static final String BASE_URL_FILE = "base_url";
    private static final String DRM_FILE = "drm";
    private static final String COMPLETE_FILE = "complete";
    private static final String VIDEO_COMPLETE_FILE = "video_complete";
    private static final String AUDIO_COMPLETE_FILE = "audio_complete";
    private static final String AUDIO_PROGRESS_FILE = "audio_progress";
    private static final String VIDEO_PROGRESS_FILE = "video_progress";
    private static final String DURATION_FILE = "duration";
    private static final String META_POSTFIX = "m";

    public static File getManifestFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), MANIFEST_FILE);
    }

    /**
     * Array overloads always use the first storage directory for metadata. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static File getManifestFile(File[] basedir, String contentId) {
        return new File(getTypedDir(basedir[0], contentId, META_POSTFIX), MANIFEST_FILE);
    }

    public static File getBaseUrlFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), BASE_URL_FILE);
    }

    public static File getBaseUrlFile(File[] basedir, String contentId) {
        return new File(getTypedDir(basedir[0], contentId, META_POSTFIX), BASE_URL_FILE);
    }

    public static File getDrmFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), DRM_FILE);
    }

    /**
     * Same as the File form, but takes the first element of an array of path strings.
     */
    public static File getDrmFile(String[] basedir, String contentId) {
        return new File(getTypedDir(new File(basedir[0]), contentId, META_POSTFIX), DRM_FILE);
    }

    public static File getCompleteFlagFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), COMPLETE_FILE);
    }

    public static File getCompleteFlagFile(File[] basedir, String contentId) {
        return new File(getTypedDir(basedir[0], contentId, META_POSTFIX), COMPLETE_FILE);
    }

    public static File getAudioCompleteFlagFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), AUDIO_COMPLETE_FILE);
    }

    public static File getAudioCompleteFlagFile(File[] basedir, String contentId) {
        return new File(getTypedDir(basedir[0], contentId, META_POSTFIX), AUDIO_COMPLETE_FILE);
    }

    public static File getVideoCompleteFlagFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), VIDEO_COMPLETE_FILE);
    }

    public static File getVideoCompleteFlagFile(File[] basedir, String contentId) {
        return new File(getTypedDir(basedir[0], contentId, META_POSTFIX), VIDEO_COMPLETE_FILE);
    }

    public static File getAudioProgressFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), AUDIO_PROGRESS_FILE);
    }

    public static File getAudioProgressFile(File[] basedir, String contentId) {
        return new File(getTypedDir(basedir[0], contentId, META_POSTFIX), AUDIO_PROGRESS_FILE);
    }

    public static File getVideoProgressFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), VIDEO_PROGRESS_FILE);
    }

    public static File getVideoProgressFile(File[] basedir, String contentId) {
        return new File(getTypedDir(basedir[0], contentId, META_POSTFIX), VIDEO_PROGRESS_FILE);
    }

    public static File getDurationFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), DURATION_FILE);
    }

    public static File getDurationFile(File[] basedir, String contentId) {
        return new File(getTypedDir(basedir[0], contentId, META_POSTFIX), DURATION_FILE);
    }

    private static final String FATAL_FILE = "fatal";

    public static File getFatalFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), FATAL_FILE);
    }

    private static File getTypedDir(File baseDir, String id, String type) {
        return new File(getBaseDir(baseDir, id), type);
    }

    public static File getBaseDir(File baseDir, String id) {
        return new File(baseDir, id);
    }

    public static File getChunkFile(File baseDir, String id, String type, Uri uri) {
        File file = new File(getTypedDir(baseDir, id, type) + escapeUrl(uri));
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Returns the first directory that already holds the chunk. If none does, it returns the path
     * under the first directory without creating anything, so opening that path for reading fails.
     */
    public static File getChunkFile(File[] basedir, String id, String type, Uri uri) {
        for (File f : basedir) {
            File file = new File(getTypedDir(f, id, type) + escapeUrl(uri));
            Timber.i("find chunk, exists=" + file.exists() + " - " + file.getAbsolutePath());
            if (file.exists()) {
                return file;
            }
        }
        return new File(getTypedDir(basedir[0], id, type) + escapeUrl(uri));
    }

    private static void log(String m) {
        Log.d("Chunk store", m);
    }

    private static String escapeUrl(Uri uri) {
        String path = uri.toString();

        int host = path.indexOf('?');
        if (host > 0) {
            path = path.substring(host+1, path.length());
        }

        String replace = path.replace("/", "_");
        replace = replace.replace(":", "");
        // Longer names become their 32-character MD5 hex digest, so an escaped name never exceeds
        // 80 characters.
        if (replace.length()> 80) {
            return md5(replace);
        }
        return replace;
    }

    public final static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            // Uses the platform default charset, so the digest of non-ASCII input depends on it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking stops negative bytes from sign-extending. The padding below keeps each
                // byte at two digits, so 0x0a becomes "0a" and the output is always 32 characters.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }


    private static final String ENCODING = "UTF-8";


    public static long getVideoProgress(File basedir, String contentId) {
        return getLong(getVideoProgressFile(basedir, contentId));
    }

    /**
     * Missing, unreadable and non-numeric files all read as 0, so a stored 0 looks the same as no
     * value. A trailing newline also fails to parse and reads as 0.
     */
    private static long getLong(File f) {
        if (!f.exists()) {
            return 0;
        }
        try {
            String s = FileUtils.readFileToString(f, ENCODING);
            return Long.parseLong(s);
        } catch (IOException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Stores the value as decimal text. If the write fails the file is deleted, so a partial write
     * later reads as 0 instead of a wrong number.
     */
    private static void storeLong(File f, long l) {
        try {
            FileUtils.writeStringToFile(f, l + "", ENCODING);
        } catch (IOException e) {
            try {
                FileUtils.forceDelete(f);
            } catch (IOException e1) {
            }
        }
    }


    public static long getAudioProgress(File basedir, String contentId) {
        return getLong(getAudioProgressFile(basedir, contentId));
    }

    public static long getDuration(File basedir, String contentId) {
        return getLong(getDurationFile(basedir, contentId));
    }

    public static void setVideoProgress(File basedir, String contentId, long l) {
        storeLong(getVideoProgressFile(basedir, contentId), l);
    }

    public static void setAudioProgress(File basedir, String contentId, long l) {
        storeLong(getAudioProgressFile(basedir, contentId), l);
    }

    public static void setDuration(File basedir, String contentId, long l) {
        storeLong(getDurationFile(basedir, contentId), l);
    }

    public static File getBitrateFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), BITRATE_FILE);
    }

    private static final String BITRATE_FILE = "bitrate";

    public static void setBitrate(File basedir, String contentId, int l) {
        storeLong(getBitrateFile(basedir, contentId), l);
    }

    public static int getBitrate(File basedir, String contentId) {
        // Read back as a long; values outside the int range are truncated by the cast.
        return (int) getLong(getBitrateFile(basedir, contentId));
    }


    private static final String PSSH_FILE = "pssh";

    public static File getPsshFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), PSSH_FILE);
    }

    private static final String MIME_FILE = "mime";

    public static File getMimeFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), MIME_FILE);
    }

    /**
     * Reports a failed write as false instead of throwing.
     */
    public static boolean setMime(File basedir, String contentId, String mime) {
        try {
            FileUtils.writeStringToFile(getMimeFile(basedir, contentId), mime, ENCODING);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getMime(File basedir, String contentId) {
        try {
            // Returns null when the file is missing or unreadable.
            return FileUtils.readFileToString(getMimeFile(basedir, contentId), ENCODING);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean setPssh(File basedir, String contentId, byte[] b) {
        try {
            FileUtils.writeByteArrayToFile(getPsshFile(basedir, contentId), b);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static byte[] getPssh(File basedir, String contentId) {
        try {
            // Returns null, not an empty array, when the file is missing or unreadable.
            return FileUtils.readFileToByteArray(getPsshFile(basedir, contentId));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static final String DRM_EXP_FILE = "drm_exp";

    public static File getDrmExpirationFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), DRM_EXP_FILE);
    }

    public static void setDrmExpiration(File basedir, String contentId, long l) {
        storeLong(getDrmExpirationFile(basedir, contentId), l);
    }

    public static long getDrmExpiration(File basedir, String contentId) {
        return getLong(getDrmExpirationFile(basedir, contentId));
    }


    private static final String SUBS_FILE = "subtitles";

    public static File getSubtitlesFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), SUBS_FILE);
    }

    /**
     * One Gson instance is shared by all calls; Gson is thread-safe.
     */
    private static final Gson gson = new Gson();


    public static boolean setSubs(File basedir, String contentId, List<Subtitle> subtitles) {
        // Null or empty lists are not written, and any existing file is left as it was.
        if (subtitles == null || subtitles.isEmpty()) {
            return false;
        }
        try {
            FileUtils.writeStringToFile(getSubtitlesFile(basedir, contentId), gson.toJson(new Subtitles(subtitles)), ENCODING);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static List<Subtitle> getSubs(File basedir, String contentId) {
        try {
            // Every failure yields an empty list. That covers a missing file, bad JSON, and an
            // empty file, which Gson parses to null.
            return gson.fromJson(FileUtils.readFileToString(getSubtitlesFile(basedir, contentId), ENCODING), Subtitles.class).subtitles;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<Subtitle>();
        }
    }




    private static final String LANGS_FILE = "langs";

    public static File getLangsFile(File basedir, String contentId) {
        return new File(getTypedDir(basedir, contentId, META_POSTFIX), LANGS_FILE);
    }


    public static boolean setLangs(File basedir, String contentId, List<String> langs) {
        // As with subtitles, nothing is written for null or empty input.
        if (langs == null || langs.isEmpty()) {
            return false;
        }
        try {
            FileUtils.writeStringToFile(getLangsFile(basedir, contentId), gson.toJson(new Langs(langs)), ENCODING);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static List<String> getLangs(File basedir, String contentId) {
        try {
            // Returns an empty list on any failure, as getSubs does.
            return gson.fromJson(FileUtils.readFileToString(getLangsFile(basedir, contentId), ENCODING), Langs.class).langs;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<String>();
        }
    }

}
