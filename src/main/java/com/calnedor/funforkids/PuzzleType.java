/*
 * Lists the puzzles with a free flag. Only the first constant sets the flag, through the
 * one-argument constructor, and the no-argument constructor marks every other constant as paid.
 * getLevel goes through PuzzleLevel.create on each call.
 */
package com.calnedor.funforkids;

/**
 * The puzzles in menu order. Only PUZZLE_1 is free; the others need the purchase, as every
 * ThemeCategory but the featured one does.
 */
public enum PuzzleType {
    PUZZLE_1(true),
    PUZZLE_2,
    PUZZLE_3,
    PUZZLE_4,
    PUZZLE_5,
    PUZZLE_6,
    PUZZLE_7,
    PUZZLE_8,
    PUZZLE_9,
    PUZZLE_10,
    PUZZLE_11,
    PUZZLE_12,
    PUZZLE_13,
    PUZZLE_14,
    PUZZLE_15,
    PUZZLE_16,
    PUZZLE_17;

    public final boolean isFree;

    PuzzleType() {
        this(false);
    }

    PuzzleType(boolean isFree) {
        this.isFree = isFree;
    }

    /**
     * The key a puzzle type is stored under, by its name, in arguments and saved state.
     */
    public static String getBundleKey() {
        return "puzzleType";
    }

    public PuzzleLevel getLevel() {
        return PuzzleLevel.create(this);
    }
}
