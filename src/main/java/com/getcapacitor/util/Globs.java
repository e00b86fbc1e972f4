package com.getcapacitor.util;

import java.util.regex.Pattern;

/**
 * Glob patterns as PathTrie uses them for authorities: "*" stands for any run of characters
 * (none included), everything else matches itself.
 */
public class Globs {

    public static class Glob {

        private final Pattern pattern;

        private Glob(Pattern pattern) {
            this.pattern = pattern;
        }

        public static Glob compile(String glob) {
            StringBuilder regex = new StringBuilder();
            String[] parts = glob.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) regex.append(".*");
                if (!parts[i].isEmpty()) regex.append(Pattern.quote(parts[i]));
            }
            return new Glob(Pattern.compile(regex.toString(), Pattern.DOTALL));
        }

        /** Whether the whole text matches; null matches nothing. */
        public boolean matches(String text) {
            return text != null && pattern.matcher(text).matches();
        }
    }
}
