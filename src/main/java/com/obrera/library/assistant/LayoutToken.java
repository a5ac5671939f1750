package com.obrera.library.assistant;

/**
 * The state of one layout search, handed back to layoutNext for the next round.
 */
public interface LayoutToken {
}
