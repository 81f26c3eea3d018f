package pl.prilatro.obvolor.portal.models;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Extends Product with a timeshift duration, a program list, slide covers, a recording flag,
 * optional categories and a share URL. Flag queries read the inherited status object and give
 * false when it is null. The program getter creates an empty list lazily and countPrograms reports
 * zero for a missing list, so callers avoid nulls there.
 */
public class Epg extends Product implements SlidesSource {
    long timeshiftDuration;
    List<EpgProgram> epgProgrammes;
    Map<String, List<Cover>> slides;
    private boolean recordingEnabled;
    @Nullable
    private List<Category> categories;
    private String shareUrl;

    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * True only when status exists and its available value is non-null; the value itself is not
     * inspected.
     */
    public boolean hasAvailableFlag() {
        return status != null && status.getAvailable() != null;
    }

    public boolean hasShareUrl() {
        return !TextUtils.isEmpty(shareUrl);
    }

    /**
     * Replaces a null list with a new empty ArrayList and stores it, so additions made through the
     * returned list persist; countPrograms never creates it.
     */
    public List<EpgProgram> getEpgProgrammes() {
        if (epgProgrammes == null)
            epgProgrammes = Lists.newArrayList();
        return epgProgrammes;
    }

    @Override
    public Map<String, List<Cover>> getSlides() {
        return slides;
    }

    public int countPrograms() {
        return epgProgrammes == null ? 0 : epgProgrammes.size();
    }

    public boolean isFavorite() {
        // A null status counts as not favourite.
        return status == null ? false : status.favourite;
    }

    @Override
    public boolean isPaid() {
        return status == null ? false : status.paid;
    }

    public long getTimeshiftDuration() {
        return timeshiftDuration;
    }

    @Nullable
    public List<Category> getCategories() {
        return categories;
    }

    //TODO: Handle multiple categories.
    public String getCategory() {
        // Returns only the first category's name, or null when categories is null or empty.
        return categories == null || categories.isEmpty() ? null : categories.get(0).getName();
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }
}
