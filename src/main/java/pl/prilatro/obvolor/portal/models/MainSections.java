/*
 * Keeps an ordered list of sections, each holding a list of Epg entries, and can replace its
 * contents from another instance while keeping only non-empty sections.
 */
package pl.prilatro.obvolor.portal.models;

import com.google.common.collect.Lists;

import java.util.List;

public class MainSections {
    private final List<Section> sections = Lists.newArrayList();

    public List<Section> getSections() {
        return sections;
    }

    /**
     * Creates a Section tied to this instance but does not store it; addSection must be called to
     * put it in the list.
     */
    public Section newSection() {

        return new Section();
    }

    public void addSection(final Section section) {
        this.sections.add(section);
    }

    public int countSections() {
        return sections.size();
    }

    public Section get(final int i) {
        return sections.get(i);
    }

    /**
     * Clears this list first, then copies the other instance's sections whose size is above zero,
     * e.g. sizes 3, 0 and 2 keep the first and third.
     */
    public void set(final MainSections newSections) {
        sections.clear();
        for (final Section section : newSections.sections) {
            if (section.getSize() > 0) sections.add(section);
        }
    }

    public class Section {
        final List<Epg> lives = Lists.newArrayList();

        public List<Epg> getLives() {
            return lives;
        }

        public void add(final Epg live) {
            lives.add(live);
        }

        public int getSize() {
            return lives.size();
        }

        public Epg get(final int position) {
            return lives.get(position);
        }

        public void addAll(final List<Epg> lives) {
            this.lives.addAll(lives);
        }
    }
}
