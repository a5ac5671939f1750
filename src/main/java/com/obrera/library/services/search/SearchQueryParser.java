/*
 * Splits a search query into trimmed words and can reject the whole result unless at least one
 * word is all digits or three or more characters long. The word list is shared by every call on
 * the instance, so parse holds its lock while it clears, refills and copies the list.
 */
package com.obrera.library.services.search;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchQueryParser {
    private final List<String> words = new ArrayList<>();
    /**
     * A word passes if it is made only of digits or has at least three characters: "7" and "cat"
     * pass, "ab" does not.
     */
    private final Pattern pattern = Pattern.compile("^([0-9]+|.{3,})$");

    public String[] parse(String query, boolean valid) {
        synchronized (words) {
            final String[] parts;
            parts = queryToParts(query);
            words.clear();

            for (String part : parts) {
                part = prepareWord(part);
                if (!part.isEmpty()) words.add(part);
            }

            String[] result = words.toArray(new String[words.size()]);

            if (valid && !isValid(result)) result = new String[0];

            return result;
        }
    }

    private boolean isValid(String words[]) {
        boolean valid = false;
        for (String word : words)
            if (pattern.matcher(word).matches()) {
                valid = true;
                break;
            }
        return valid;
    }

    private String[] queryToParts(final String query) {
        // Each run of underscores, quotes, hyphens, semicolons, colons, commas or periods becomes
        // one space. Splitting on single whitespace can leave empty strings, and parse drops them
        // after trimming.
        return query.replaceAll("[_\"\\-;:,.]+", " ").split("\\s");
    }

    private String prepareWord(final String word) {
        return word.trim();
    }
}
