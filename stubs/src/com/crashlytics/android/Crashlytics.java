/*
 * Stand-in for the Crashlytics crash reporting kit, which no registry here serves. It reports
 * nothing: it only carries the "disabled" setting that the app builds it with.
 */
package com.crashlytics.android;

public class Crashlytics {
    private final boolean disabled;

    private Crashlytics(boolean disabled) {
        this.disabled = disabled;
    }

    public static class Builder {
        private boolean disabled;

        public Builder disabled(boolean disabled) {
            this.disabled = disabled;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(disabled);
        }
    }
}
