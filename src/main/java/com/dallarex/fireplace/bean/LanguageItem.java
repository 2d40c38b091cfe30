/*
 * A language row: its display name, the locale it stands for, and a selected flag that callers set
 * and the list adapter shows as a check mark.
 */
package com.dallarex.fireplace.bean;

import java.util.Locale;

public class LanguageItem {
    private final String name;
    private final Locale locale;
    private boolean selected;

    public LanguageItem(String name, Locale locale) {
        this.name = name;
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public Locale getLocale() {
        return locale;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
